package meldevan.layout;

import meldevan.shadow.ShadowState;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import prefuse.visual.VisualItem;

/**
   All Layout Groups should satisfy this interface
   This interface is a controller in MVC pattern
**/
public interface LayoutGroup extends ShadowState.ChangeListener {
    
    void run(); // runs this layout
    void removeLayout(); // removes layout from layout selectors
    JComponent createControlPanel(); //each layout group has it's own unique interactive control panel
    /**
     * Called on a middle click over a visual item; the groups here ignore it.
     */
    void handleMiddleClick(MouseEvent e, VisualItem item);
    void highlightContainingNodes(String group);

    /**
     * May return null, as ForceLayoutGroup and GlobalLayoutGroup do.
     */
    String getGroupName();
    String getName();
}
