/*
 * Half-open range of long values with membership, containment and overlap tests and a hexadecimal
 * toString.
 */
package meldevan.utils;

// Represents an interval which ranges from lower to one less than higher
public class Interval {
    private long lower, higher;

    public Interval(long _lower, long _higher){
	lower = _lower;
	higher = _higher;

    }

    public boolean contains(long p){
	return lower <= p && p < higher;
    }
    
    public boolean contains(Interval that){
	return lower <= that.lower && that.higher <= higher;
    }

    /**
     * Because the upper end is exclusive, touching ranges such as 0..5 and 5..8 count as disjoint,
     * since 5 <= 5 holds.
     */
    public boolean disjoint(Interval that){
	return that.higher <= this.lower || this.higher <= that.lower;
    }

    public boolean intersects(Interval that){
	return !disjoint(that);
    }

    public long getLower(){
	return lower;
    }

    public long getHigher(){
	return higher;
    }
    
    public String toString(){
	return "(" + Long.toHexString(lower) + "," +Long.toHexString(higher) + ")"; 
    }
    
    /**
     * With a as 50..100 and b as 75..102 this prints "Contains false", because b's upper end 102
     * exceeds 100.
     */
    public static void main(String[] argv){
	Interval a = new Interval(50L,100L);
	Interval b = new Interval(75L,102L);
	System.out.println("Contains " + a.contains(b));
    }
}
