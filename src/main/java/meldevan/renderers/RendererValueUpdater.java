/*
 * Fills a node's "renderval" list with one display string per scalar value read from the node's
 * MemoryBlock. When "type" names a typedef, its fields are walked forward and return fields are
 * skipped. Struct fields expand through their own fields walked backward, and array fields expand
 * element by element, so the running list index grows by one per scalar. Otherwise a field type is
 * built from "type" and "arrlen" and read from offset 0, either whole as an array or as a single
 * scalar. The list is written back to the node at the end.
 */
package meldevan.renderers;

import meldevan.shadow.MemoryBlock;
import meldevan.shadow.ShadowState;
import meldevan.utils.FieldIterator;
import meldevan.utils.Utils;

import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.FieldType;
import edu.vt.cs.meldevan.xml.Typedef;
import edu.vt.cs.meldevan.xml.types.FieldKindType;

import java.util.ArrayList;

import prefuse.data.Node;

public class RendererValueUpdater {
	
	public static void updateRenderer(Node node) {

		FieldType ftype = null;
		// is_heap sets the offset direction: heap fields are read upward from offset 0, and all
		// other kinds are read downward from the end of the block.
		boolean is_heap = node.getString("kind").equals("heap");
		Typedef type = ShadowState.getTypedefByName((String) node.get("type"));
		MemoryBlock mb = (MemoryBlock) node.get("value");
		// An existing list is reused, so insertIntoAlist overwrites positions already present; a
		// missing list starts empty.
		ArrayList<String> alist = (ArrayList<String>) node.get("renderval");
		if (alist == null)
			alist = new ArrayList<String>();
		if (type != null) {
			FieldIterator it = FieldIterator.getFieldIterator(type,
					FieldIterator.Direction.FORWARD);
			// For non-heap kinds each field's size is subtracted before it is read, so the first
			// field sits at the block's end: in a 12-byte block, a 4-byte first field is read at
			// offset 8.
			int offset = mb.getLength();
			int i = 0;
			// we trivially group all the heap fields together
			if (is_heap)
				offset = 0;
			while (it.hasNext()) {
				Field field = it.getNextField();
				FieldType value = field.getFieldType();
				// Return fields add no entry and take no space from the offset.
				if (field.getKind() == FieldKindType.RETURN)
					continue;
				if (!is_heap) {
					offset -= field.getSize();
				}
				// The helpers return the next free list index, which goes back into i so that
				// later fields follow the expanded elements.
				if (value.getStruct() != null) {
					i = updateRendererForStruct(value.getStruct().getName(),
							mb, offset, i, alist);
					// Heap offsets point at a field's start, so they move past the field only
					// after it has been read.
					if (is_heap)
						offset += field.getSize();
				}
				else if (value.getArrayof() != null) {
					// Stack arrays are read from the end backwards. Heap and global arrays are read in
					// ascending order from the field's start, as MemoryBlockRenderer lays them out.
					if(node.getString("kind").equals("stack")) {
					i = updateRendererForArray(value.getArrayof()
							.getFieldType(), mb, (int) field.getSize(), offset,
							i, alist);
					} else {
						i = updateRendererForHeapArray(value.getArrayof()
								.getFieldType(), mb, (int) field.getSize(), offset,
								i, alist);
					}
					if (is_heap)
						offset += field.getSize();
				}
				else {
					// A scalar yields a single string; only its first element is used.
					String[] fieldValue = mb.constructVal(value, offset);
					insertIntoAlist(alist,i,fieldValue[0]);
					if (is_heap)
						offset += field.getSize();
					i++;
				}
			}

		} else {
			ftype = Utils.getNewFieldType(node.getString("type"), node.getInt("arrlen"));
			if (ftype.getArrayof() != null) {
				// An "arraycollapse" value of 1 marks the node as collapsed.
				boolean is_collapsed_array = node.getInt("arraycollapse") == 1;
				// A collapsed array shows at most MAX_ARRAY_LEN elements; -1 shows all of them.
				String[] fieldValue = mb.constructVal(ftype, 0, is_collapsed_array ? MemoryBlockRenderer.MAX_ARRAY_LEN : -1);
				for (int i = 0; i < fieldValue.length; i++) {
					insertIntoAlist(alist,i,fieldValue[i]);
				}
				// a collapsed array drops the values past its first MAX_ARRAY_LEN
				alist.subList(fieldValue.length, alist.size()).clear();
			} else {
				String[] fieldValue = mb.constructVal(ftype, 0);
				// getListIndex with offset 0 returns 0, so a scalar always lands at position 0.
				int idx = getListIndex(ftype,0); 
				insertIntoAlist(alist,idx,fieldValue[0]);
			}
		}

		node.set("renderval", alist);

	}

