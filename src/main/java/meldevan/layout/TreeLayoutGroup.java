/*
 * Lays out the part of the state graph reachable from one root node as a tree using prefuse's
 * NodeLinkTreeLayout, then animates the nodes into place and pins them there. In the default mode,
 * run does not hand the layout the real root. It hands it a NodeItemWrapper whose children are
 * built lazily from the pointer slots of the node's memory block. A slot whose outgoing edge is
 * found becomes a wrapped real target. A NULL, unknown or dangling slot becomes a GhostItemWrapper
 * that takes space but ignores positions. After layout, each node reached from the root is
 * registered with the LayoutGroupManager, pinned, and added to the "tree.nodes" focus group, and
 * removeLayout undoes this. The layout object, the animation list and the highlight group name are
 * static, so all instances share them, including the orientation.
 */
package meldevan.layout;

import meldevan.shadow.MemoryBlock;
import meldevan.shadow.NullPointerExplorer;
import meldevan.shadow.ShadowState;
import meldevan.utils.FieldIterator;
import meldevan.utils.NodeItemAdapter;
import meldevan.utils.TreeTraverser;
import meldevan.utils.Utils;
import meldevan.visualizer.StateGraphView;

import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.FieldType;
import edu.vt.cs.meldevan.xml.Typedef;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prefuse.Constants;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.animate.ColorAnimator;
import prefuse.action.animate.LocationAnimator;
import prefuse.action.layout.graph.NodeLinkTreeLayout;
import prefuse.activity.SlowInSlowOutPacer;
import prefuse.data.Edge;
import prefuse.data.Node;
import prefuse.data.tuple.TupleSet;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;

public class TreeLayoutGroup implements LayoutGroup {
  /**
   * Shared by every instance: the first constructor creates it and setNodeLinkTreeLayout replaces
   * it, so an orientation set by one group applies to all of them.
   */
  private static NodeLinkTreeLayout nltLayout = null;

  private Visualization m_vis;
  private StateGraphView sgv_ref;
  private VisualGraph vg;
  private NodeItem root;
  /**
   * Copied into the shared layout at the start of each run; both start at 50, and the sliders set
   * them from 0 to 300.
   */
  private double depthspacing, breadthspacing;

  /**
   * Last name passed to highlightContainingNodes, returned by getGroupName; static, so one value
   * for all instances, and null until first set.
   */
  private static String group;
  /**
   * Animation registered as "orient" and run after each layout; built by setAnimation.
   */
  static ActionList m_orient;

  NullPointerExplorer npe = new NullPointerExplorer();
  public static final String TREE = "tree";
  /**
   * Focus group holding the nodes of laid-out trees; the visualization registers it when the first
   * group is constructed.
   */
  public static final String TREE_NODES = TREE + ".nodes";

  private static final String MAINGRAPH = "graph";
  private static final String MAINGRAPH_NODES = MAINGRAPH + ".nodes";
  private static final String MAINGRAPH_EDGES = MAINGRAPH + ".edges";

  /**
   * 
   * An arbitrary name for a layout group.
   * 
   */
  private String name;
  private LayoutGroupManager manager;
  /**
   * Counts constructed groups for naming; the pre-increment makes the first name "Tree Layout #1".
   */
  private static int count = 0;

  @Override
  public String getName() {
    return this.name;
  }

  /** Create a new TreeLayoutGroup. The root node parameter defines the 
   * Root of this tree.
   * 
   * @param _root
   */

  public TreeLayoutGroup(StateGraphView sgv, LayoutGroupManager manager, NodeItem _root) {

    this.manager = manager;
    name = "Tree Layout #" + (++count);

    root = _root;
    sgv_ref = sgv;

    /**
     * Set up the default visualization and variables
     */
    m_vis = sgv_ref.getVisualization();
    vg = sgv_ref.getVisualGraph();

    setBreadthSpacing(50);
    setDepthSpacing(50);

    // Only the first construction builds the layout, the animation and the focus group. Later
    // groups reuse them, so the layout stays bound to the visualization of the first view.
    if (nltLayout == null) {
      // Arguments are group, orientation, depth spacing 50, breadth spacing 0 and subtree spacing
      // 8.
      nltLayout = new NodeLinkTreeLayout(MAINGRAPH, Constants.ORIENT_TOP_BOTTOM, 50, 0, 8);
      nltLayout.setVisualization(m_vis);
      TreeLayoutGroup.setAnimation(TreeLayoutGroup.TREE_NODES);

      m_vis.addFocusGroup(TreeLayoutGroup.TREE_NODES);
    }
  }

