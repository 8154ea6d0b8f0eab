/*
 * Walks the fields of a Typedef front to back or back to front, optionally skipping fields a
 * Predicate rejects. The direction is fixed at construction, and the methods of the other
 * direction throw Error. With a predicate, hasNext or hasPrevious must be called before each
 * fetch, since only they move the index onto the next accepted field; the fetch then returns that
 * field and steps past it.
 */
package meldevan.utils;

import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.Typedef;

public class FieldIterator {
    private int index;
    private Field[] fields;
    private Direction direction;
    private Predicate predicate;

    public interface Predicate {
	public boolean include(Field field);
    }

    public enum Direction { FORWARD, BACKWARD }

    public static FieldIterator getFieldIterator(Typedef type, Direction direction){
	return new FieldIterator(type, direction, null);
    }

    public static FieldIterator
	getFieldIterator(Typedef type, Direction direction, Predicate predicate){
	return new FieldIterator(type, direction, predicate);
    }

    public FieldIterator(Typedef type, Direction direction, Predicate predicate){
	this.direction = direction;
	this.predicate = predicate;
	fields = type.getField();
	// A backward walk starts at the last field; with no fields it starts at -1, so hasPrevious is
	// false at once.
	index = (direction == Direction.FORWARD ? 0 : fields.length-1);
    }

    /**
     * Moves index by step until a field passes the predicate or index reaches the exclusive bound,
     * leaving index on the match so repeated calls do not move it. For fields a, b, c with only c
     * accepted, a forward call moves index 0, 1, 2 and returns true; after getNextField index is
     * 3, equal to the length, so the next call returns false.
     */
    private boolean findNextMatch(int considerUpUntil, int step){
	while(index != considerUpUntil && !predicate.include(fields[index]))
	    index += step;	
	return (index != considerUpUntil);
    }

    public Field getNextField(){
	if( direction != Direction.FORWARD )
	    throw new Error("Cannot call getNextField unless Direction is FORWARD");
	// There is no bounds check here, so fetching past the end without asking hasNext throws
	// ArrayIndexOutOfBoundsException.
	return fields[index++];
    }

    public boolean hasNext(){
	if( direction != Direction.FORWARD )
	    throw new Error("Cannot call hasNext unless Direction is FORWARD");
	if( predicate == null ) return index < fields.length;
	return findNextMatch(fields.length,1);
    }

    public Field getPreviousField(){
	if( direction != Direction.BACKWARD )
	    throw new Error("Cannot call getPreviousField unless Direction is BACKWARD");
	return fields[index--];
    }

    public boolean hasPrevious(){
	if( direction != Direction.BACKWARD )
	    throw new Error("Cannot call hasPrevious unless Direction is BACKWARD");
	if( predicate == null ) return index >= 0;
	return findNextMatch(-1,-1);
    }
}
