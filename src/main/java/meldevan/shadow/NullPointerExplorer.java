/*
 * Counts the fields in a graph node's memory block that decode to NULL, by looking up the node's
 * "type" name as a Typedef and walking its fields forward.
 */
package meldevan.shadow;

import meldevan.utils.FieldIterator;

import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.Typedef;

import prefuse.data.Node;

public class NullPointerExplorer {
	public int getNullPointerCount(Node n){
		int count=0;
		String t	 = n.getString("type");
		MemoryBlock mb = (MemoryBlock) n.get("value");  
		Typedef type=ShadowState.getTypedefByName(t);
		
		FieldIterator it = FieldIterator.getFieldIterator(type, FieldIterator.Direction.FORWARD);
		
		// count the fields whose value renders as a null pointer
		while (it.hasNext()) {
			Field field = it.getNextField();
			// Decodes the field by its type at its offset, and only the first string returned is
			// compared.
			String[] ret = mb.constructVal(field.getFieldType(), (int) field.getOffset(), -1);
			if (ret[0].equals("NULL")){
				count++;
			}
		}
		return count;
	}
}
