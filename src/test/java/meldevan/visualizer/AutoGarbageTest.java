package meldevan.visualizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Beside GarbageTest, in a class of its own: each test class has a JVM, and its statics, to itself. */
public class AutoGarbageTest {

    @Test(timeout = 60000)
    public void autogcCollectsAtEachNewLine() throws Exception {
        // message 53 is the location after head.next = head.next.next, the line that leaves the
        // node of push(2) unreachable
        Gui gui = new Gui("-r", "/example.trace.xml", "-msg", "53", "-autogc");
        assertEquals("[1000, 2000, 2010, 2030, 7ff8]", gui.addrs().toString());
    }
}
