/*
 * Forwards graph change notifications to a list of layout groups and answers two queries over that
 * list. The list is static, so every instance and every caller of registerLayoutGroup share one
 * set of groups. Notifications reach the groups in registration order, and nodeChanged is not
 * passed on.
 */
package meldevan.layout;

import meldevan.shadow.ShadowState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.data.Edge;
import prefuse.data.Node;
import prefuse.visual.NodeItem;

public class LGroupManager implements ShadowState.ChangeListener {

    static Map<NodeItem, LayoutGroup> node2LayoutGroup = new HashMap<NodeItem, LayoutGroup>();
    static ArrayList<LayoutGroup> layoutGroups = new ArrayList<LayoutGroup>();

    public static void registerLayoutGroup(LayoutGroup group) {
	layoutGroups.add(group);
    }

    // ShadowState change notifications are forwarded to all registered layout groups
    public void nodeAdded(Node n) {
	for(LayoutGroup lg : layoutGroups)
	    lg.nodeAdded(n);
    }
    public void nodeRemoved(Node n) {
	for(LayoutGroup lg : layoutGroups)
	    lg.nodeRemoved(n);
    }
    public void edgeAdded(Edge e) {
	for(LayoutGroup lg : layoutGroups)
	    lg.edgeAdded(e);
    }
    public void edgeRemoved(Edge e) {
	for(LayoutGroup lg : layoutGroups)
	    lg.edgeRemoved(e);   
    }
    public void nodeChanged(Node n, int offset) {}

    /**
     * Reports the enabled flag of the first registered stack layout group, or false when there is
     * none.
     */
    public boolean isStackLayoutActive() {
	for(LayoutGroup lg : layoutGroups) {
	    if(lg instanceof StackLayoutGroup) {
		StackLayoutGroup group = (StackLayoutGroup)lg;
		return group.isEnabled();
	    }
	}
	return false;
    }

    /**
     * Returns the layout of the first registered force layout group, or null when none is
     * registered.
     */
    public ForceDirectedLayout getForceLayout() {
	for(LayoutGroup lg : layoutGroups) {
	    if(lg instanceof ForceLayoutGroup) {
		ForceLayoutGroup flg = (ForceLayoutGroup)lg;
		return flg.getForceLayout();
	    }
	}
	return null;
    }
}
