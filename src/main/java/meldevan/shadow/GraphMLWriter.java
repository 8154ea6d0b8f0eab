/*
 * Writes a prefuse graph as GraphML in one pass. writeGraph first calls writeKeys for the node
 * table and then the edge table, which declares one key per column and returns the names it kept.
 * It then writes each node and each edge, and passes those same name lists to writeData, so every
 * data element refers to a key that was declared. A node's id is its row in the node table, and
 * edges name their endpoints by those row numbers. A column's type name comes from the custom map
 * first and from TYPES second; a column found in neither stops the write with a DataIOException.
 */
package meldevan.shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Table;
import prefuse.data.Tuple;
import prefuse.data.column.ExpressionColumn;
import prefuse.data.io.AbstractGraphWriter;
import prefuse.data.io.DataIOException;
import prefuse.util.io.XMLWriter;

/**
 * Writes a graph as GraphML. A column whose class is in the map given to the constructor is
 * written under the mapped type name as the value's toString(); GraphMLReader reads it back
 * through a CustomType of that name. Derived (expression) columns are left out.
 */
public class GraphMLWriter extends AbstractGraphWriter {

	/**
	 * Built-in GraphML type names for the primitive column classes and String. They are looked up
	 * only when customTypes has no entry for the column's class.
	 */
	private static final Map<Class,String> TYPES = new HashMap<Class,String>();
	static {
		TYPES.put(int.class, "int");
		TYPES.put(long.class, "long");
		TYPES.put(float.class, "float");
		TYPES.put(double.class, "double");
		TYPES.put(boolean.class, "boolean");
		TYPES.put(String.class, "string");
	}

	/**
	 * Kept as the caller's map, not copied, so later changes to that map affect the next write.
	 */
	private Map<Class,String> customTypes;

	public GraphMLWriter(Map<Class,String> customTypes) {
		this.customTypes = customTypes;
	}

	/** Writes the graph to the file and closes it. */
	public void writeGraph(Graph graph, File f) throws DataIOException {
		// try-with-resources closes the file even when writing throws, and an IOException from
		// opening or closing is rethrown as a DataIOException.
		try (OutputStream os = new FileOutputStream(f)) {
			writeGraph(graph, os);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public void writeGraph(Graph graph, OutputStream os) throws DataIOException {
		// The writer is not closed here, so the caller keeps ownership of the stream.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		XMLWriter xml = new XMLWriter(out, 2);
		xml.begin("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">\n", 2);
		// Keys are written before the graph element because GraphML declares them at the top
		// level, ahead of any graph that uses them.
		List<String> nodeColumns = writeKeys(xml, "node", graph.getNodeTable(), graph);
		List<String> edgeColumns = writeKeys(xml, "edge", graph.getEdgeTable(), graph);

		xml.start("graph", "edgedefault", graph.isDirected() ? "directed" : "undirected");
		for (Iterator it = graph.nodes(); it.hasNext(); ) {
			Node n = (Node) it.next();
			// The id is the node's table row, so a node in row 2 gets id "2".
			xml.start("node", "id", String.valueOf(n.getRow()));
			writeData(xml, "node", n, nodeColumns);
			xml.end();
		}
		for (Iterator it = graph.edges(); it.hasNext(); ) {
			Edge e = (Edge) it.next();
			// Source and target use the same row numbers as the node ids, so an edge from the node
			// in row 2 has source "2".
			xml.start("edge", new String[] { "source", "target" },
					new String[] { String.valueOf(e.getSourceNode().getRow()),
							String.valueOf(e.getTargetNode().getRow()) }, 2);
			writeData(xml, "edge", e, edgeColumns);
			xml.end();
		}
		// Closes the graph element opened by the start call above; finish then writes the closing
		// graphml tag.
		xml.end();
		xml.finish("</graphml>\n");
	}

	/** Declares a key for each stored column of the table and returns their names. */
	private List<String> writeKeys(XMLWriter xml, String kind, Table table, Graph graph)
			throws DataIOException {
		List<String> columns = new ArrayList<String>();
		for (int i = 0; i < table.getColumnCount(); i++) {
			String name = table.getColumnName(i);
			// Expression columns are derived, and the edge table's source and target columns are
			// already written as the edge's attributes, so writing any of them again would
			// duplicate data.
			if (table.getColumn(i) instanceof ExpressionColumn
					|| ("edge".equals(kind) && (name.equals(graph.getEdgeSourceField())
							|| name.equals(graph.getEdgeTargetField())))) {
				continue;
			}
			Class type = table.getColumnType(i);
			// Because customTypes is checked first, a custom entry for a built-in class such as
			// int.class takes the place of the built-in name.
			String typeName = customTypes.containsKey(type) ? customTypes.get(type) : TYPES.get(type);
			if (typeName == null) {
				throw new DataIOException("no GraphML type for column " + name + " of " + type);
			}
			// The key id is the kind and the column name joined by "_", so column "addr" of the
			// node table becomes "node_addr", the same id that writeData builds.
			xml.tag("key", new String[] { "id", "for", "attr.name", "attr.type" },
					new String[] { kind + "_" + name, kind, name, typeName }, 4);
			columns.add(name);
		}
		return columns;
	}

	private void writeData(XMLWriter xml, String kind, Tuple t, List<String> columns) {
		for (String name : columns) {
			Object value = t.get(name);
			// A null value writes no data element at all, rather than some text for null.
			if (value != null) {
				xml.contentTag("data", "key", kind + "_" + name, value.toString());
			}
		}
	}
}
