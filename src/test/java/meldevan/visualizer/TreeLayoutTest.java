package meldevan.visualizer;

import static org.junit.Assert.assertEquals;

import edu.vt.cs.meldevan.xml.Message;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.exolab.castor.xml.Unmarshaller;
import org.junit.Test;

import prefuse.visual.VisualItem;

/** Beside LayoutControlsTest, in a class of its own: tree layouts share one layout per JVM. */
public class TreeLayoutTest {

    @Test(timeout = 60000)
    public void treeOfANodeWhoseNextIsFreedLaysOut() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> thrown.add(t));
        // after push(3): 1000 -> 2030 -> 2020 -> 2010, each through the field "next" at offset 4;
        // then 2010 goes, and the next of 2020 points at nothing
        Gui gui = new Gui("-r", "/example.trace.xml", "-msg", "50");
        gui.main.processMessage((Message) Unmarshaller.unmarshal(Message.class,
                new StringReader("<message><memfree address=\"2010\"/></message>")));
        VisualItem middle = gui.view().getVisualization().getVisualItem("graph.nodes", gui.node("2020"));
        Gui.onEdt(() -> gui.view().handleMiddleClick(new MouseEvent(gui.view(), MouseEvent.MOUSE_CLICKED,
                0, InputEvent.BUTTON2_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON2), middle));
        Thread.sleep(2000); // prefuse's activity thread lays the tree out meanwhile
        assertEquals("[]", thrown.toString());
    }
}