  public void setBreadthSpacing(double breadth) {
    breadthspacing = breadth;
  }

  public void setDepthSpacing(double depth) {
    depthspacing = depth;
  }

  public static void setAnimation(String treenodes) {
    // 1000 ms: the animators move items and colours from their start values to the end values the
    // layout wrote, then repaint.
    m_orient = new ActionList(1000);
    m_orient.setPacingFunction(new SlowInSlowOutPacer());
    m_orient.add(new LocationAnimator(treenodes));
    m_orient.add(new ColorAnimator(treenodes));
    m_orient.add(new RepaintAction());
  }

  public static void setNodeLinkTreeLayout(NodeLinkTreeLayout layout) {
    nltLayout = layout;
  }

  /**
   * 
   * The following is an implementation ot the NodeItem interface that can be
   * generated arbitrarilly to wrap any real node item.
   * 
   * Each wrapper can have any number of children, an arbitrary parent, and any
   * combination of real children and ghosts (which look nothing like real
   * nodes)
   * 
   */

  static class ItemWrapper extends NodeItemAdapter {
    /**
     * Set by the wrapper that creates this one; it is null for the root wrapper, for which both
     * sibling lookups return null.
     */
    NodeItem parent;

    @Override
    public Node getParent() {
      return parent;
    }

    public void setParent(NodeItem _parent) {
      this.parent = _parent;
    }

    /**
     * 
     * Finds the index of this ItemWrapper in it's parent's chilren.
     * 
     * Returns -1 if this item is not among the parent's children.
     * 
     */
    protected int getChildIndex() {
      // Compares by identity. This matches because a NodeItemWrapper parent returns the same
      // cached wrapper objects on every getChild call.
      for (int i = 0; i < parent.getChildCount(); i++) {

        NodeItem child = (NodeItem) parent.getChild(i);

        if (child == this) {
          return i;
        }
      }
      return -1;
    }

    @Override
    public Node getPreviousSibling() {

      NodeItem parent = (NodeItem) this.getParent();
      if (parent == null)
        return null;

      int idx = getChildIndex();

      // An index of 0 (first child) or -1 (not found) gives no previous sibling.
      if (idx > 0) {
        return parent.getChild(idx - 1);
      } else {
        return null;
      }
    }

    @Override
    public Node getNextSibling() {

      NodeItem parent = (NodeItem) this.getParent();
      if (parent == null)
        return null;

      int idx = getChildIndex();

      // With 3 children, index 2 is last: 2 < 2 fails, so the result is null.
      if (idx >= 0 && idx < parent.getChildCount() - 1) {
        return (parent.getChild(idx + 1));
      } else {
        return null;
      }
    }
  }

  /**
   * Placeholder for a pointer slot with no real target. It keeps fields in its own map, has no
   * children, drops every position write and reports 1.0, so the layout reserves a slot without
   * moving any real item.
   */
  static class GhostItemWrapper extends ItemWrapper {
    HashMap<String, Object> map = new HashMap<String, Object>();

    @Override
    public Object get(String field) {
      return map.get(field);
    }

    @Override
    public void set(String field, Object value) {
      map.put(field, value);
    }

    @Override
    public Rectangle2D getBounds() {
      NodeItem boundsItem;

      // Borrows the bounds of an adjacent real sibling, trying the previous one first, so a ghost
      // is as wide as its neighbour; a ghost neighbour is skipped.
      if ((boundsItem = (NodeItem) this.getPreviousSibling()) != null
          && boundsItem instanceof NodeItemWrapper) {
        return boundsItem.getBounds();
      } else if ((boundsItem = (NodeItem) this.getNextSibling()) != null
          && boundsItem instanceof NodeItemWrapper) {
        return boundsItem.getBounds();
      } else {
        // Fallback bounds when no real sibling is available
        return new Rectangle(0, 0, 100, 100);
      }
    }

