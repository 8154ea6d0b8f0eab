/*
 * Starts the GUI at message 52, presses Collect Garbage, and checks that only the unlinked node
 * 2020 is removed.
 */
package meldevan.visualizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GarbageTest {

    @Test(timeout = 60000)
    public void collectGarbageRemovesTheUnlinkedNode() throws Exception {
        // up to head.next = head.next.next, which leaves the node of push(2) unreachable
        Gui gui = new Gui("-r", "/example.trace.xml", "-msg", "52");
        assertEquals("[1000, 2000, 2010, 2020, 2030, 7ff8]", gui.addrs().toString());
        gui.click("Collect Garbage");
        assertEquals("[1000, 2000, 2010, 2030, 7ff8]", gui.addrs().toString());
        // Four edges become three: the edge from 2020 to 2010 goes with its node.
        assertEquals(3, gui.view().getGraph().getEdgeCount());
    }
}
