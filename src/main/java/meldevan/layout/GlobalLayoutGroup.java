/*
 * Tracks the nodes whose type the current language calls global and shows or hides them, together
 * with their edges, as one unit. Each node passed to nodeAdded is checked against the language; a
 * global node is recorded in a list and marked collapsed, and run then applies the current show
 * flag to the whole list. The flag starts from the show.globals system property and then follows a
 * checkbox in the control panel, whose listener reapplies visibility and redraws under the
 * visualization lock.
 */
package meldevan.layout;

import meldevan.languages.Language;
import meldevan.visualizer.StateGraphView;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import prefuse.Visualization;
import prefuse.data.Edge;
import prefuse.data.Node;
import prefuse.visual.EdgeItem;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;

public class GlobalLayoutGroup implements LayoutGroup {
    /**
     * Only the text true, in any letter case, turns this on; a missing property counts as false.
     */
    boolean showGlobals = "true".equalsIgnoreCase(System.getProperty("show.globals", "false"));
    private StateGraphView sgvRef;
    Visualization m_vis;
    private ArrayList<NodeItem> globalNodes; // array list of global nodes

    public GlobalLayoutGroup(StateGraphView sgv) {
        sgvRef = sgv;
        m_vis = sgv.getVisualization();
        globalNodes = new ArrayList<NodeItem>();
    }

    /**
     * based on show globals flag, visibility of all
     * global nodes in the list of global nodes should be set
     */
    public void run() {
        setGlobalNodeVisibility(showGlobals);
    }

    private void setGlobalNodeVisibility(boolean visibility) {
        for(NodeItem nodeitem : globalNodes) {
            nodeitem.setVisible(visibility);
            setEdgeVisibility(nodeitem, visibility);
        }
    }

    /**
     * Edges follow the node's visibility, except that a node marked collapsed keeps its edges
     * hidden even while the node itself is shown. Each edge item is found by the source edge's row
     * in the visual graph.
     */
    private void setEdgeVisibility(Node node, boolean visibility) {
        VisualGraph vg = sgvRef.getVisualGraph();
        if(visibility) {
            if(node.getInt("collapseview") == 1)
                visibility = false;
        }
        for(Iterator<?> it = node.edges(); it.hasNext(); ) {
            Edge edge = (Edge)it.next();
            EdgeItem edgeItem = (EdgeItem)vg.getEdge(edge.getRow());
            edgeItem.setVisible(visibility);
        }
    }

    /**
     * creates the control panel for showing globals layout
     * which contains a single checkbox for show globals
     */
    public JComponent createControlPanel() {
        JCheckBox showGlobalCheckBox = new JCheckBox("Show Global Objects");
        showGlobalCheckBox.setSelected(showGlobals);
        showGlobalCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    showGlobals = showGlobalCheckBox.isSelected();
                    // Locking the visualization keeps the visibility changes and the redraw from
                    // interleaving with other code that holds the same lock.
                    synchronized(m_vis) {
                        run();
                        m_vis.run("draw");
                    }
                }
            });

        JPanel glpanel = new JPanel();
        glpanel.setBorder(BorderFactory.createTitledBorder("Global Layout Panel"));
        glpanel.add(showGlobalCheckBox);
        return glpanel;
    }

    // method stubs for not needed methods for global layout group
    public void highlightContainingNodes(String group) {}
    public String getGroupName() { return null; }
    public void removeLayout() {}
    public void restoreOriginalLayout() {}

    
    public void nodeChanged(Node n, int offset) {}
   
    
    public void nodeAdded(Node n) {
        String type = n.getString("type");
        if(Language.Settings.currentLanguage.isGlobalType(type)) {
            VisualGraph vg = sgvRef.getVisualGraph();
            // The visual node is looked up by the source node's row, so the list holds items of
            // the visual graph.
            NodeItem nodeitem = (NodeItem)vg.getNode(n.getRow());
            globalNodes.add(nodeitem);
            nodeitem.setInt("collapseview", 1);
            // Running at once hides or shows the new node to match the current flag.
            run();
        }
    }

    
    public void nodeRemoved(Node n) {
        VisualGraph vg = sgvRef.getVisualGraph();
        NodeItem nodeitem = (NodeItem)vg.getNode(n.getRow());
        // Nodes that were never recorded as global are ignored; only the list changes, and the
        // item's visibility is left as it was.
        if(globalNodes.contains(nodeitem))
            globalNodes.remove(nodeitem);
    }
    
    public void edgeAdded(Edge e) {}
    public void edgeRemoved(Edge e) {}
    public void handleMiddleClick(MouseEvent e, VisualItem item) {}

    public String getName() {
        return "Global Node Layout";
    }
}