    @Override
    public boolean isExpanded() {
      return false;
    }

    @Override
    public int getChildCount() {
      return 0;
    }

    @Override
    public Node getFirstChild() {
      return null;
    }

    @Override
    public Node getLastChild() {
      return null;
    }

    @Override
    public void setStartX(double x) {

    }

    @Override
    public void setEndX(double x) {

    }

    @Override
    public void setX(double x) {

    }

    @Override
    public double getStartX() {
      return 1.0;
    }

    @Override
    public double getEndX() {
      return 1.0;
    }

    @Override
    public double getX() {
      return 1.0;
    }

    @Override
    public void setStartY(double y) {

    }

    @Override
    public void setEndY(double y) {

    }

    @Override
    public void setY(double y) {

    }

    @Override
    public double getStartY() {
      return 1.0;
    }

    @Override
    public double getEndY() {
      return 1.0;
    }

    @Override
    public double getY() {
      return 1.0;
    }
  }

  static class NodeItemWrapper extends ItemWrapper {

    /**
     * Real item; fields, bounds, positions and group membership are forwarded to it.
     */
    NodeItem target;

    NodeItemWrapper(NodeItem target) {
      this.target = target;
    }

    @Override
    public Object get(String field) {
      return target.get(field);
    }

    @Override
    public void set(String field, Object value) {
      target.set(field, value);
    }

    @Override
    public boolean isExpanded() {
      return target.isExpanded();
    }

    @Override
    public Rectangle2D getBounds() {
      return target.getBounds();
    }

    /**
     * Built on the first getChild or getChildCount and cached afterwards. run makes a new root
     * wrapper each time, so each layout reads current memory.
     */
    private ArrayList<NodeItem> wrappedChildren;

    private void wrapIfNeeded() {
      if (wrappedChildren == null) {
        // These children are ones waiting to be wrapped
        // to be used as a tree child by the layout algorithm
        wrappedChildren = new ArrayList<NodeItem>();

        // A null typedef means the type is an array or a primitive rather than a known struct.
        Typedef t = ShadowState.getTypedefByName(target.getString("type"));
        MemoryBlock mb = (MemoryBlock) target.get("value");

        if (t == null) {
          // This is either for Arrays or Primative Objects.
          //
          // Constructs the real Array for handling, then splits it up into its children.

          FieldType ftype = Utils.getNewFieldType(target.getString("type"), target.getInt("arrlen"));

          // Arrays of non-pointer elements have no children, so the list stays empty.
          if (ftype.getArrayof() != null && ftype.getArrayof().getFieldType().getPointerto() == null) {
            return;
          }

          String ret[];
          NodeItem c;

          // Non-array primitives skip this block and also end with no children.
          if (ftype.getArrayof() != null) {

            int field_size = Utils.getFieldSize(ftype);
            // A 32-byte block of 8-byte pointers gives 4 slots at offsets 0, 8, 16 and 24; integer
            // division drops a trailing partial element.
            int array_size = mb.getLength() / field_size;

            for (int idx = 0; idx < array_size; idx++) {

              // The first returned string is the value's text, checked below for "NULL" and "?".
              ret = mb.constructVal(ftype.getArrayof().getFieldType(), ((idx) * field_size));
              // NULL or unknown pointers become ghost children
              if (ret[0].equals("NULL") || ret[0].equals("?")) {
                c = new GhostItemWrapper();
              } else {
                // The first outgoing edge whose srcoffset matches wins. A pointer with no such
                // edge points at an object that is gone, e.g. freed, and is a ghost too.
                Edge edge = findEdgeForOffset(target, (idx) * field_size);
                if (edge == null) {
                  c = new GhostItemWrapper();
                } else {
                  NodeItem realChild = (NodeItem) edge.getTargetNode();
                  c = new NodeItemWrapper(realChild);
                }
              }
              ((ItemWrapper) c).setParent(this);
              wrappedChildren.add(c);
            }
          }
          return;
        }

        // Standard C object handling

        FieldIterator it = FieldIterator.getFieldIterator(t, FieldIterator.Direction.FORWARD);
        String ret[];
        NodeItem c;

        while (it.hasNext()) {

          Field field = it.getNextField();

          // Only pointer fields become children, so a struct with no pointer members is a leaf.
          if (field.getFieldType().getPointerto() == null) {
            continue;
          }

          ret = mb.constructVal(field.getFieldType(), (int) field.getOffset());
          // NULL or unknown pointers become ghost children
          if (ret[0].equals("NULL") || ret[0].equals("?")) {
            c = new GhostItemWrapper();
          } else {
            // with no edge, as above, the pointer's object is gone
            Edge edge = findEdgeForOffset(target, (int) field.getOffset());
            if (edge == null) {
              c = new GhostItemWrapper();
            } else {
              NodeItem realChild = (NodeItem) edge.getTargetNode();
              c = new NodeItemWrapper(realChild);
            }
          }
          ((ItemWrapper) c).setParent(this);
          wrappedChildren.add(c);
        }
      }
    }

