/*
 * Loads the example trace through the "Load Trace File ..." menu item instead of "-r". One Step
 * must then reach seven messages and nodes 1000 and 7ff8.
 */
package meldevan.visualizer;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class RunMenuTest {

    @Test(timeout = 60000)
    public void traceLoadedFromTheRunMenuSteps() throws Exception {
        Gui gui = new Gui();
        gui.menu("Load Trace File ...", new File("examples/example.trace.xml"));
        gui.click("Step");
        assertEquals(7, gui.messages());
        assertEquals("[1000, 7ff8]", gui.addrs().toString());
    }
}