	/**
	 * Expands a struct at offset into the list, starting at index, and returns the next free
	 * index. It starts at the struct's end and subtracts each field's size before reading while
	 * walking backward. For an 8-byte struct of two 4-byte fields, the last field is read at 4 and
	 * then the first at 0, so the last field is listed first.
	 */
	private static int updateRendererForStruct(String type, MemoryBlock mb,
			int offset, int index, ArrayList<String> alist) {
		Typedef t = ShadowState.name2typedef.get(type);
		offset += t.getSize();
		FieldIterator it = FieldIterator.getFieldIterator(t, FieldIterator.Direction.BACKWARD);
		while (it.hasPrevious()) {
			Field field = it.getPreviousField();
			FieldType value = field.getFieldType();
			offset -= field.getSize();
		 if (value.getArrayof() != null) {
				 index = updateRendererForArray(value
								.getArrayof().getFieldType(), mb, (int) field.getSize(),
								offset, index,alist);
			} else {
				String[] fieldValue = mb.constructVal(value, offset);
				insertIntoAlist(alist,index,fieldValue[0]);
				index++;
			}
		}
		return index;
	}

	/**
	 * The element count is size divided by the element size, and any leftover bytes are dropped.
	 * Reading starts at the array's end and steps back, so a 12-byte int array at offset 0 is read
	 * at offsets 8, 4, 0, last element first.
	 */
	private static int updateRendererForArray(FieldType ftype, MemoryBlock mb,
			int size, int offset, int index, ArrayList<String> alist) {
		int field_size = Utils.getFieldSize(ftype);
		int array_size = size / field_size;
		offset += size;
		// stack arrays are walked from the end backwards
		for (int idx = 0; idx < array_size; idx++) {
			offset -= field_size;
			String[] fieldValue = mb.constructVal(ftype, offset);
			insertIntoAlist(alist,index,fieldValue[0]);
			index++;
		}
		return index;

	}
	
	/**
	 * Uses the same element count but reads upward from the start: a 12-byte int array at offset
	 * 16 is read at offsets 16, 20, 24.
	 */
	private static int updateRendererForHeapArray(FieldType ftype, MemoryBlock mb,
			int size, int offset, int index, ArrayList<String> alist) {
		int field_size = Utils.getFieldSize(ftype);
		int array_size = size / field_size;
		for (int idx = 0; idx < array_size; idx++, offset += field_size) {
			String[] fieldValue = mb.constructVal(ftype, offset);
			insertIntoAlist(alist,index,fieldValue[0]);
			index++;
		}
		return index;

	}
	
	/**
	 * Overwrites an existing slot or appends one. ArrayList.add throws if idx is past the end, so
	 * callers fill positions in order from zero, as every caller here does.
	 */
	private static void insertIntoAlist(ArrayList<String> list, int idx, String elem) {
		if (idx < list.size())
			list.set(idx,elem);
		else
			list.add(idx,elem);
	}
	
	/**
	 * 
	 * @param ftype
	 * @param currentOffset
	 *            - offset from the end.
	 */
	static int getListIndex(FieldType ftype, int currentOffset) {
		// Divides the offset by the element size: offset 8 with a 4-byte type gives index 2. A
		// zero offset or zero size gives 0.
		int field_size = Utils.getFieldSize(ftype);
		if(currentOffset == 0) 
			return 0;
		if (field_size == 0)
			return 0;
		return currentOffset / field_size;
	}
}
