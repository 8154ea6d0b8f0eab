/*
 * Mirrors a monitored program's memory as a directed prefuse graph: each allocated object becomes
 * a node holding its bytes, and pointer values stored into objects become edges to the object they
 * point into. Trace messages enter through processMessage, which dispatches to the process
 * overloads. These keep four structures in step: the node and edge tables, the address-to-node
 * map, the list of address intervals, and the registered listeners. A putfield's value is written
 * through the shared cursor currentBase/currentOffset, so the cursor must be set before
 * processValue runs. Typedefs live in a static map that all instances share, which can be saved
 * and reloaded next to GraphML output.
 */
package meldevan.shadow;

import meldevan.languages.C;
import meldevan.languages.Java;
import meldevan.languages.Language;
import meldevan.renderers.MemoryBlockRenderer;
import meldevan.renderers.TooltipSupport;
import meldevan.utils.FieldIterator;
import meldevan.utils.Interval;
import meldevan.utils.UInteger;
import meldevan.utils.Utils;
import meldevan.visualizer.StateGraphView;

import edu.vt.cs.meldevan.xml.Arrayof;
import edu.vt.cs.meldevan.xml.Char;
import edu.vt.cs.meldevan.xml.Element;
import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.FieldType;
import edu.vt.cs.meldevan.xml.Int16;
import edu.vt.cs.meldevan.xml.Int32;
import edu.vt.cs.meldevan.xml.Int64;
import edu.vt.cs.meldevan.xml.Int8;
import edu.vt.cs.meldevan.xml.Memalloc;
import edu.vt.cs.meldevan.xml.Memfree;
import edu.vt.cs.meldevan.xml.Message;
import edu.vt.cs.meldevan.xml.Messages;
import edu.vt.cs.meldevan.xml.Pointerto;
import edu.vt.cs.meldevan.xml.Putfield;
import edu.vt.cs.meldevan.xml.Showas;
import edu.vt.cs.meldevan.xml.Typedef;
import edu.vt.cs.meldevan.xml.Uint16;
import edu.vt.cs.meldevan.xml.Uint32;
import edu.vt.cs.meldevan.xml.Uint64;
import edu.vt.cs.meldevan.xml.Uint8;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Schema;
import prefuse.data.Table;

public class ShadowState
{	
	
	/**
	 * Built over the nodes and edges tables with directed set to true, so an edge's source is
	 * always the object that holds the pointer.
	 */
	private Graph graph;
	private Schema nodeSchema, edgeSchema;
	private Table nodes, edges;
	
	/**
	 * Every callback is empty, so a subclass overrides only the events it needs.
	 */
	public static abstract class ChangeAdapter implements ChangeListener {
		 public void nodeAdded(Node n) { } 
		 public void nodeRemoved(Node n) { } 
		 public void edgeAdded(Edge e) { } 
		 public void edgeRemoved(Edge e) { }
		 public void nodeChanged(Node n, int offset) { }
	}
	/**
	 * Removal callbacks fire before the row leaves the graph, so a listener can still read it;
	 * addition callbacks fire after all columns are set.
	 */
	public static interface ChangeListener {
		 public void nodeAdded(Node n); 
		 public void nodeRemoved(Node n); 
		 public void edgeAdded(Edge e); 
		 public void edgeRemoved(Edge e);
		 public void nodeChanged(Node n, int offset);
	}
	
	/**
	 * Listeners are called in registration order; a listener added twice is called twice, and
	 * remove drops only one copy.
	 */
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	
	/**
	 * The fire methods iterate the ArrayList directly, so a listener that adds or removes
	 * listeners inside a callback gets a ConcurrentModificationException.
	 */
	private void fireNodeRemovedListeners(Node n) {
		for(ChangeListener l : listeners) {
			l.nodeRemoved(n);
		}
	}
	private void fireEdgeRemovedListeners(Edge e) {
		for(ChangeListener l : listeners) {
			l.edgeRemoved(e);
		}
	}
	private void fireNodeAddedListeners(Node n) {
		for(ChangeListener l : listeners) {
			l.nodeAdded(n);
		}
	}
	private void fireEdgeAddedListeners(Edge e) {
		for(ChangeListener l : listeners) {
			l.edgeAdded(e);
		}
	}
	
