/*
 * Keeps the layout groups of one view, tells registered listeners when a group is added or
 * removed, and forwards node and edge change notifications to every group in registration order.
 * It also keeps a map from visual nodes to the group each node is assigned to, which is filled and
 * read through the put, get and remove methods. Unlike LGroupManager, all of this state belongs to
 * each instance.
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

public class LayoutGroupManager implements ShadowState.ChangeListener {

    private Map<NodeItem, LayoutGroup> node2LayoutGroup = new HashMap<NodeItem, LayoutGroup>();
    private ArrayList<LayoutGroup> layoutGroups = new ArrayList<LayoutGroup>();
    private ArrayList<Listener> listeners = new ArrayList<Listener>();

    public interface Listener {
    	public void layoutGroupAdded(LayoutGroup group);
    	public void layoutGroupRemoved(LayoutGroup group);
    }

    /**
     * Returns null for a node that has no group assigned.
     */
    public LayoutGroup getLayoutGroup(NodeItem node) {
    	return node2LayoutGroup.get(node);
    }
    public void putLayoutGroup(NodeItem node, LayoutGroup group) {
    	node2LayoutGroup.put(node, group);
    }
    public LayoutGroup removeFromLayoutGroup(NodeItem node) {
    	return node2LayoutGroup.remove(node);
    }

    public void registerLayoutGroup(LayoutGroup group) {
        layoutGroups.add(group);
        for(Listener l : listeners) {
        	l.layoutGroupAdded(group);
        }
    }
    /**
     * Listeners are told of the removal even if the group was not in the list.
     */
    public void unregisterLayoutGroup(LayoutGroup group) {
        layoutGroups.remove(group);
        for(Listener l : listeners) {
        	l.layoutGroupRemoved(group);
        }
    }

    public void addListener(Listener l) {
    	listeners.add(l);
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
    /**
     * Node changes are not forwarded to the groups.
     */
    public void nodeChanged(Node n, int offset) {}

    /**
     * Only the first stack layout group counts; the result is false when none is registered.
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

    public ForceDirectedLayout getForceLayout() {
        for(LayoutGroup lg : layoutGroups) {
            if(lg instanceof ForceLayoutGroup) {
                ForceLayoutGroup flg = (ForceLayoutGroup)lg;
                return flg.getForceLayout();
            }
        }
        return null;
    }

    /**
     * Reruns only the groups that are TreeLayoutGroup instances, in registration order; all other
     * groups are left alone.
     */
    public void rerunFixedLayouts() {
        for(LayoutGroup lg : layoutGroups)
        	if (lg instanceof TreeLayoutGroup)
        		lg.run();
    }
}
