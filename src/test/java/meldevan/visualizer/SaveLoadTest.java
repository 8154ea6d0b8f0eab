/*
 * Runs the example trace to message 53, pins node 2030 at (400, 500), and saves through the menu.
 * It then clears the graph with New, loads the saved file, and compares addresses, edge count,
 * shown values and the pinned position with the values taken before saving.
 */
package meldevan.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prefuse.data.Node;
import prefuse.visual.VisualItem;

public class SaveLoadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    VisualItem item(Gui gui, String addr) {
        return gui.view().getVisualization().getVisualItem("graph.nodes", gui.node(addr));
    }

    @Test(timeout = 60000)
    public void savedStateGraphLoadsBack() throws Exception {
        Gui gui = new Gui("-r", "/example.trace.xml", "-msg", "53");
        // the user pins a node somewhere, as a drag does
        synchronized (gui.view().getVisualization()) {
            VisualItem pinned = item(gui, "2030");
            pinned.setFixed(true);
            pinned.setBoolean("fixed", true);
            pinned.setX(400); pinned.setEndX(400);
            pinned.setY(500); pinned.setEndY(500);
        }
        // Both are taken before saving, to compare with what the load brings back.
        String nodes = gui.addrs().toString();
        Object values = gui.node("2030").get("renderval");

        File saved = new File(tmp.getRoot(), "state.xml");
        gui.menu("Save State Graph...", saved);
        assertTrue(new File(saved.getPath() + ".typedef").isFile());

        // After New the graph must be empty, so the later checks can only pass on loaded data.
        gui.menu("New State Graph...", null);
        assertEquals(0, gui.view().getGraph().getNodeCount());

        gui.menu("Load State Graph...", saved);
        assertEquals(nodes, gui.addrs().toString());
        assertEquals(4, gui.view().getGraph().getEdgeCount());
        assertEquals(values, gui.node("2030").get("renderval"));
        VisualItem back = item(gui, "2030");
        // Loaded positions appear only after a while, so this polls for the position and the pin.
        assertTrue(Gui.waitFor(() -> back.getX() == 400 && back.getY() == 500 && back.isFixed()));
    }
}