	private void fireNodeChangedListeners(Node n, int offset) {
		for(ChangeListener l : listeners) {
			l.nodeChanged(n, offset);
		}
	}
	
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
	
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Keys are the address strings exactly as the messages give them, which are parsed as hex
	 * elsewhere, so matching is by exact text: the interior-pointer lookup builds keys with
	 * Long.toString(start, 16), and that finds a node only if its allocation address used the same
	 * lowercase form without leading zeros.
	 */
	private HashMap<String,Node> baseaddr2Node = new HashMap<String, Node>();
	
	/**
	 * Holds one interval per allocated object, from its base address to base plus size, and lets a
	 * pointer into the middle of an object find that object.
	 */
	private ArrayList<Interval> memoryRegions = new ArrayList<Interval>();
	
	public static boolean verbose = false;
	
	/**
	 * Column names for the node and edge tables; the MEMORY column is stored under the name
	 * "value".
	 */
	public static final String NAME = "name";
	public static final String ADDR = "addr";
	public static final String KIND = "kind";
	public static final String TYPE = "type";
	public static final String SIZE = "size";
	public static final String MEMORY = "value";
	public static final String DISPLAY = "display"; 
	public static final String RENDERVAL = "renderval";
	public static final String FIELDVAL = "fieldval";
	public static final String TOOLTIP = "tooltip";
	public static final String ORIENTATION = "orientation";
	public static final String ARRLEN = "arrlen";
	public static final String COLLAPSEVIEW = "collapseview";
	public static final String ARRAYCOLLAPSE = "arraycollapse";
	public static final String TYPEHISTORY = "typehistory";
	
	public static final String SRC = Graph.DEFAULT_SOURCE_KEY;
	public static final String TRG = Graph.DEFAULT_TARGET_KEY;
	/**
	 * SRCOFFSET is the pointer field's byte offset in the source object, SRCPOS is that offset
	 * moved to the middle of the field for drawing, and DSTOFFSET is the offset into the target
	 * and is set only for interior pointers.
	 */
	public static final String SRCOFFSET = "srcoffset";
	public static final String SRCPOS = "srcposition";
	public static final String DSTOFFSET = "dstoffset";
	

	private void initializeSchemas()
	{
		nodeSchema = new Schema();
		nodeSchema.addColumn(NAME, String.class);
		nodeSchema.addColumn(ADDR, String.class);
		nodeSchema.addColumn(KIND, String.class);
		nodeSchema.addColumn(TYPE, String.class);
		nodeSchema.addColumn(DISPLAY, String.class);
		nodeSchema.addColumn(SIZE, int.class);
		nodeSchema.addColumn(MEMORY, MemoryBlock.class);
		nodeSchema.addColumn(RENDERVAL, ArrayList.class);
		nodeSchema.addColumn(FIELDVAL, ArrayList.class);
		nodeSchema.addColumn(TOOLTIP, String.class);
		nodeSchema.addColumn(ORIENTATION, int.class);
		nodeSchema.addColumn(ARRLEN, int.class);
		nodeSchema.addColumn(COLLAPSEVIEW, int.class);
		nodeSchema.addColumn(ARRAYCOLLAPSE, int.class);
		nodeSchema.addColumn(TYPEHISTORY, ArrayList.class);
		
		edgeSchema = new Schema();
		edgeSchema.addColumn(SRC, int.class);
		edgeSchema.addColumn(TRG, int.class);
		edgeSchema.addColumn(SRCOFFSET, long.class);
		edgeSchema.addColumn(SRCPOS, long.class);
		edgeSchema.addColumn(DSTOFFSET, long.class);
	}
	
	public ShadowState() {
		initializeSchemas();
		nodes = nodeSchema.instantiate();
		edges = edgeSchema.instantiate();
		graph = new Graph(nodes, edges, true);
	}

	/**
	 * Custom parsers rebuild the MemoryBlock and ArrayList columns from the file. This path leaves
	 * baseaddr2Node and memoryRegions empty, so later putfield or memfree messages find no
	 * objects.
	 */
	public ShadowState(File graphmlfile) throws Exception {		
		HashSet<GraphMLReader.CustomType> types = new HashSet<GraphMLReader.CustomType>();
		types.add(new GraphMLReader.CustomType(MEMORY, MemoryBlock.class, MemoryBlock.parser));
		types.add(new GraphMLReader.CustomType(RENDERVAL, ArrayList.class, ArrayListParser.parser));
		GraphMLReader reader = new GraphMLReader(types);
		graph =  reader.readGraph(graphmlfile);
		nodes = (Table) graph.getNodes();
		edges = (Table) graph.getEdges();
		labelGraph();
	}

	
	public Graph getGraph() {
		return graph;
	}

