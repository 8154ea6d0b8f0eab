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
 * Toggles an item's "layout" between vertical and horizontal when it is clicked.
 * An optional activity is run on focus changes, e.g. 
 	vis.run("someactivity");
 	
 */
public class RotateControl extends ControlAdapter {
	private String group = Visualization.FOCUS_ITEMS;
	protected String activity;

    /**
     * The current item being focused on by the mouse.
     */
    protected VisualItem curFocus;
    /**
     * Number of clicks that toggles the layout. With 0, hovering sets the focus group instead, and
     * no click can match because AWT click counts start at 1.
     */
    protected int ccount;
    
    protected int button = Control.LEFT_MOUSE_BUTTON;
    protected Predicate filter = null;

    /**
     * Creates a new RotateControl that toggles the layout on double-click.
     */
    public RotateControl() {
    	// Double-click toggles by default. The group stays FOCUS_ITEMS.
    	this(2);
    }
    
    public RotateControl(String s) {
    	// Chains first to get the click count, then replaces the default group.
    	this(2);
    	group = s;
    }
    
    /**
     * Creates a new RotateControl which toggles the layout after
     * a given number of clicks.
     * @param clickcnt the number of clicks necessary to toggle the layout
     */
    public RotateControl(int clickcnt) {
        ccount = clickcnt;
    }

    public RotateControl(String s, int clickcnt) {
        ccount = clickcnt;
        group = s;
    }
    
    public RotateControl(int clickcnt, String act) {
        ccount = clickcnt;
        activity = act;
    }
    
    public RotateControl(String s, int clickcnt, String act) {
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
        // Undoes the focus set in itemEntered, then reruns the activity.
        if ( ccount == 0 ) {
            curFocus = null;
            Visualization vis = item.getVisualization();
            TupleSet ts = vis.getFocusGroup(group);
            ts.removeTuple(item);
            runActivity(vis);
        }
    }
    
    /**
     * Cycles the item's "layout" value: unset becomes "vertical", and "horizontal" and "vertical"
     * swap. Any other value is left unchanged.
     */
    public void toggleItem(VisualItem v)
    {
    	System.out.println(v+" "+v.get("layout"));
    	if (v.get("layout")==null)
    		v.set("layout", "vertical");
    	else if (v.get("layout").equals("horizontal"))
    		v.set("layout", "vertical");
    	else if (v.get("layout").equals("vertical"))
    		v.set("layout", "horizontal");
    }
    
    /**
     * @see prefuse.controls.Control#itemClicked(VisualItem, java.awt.event.MouseEvent)
     */
    public void itemClicked(VisualItem item, MouseEvent e) {
        if(!filterCheck(item))
            return;
        
        // The count must match exactly. With ccount 2, the first click of a double-click (count 1)
        // is ignored.
        if ( UILib.isButtonPressed(e, button) 
                && e.getClickCount() == ccount ) {
        	toggleItem(item);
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
