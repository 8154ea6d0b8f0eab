/*
 * Replays traces and hand-written message XML into a ShadowState, then checks its nodes, edges,
 * memory values, garbage, change events and saved files. The helpers unmarshal messages with
 * Castor and replay them in order. They render nodes and edges as sorted strings, for example
 * "2030+4 -> 2010+0" (source address plus offset, then target address plus offset), so that a
 * whole graph compares in one assertEquals. Each test selects its language before replaying,
 * because that setting is static, as are the typedef registry name2typedef and the renderer
 * reference.
 */
package meldevan.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import meldevan.languages.Language;
import meldevan.renderers.MemoryBlockRenderer;
import meldevan.renderers.RendererValueUpdater;
import meldevan.utils.Utils;

import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.Message;
import edu.vt.cs.meldevan.xml.Messages;

import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.exolab.castor.xml.Unmarshaller;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;

public class ShadowStateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Message[] messages(String resource) throws Exception {
		InputStreamReader reader = new InputStreamReader(ShadowStateTest.class.getResourceAsStream(resource));
		return ((Messages) Unmarshaller.unmarshal(Messages.class, reader)).getMessage();
	}

	/** Replays the first n messages of a trace, as meldevan.shadow.Main does. */
	static ShadowState replay(String resource, int n) throws Exception {
		Message[] msgs = messages(resource);
		ShadowState ss = new ShadowState();
		// A negative n counts from the end: -1 replays all messages but the last, and -2 all but
		// the last two.
		for (int i = 0; i < (n < 0 ? msgs.length + n : n); i++) {
			ss.processMessage(msgs[i]);
		}
		return ss;
	}

	static Message[] parse(String body) throws Exception {
		return ((Messages) Unmarshaller.unmarshal(Messages.class,
				new StringReader("<messages>" + body + "</messages>"))).getMessage();
	}

	static ShadowState replayXml(String body) throws Exception {
		ShadowState ss = new ShadowState();
		for (Message m : parse(body)) {
			ss.processMessage(m);
		}
		return ss;
	}

	static Node node(ShadowState ss, String addr) {
		for (Iterator it = ss.getGraph().nodes(); it.hasNext(); ) {
			Node n = (Node) it.next();
			// A linear search by the address as stored, such as "2030"; it returns null when no
			// node has that address.
			if (addr.equals(n.getString(ShadowState.ADDR))) return n;
		}
		return null;
	}

	static Set<String> addrs(Iterable<Node> nodes) {
		Set<String> s = new TreeSet<String>();
		for (Node n : nodes) s.add(n.getString(ShadowState.ADDR));
		return s;
	}

	static Set<String> nodes(Graph g) {
		Set<String> s = new TreeSet<String>();
		for (Iterator it = g.nodes(); it.hasNext(); ) {
			Node n = (Node) it.next();
			s.add(n.getString(ShadowState.ADDR) + " " + n.getString(ShadowState.KIND) + " "
					+ n.getString(ShadowState.TYPE) + " " + n.getInt(ShadowState.SIZE) + " " + n.get(ShadowState.MEMORY));
		}
		return s;
	}

	static Set<String> edges(Graph g) {
		Set<String> s = new TreeSet<String>();
		for (Iterator it = g.edges(); it.hasNext(); ) {
			Edge e = (Edge) it.next();
			s.add(e.getSourceNode().getString(ShadowState.ADDR) + "+" + e.getLong(ShadowState.SRCOFFSET)
					+ " -> " + e.getTargetNode().getString(ShadowState.ADDR) + "+" + e.getLong(ShadowState.DSTOFFSET));
		}
		return s;
	}

	/** The value of a typedef's field in a node's memory, as the views show it. */
	static String field(Node n, String type, String name) {
		// The typedef is looked up in the static registry, so the typedef message must have been
		// processed or restored first. constructVal returns an array, and its first entry is the
		// field's value as text.
		for (Field f : ShadowState.getTypedefByName(type).getField()) {
			if (f.getName().equals(name))
				return ((MemoryBlock) n.get(ShadowState.MEMORY)).constructVal(f.getFieldType(), (int) f.getOffset())[0];
		}
		throw new AssertionError("no field " + name);
	}

	@Test
	public void javaExampleBuildsObjectsEdgesAndGarbage() throws Exception {
		Language.Settings.selectLanguage("Java");
		// everything but the last message, which frees main's frame
		ShadowState ss = replay("/example.trace.xml", -1);
		// After the relink, 2030 (holding 3) points straight to 2010, while 2020 still points to
		// 2010 but has no incoming edge.
		assertEquals(set("1000", "2000", "2010", "2020", "2030", "7ff8"),
				addrs(iterable(ss.getGraph().nodes())));
		assertEquals(set("1000+0 -> 2030+0", "2020+4 -> 2010+0", "2030+4 -> 2010+0", "7ff8+0 -> 2000+0"),
				edges(ss.getGraph()));
		assertEquals("3", field(node(ss, "2030"), "Example$Node", "value"));
		// A pointer reads as "0X" followed by the hex address, and a null pointer reads as "NULL".
		assertEquals("0X2010", field(node(ss, "2030"), "Example$Node", "next"));
		assertEquals("NULL", field(node(ss, "2010"), "Example$Node", "next"));
		// Reads 2000 as an int32 array of length 3, which gives [3, 0, 0] after counts[0] = 3.
		String[] counts = ((MemoryBlock) node(ss, "2000").get(ShadowState.MEMORY))
				.constructVal(Utils.getNewFieldType("int32[]", 3), 0);
		assertEquals("[3, 0, 0]", Arrays.toString(counts));

		// the relinked node is the one object nothing reaches
		assertEquals(set("2020"), addrs(ss.findGarbage()));

		Message[] msgs = messages("/example.trace.xml");
		// Once main's frame is freed, 2000 loses its only incoming edge and joins 2020 as garbage.
		// Collecting both leaves the edges 1000→2030 and 2030→2010.
		assertTrue(ss.processMessage(msgs[msgs.length - 1]));
		assertNull(node(ss, "7ff8"));
		assertEquals(set("2000", "2020"), addrs(ss.findGarbage()));
		ss.collectGarbage();
		assertEquals(set("1000", "2010", "2030"),
				addrs(iterable(ss.getGraph().nodes())));
		assertEquals(2, ss.getGraph().getEdgeCount());
	}

	@Test
	public void cExampleReplaysWithoutARenderer() throws Exception {
		Language.Settings.selectLanguage("C");
		// up to free(top): main's frame is still there, the leaked node too
		ShadowState ss = replay("/example-c.trace.xml", -2);
		assertEquals(set("a000", "a010", "bff8"), addrs(iterable(ss.getGraph().nodes())));
		assertEquals(set("a010+4 -> a000+0", "bff8+0 -> a000+0"), edges(ss.getGraph()));
		assertEquals("0Xa020", field(node(ss, "bff8"), "main()", "top"));
		assertEquals("1", field(node(ss, "a000"), "node", "value"));
		assertEquals(set("a010"), addrs(ss.findGarbage()));
	}

	@Test
	public void savedGraphReadsBackWithItsTypes() throws Exception {
		Language.Settings.selectLanguage("Java");
		ShadowState ss = replay("/example.trace.xml", -1);
		File graph = tmp.newFile("state.xml");
		File types = tmp.newFile("state.xml.typedef");
		// Clearing the static registry after saving makes restoreTypes its only source, so the
		// key-set check shows that the types came from the .typedef file.
		ss.outputGraph(graph, types);
		ShadowState.name2typedef.clear();

		ShadowState back = new ShadowState(graph);
		// Must run before field() is used on the restored state, since field() reads the typedefs
		// from the registry.
		back.restoreTypes(types);
		assertEquals(nodes(ss.getGraph()), nodes(back.getGraph()));
		assertEquals(edges(ss.getGraph()), edges(back.getGraph()));
		assertEquals("3", field(node(back, "2030"), "Example$Node", "value"));
		assertEquals(set("Example$Node", "Example.main ([Ljava/lang/String;)V.frame",
				"Example.push (I)V.frame", "static.Example"), new TreeSet<String>(ShadowState.name2typedef.keySet()));
	}

	@Test
	public void everyValueKindIsStoredAndReadBack() throws Exception {
		Language.Settings.selectLanguage("Java");
		// Each row is a type, an offset, a size and a value. The offsets do not overlap and end at
		// 48, the struct's size: the last field, double, covers bytes 40 to 48.
		String[][] kinds = {
				{ "int8", "0", "1", "-5" }, { "uint8", "1", "1", "7" }, { "int16", "2", "2", "-300" },
				{ "uint16", "4", "2", "500" }, { "char", "6", "2", "\\u0041" }, { "int32", "8", "4", "-7" },
				{ "uint32", "12", "4", "70000" }, { "float", "16", "4", "1.5" }, { "int64", "24", "8", "1234567890123" },
				{ "uint64", "32", "8", "42" }, { "double", "40", "8", "-2.25" } };
		StringBuilder typedef = new StringBuilder("<message><typedef name=\"Values\" size=\"48\">");
		StringBuilder puts = new StringBuilder();
		for (String[] k : kinds) {
			typedef.append("<field name=\"" + k[0] + "\" offset=\"" + k[1] + "\" size=\"" + k[2] + "\"><" + k[0] + "/></field>");
			puts.append("<message><putfield address=\"40\" offset=\"" + k[1] + "\"><" + k[0] + " value=\"" + k[3]
					+ "\"/></putfield></message>");
		}
		ShadowState ss = replayXml(typedef + "</typedef></message>"
				+ "<message><memalloc address=\"40\" size=\"48\" type=\"heap\"><struct name=\"Values\"/></memalloc></message>"
				+ puts);
		Node n = node(ss, "40");
		String[] expected = { "-5", "7", "-300", "500", "A", "-7", "70000", "1.5", "1234567890123", "42", "-2.25" };
		for (int i = 0; i < kinds.length; i++) {
			assertEquals(kinds[i][0], expected[i], field(n, "Values", kinds[i][0]));
		}
	}

	@Test
	public void pointerTargetsDecideTheEdges() throws Exception {
		Language.Settings.selectLanguage("Java");
		String pair = "<message><typedef name=\"Pair\" size=\"8\"><field name=\"a\" offset=\"0\" size=\"4\"><int32/></field>"
				+ "<field name=\"p\" offset=\"4\" size=\"4\"><pointerto><struct name=\"Pair\"/></pointerto></field></typedef></message>"
				+ "<message><memalloc address=\"100\" size=\"8\" type=\"heap\"><struct name=\"Pair\"/></memalloc></message>"
				+ "<message><memalloc address=\"200\" size=\"8\" type=\"heap\"><struct name=\"Pair\"/></memalloc></message>";
		ShadowState ss = replayXml(pair);
		Message[] more = parse(
				// into the middle of 200: an edge that remembers the offset
				"<message><putfield address=\"100\" offset=\"4\"><pointerto value=\"204\"/></putfield></message>"
				// to itself: no edge
				+ "<message><putfield address=\"200\" offset=\"4\"><pointerto value=\"200\"/></putfield></message>"
				// to nothing that was allocated: refused, and the old edge is gone
				+ "<message><putfield address=\"100\" offset=\"4\"><pointerto value=\"999\"/></putfield></message>"
				+ "<message><putfield address=\"300\" offset=\"0\"><int32 value=\"1\"/></putfield></message>"
				+ "<message><memfree address=\"300\"/></message>"
				// into the middle of 200 once it is freed: a dangling pointer, no edge
				+ "<message><memfree address=\"200\"/></message>"
				+ "<message><putfield address=\"100\" offset=\"4\"><pointerto value=\"204\"/></putfield></message>");
		assertTrue(ss.processMessage(more[0]));
		assertEquals(set("100+4 -> 200+4"), edges(ss.getGraph()));
		assertTrue(ss.processMessage(more[1]));
		assertEquals(set("100+4 -> 200+4"), edges(ss.getGraph()));
		// The write is refused and processMessage returns false, yet the old edge is still removed
		// and the field still holds the new address.
		assertFalse(ss.processMessage(more[2]));
		assertEquals(set(), edges(ss.getGraph()));
		assertEquals("0X999", field(node(ss, "100"), "Pair", "p"));
		// Neither the write nor the free at 300 has an allocated block, so both return false and
		// no node is added.
		assertFalse(ss.processMessage(more[3]));
		assertFalse(ss.processMessage(more[4]));
		assertEquals(2, ss.getGraph().getNodeCount());
		assertTrue(ss.processMessage(more[5]));
		// The pointer targets a freed block, so it is refused and the edge set stays empty.
		assertFalse(ss.processMessage(more[6]));
		assertEquals(set(), edges(ss.getGraph()));
	}

	@Test
	public void arrayPutfieldFillsTheArrayAndReportsItsField() throws Exception {
		Language.Settings.selectLanguage("Java");
		ShadowState ss = replayXml(
				"<message><typedef name=\"Box\" size=\"4\"><field name=\"items\" offset=\"0\" size=\"4\">"
				+ "<arrayof><pointerto><struct name=\"Box\"/></pointerto></arrayof></field></typedef></message>"
				+ "<message><memalloc address=\"10\" size=\"4\" type=\"global\"><struct name=\"Box\"/></memalloc></message>"
				+ "<message><memalloc address=\"20\" size=\"4\" type=\"heap\"><struct name=\"Box\"/></memalloc></message>"
				+ "<message><memalloc address=\"30\" size=\"4\" type=\"heap\"><struct name=\"Box\"/></memalloc></message>"
				+ "<message><memalloc address=\"40\" size=\"8\" type=\"heap\"><arrayof length=\"2\">"
				+ "<pointerto><struct name=\"Box\"/></pointerto></arrayof></memalloc></message>");
		// Collects every nodeChanged call, to show which node and offset the array write reports.
		final StringBuilder changed = new StringBuilder();
		ss.addChangeListener(new ShadowState.ChangeAdapter() {
			public void nodeChanged(Node n, int offset) {
				changed.append(n.getString(ShadowState.ADDR) + "+" + offset);
			}
		});
		ss.processMessage(parse("<message><putfield address=\"10\" offset=\"0\"><arrayof value=\"40\" length=\"2\">"
				+ "<pointerto><struct name=\"Box\"/></pointerto><element><pointerto value=\"20\"/></element>"
				+ "<element><pointerto value=\"30\"/></element></arrayof></putfield></message>")[0]);
		// One putfield sets the pointer in 10 and both elements of 40, with element i at offset
		// 4*i.
		assertEquals(set("10+0 -> 40+0", "40+0 -> 20+0", "40+4 -> 30+0"), edges(ss.getGraph()));
		// Only the field written, 10+0, is reported, not the array elements filled in 40.
		assertEquals("10+0", changed.toString());
	}

	@Test
	public void cPointerFieldRetypesItsTargetAndAnArrayFieldDoesNot() throws Exception {
		Language.Settings.selectLanguage("C");
		// Constructing the renderer sets the static MemoryBlockRenderer.myRendererRef. The finally
		// block clears it so that later tests replay without one.
		new MemoryBlockRenderer(); // the GUI's renderer, which retypes pointer targets
		try {
			ShadowState ss = replayXml("<message><typedef name=\"bufs\" size=\"8\">"
					+ "<field name=\"lines\" offset=\"0\" size=\"4\"><pointerto><pointerto><uint8/></pointerto></pointerto></field>"
					+ "<field name=\"sums\" offset=\"4\" size=\"4\"><arrayof><int32/></arrayof></field></typedef></message>"
					+ "<message><memalloc address=\"100\" size=\"8\" type=\"heap\"><struct name=\"bufs\"/></memalloc></message>"
					+ "<message><memalloc address=\"200\" size=\"8\" type=\"heap\"><arrayof length=\"8\"><uint8/></arrayof></memalloc></message>"
					+ "<message><memalloc address=\"300\" size=\"8\" type=\"heap\"><arrayof length=\"2\"><int32/></arrayof></memalloc></message>"
					+ "<message><putfield address=\"100\" offset=\"0\"><pointerto value=\"200\"><pointerto><uint8/></pointerto></pointerto></putfield></message>"
					+ "<message><putfield address=\"100\" offset=\"4\"><arrayof value=\"300\" length=\"2\"><int32/>"
					+ "<element><int32 value=\"5\"/></element><element><int32 value=\"6\"/></element></arrayof></putfield></message>");
			// a uint8** field shows its 8 bytes as two pointers
			assertEquals("uint8*[] 2", node(ss, "200").getString(ShadowState.TYPE) + " " + node(ss, "200").getInt(ShadowState.ARRLEN));
			// The int32 array field leaves 300 typed as it was allocated.
			assertEquals("int32[] 2", node(ss, "300").getString(ShadowState.TYPE) + " " + node(ss, "300").getInt(ShadowState.ARRLEN));
		} finally {
			MemoryBlockRenderer.myRendererRef = null;
		}
	}

	@Test
	public void collapsedArrayShowsItsFirstFiveValues() throws Exception {
		Language.Settings.selectLanguage("Java");
		ShadowState ss = replayXml("<message><memalloc address=\"50\" size=\"32\" type=\"heap\">"
				+ "<arrayof length=\"8\"><int32/></arrayof></memalloc></message>"
				+ "<message><putfield address=\"50\" offset=\"0\"><int32 value=\"1\"/></putfield></message>");
		Node array = node(ss, "50");
		// Without collapsing there is one render value per element, 8 here; with ARRAYCOLLAPSE set
		// to 1 there are only the first five.
		RendererValueUpdater.updateRenderer(array);
		assertEquals(8, ((List) array.get(ShadowState.RENDERVAL)).size());
		array.setInt(ShadowState.ARRAYCOLLAPSE, 1);
		RendererValueUpdater.updateRenderer(array);
		assertEquals(5, ((List) array.get(ShadowState.RENDERVAL)).size());
	}

	@Test
	public void stackFrameTooltipShowsFormalsAndEveryLocal() throws Exception {
		Language.Settings.selectLanguage("Java");
		// After 12 messages the frame at 7fec exists. Its tooltip is HTML, with spaces written as
		// &nbsp; pairs.
		ShadowState ss = replay("/example.trace.xml", 12);
		String tip = node(ss, "7fec").getString(ShadowState.TOOLTIP);
		assertTrue(tip, tip.contains("void&nbsp;&nbsp;Example.push(int32&nbsp;&nbsp;value){"));
		assertTrue(tip, tip.contains("Example$Node&nbsp;&nbsp;n;"));
	}

	static Set<String> set(String... values) {
		return new TreeSet<String>(Arrays.asList(values));
	}

	@SuppressWarnings("unchecked")
	static Iterable<Node> iterable(final Iterator it) {
		return new Iterable<Node>() {
			public Iterator<Node> iterator() { return it; }
		};
	}
}