    @Override
    public Node getChild(int idx) {
      // An index outside the wrapped list throws IndexOutOfBoundsException.
      wrapIfNeeded();
      return wrappedChildren.get(idx);
    }

    @Override
    public int getChildCount() {
      wrapIfNeeded();
      return wrappedChildren.size();
    }

    @Override
    public Node getFirstChild() {
      // Goes through getChildCount so the lazy wrapping happens before the list is read.
      if (this.getChildCount() > 0) {
        return getChild(0);
      } else {
        return null;
      }
    }

    @Override
    public Node getLastChild() {
      if (this.getChildCount() > 0) {
        return getChild(this.getChildCount() - 1);
      } else {
        return null;
      }
    }

    @Override
    public void setStartX(double x) {
      target.setStartX(x);
    }

    @Override
    public void setEndX(double x) {
      target.setEndX(x);
    }

    @Override
    public void setX(double x) {
      target.setX(x);
    }

    @Override
    public double getStartX() {
      return target.getStartX();
    }

    @Override
    public double getEndX() {
      return target.getEndX();
    }

    @Override
    public double getX() {
      return target.getX();
    }

    @Override
    public void setStartY(double y) {
      target.setStartY(y);
    }

    @Override
    public void setEndY(double y) {
      target.setEndY(y);
    }

    @Override
    public void setY(double y) {
      target.setY(y);
    }

    @Override
    public double getStartY() {
      return target.getStartY();
    }

    @Override
    public double getEndY() {
      return target.getEndY();
    }

    @Override
    public double getY() {
      return target.getY();
    }

    /**
     * Group membership, such as the focus group, is that of the target.
     */
    @Override
    public boolean isInGroup(String group) {
      return target.isInGroup(group);
    }

    /**
     * Returns the first outgoing edge of the parent whose "srcoffset" equals the slot offset, or
     * null if none matches.
     */
    private Edge findEdgeForOffset(Node parent, int offset) {

      // outgoing edges only: an incoming pointer leaves another node's slot
      Iterator it = parent.outEdges();
      while (it.hasNext()) {
        Edge e = (Edge) it.next();
        if (e.getInt("srcoffset") == offset) {
          return e;
        }
      }

      return null;

    }

  }

  /**
   * 
   * Runs the visualization action that lays out this tree, starting at the
   * root node, and animates the nodes to their new positions.
   * 
   * Unless the "nullnodes" system property is set to something other than
   * "true", NULL pointers are laid out as ghost children.
   * 
   */
  @Override
  public void run() {
    System.out.println("Running the tree linknode layout");

    // The layout is shared, so spacings are set on every run; otherwise another group's values
    // would stay.
    nltLayout.setBreadthSpacing(breadthspacing);
    nltLayout.setDepthSpacing(depthspacing);

    NodeItem rootWrapper = new NodeItemWrapper(root);

    // The property defaults to "true". Any other value, such as "false", lays out the real root,
    // whose children come from the graph, so no ghosts appear.
    boolean createNullNodes = "true".equals(System.getProperty("nullnodes", "true"));

    if (createNullNodes) {
      nltLayout.setLayoutRoot(rootWrapper);
    } else {
      nltLayout.setLayoutRoot(root);
    }

    // Rebuilds the visual graph's spanning tree from the real root before the layout runs.
    vg.clearSpanningTree();
    vg.getSpanningTree(root);

    // Anchoring at the root's current position keeps the root in place and grows the tree from it.
    nltLayout.setLayoutAnchor(new Point((int) root.getX(), (int) root.getY()));
    nltLayout.run();

    // Clears the shared focus group before refilling it, so it ends up holding only this tree's
    // nodes.
    removeNodesFromSecondaryGroup();

    // Visits real nodes from the real root. Each is mapped to this group and pinned, both the
    // item's fixed flag and its "fixed" data field, then added to the focus group.
    TreeTraverser tt = new TreeTraverser.Forward() {
      public void visitNode(Node node) {
        manager.putLayoutGroup((NodeItem) node, TreeLayoutGroup.this);
        ((NodeItem) node).setFixed(true);
        ((NodeItem) node).setBoolean("fixed", true);

        addToSecondaryGroup((NodeItem) node);
      }
    };

    tt.traverseTree(root);

    // Putting the action again replaces any earlier "orient"; the run holds the visualization's
    // monitor, as the other runs here do.
    m_vis.putAction("orient", m_orient);

    synchronized (m_vis) {
      m_vis.run("orient");
    }
  }