	/**
	 * Same three-line kind/address/type label that process(Memalloc) builds.
	 */
	private void labelNode(Node n) {
		n.setString(DISPLAY, n.getString(KIND) + "\n" + n.getString(ADDR) + "\n" + n.getString(TYPE));
	}
	
	private void labelGraph() {
		for (Iterator i = graph.nodes (); i.hasNext (); ) {
	        labelNode((Node) i.next ());
	    }
	}

	/**
	 * Cursor shared by setMemory, the handle methods and updateOutgoingEdge: the object being
	 * written and the byte offset within it.
	 */
	private Node currentBase; // must be a Node
	private int currentOffset;

	/**
	 * Returns false and changes nothing when the base address is not a live object; otherwise it
	 * returns whatever processValue reports.
	 */
	boolean process(Putfield p)
	{
		String base = p.getAddress();	

		if (!baseaddr2Node.containsKey(base)) {
			System.out.println("putfield for unknown object: " + p);
			return false;
		}

		currentBase = baseaddr2Node.get(base);
		currentOffset = (int) p.getOffset();
	
		FieldType value = p.getFieldType();
		boolean ret = processValue(value);
		// handle(Arrayof) moves currentBase and currentOffset onto the array's own elements, so
		// both are set back to the putfield's field.
		currentBase = baseaddr2Node.get(base);
		currentOffset = (int) p.getOffset();
		// The edge check uses the field's declared type, not the kind of value in the message, so
		// a pointer field is linked even when its value arrives as a plain integer.
		handlePointerAssignments(p);
		// Listeners get the putfield's own field offset, even after array elements moved the
		// cursor.
		fireNodeChangedListeners(baseaddr2Node.get(base), currentOffset);
		
		return ret;
	}

	
	/**
	 * Determine whether there is a pointer edge assignment.
	 * @param p
	 */
	void handlePointerAssignments(Putfield p) {
		
		// for arrays, look at the element type
		FieldType ft = getFieldTypeForOffset(currentBase, currentOffset);
		// A field declared as an array is checked by its element type, so an array of pointers
		// counts as a pointer field at the field's offset.
		if (ft != null && ft.getArrayof() != null) {
			ft = ft.getArrayof().getFieldType();
		}

		if (ft != null && ft.getPointerto() != null) {
			int target_addr = Utils.getPointerValue(p.getFieldType());
			// A -1 from getPointerValue means no target address could be taken from the value; the
			// field is left without a new edge.
			if (target_addr == -1)  {
				try {
					System.out.println("did not find target for putfield: " + Utils.renderAsXML(p));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			
			String dst = Integer.toHexString(target_addr);
			updateOutgoingEdge(dst);
		}
	}
		
	/**
	 * Only the first non-null alternative is used, in the order checked. A struct value matches
	 * none of them and throws Error, while a missing field type returns false.
	 */
	private boolean processValue(FieldType value) {
		if (value == null) {
			System.out.println("XXX should not happen!? no field type: ");
			return false;
		}
		if (value.getPointerto() != null) {
			return handle(value.getPointerto());
		} else if (value.getArrayof() != null) {
			return handle(value.getArrayof());
		} else if (value.getChar() != null) {
			return handle(value.getChar());
		} else if (value.getUint8() != null) {
			return handle(value.getUint8());
		} else if (value.getUint16() != null) {
			return handle(value.getUint16());
		} else if (value.getUint32() != null) {
			return handle(value.getUint32());
		} else if (value.getUint64() != null) {
			return handle(value.getUint64());
		} else if (value.getInt8() != null) {
			return handle(value.getInt8());
		} else if (value.getInt16() != null) {
			return handle(value.getInt16());
		} else if (value.getInt32() != null) {
			return handle(value.getInt32());
		} else if (value.getInt64() != null) {
			return handle(value.getInt64());
		} else if (value.getFloat() != null) {
			return handle(value.getFloat());
		} else if (value.getDouble() != null) {
			return handle(value.getDouble());			
		}
		throw new Error("unhandled putfield type: " + value);
	}
	
	/**
	 * Always reports a change; currentBase must already point at a live node with a MemoryBlock.
	 */
	private boolean setMemory(Object data, int offset) {
		MemoryBlock memory = (MemoryBlock) currentBase.get(MEMORY);
		memory.writeByType(data, offset);
		return true;		
	}

	/**
	 * Only the first character of the unescaped literal is stored, so an empty literal throws
	 * StringIndexOutOfBoundsException.
	 */
	private boolean handle(Char avalue) {
		String newString = avalue.getValue();
		newString = Utils.unescapeLiteral(newString);
		return setMemory(new Character(newString.charAt(0)), currentOffset);		
	}

	/**
	 * The narrowing cast keeps the bit pattern: 200 becomes the byte -56, and the same 8 bits are
	 * written.
	 */
	private boolean handle(Uint8 avalue) {
		return setMemory(new Byte((byte) avalue.getValue()), currentOffset);		
	}
	
	private boolean handle(Uint16 avalue) {
		return setMemory(new Short((short) avalue.getValue()), currentOffset);		
	}	
	
	private boolean handle(Uint32 avalue) {
		return setMemory(new Integer(avalue.getValue()), currentOffset);		
	}	
	
	private boolean handle(Uint64 avalue) {
		return setMemory(new Long(avalue.getValue().longValue()), currentOffset);
	}	
	
	private boolean handle(Int8 avalue) {
		return setMemory(new Byte(avalue.getValue()), currentOffset);		
	}
	
	private boolean handle(Int16 avalue) {
		return setMemory(new Short(avalue.getValue()), currentOffset);		
	}	
	
	private boolean handle(Int32 avalue) {
		return setMemory(new Integer(avalue.getValue()), currentOffset);		
	}	
	
	private boolean handle(Int64 avalue) {
		return setMemory(new Long(avalue.getValue()), currentOffset);		
	}	
	
	private boolean handle(edu.vt.cs.meldevan.xml.Double avalue) {
		return setMemory(new Double(avalue.getValue()), currentOffset);	
	}
	
	private boolean handle(edu.vt.cs.meldevan.xml.Float avalue) {
		return setMemory(new Float(avalue.getValue()), currentOffset);	
	}
	
	/**
	 * The array's value is the address of a separate array object. The field gets a pointer to it,
	 * then the cursor moves into that object to write the elements. Element size is object size
	 * divided by declared length: size 40, length 10 gives 4 bytes, so element 3 goes at offset
	 * 12. A zero length returns early, which also avoids dividing by zero. Only getElementCount
	 * elements are written, and these may be fewer than the length.
	 */
	private boolean handle(Arrayof avalue) {
		String dst = avalue.getValue();
		boolean change = updateOutgoingEdge(dst);		
		if (avalue.getLength() == 0) { return change; }
		// fill in each field
		currentBase = baseaddr2Node.get(dst);
		int sizeofelem = currentBase.getInt(SIZE) / avalue.getLength();
		for (int i = 0; i < avalue.getElementCount(); i++) {
			Element e = avalue.getElement(i);
			currentOffset = i * sizeofelem;
			boolean c = processValue(e.getFieldType());
			change = change || c;
		}
		return change;
	}

	private boolean handle(Pointerto pvalue) {
		String dst = pvalue.getValue();		
		return updateOutgoingEdge(dst);
	}
	
	/**
	 * Stores the address as an unsigned value at the cursor, with a null address stored as 0. It
	 * then drops the edge from this offset, if any, and links by one of three cases: an exact base
	 * address, an address inside a known object, or no object found.
	 */
	private boolean updateOutgoingEdge(String dst) {
		long dstvalue = dst == null ? 0 : Long.parseLong(dst, 16);
		setMemory(new UInteger(dstvalue), currentOffset);

		// remove any outgoing edge from the same offset
		Node base = currentBase;
		// edges() also yields incoming edges, so only edges whose source is this node are checked.
		for (Iterator iedges = base.edges(); iedges.hasNext(); ) {
			Edge e = (Edge) iedges.next();
			if (e.getSourceNode() == base) {
				if (e.getLong(SRCOFFSET) == currentOffset) {
					fireEdgeRemovedListeners(e);
					graph.removeEdge(e);
					break;  // can only delete at most 1 edge from a pointer
				}
			}
		}

		// Forming the edge
		if (baseaddr2Node.containsKey(dst)) {
			Node dstNode = baseaddr2Node.get(dst);
			// The address is written but no edge is drawn; returns true.
			if (base == dstNode) {
				System.out.println("not implemented: don't support self edges yet dst="+dst);
				return true;
			}
			Edge newEdge = graph.addEdge(base, dstNode);
			newEdge.setLong(SRCOFFSET, currentOffset);
			// SRCPOS is the middle of the field: offset 8 with a 4-byte field gives 10.
			newEdge.setLong(SRCPOS, getSrcOffsetForNode(base, currentOffset));
			fireEdgeAddedListeners(newEdge);
			
			// strip the trailing "*" and re-render the dstNode with the pointed-to type unless it is a stack variable
			String ftype;
			// Only a pointer field re-renders its target: an array field, e.g. "int32[]", leaves it as it is.
			if(Language.Settings.currentLanguage instanceof C && (ftype = getFieldForOffset(base, currentOffset)) != null
					&& ftype.endsWith("*")) {
				// Example: field type "int32*" becomes "int32", and since no typedef has that name
				// it becomes "int32[]", so the target is drawn as an int array. A struct name such
				// as "node*" stays "node".
				ftype = ftype.substring(0, ftype.length()-1);
				ftype = reFormatType(ftype);
				if(!omitTypeChange(ftype) && !dstNode.getString("kind").equals("stack") && MemoryBlockRenderer.getRenderer() != null) {
					MemoryBlockRenderer.getRenderer().reRenderPointer(dstNode, ftype);
				}
			}						
		} else {
			// Interior pointer: a target of 0x1008 inside the interval starting at 0x1000 links to
			// the node at "1000" with DSTOFFSET 8.
			Interval found = findInterval(dstvalue);
			if (found != null) {
				long start = found.getLower();
				long dstOffset = dstvalue - start;
				Node dstNode = baseaddr2Node.get(Long.toString(start,16));

				if (base == dstNode) {
					System.out.println("Forming a self edge!");
					return true;
				}
				System.out.println("adding edge to destination at: dstvalue=" + Long.toHexString(dstvalue)
								   + " start=" + Long.toHexString(start) + " found=" + found);
								
				Edge newEdge = graph.addEdge(base, dstNode);
				newEdge.setLong(SRCOFFSET, currentOffset);
				newEdge.setLong(SRCPOS, getSrcOffsetForNode(base, currentOffset));
				newEdge.setLong(DSTOFFSET, dstOffset);
				fireEdgeAddedListeners(newEdge);
				return true;
			} else {
				// A 0 value is a null pointer: the old edge is gone, no new edge is made, and the
				// call reports a change.
				if (dstvalue != 0) {
					System.out.println("WARNING: assigning dangling pointer - no object was found at "+dst);
					// would like more context in this error
					if(Language.Settings.currentLanguage instanceof Java) {
						System.out.println("This should not happen in Java code - bug in monitor?");
					}
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Names with a typedef are kept; any other name gets "[]" so that a pointer to a scalar is
	 * shown as an array of it.
	 */
	String reFormatType(String ftype) {
		if(getTypedefByName(ftype) != null) {
			return ftype;
		} else {
			return ftype + "[]";
		}
	}
	
	/**
	 * Prefix match, so "char", "char[]" and "char*" all keep their current rendering.
	 */
	boolean omitTypeChange(String type) {
		return type.startsWith("char");
	}

	/**
	 * Builds names recursively from the outside in: an array of pointers to int32 prints as
	 * "int32*[]". A struct prints as its name, which is also its key in name2typedef.
	 */
	public static String printType(FieldType t)
	{
		if (t.getArrayof() != null) {
			return printType(t.getArrayof().getFieldType()) + "[]";
		} else if (t.getStruct() != null) {
			return t.getStruct().getName();
		} else if (t.getPointerto() != null) {
			return printType(t.getPointerto().getFieldType()) + "*";
		} else if (t.getChar() != null) {
			return "char";
		} else if (t.getFloat() != null) {
		   return "float";
		} else if (t.getDouble() != null) {
		   return "double";
		} else if (t.getUint8() != null) {
			return "uint8";	
		} else if (t.getUint16() != null) {
			return "uint16";	
		} else if (t.getUint32() != null) {
			return "uint32";	
		} else if (t.getUint64() != null) {
			return "uint64";	
		} else if (t.getInt8() != null) {
			return "int8";	
		} else if (t.getInt16() != null) {
			return "int16";	
		} else if (t.getInt32() != null) {
			return "int32";	
		} else if (t.getInt64() != null) {
			return "int64";	
		} else {
			throw new Error("unprintable field type: " + t);
		}
	}
	
	/**
	 * When no field type is found at the offset, the offset itself is used as the position.
	 */
	int getSrcOffsetForNode(Node node, int offset) {
		FieldType ftype = getFieldTypeForOffset(node, offset);
		if (ftype == null) { return offset; }
		int size = Utils.getFieldSize(ftype);
		return offset + (size / 2);
	}
	
	String getFieldForOffset(Node node, int offset) {
		FieldType ftype = getFieldTypeForOffset(node, offset);
		if (ftype != null) return printType(ftype);
		return null;
	}
	
	/**
	 * Struct nodes are searched through their typedef's fields in order. At each field, a match
	 * inside a nested struct is tried before the field itself, so offset 0 of a struct-typed first
	 * field yields the inner first field's type. Structs nested more than one level deep are not
	 * searched, and such offsets give null.
	 */
	FieldType getFieldTypeForOffset(Node node, int offset) {
		String type = node.getString(TYPE);
		Typedef t = getTypedefByName(type);
		if (t == null) {
			// if the node is an array, build the field type with the array length
			if (type.endsWith("[]")) {
				return Utils.getNewFieldType(type, node.getInt(ARRLEN));
			}

			// a pointer or any other type gets the field type with no length
			return Utils.getNewFieldType(type, 0);
		}

		// for structs, look up the field at this offset, one level into nested structs
		FieldIterator it = FieldIterator.getFieldIterator(t, FieldIterator.Direction.FORWARD);
		while (it.hasNext()) {
			Field field = it.getNextField();
			if (field.getFieldType().getStruct() != null) {
				Typedef t2 = getTypedefByName(field.getFieldType().getStruct().getName());
				FieldIterator it2 = FieldIterator.getFieldIterator(t2, FieldIterator.Direction.FORWARD);
				while (it2.hasNext()) {
					Field field2 = it2.getNextField();
					if (offset == field.getOffset() + field2.getOffset()) {
						return field2.getFieldType();
					}
				}
			}

			if (offset == field.getOffset()) {
				return field.getFieldType();
			}
		}
		return null;
	}

	/**
	 * Counts memalloc messages seen; frees never lower it, so getNumberofNodes is a running total,
	 * not the live node count.
	 */
	private int experiment_no_nodes = 0;
	
	public int getNumberofNodes()
	{	
		return experiment_no_nodes;
	}
		
	boolean process(Memalloc a) {
		experiment_no_nodes++;	
		
		// Only the first stack allocation sets this, to the end of that block (address plus size);
		// the first global allocation sets its base address to the block's start.
		if (StateGraphView.STACKBASEADDR == 0 && a.getType().toString().equals("stack")){
			StateGraphView.STACKBASEADDR = Long.parseLong(a.getAddress(), 16) + a.getSize();
			System.out.println("STACK BASE ADDRESS: " + Long.toHexString(StateGraphView.STACKBASEADDR));
		}
		
		if (StateGraphView.GLOBALBASEADDR == 0 && a.getType().toString().equals("global")){
			StateGraphView.GLOBALBASEADDR = Long.parseLong(a.getAddress(), 16);
			System.out.println("GLOBAL BASE ADDRESS: " + Long.toHexString(StateGraphView.GLOBALBASEADDR));
		}
		
		if (verbose) System.out.println("memalloc fieldtype=" + a.getFieldType() + " type=" + a.getType());
    
		// A second allocation at an address that is still live replaces the map entry, but the
		// older node stays in the graph and a second interval is added.
		Node newNode = graph.addNode();
		newNode.setString(ADDR, a.getAddress());
		newNode.setInt(SIZE, (int) a.getSize());
		newNode.setString(KIND, a.getType().toString());
		newNode.setString(NAME, a.getName());
		
		
		// stack objects are vertical, all others horizontal
		if ("stack".compareTo(a.getType().toString()) == 0){
			newNode.setInt(ORIENTATION, MemoryBlockRenderer.ORIENT_VERT);			
		} else {
			newNode.setInt(ORIENTATION, MemoryBlockRenderer.ORIENT_HORIZ);
		}
		
		String ptype = printType(a.getFieldType());
		newNode.setString(TYPE, ptype);
		newNode.set(MEMORY, new MemoryBlock((int) a.getSize()));
		newNode.set(DISPLAY, a.getType() + "\n" + a.getAddress() + "\n" + ptype);
		baseaddr2Node.put(a.getAddress(), newNode);

		//
		// Record the memory region covered by this object.
		//
		long addr_int = Long.parseLong(a.getAddress(), 16);
		memoryRegions.add(new Interval(addr_int, addr_int + a.getSize()));
		
		setLenIfArray(a, newNode);
		newNode.set(RENDERVAL, new ArrayList<Object>());
		newNode.set(FIELDVAL, new ArrayList<Object>());
		newNode.set(TYPEHISTORY, new ArrayList<Object>());
		TooltipSupport.setToolTip(newNode);
		
		// Listeners run last, after every column including the tooltip has been filled.
		fireNodeAddedListeners(newNode);
		return true;
	}

	/**
	 * Assumes the field type is a struct. It returns true even when no renderer exists and nothing
	 * is redrawn.
	 */
	boolean process(Showas s) {
		String base = s.getAddress();
		if (!baseaddr2Node.containsKey(base)) {
			System.out.println("Attempt to cast object already freed or never allocated at "
							   + base);
			return false;
		}
		
		Node node = baseaddr2Node.get(base);
		
		MemoryBlockRenderer renderer = MemoryBlockRenderer.getRenderer();
		if(renderer != null)
			renderer.reRenderForShowAs(node, s.getFieldType().getStruct().getName());
		
		return true;
	}
	
	boolean process(Memfree f) {
		return removeObject(f.getAddress());
	}
	
	/**
	 * The map entry goes first, then the interval containing the base, then listeners run, and the
	 * node is removed last.
	 */
	private boolean removeObject(String base) {
		if (!baseaddr2Node.containsKey(base)) {
			System.out.println("Freeing pointer already freed or never allocated at "
							   + base);
			return false;
		}
		Node node = baseaddr2Node.remove(base);
		// its region goes too, so no interior pointer finds it any more
		memoryRegions.remove(findInterval(Long.parseLong(base, 16)));
		fireNodeRemovedListeners(node);
		graph.removeNode(node);
		return true;
	}
	
	/** 
	 * Global map of typedefs by name.
	 */
	public static HashMap<String, Typedef> name2typedef = new HashMap<String, Typedef>();	
	
	// returns false because it won't affect any display state
	boolean process(Typedef def) {
		String name = def.getName();
		if (verbose) System.out.println("typedef name=" + name);

		if (name2typedef.containsKey(name)) {
			System.out.println("Warning: redefining typedef for: " + name);
		}
		name2typedef.put(name, def);
		return false;
	}
	
	public static Typedef getTypedefByName(String name) {
		return name2typedef.get(name);
	}

	/**
	 * 
	 * @param m
	 * @return false if not modifying graph state.
	 */
	public boolean processMessage(Message m) {
		Object v = m.getChoiceValue();
		if (v instanceof Memalloc) return process((Memalloc) v);
		if (v instanceof Memfree) return process((Memfree) v);
		if (v instanceof Putfield) return process((Putfield) v);
		if (v instanceof Showas) return process((Showas) v);
		if (v instanceof Typedef) return process((Typedef) v);
		return false;
	}

	/**
	 * Maps value classes to the column names the writer uses for custom encoding; MemoryBlock and
	 * ArrayList match the parsers registered in the GraphML constructor.
	 */
	private GraphMLWriter getWriter() {
		HashMap<Class,String> types = new HashMap<Class,String>();
		types.put(MemoryBlock.class, MEMORY);
		types.put(ArrayList.class, RENDERVAL);
		return new GraphMLWriter(types);
	}
		
	/**
	 * The graph is always written; typedefs are written only when a second file is given, each
	 * wrapped in its own Message. The writer is closed even if marshalling fails.
	 */
	public void outputGraph(File f, File typedef_f) throws Exception {	
		getWriter().writeGraph(getGraph(), f);
		if (typedef_f == null) return;
		
		// get all the typedefs, put them in castor Messages, and serialize
		Messages typedefMsgs = new Messages();
		Collection coll = name2typedef.values();
		for (Iterator it = coll.iterator(); it.hasNext(); ) {
			Typedef td = (Typedef) it.next();
			Message msg = new Message();
			msg.setTypedef(td);
			typedefMsgs.addMessage(msg);
		}
		
		try (FileWriter out = new FileWriter(typedef_f)) {
			Marshaller.marshal(typedefMsgs, out);
		}
	}
	
	/**
	 * Loaded typedefs overwrite same-named entries without the warning process(Typedef) prints.
	 * Errors are only printed, so typedefs read before a failure stay loaded.
	 */
	public void restoreTypes(File file) {
		try (FileReader reader = new FileReader(file)) {
			Messages msgqueue = (Messages) Unmarshaller.unmarshal(Messages.class, reader);
			for (int i = 0; i < msgqueue.getMessageCount(); i++) {
				Message msg = msgqueue.getMessage(i);
				Typedef td = msg.getTypedef();
				name2typedef.put(td.getName(), td);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public void outputGraph(OutputStream os) throws Exception {	
		getWriter().writeGraph(getGraph(), os);
	}
	
	/**
	 * Non-array allocations get ARRLEN 0; getFieldTypeForOffset reads this length for nodes whose
	 * type ends in "[]".
	 */
	private void setLenIfArray(Memalloc alloc, Node node) {
		if (alloc.getFieldType().getArrayof() != null) {
			int len = alloc.getFieldType().getArrayof().getLength();
			node.setInt(ARRLEN, len);
		} else {
			node.setInt(ARRLEN, 0);
		}
	}	
	
	/**
	 * Linear scan that returns the first interval containing the address, or null if there is
	 * none.
	 */
	private Interval findInterval(long to_find) 
	{
		for (Interval i : memoryRegions) {
			if (i.contains(to_find)) {
			   return i;
			}
		}
		return null;
	}
	
	/**
	 * Marks from every stack and global node by depth-first search over outgoing edges. A node can
	 * be pushed twice before it is popped and marked visited, but the reachable set absorbs
	 * repeats. Whatever is left unmarked is returned; roots are never in the result.
	 */
	public Set<Node> findGarbage() {
		Stack<Node> markstack = new Stack<Node>();
		HashMap<Node, Boolean> visited = new HashMap<Node, Boolean>();

		for (Iterator it = graph.nodes(); it.hasNext(); ) {
			Node node = (Node) it.next();
			String kind = node.getString(KIND);
			if ("stack".equals(kind) || "global".equals(kind)) {
				markstack.push(node);
			}
		}
		Set<Node> reachable = new HashSet<Node>();
		while (!markstack.isEmpty()) {
			Node next = markstack.pop();
			visited.put(next, true);
			reachable.add(next);
			Iterator it2 = graph.outNeighbors(next);
			while (it2.hasNext()) {
				Node referrent = (Node) it2.next();
				if (!visited.containsKey(referrent)) {
					markstack.push(referrent);
				}
			}
		}
		Set<Node> garbage = new HashSet<Node>();
		for (Iterator it = graph.nodes(); it.hasNext(); ) {
			Node node = (Node) it.next();
			if (!reachable.contains(node)) {
				garbage.add(node);
			}
		}
		return garbage;
	}
	
	/**
	 * removeObject takes an address, so the map is inverted first. A node missing from the map
	 * gives a null address, and removeObject then reports it as never allocated.
	 */
	public void collectGarbage() {
		HashMap<Node,String> node2Baseaddr = new HashMap<Node,String>();
		for (Map.Entry<String,Node> e : baseaddr2Node.entrySet()) {
			node2Baseaddr.put(e.getValue(), e.getKey());
		}
		for (Node node : findGarbage()) {
			removeObject(node2Baseaddr.get(node));
		}
	}
}
