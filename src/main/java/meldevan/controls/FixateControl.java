package meldevan.controls;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.controls.Control;
import prefuse.controls.ControlAdapter;
import prefuse.data.expression.Predicate;
import prefuse.data.tuple.TupleSet;
import prefuse.util.StringLib;
import prefuse.util.ui.UILib;
import prefuse.visual.VisualItem;

/**
 * Toggles whether an item is fixed in place when it is clicked.
 * An optional activity is run on focus changes, e.g. 
 	vis.run("someactivity");
 	
 */
public class FixateControl extends ControlAdapter {
	private String group = Visualization.FOCUS_ITEMS;
	protected String activity;

    /**
     * The current item being focused on by the mouse.
     */
    protected VisualItem curFocus;
    /**
     * Number of clicks that toggles fixing. With 0, hovering sets the focus group instead, and no
     * click can match because AWT click counts start at 1.
     */
    protected int ccount;
    
    protected int button = Control.LEFT_MOUSE_BUTTON;
    protected Predicate filter = null;

    /**
     * Creates a new FixateControl that toggles fixing on single-click.
     */
    public FixateControl() {
    	// Single click toggles. The group stays FOCUS_ITEMS.
    	this(1);
    }
    
    public FixateControl(String s) {
    	// Chains first to get the click count, then replaces the default group.
    	this(1);
    	group = s;
    }
    
    /**
     * Creates a new FixateControl which toggles fixing after
     * a given number of clicks.
     * @param clickcnt the number of clicks necessary to toggle fixing
     */
    public FixateControl(int clickcnt) {
        ccount = clickcnt;
    }

    public FixateControl(String s, int clickcnt) {
        ccount = clickcnt;
        group = s;
    }
    
    public FixateControl(int clickcnt, String act) {
        ccount = clickcnt;
        activity = act;
    }
    
    public FixateControl(String s, int clickcnt, String act) {
        ccount = clickcnt;
        activity = act;
        group = s;
    }
    
    // ------------------------------------------------------------------------
        
    /**
     * Sets a predicate for filtering which items this control responds to.
     * @param p the filter Predicate to use. Only items that pass through this
     *  filter are handled.
     */
    public void setFilter(Predicate p) {
        filter = p;
    }
    
    /**
     * Gets the predicate used to filter items this control responds to.
     * @return the filter Predicate to use
     */
    public Predicate getFilter() {
        return filter;
    }
    
    /**
     * A null filter accepts every item. If the predicate throws, the exception is logged and the
     * item is treated as rejected.
     */
    protected boolean filterCheck(VisualItem item) {
        if ( filter == null )
            return true;    
        
        try {
            if ( filter.getBoolean(item) )
                return true;
        } catch ( Exception e ) {
            Logger.getLogger(this.getClass().getName()).warning(e.getMessage()+"\n"+StringLib.getStackTrace(e));
        }
        
        return false;
    }
    
    // ------------------------------------------------------------------------
    
    /**
     * @see prefuse.controls.Control#itemEntered(VisualItem, java.awt.event.MouseEvent)
     */
    public void itemEntered(VisualItem item, MouseEvent e) {
        if(!filterCheck(item))
            return;
        
        // Assumes every event reaching this control comes from a prefuse Display.
        Display d = (Display)e.getSource();
        d.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Hover focus happens only in zero-click mode. setTuple replaces the whole focus group
        // with this one item.
        if ( ccount == 0 ) {
        	Visualization vis = item.getVisualization();
            TupleSet ts = vis.getFocusGroup(group);
            ts.setTuple(item);
            curFocus = item;
            runActivity(vis);
        }
    }
    
    /**
     * @see prefuse.controls.Control#itemExited(prefuse.visual.VisualItem, java.awt.event.MouseEvent)
     */
    public void itemExited(VisualItem item, MouseEvent e) {
        if(!filterCheck(item))
            return;
        
        Display d = (Display)e.getSource();
        d.setCursor(Cursor.getDefaultCursor());
        // Undoes the focus set in itemEntered, then reruns the activity so the display can react
        // to the now-empty focus.
        if ( ccount == 0 ) {
            curFocus = null;
            Visualization vis = item.getVisualization();
            TupleSet ts = vis.getFocusGroup(group);
            ts.removeTuple(item);
            runActivity(vis);
        }
    }
    
    /**
     * @see prefuse.controls.Control#itemClicked(VisualItem, java.awt.event.MouseEvent)
     */
    public void itemClicked(VisualItem item, MouseEvent e) {
        if(!filterCheck(item))
            return;
        
        // The count must match exactly. With ccount 1, a double-click toggles on its first click
        // (count 1) but not on its second (count 2).
        if ( UILib.isButtonPressed(e, button) 
                && e.getClickCount() == ccount ) {
        	// Each qualifying click flips the fixed state, so a second qualifying click releases
        	// the item.
        	if (item.isFixed())
        		item.setFixed(false);
        	else
        		item.setFixed(true);
        }
    }
    
	/**
	 * Called only on hover focus changes, never on clicks. No activity runs when none was given.
	 */
	private void runActivity(Visualization vis) {
		if (activity!=null)
			vis.run(activity);
	}
}