  @Override
  public JComponent createControlPanel() {

    Box parent = Box.createVerticalBox();

    // Values are truncated to int. Each slider change re-runs the whole layout, so dragging lays
    // the tree out repeatedly.
    JSlider bSlider = new JSlider(JSlider.HORIZONTAL, 0, 300, (int) breadthspacing);
    JSlider dSlider = new JSlider(JSlider.HORIZONTAL, 0, 300, (int) depthspacing);

    bSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent c) {
        JSlider slider = (JSlider) c.getSource();
        setBreadthSpacing(slider.getValue());
        run();
      }
    });

    dSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent c) {
        JSlider slider = (JSlider) c.getSource();
        setDepthSpacing(slider.getValue());
        run();
      }
    });

    JRadioButton topDown = new JRadioButton("Top Down Layout");
    // Initial selection reads the shared layout's orientation when the panel is built.
    topDown.setSelected(!isLeftRight());
    topDown.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        orientTopBottom();
      }

    });
    JRadioButton leftRight = new JRadioButton("Left Right Layout");
    leftRight.setSelected(isLeftRight());
    leftRight.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        orientLeftRight();
      }

    });

    // The button group lets only one orientation be selected at a time.
    ButtonGroup group = new ButtonGroup();
    group.add(topDown);
    group.add(leftRight);

    JLabel bLabel = new JLabel("Modify Breadth Spacing");
    parent.add(Box.createRigidArea(new Dimension(0, 10)));
    parent.add(bLabel);
    parent.add(bSlider);

    JLabel dLabel = new JLabel("Modify Depth Spacing");
    parent.add(Box.createRigidArea(new Dimension(0, 10)));
    parent.add(dLabel);
    parent.add(dSlider);

    parent.add(Box.createRigidArea(new Dimension(0, 10)));
    parent.add(topDown);
    parent.add(leftRight);

    JButton removeButton = new JButton("Remove this layout");
    removeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        removeLayout();
      }

    });

    parent.add(removeButton);

    // Every child, including the rigid-area spacers, is a JComponent, so the cast holds and all
    // are centred.
    for (int idx = 0; idx < parent.getComponentCount(); idx++) {
      ((JComponent) parent.getComponent(idx)).setAlignmentX(Component.CENTER_ALIGNMENT);
    }

    return parent;
  }

  @Override
  public void handleMiddleClick(MouseEvent e, VisualItem item) {
    // A middle click switches to the other orientation and re-lays out the tree.
    if (isLeftRight()) {
      orientTopBottom();
    } else {
      orientLeftRight();
    }
  }

  boolean isLeftRight() {
    return nltLayout.getOrientation() == Constants.ORIENT_LEFT_RIGHT;
  }

  void orientLeftRight() {
    nltLayout.setOrientation(Constants.ORIENT_LEFT_RIGHT);
    run();
  }

  void orientTopBottom() {
    nltLayout.setOrientation(Constants.ORIENT_TOP_BOTTOM);
    run();
  }

  @Override
  public void highlightContainingNodes(String _group) {
    // Stores the name, then refills the focus group with this tree's nodes only, displacing any
    // other tree's.
    group = _group;
    removeNodesFromSecondaryGroup();

    TreeTraverser tt = new TreeTraverser.Forward() {
      public void visitNode(Node node) {
        addToSecondaryGroup((NodeItem) node);
      }
    };

    tt.traverseTree(root);
  }

  @Override
  public String getGroupName() {
    return group;
  }

  /**
   * The manager's mapping is removed before the check, so a node from another group is already
   * unmapped when the Error is thrown.
   */
  private void removeNode(NodeItem node) {
    LayoutGroup itemgroup = manager.removeFromLayoutGroup(node);

    if (itemgroup != this) {
      throw new Error("node was not from this layout group");
    }

    // Unpins the node and redraws through the "draw" action, which the visualization must already
    // hold.
    node.setBoolean("fixed", false);
    node.setFixed(false);
    synchronized (m_vis) {
      m_vis.run("draw");
    }
  }

  @Override
  public void removeLayout() {
    // Order: empty the focus group, unpin and unmap each node, then unregister this group from the
    // manager.
    removeNodesFromSecondaryGroup();

    TreeTraverser tt = new TreeTraverser.Forward() {
      public void visitNode(Node node) {
        removeNode((NodeItem) node);
      }
    };

    tt.traverseTree(root);
    manager.unregisterLayoutGroup(this);
  }

  /**
   * No action: a new node joins the tree only through edgeAdded, once an edge from a member
   * reaches it.
   */
  @Override
  public void nodeAdded(Node n) {

  }

  @Override
  public void nodeRemoved(Node node) {
    // The visual graph's item is found by the data node's row.
    NodeItem nodeitem = (NodeItem) vg.getNode(node.getRow());

    LayoutGroup lg = manager.getLayoutGroup(nodeitem);

    if (lg == this) {
      removeNode(nodeitem);
    }
  }

  @Override
  public void nodeChanged(Node node, int offset) {
    NodeItem nodeitem = (NodeItem) vg.getNode(node.getRow());

    LayoutGroup lg = manager.getLayoutGroup(nodeitem);

    // A changed member can change its pointer slots, and so its children, so the whole tree is
    // laid out again.
    if (lg == this) {
      run();
    }
  }

  @Override
  public void edgeAdded(Edge e) {
    Node src = e.getSourceNode();
    Node dst = e.getTargetNode();

    NodeItem srcnodeitem = (NodeItem) vg.getNode(src.getRow());
    NodeItem dstnodeitem = (NodeItem) vg.getNode(dst.getRow());

    LayoutGroup srclg = manager.getLayoutGroup(srcnodeitem);
    LayoutGroup dstlg = manager.getLayoutGroup(dstnodeitem);

    // An edge between nodes that both belong to tree groups, this one or another, never merges or
    // re-lays trees.
    if (srclg instanceof TreeLayoutGroup && dstlg instanceof TreeLayoutGroup) {
      return;
    }

    // A member that now points at a node in no group pulls it into this tree on re-layout.
    if (srclg == this && dstlg == null) {
      run();
    }
  }

  @Override
  public void edgeRemoved(Edge e) {
    Node src = e.getSourceNode();
    Node dst = e.getTargetNode();

    NodeItem srcnodeitem = (NodeItem) vg.getNode(src.getRow());
    NodeItem dstnodeitem = (NodeItem) vg.getNode(dst.getRow());

    LayoutGroup srclg = manager.getLayoutGroup(srcnodeitem);
    LayoutGroup dstlg = manager.getLayoutGroup(dstnodeitem);

    // Only the edge's target is released and unpinned; nodes below it are not visited here.
    if (srclg == this && dstlg == this) {
      removeNode(dstnodeitem);
    }
  }

  private void addToSecondaryGroup(NodeItem item) {
    // The focus group was registered when the first group was constructed.
    TupleSet set = m_vis.getFocusGroup(TreeLayoutGroup.TREE_NODES);
    set.addTuple(item);
  }

  private void removeNodesFromSecondaryGroup() {
    TupleSet set = m_vis.getFocusGroup(TreeLayoutGroup.TREE_NODES);
    // Removes through the iterator, so the set is emptied while being walked.
    Iterator it = set.tuples();
    while (it.hasNext()) {
      it.next();
      it.remove();
    }
  }

}
