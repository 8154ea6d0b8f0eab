/*
 * Lays out the visible nodes of one group as a diagonal staircase: the first node taken as the
 * anchor stays where it is, and each later node is placed one fixed x and y step beyond the node
 * before it. The steps default to X_DISP and Y_DISP and can be changed through the setters before
 * a run. The whole pass holds the visualization lock.
 */
package meldevan.layout;

import java.util.Iterator;

import prefuse.action.layout.Layout;
import prefuse.data.Graph;
import prefuse.util.PrefuseLib;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualItem;

public class CollapseStackLayout extends Layout {
    protected NodeItem top_of_stack;
    protected String m_nodeGroup;

    public static final double X_DISP = 30;
    public static final double Y_DISP = 80;
    private double m_xdisp, m_ydisp;

    public CollapseStackLayout(String group) {
        super(group);
        m_nodeGroup = PrefuseLib.getGroupName(group, Graph.NODES);
        m_xdisp = X_DISP;
        m_ydisp = Y_DISP;
    }

    public void setLayoutTopOfStack(NodeItem item) {
        top_of_stack = item;
    }

    public void setXDisplacement(double x) {
        m_xdisp = x;
    }

    public void setYDisplacement(double y) {
        m_ydisp = y;
    }

    public String getGroupName() {
        return m_nodeGroup;
    }

    public void setGroupName(String group) {
        m_nodeGroup = group;
    }

    /**
     * Example with the default steps: if the anchor sits at (100, 50), the next items go to (130,
     * 130) and then (160, 210). Both the current and the end coordinates are set, so each item's
     * end position matches its new place.
     */
    public void run(double frac) {
        synchronized (m_vis) {
            double before_y = 0.0;
            double before_x = 0.0;
            System.out.println("Inside run");
            Iterator iter = m_vis.visibleItems(m_nodeGroup);
            while(iter.hasNext()) {
                VisualItem item = (NodeItem)iter.next();
                System.out.println("Trying to positino item");
                System.out.println(item);
                double y = item.getY();
                double x = item.getX();
                // While before_y is still 0.0, the current item becomes the anchor and is left
                // unmoved, so an anchor lying at y = 0 makes the next item an anchor as well.
                if(before_y == 0.0) {
                    before_y = y;
                    before_x = x;
                    continue;
                }
                double nxt_y = before_y + m_ydisp;
                double nxt_x = before_x + m_xdisp;
                item.setY(nxt_y);
                item.setEndY(nxt_y);
                item.setX(nxt_x);
                item.setEndX(nxt_x);
                before_y = nxt_y;
                before_x = nxt_x;
            }
        }
    }

}
