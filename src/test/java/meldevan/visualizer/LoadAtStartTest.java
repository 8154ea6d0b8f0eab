/*
 * Writes a saved state and starts a new GUI with "-l" on it. The example trace is replayed into a
 * ShadowState, each node gets a position and its shown value, and graph and typedefs are written
 * to two files. The static typedef map and the current language are then cleared, so the GUI has
 * to take both from the files. The test checks node and edge counts, one node's position and its
 * shown value.
 */
package meldevan.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import meldevan.languages.Language;
import meldevan.renderers.RendererValueUpdater;
import meldevan.shadow.ShadowState;

import edu.vt.cs.meldevan.xml.Message;
import edu.vt.cs.meldevan.xml.Messages;

import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;

import org.exolab.castor.xml.Unmarshaller;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prefuse.data.Node;
import prefuse.visual.VisualItem;

public class LoadAtStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void savedStateLoadsWithItsPositions() throws Exception {
        // a saved state as File > Save writes it: the graph with its shown values and positions,
        // and its typedefs
        Language.Settings.selectLanguage("Java");
        ShadowState ss = new ShadowState();
        for (Message m : ((Messages) Unmarshaller.unmarshal(Messages.class,
                new InputStreamReader(getClass().getResourceAsStream("/example.trace.xml")))).getMessage()) {
            // Each message of the trace is replayed in file order to build the graph.
            ss.processMessage(m);
        }
        // These columns hold the position and pin state that are written out with each node.
        ss.getGraph().getNodes().addColumn("X", double.class);
        ss.getGraph().getNodes().addColumn("Y", double.class);
        ss.getGraph().getNodes().addColumn("fixed", boolean.class);
        ss.getGraph().getNodes().addColumn("isnew", boolean.class);
        // The counter i gives each node its own position: the third node, with i = 2, sits at
        // (120, 220).
        int i = 0;
        for (Iterator it = ss.getGraph().nodes(); it.hasNext(); i++) {
            Node n = (Node) it.next();
            // Each node's shown value is computed before saving; the last assertion reads it back
            // from the loaded graph.
            RendererValueUpdater.updateRenderer(n);
            n.setDouble("X", 100 + 10 * i);
            n.setDouble("Y", 200 + 10 * i);
            n.setBoolean("fixed", true);
        }
        File f = tmp.newFile("state.xml");
        // The typedef file takes the state file's path plus ".typedef".
        ss.outputGraph(f, new File(f.getPath() + ".typedef"));
        // as a new start: no types and no language yet
        ShadowState.name2typedef.clear();
        Language.Settings.currentLanguage = null;

        Gui gui = new Gui("-l", f.getPath());
        assertEquals(ss.getGraph().getNodeCount(), gui.view().getGraph().getNodeCount());
        assertEquals(ss.getGraph().getEdgeCount(), gui.view().getGraph().getEdgeCount());
        Node saved = gui.node("2030");
        VisualItem item = gui.view().getVisualization().getVisualItem("graph.nodes", saved);
        // Positions reach the visual items only after a while, so this polls until they match the
        // saved values.
        assertTrue(Gui.waitFor(() -> item.getX() == saved.getDouble("X") && item.getY() == saved.getDouble("Y")));
        assertEquals(Arrays.asList("3", "0X2010"), gui.node("2030").get("renderval"));
    }
}
