/*
 * Checks the Settings menu's size items on the stack frame node 7ff8, read by its rendered height
 * under the Visualization lock. One "Increase Object Dimensions" must make the frame more than 20%
 * taller than at the start. Two "Decrease Object Dimensions" must then make it shorter than at the
 * start.
 */
package meldevan.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.DoubleSupplier;

import javax.swing.JMenuBar;

import org.junit.Test;

import prefuse.Visualization;
import prefuse.visual.VisualItem;

public class SettingsMenuTest {

    @Test(timeout = 60000)
    public void settingsMenuResizesStackObjects() throws Exception {
        Gui gui = new Gui("-r", "/example.trace.xml", "-msg", "6");
        JMenuBar bar = Gui.frame("HDPV").getJMenuBar();
        assertEquals("Settings", bar.getMenu(2).getText());
        // Waits until the menu bar is on screen and laid out before any menu item is used.
        assertTrue(Gui.waitFor(() -> bar.isShowing() && bar.getHeight() > 0));

        Visualization vis = gui.view().getVisualization();
        VisualItem frame = vis.getVisualItem("graph.nodes", gui.node("7ff8"));
        // getBounds renders an invalidated item, and the renderer is shared: read it under the
        // lock that prefuse's own threads render under, or it may give another item's height
        DoubleSupplier frameHeight = () -> { synchronized (vis) { return frame.getBounds().getHeight(); } };
        assertTrue(Gui.waitFor(() -> frameHeight.getAsDouble() > 0));
        // This is the starting height: with 50 here, the increase must reach above 60.
        double height = frameHeight.getAsDouble();
        gui.menu("Increase Object Dimensions", null);
        assertTrue(Gui.waitFor(() -> frameHeight.getAsDouble() > height * 1.2));
        gui.menu("Decrease Object Dimensions", null);
        gui.menu("Decrease Object Dimensions", null);
        // One decrease only undoes the increase, so two are needed to end below the starting
        // height.
        assertTrue(Gui.waitFor(() -> frameHeight.getAsDouble() < height));
    }
}
