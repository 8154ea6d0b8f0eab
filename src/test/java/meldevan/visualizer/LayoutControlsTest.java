/*
 * Checks the tree-layout entries of the "Layout Controls" window: a middle-click on the global
 * node 1000 must add one combo-box entry, and that entry's remove button must take it out again.
 * Counts are compared with the count taken before the click, not with a fixed number, so the test
 * holds however many layouts the window starts with.
 */
package meldevan.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.Test;

import prefuse.visual.VisualItem;

public class LayoutControlsTest {

    @Test(timeout = 60000)
    public void removingATreeLayoutDropsItFromTheLayoutControls() throws Exception {
        Gui gui = new Gui("-r", "/example.trace.xml", "-msg", "12");
        JFrame controls = Gui.frame("Layout Controls");
        JComboBox combo = Gui.find(controls, JComboBox.class, null);
        int groups = combo.getItemCount();

        // a middle-click on the global static.Example makes it the root of a tree layout
        VisualItem global = gui.view().getVisualization().getVisualItem("graph.nodes", gui.node("1000"));
        // The click is built as a single middle-button click and handed to the view on the event
        // dispatch thread, the thread Swing components are meant to be changed on.
        Gui.onEdt(() -> gui.view().handleMiddleClick(new MouseEvent(gui.view(), MouseEvent.MOUSE_CLICKED,
                0, InputEvent.BUTTON2_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON2), global));
        assertEquals(groups + 1, combo.getItemCount());
        // The new entry is expected last: with 3 entries before the click, it is read at index 3.
        String tree = (String) combo.getItemAt(groups);
        assertTrue(tree.startsWith("Tree Layout"));

        // picked in the combo box, its panel is shown; its button removes it without an exception
        Gui.onEdt(() -> combo.setSelectedItem(tree));
        // The button is looked up after the entry is selected, since it is expected to be showing
        // only while its layout's panel is shown.
        AbstractButton remove = Gui.find(controls, AbstractButton.class, "Remove this layout");
        assertTrue(remove.isShowing());
        Gui.onEdt(remove::doClick);
        assertEquals(groups, combo.getItemCount());
        for (int i = 0; i < combo.getItemCount(); i++) {
            assertFalse(tree.equals(combo.getItemAt(i)));
        }
        // After removal the panel holding the button is no longer on screen.
        assertFalse(remove.isShowing());
    }
}
