package meldevan.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The step buttons on the example trace (see examples/Example.java). */
public class StepTest {

    @Test(timeout = 60000)
    public void buttonsStepThroughTheTrace() throws Exception {
        Gui gui = new Gui("-r", "/example.trace.xml", "-src-dir", "examples/");
        assertEquals(0, gui.view().getGraph().getNodeCount());

        gui.click("Step");      // to the first line: main's frame and the global are there
        assertEquals(7, gui.messages());
        assertEquals("[1000, 7ff8]", gui.addrs().toString());

        gui.click("Next");      // int[] counts = new int[3];
        assertEquals(10, gui.messages());
        gui.click("Next");      // over push(1): its node stays, its frame is gone
        assertEquals(23, gui.messages());
        assertEquals("[1000, 2000, 2010, 7ff8]", gui.addrs().toString());

        gui.click("Step");      // into push(2)
        assertEquals(26, gui.messages());
        assertTrue(gui.addrs().contains("7fec"));

        gui.click("Finish Function");
        assertEquals(35, gui.messages());
        assertEquals("[1000, 2000, 2010, 2020, 7ff8]", gui.addrs().toString());

        gui.click("->");        // past the location, to push(3)'s frame
        assertEquals(37, gui.messages());
        assertTrue(gui.addrs().contains("7fec"));

        gui.click("+10");
        assertEquals(47, gui.messages());
        assertEquals("[1000, 2000, 2010, 2020, 2030, 7fec, 7ff8]", gui.addrs().toString());

        // a second main window in the same program lays out its own stack frames
        Gui second = new Gui("-r", "/example.trace.xml", "-msg", "7");
        assertEquals("[1000, 7ff8]", second.addrs().toString());
    }
}
