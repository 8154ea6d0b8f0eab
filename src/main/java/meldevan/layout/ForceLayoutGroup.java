/*
 * Wraps one force-directed layout for the state graph and hides whole subtrees that hang below a
 * collapsed node. The layout object is static: the first instance creates it with its own group
 * and visualization, and every later instance hands out that same layout and builds its control
 * panel on that same simulator. Of the change notifications, only edge additions do anything here.
 */
package meldevan.layout;

import meldevan.utils.TreeTraverser;
import meldevan.visualizer.StateGraphView;

import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JComponent;

import prefuse.Visualization;
import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.data.Edge;
import prefuse.data.Node;
import prefuse.util.force.Force;
import prefuse.util.force.ForceSimulator;
import prefuse.util.ui.JForcePanel;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

public class ForceLayoutGroup implements LayoutGroup {
    private StateGraphView sgv_ref;
    private Visualization m_vis;
    private String group;
    private static ForceDirectedLayout forcelayout = null;

   
    public ForceLayoutGroup(StateGraphView sgv, String group) {
	sgv_ref = sgv;
	m_vis = sgv.getVisualization();
	this.group = group;
	if(forcelayout == null) {
	    forcelayout = new ForceDirectedLayout(group);
	    forcelayout.setVisualization(m_vis);
	    // The spring length is set to 300 on the simulator before the layout is ever run.
	    setForceParameterByName(forcelayout.getForceSimulator(), 
				    "DefaultSpringLength",
				    300.f);
	}
    }
    
    public ForceDirectedLayout getForceLayout() {
	return forcelayout;
    }
    public JComponent createControlPanel() {
	return new JForcePanel(forcelayout.getForceSimulator());
    }
    
    
    
    public void edgeAdded(Edge stateEdge) {
	EdgeItem e = (EdgeItem)m_vis.getVisualItem(group, stateEdge);
	final Node src = e.getSourceNode();
	TreeTraverser tt;
	// A collapseview value of 1 marks a node as collapsed. A new edge out of such a node marks
	// every node the traversal reaches from the edge's target as collapsed, hides those nodes and
	// their edges, and then hides the new edge itself.
	if(src.getInt("collapseview") == 1) {
	    tt = new TreeTraverser.Forward() {
		    public void visitNode(Node node) {
			node.setInt("collapseview", 1);
			((VisualItem)node).setVisible(false);
			Iterator iter = node.edges();
			while(iter.hasNext()) {
			    Edge e = (Edge)iter.next();
			    ((VisualItem)e).setVisible(false);
			}
		    }
		};
	    tt.traverseTree(e.getTargetNode());
	    ((VisualItem)e).setVisible(false);
	}
    }
    public void edgeRemoved(Edge e) {}
    public String getGroupName() { return null; }
    public void highlightContainingNodes(String group) {}
    public void nodeAdded(Node n) {}
    public void nodeChanged(Node n, int offset) {}
    public void nodeRemoved(Node n) {}
    public void removeLayout() {
	// Throws instead of returning, so callers must not try to remove this group.
	throw new Error("force directed layout cannot be removed");
    }
    public void handleMiddleClick(MouseEvent e, VisualItem item) {}
    public void run() {}


    /**
     * Sets only the first parameter with a matching name, searching the forces in order; with no
     * match nothing changes.
     */
    private void setForceParameterByName(ForceSimulator fsim, String pname, float value) 
    {
	for (Force force: fsim.getForces()) {
	    for (int i = 0; i < force.getParameterCount(); i++) {
		if (pname.equals(force.getParameterName(i))) {
		    force.setParameter(i, value);
		    return;
		}
	    }
	}
    }

    public String getName() {
	return "Heap Node Layout";
    }
}
