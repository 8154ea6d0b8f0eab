package meldevan.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenuBar;

import org.junit.Test;

import prefuse.visual.VisualItem;

public class SettingsMenuTest {

    @Test(timeout = 60000)
    public void settingsMenuResizesStackObjects() throws Exception {
        Gui gui = new Gui("-r", "/example.trace.xml", "-msg", "6");
        JMenuBar bar = Gui.frame("HDPV").getJMenuBar();
        assertEquals("Settings", bar.getMenu(2).getText());
        assertTrue(Gui.waitFor(() -> bar.isShowing() && bar.getHeight() > 0));

        VisualItem frame = gui.view().getVisualization().getVisualItem("graph.nodes", gui.node("7ff8"));
        assertTrue(Gui.waitFor(() -> frame.getBounds().getHeight() > 0));
        double height = frame.getBounds().getHeight();
        gui.menu("Increase Object Dimensions", null);
        assertTrue(Gui.waitFor(() -> frame.getBounds().getHeight() > height * 1.2));
        gui.menu("Decrease Object Dimensions", null);
        gui.menu("Decrease Object Dimensions", null);
        assertTrue(Gui.waitFor(() -> frame.getBounds().getHeight() < height));
    }
}
