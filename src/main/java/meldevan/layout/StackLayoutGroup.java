/*
 * Collects the graph's stack nodes into a focus group and, while switched on, arranges them with a
 * collapse stack layout. Nodes of kind stack enter the focus group when they are added and leave
 * it when they are removed. The layout's node group, derived from the name stack, names that same
 * focus group, so the layout walks exactly these nodes. The control panel switches the layout on
 * or off and sets the two step sizes, and each change made while it is on reruns the layout.
 */
package meldevan.layout;

import meldevan.visualizer.StateGraphView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prefuse.Visualization;
import prefuse.data.Edge;
import prefuse.data.Node;
import prefuse.data.tuple.TupleSet;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;

public class StackLayoutGroup implements LayoutGroup {
    /**
     * Each instance has its own, made with the focus group on its view's visualization.
     */
    private CollapseStackLayout csLayout = null;
    private static final String STACK = "stack";
    private static final String STACK_NODES = "stack.nodes"; 
    StateGraphView sgv_ref;
    Visualization m_vis;

    /**
     * Starts false; only the control panel's radio buttons change it.
     */
    boolean isActive;

    public StackLayoutGroup(StateGraphView sgv) {
	sgv_ref = sgv;
	m_vis = sgv_ref.getVisualization();
	// The field is always null at this point, so each instance builds its own layout and registers
	// the focus group on its own visualization.
	if(csLayout == null) {
	    csLayout = new CollapseStackLayout(STACK);
	    csLayout.setVisualization(m_vis);
	    // focus group holding the stack nodes
	    m_vis.addFocusGroup(STACK_NODES);
	}
    }
    public boolean isEnabled() {
	return isActive;
    }
    public void run() {
	// Does nothing while switched off, so node additions and slider moves only take effect after
	// activation.
	if(!isActive) return;
	if (csLayout != null) {
	    System.out.println("Trying to run stac layout");
	    csLayout.run();
	} else
	    throw new Error("CollapseStackLayout is not yet registered");
    }
    
    public void setCollapseStackLayout(CollapseStackLayout layout) {
	csLayout  = layout;
    }
    
    public JComponent createControlPanel() {
	JPanel cslpanel = new JPanel();
	cslpanel.setBorder(BorderFactory.createTitledBorder("Collapse StackLayout Panel"));
	
	JRadioButton cslActivate = new JRadioButton("Activate Collapse Stack Layout");
	JRadioButton csldActivate = new JRadioButton("De-Activate Collaspe Stack Layout");
	// Both radio buttons share a ButtonGroup, so selecting one clears the other; the panel opens
	// in the switched-off state.
	csldActivate.setSelected(true);	
	
	// The sliders run from 0 to 400 and start at the layout's default steps, 30 and 80; they stay
	// disabled until the layout is switched on.
	final JSlider xDisp = new JSlider(JSlider.HORIZONTAL, 0, 400, (int)(CollapseStackLayout.X_DISP));
	final JSlider yDisp = new JSlider(JSlider.HORIZONTAL, 0, 400, (int)(CollapseStackLayout.Y_DISP));
	
	xDisp.setEnabled(false);
	yDisp.setEnabled(false);
	
	xDisp.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent c) {
		    JSlider slider = (JSlider)c.getSource();
		    csLayout.setXDisplacement((double)slider.getValue());
		    StackLayoutGroup.this.run();
		}	
	    });
	
	yDisp.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent c) {
		    JSlider slider = (JSlider)c.getSource();
		    csLayout.setYDisplacement((double)slider.getValue());
		    StackLayoutGroup.this.run();
		}	
	    });
	
	
	cslActivate.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    xDisp.setEnabled(true);
		    yDisp.setEnabled(true);
		    isActive = true;
		    StackLayoutGroup.this.run();
		}
	    });
	
	
	csldActivate.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    xDisp.setEnabled(false);
		    yDisp.setEnabled(false);
		    // Switching off only stops further runs; nodes keep the positions the last run gave
		    // them.
		    isActive = false;
		}
	    });
	
	ButtonGroup group = new ButtonGroup();
	group.add(cslActivate);
	group.add(csldActivate);
	
	cslpanel.add(cslActivate);
	cslpanel.add(csldActivate);
	cslpanel.add(xDisp);
	cslpanel.add(yDisp);
	
	return cslpanel;
    }
    

    // method stubs for not needed methods for stack layout group
    public void highlightContainingNodes(String group) {
    }
    public void restoreOriginalLayout() {
    }
    public String getGroupName() {
	// Returns the layout's node group name, which is the focus group holding the stack nodes.
	return csLayout.getGroupName();
    }
    public void removeLayout() {}
    public String getName() {
	return "Stack Node Layout";
    }

    public void nodeAdded(Node n) {
	String kind = n.getString("kind");
	// Only nodes whose kind is stack are tracked; while the layout is on, a new stack node is
	// placed at once.
	if(kind.equals("stack")) {
	    addStackNodeToSecondaryGroup(n);
	    if(isActive) { run(); }
	}
    }
    public void nodeChanged(Node n, int offset) {}
    public void nodeRemoved(Node n) {
	String kind = n.getString("kind");
	if(kind.equals("stack")){
	    removeStackNodeFromSecondaryGroup(n);
	}
    }
    public void edgeAdded(Edge e) {}
    public void edgeRemoved(Edge e) {}
    public void handleMiddleClick(MouseEvent e, VisualItem item) {}

  
    /**
     * The visual item is found by the source node's row in the visual graph and added to the focus
     * group that the layout reads.
     */
    private void addStackNodeToSecondaryGroup(Node n) {
	TupleSet set = m_vis.getFocusGroup(STACK_NODES);
	VisualGraph vg = sgv_ref.getVisualGraph();
	NodeItem nodeitem = (NodeItem)vg.getNode(n.getRow());
	set.addTuple(nodeitem);
    }
    private void removeStackNodeFromSecondaryGroup(Node n) {
	TupleSet set = m_vis.getFocusGroup(STACK_NODES);
	VisualGraph vg = sgv_ref.getVisualGraph();
	NodeItem nodeitem = (NodeItem)vg.getNode(n.getRow());
	set.removeTuple(nodeitem);
    }
    
}
