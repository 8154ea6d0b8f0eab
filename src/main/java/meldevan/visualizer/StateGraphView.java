/*
 * Builds and drives an interactive prefuse view of a memory state graph. The constructor wires the
 * renderers, layout groups, colour and animation actions, mouse controls, force panel, overview
 * display and control panel, and loadGraph later binds a graph to the visualization under the
 * "graph" group. Drawing runs as the "draw" action list, which is chained to an endless "layout"
 * list that runs the force layout, refills colours and repaints. Node positions and fixed state
 * are mirrored into extra X, Y, fixed and isnew columns of the source node table, so the
 * "recreate", "standardlayout" and "layoutnewnodes" actions can restore or seed positions. Mouse
 * handlers share the ref_direction setting and the forceanimate list, which the drag controls
 * pause and restore, and the expand/collapse traversals keep a per-node collapseview flag.
 */
package meldevan.visualizer;

import meldevan.layout.ForceLayoutGroup;
import meldevan.layout.GlobalLayoutGroup;
import meldevan.layout.LayoutGroup;
import meldevan.layout.LayoutGroupManager;
import meldevan.layout.StackLayoutGroup;
import meldevan.layout.TreeLayoutGroup;
import meldevan.renderers.MemoryBlockEdgeRenderer;
import meldevan.renderers.MemoryBlockRenderer;
import meldevan.renderers.RendererValueUpdater;
import meldevan.renderers.TooltipSupport;
import meldevan.utils.Pair;
import meldevan.utils.TreeTraverser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.Action;
import prefuse.action.ActionList;
import prefuse.action.ItemAction;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.controls.Control;
import prefuse.controls.ControlAdapter;
import prefuse.controls.DragControl;
import prefuse.controls.PanControl;
import prefuse.controls.SubtreeDragControl;
import prefuse.controls.ToolTipControl;
import prefuse.controls.WheelZoomControl;
import prefuse.controls.ZoomControl;
import prefuse.controls.ZoomToFitControl;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Table;
import prefuse.data.Tuple;
import prefuse.data.event.EventConstants;
import prefuse.data.event.GraphListener;
import prefuse.data.event.TableListener;
import prefuse.data.event.TupleSetListener;
import prefuse.data.expression.AbstractPredicate;
import prefuse.data.expression.Predicate;
import prefuse.data.expression.parser.ExpressionParser;
import prefuse.data.tuple.TupleSet;
import prefuse.render.DefaultRendererFactory;
import prefuse.util.ColorLib;
import prefuse.util.GraphicsLib;
import prefuse.util.display.DisplayLib;
import prefuse.util.display.ItemBoundsListener;
import prefuse.util.force.CircularWallForce;
import prefuse.util.force.Force;
import prefuse.util.force.ForceSimulator;
import prefuse.util.force.GravitationalForce;
import prefuse.util.force.WallForce;
import prefuse.util.ui.JForcePanel;
import prefuse.util.ui.UILib;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.VisualTable;

/**
 * Displays a state graph in a {@link prefuse.Display} and handles the
 * interaction with it.
 * 
 */
public class StateGraphView extends JPanel {

  /**
   * Source graph last passed to loadGraph; it stays null until a graph is loaded, even when the
   * constructor receives one, because only loadGraph assigns it.
   */
  public Graph m_graph;               // state to draw
  public Visualization m_vis;         // visualization object
  public Display display;             // main display pane
  /**
   * Node renderer; it receives a reference to this view at construction, and itemClicked hit-tests
   * clicks against its shapes.
   */
  public MemoryBlockRenderer tr;
  public MemoryBlockEdgeRenderer er;
  /**
   * Visual counterpart of m_graph, replaced on each loadGraph; the drag controls compute spanning
   * trees on it.
   */
  public VisualGraph vg;              // visual transform of the state-graph
  /**
   * Kept so a later loadGraph can detach the previous tooltip control before adding a new one.
   */
  ToolTipControl ttc;                 // tooltips of the loaded graph

  /**
   * The three groups below are created and registered with the manager in the constructor;
   * globalGroup and stackGroup receive this view, and forceGroup also receives the main graph
   * group name.
   */
  LayoutGroup globalGroup;             // global layout group
  LayoutGroup stackGroup;              // stack layout group
  LayoutGroup forceGroup;             // default force layout group

  private LayoutGroupManager manager;  // manages the layout groups

  // data groups in the visualization
  private static final String MAINGRAPH = "graph";
  /**
   * Prefuse names the node and edge tables of a graph group by appending .nodes and .edges, so
   * these two address the node and edge items of the loaded graph.
   */
  private static final String MAINGRAPH_NODES = MAINGRAPH+".nodes";
  private static final String MAINGRAPH_EDGES = MAINGRAPH+".edges";
  public static final String TOPDOWN_TREE = "topdowntree";
  public static final String LEFTRIGHT_TREE = "leftrighttree";
  public static final String TREE = "tree";
  /**
   * Items in this group get the tree fill colour from createTreeHighLightAction.
   */
  public static final String TREE_NODES = TREE+".nodes";

  // default visualization location constants
  static final int DISPLAY_WIDTH = 1024;
  static final int DISPLAY_HEIGHT= 800;
  static final int RIGHTPANELSIZE = 320;

  // reference direction on the graph structure - forward or reverse
  static final int FORWARD=1;
  static final int REVERSE=2;
  /**
   * Read by the hover control to choose a forward or a backward traversal; the radio buttons in
   * addControlPanelComponents set it.
   */
  int ref_direction=FORWARD;

  // display components
  private JPanel opanel;                // overview panel
  JForcePanel fpanel;                   // force panel
  private JPanel controlPanel;          // control options
  JPanel lpanel;                        // layout control
  private Box m_rightside;              // right side panel

  public JTabbedPane tabbedPane = new JTabbedPane();         // right-side tabbed Pane

  public ButtonGroup radioGroup = new ButtonGroup();
  JSplitPane horizSplit;
  JRadioButton ref_from = new JRadioButton("Refers", true);
  JRadioButton ref_to = new JRadioButton("Refers to", false);
  /**
   * Range 0 to 100, starting at 100; ComponentListener turns its value into a scale by dividing by
   * 100.
   */
  JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
  JSlider xDisp, yDisp;
  LayoutSelector lSelector = new LayoutSelector();

  /**
   * Endless list of force layout, colour fill and repaint; the drag controls disable it while an
   * item is held and restore its earlier enabled state on release.
   */
  final ActionList forceanimate;         // special animated force controller

  DragControl dc;                      // DragControl
  /**
   * sdc is attached to the display at start, and the drag radio buttons swap between it and dc.
   */
  SubtreeDragControl sdc;              // SubtreeDragControl

  /**
   * Builds the view with no graph, so a graph has to be bound later with loadGraph.
   */
  StateGraphView(int windowWidth) {
    this(null, windowWidth);
  }
  public VisualGraph getVisualGraph() { return vg; }

  public Graph getGraph() { return m_graph; }

  public Box getRightSideBox() { return m_rightside; }

  public Visualization getVisualization() { return m_vis; }

  public LayoutGroupManager getLayoutManager() { return manager; }

  public JPanel getOverViewPanel() { return opanel; }

  /**
   * The layout panel handed out is the LayoutSelector box, which fills itself as layout groups are
   * registered.
   */
  public Box getLayoutPanel() { return lSelector; }

  public JPanel getControlPanel() { return controlPanel; }

  public JPanel getForcePanel() { return fpanel; }

  /**
   * Order matters here. createDrawAction must run before forceanimate is built, because it assigns
   * the fill list that forceanimate reuses. lSelector is a field initialiser, so it already exists
   * when it is added as the manager's listener and sees every group registered below. The graph,
   * if non-null, is loaded last, after the recreate action it runs has been registered.
   */
  StateGraphView(Graph m_graph, int windowWidth) {
    // --------------------------------------------------------------------
    // initialize the visualization

    m_vis = new Visualization();

    // --------------------------------------------------------------------
    // set up the renderers

    tr = new MemoryBlockRenderer();
    tr.setRoundedCorner(8,8);
    tr.setTextField("display");
    tr.registerStateGraphView(this);

    er = new MemoryBlockEdgeRenderer();
    er.setVerticalAlignment1(Constants.TOP);
    er.setHorizontalAlignment1(Constants.LEFT);

    DefaultRendererFactory dfr = new DefaultRendererFactory(tr, er);
    // Node items are drawn by tr and edge items by er.
    m_vis.setRendererFactory(dfr);

    // --------------------------------------------------------------------
    // create the different layout groups and add them to the manager

    manager = new LayoutGroupManager();
    manager.addListener(lSelector);

    globalGroup = new GlobalLayoutGroup(this);
    manager.registerLayoutGroup(globalGroup);

    stackGroup = new StackLayoutGroup(this);
    manager.registerLayoutGroup(stackGroup);

    forceGroup  = new ForceLayoutGroup(this, MAINGRAPH);
    manager.registerLayoutGroup(forceGroup);

    // --------------------------------------------------------------------
    // register the various actions

    fixFocusNodes();

    // create the drawing action to use throughout
    ActionList draw = createDrawAction();
    // Stored under the name draw so handlers and other actions can run it by name; its runAfter
    // link to layout is set below.
    m_vis.putAction("draw", draw);


    // create an animated layout to use as needed
    forceanimate = new ActionList(-1);               // run the ActionList w/o any time limit
    forceanimate.add(manager.getForceLayout());      // add the force layout
    forceanimate.add(fill);                                  // to make tree nodes change color
    forceanimate.add(new RepaintAction());              // repaint using the Repaint Action

    // so put the resulting ActionList into the "layout" action
    m_vis.putAction("layout", forceanimate);

    // run the "layout" action after the "draw" action
    m_vis.runAfter("draw", "layout");

    // --------------------------------------------------------------------
    // set up the display

    display = new Display(m_vis);
    // With damage redraw off, prefuse repaints the whole display on each frame rather than only
    // the damaged regions.
    display.setDamageRedraw(false);

    display.setForeground(Color.GRAY);
    display.setBackground(Color.WHITE);
    display.setItemSorter(new MyItemSorter());

    // --------------------------------------------------------------------
    // set up the controls on display

    // set things to fixed on mouse-over
    Control fixateControl = new ControlAdapter() {
      // Any hovered item is fixed so the force layout does not move it under the pointer. For
      // nodes, every node reached from it in the chosen direction is highlighted, and the colour
      // actions then paint those nodes.
      public void itemEntered(VisualItem item, MouseEvent e) {
        super.itemEntered(item, e);
        item.setFixed(true);
        if (! (item instanceof NodeItem)) return;

        // do a traversal depending on the way you want to highlight the graph
        TreeTraverser tt;
        // A stack node other than the hovered one is neither highlighted nor followed, because
        // SKIP_EDGES is thrown before setHighlighted is reached.
        if (ref_direction == FORWARD)
           tt = new TreeTraverser.Forward() {
           public void visitNode(Node node) {
             // do not visit descendants of `kind=stack' elements
             if ((node != item) && ("stack".equals(node.getString("kind"))))
               throw TreeTraverser.SKIP_EDGES;
             ((VisualItem)node).setHighlighted(true);
          }
        };
        else
           tt = new TreeTraverser.Backward() {
             public void visitNode(Node node) {
               ((VisualItem)node).setHighlighted(true);
           }
          };
        tt.traverseTree((Node)item);
      }
      // Restores the fixed state kept in the item's fixed column, so nodes pinned by a click stay
      // pinned. It then clears highlighting along the current direction; the forward pass here
      // walks past stack nodes too and clears highlights on everything it reaches.
      public void itemExited(VisualItem item, MouseEvent e) {
        super.itemExited(item, e);
        if (! (item instanceof NodeItem)) return;
        item.setFixed(item.getBoolean("fixed"));

        // undo the highlighting in the same direction
        TreeTraverser tt;
        if (ref_direction == FORWARD)
           tt = new TreeTraverser.Forward() {
           public void visitNode(Node node) {
             ((VisualItem)node).setHighlighted(false);
          }
        };
        else
           tt = new TreeTraverser.Backward() {
             public void visitNode(Node node) {
               ((VisualItem)node).setHighlighted(false);
           }
          };
        tt.traverseTree((Node)item);
      }

      // A double click toggles type display in the renderer. A single click is hit-tested in
      // absolute display coordinates against the node's current shape.
      public void itemClicked(VisualItem item, MouseEvent e) {
        if (e.getClickCount() == 2) {
          tr.toggleTypes((Node)item);
        }
        else {

          // handle positions based on the current shape of the MemoryBlockRenderer
          // constants should only come from the shape

          RectangularShape shape = (RectangularShape)tr.getShape(item);

          // The point 5 units in from the shape's top-right corner is the target for expand and
          // collapse.
          int x = (int)(shape.getMaxX()-5);
          int y = (int)(shape.getMinY()+5);
          Point screen = new Point(e.getX(), e.getY());

          Point2D abs = display.getAbsoluteCoordinate(screen, null);
          // Only nodes with a positive arrlen react, and only to clicks within 10 units of the
          // right edge. Collapse state is stored as 1 in arraycollapse, and only expanding
          // refreshes the renderer's values before the array is re-rendered.
          if (item.getInt("arrlen") > 0 && abs.getX() > (shape.getMaxX()-10)) {
            if (item.getInt("arraycollapse") == 1) { // expand the array
              System.out.println("have to expand the array");
              item.setInt("arraycollapse", 0);
              RendererValueUpdater.updateRenderer((Node)item);
            }
            else {    // collapse the array
              System.out.println("have to collapse the array");
              item.setInt("arraycollapse", 1);
            }
           tr.reRenderArray(item);
          }
          // The tolerance is a twentieth of the shape width on both axes, in integer division: a
          // 200-wide shape allows 10 units, while a shape under 20 wide allows 0. A hit toggles
          // the tree below the node and redraws under the visualization lock.
          if (Math.abs(abs.getX()-x) <= (int)shape.getWidth()/20 &&
              Math.abs(abs.getY()-y) <= (int)shape.getWidth()/20) {
            handleExpandCollapse((Node)item);
            synchronized (m_vis) {
              m_vis.run("draw");
            }

          } else if (UILib.isButtonPressed(e,Control.LEFT_MOUSE_BUTTON) && e.getClickCount()==1) {
            Tuple  source = item.getSourceTuple();
            boolean isFixed = source.getBoolean("fixed");
            source.setBoolean("fixed", !isFixed);
            item.setFixed(!isFixed);
          } else if (UILib.isButtonPressed(e,Control.MIDDLE_MOUSE_BUTTON) && (item instanceof NodeItem)) {
            handleMiddleClick(e, item);
          }
        }
      }
    };

    // add the mouse-over and click handling
    display.addControlListener(fixateControl);

    if (m_graph == null)
      System.out.println("Null graph");

    // drag controllers to allow the user to
    // look at the graph in different ways

    createDragControllers();

    display.addControlListener(sdc);          // start with subtree drag control
    display.addControlListener(new PanControl());
    display.addControlListener(new ZoomControl());
    display.addControlListener(new WheelZoomControl());
    display.addControlListener(new ZoomToFitControl());

    // Horizontal box for the right-side panels; callers get it through getRightSideBox, and it is
    // placed in the split below.
    m_rightside = Box.createHorizontalBox();

    // --------------------------------------------------------------------
    // force layout panel initialization

    ForceSimulator fsim = manager.getForceLayout().getForceSimulator();

    // Each force is switched by a system property: grav.force and circular.force default to true,
    // and wall.force defaults to false.
    if ("true".equalsIgnoreCase(System.getProperty("grav.force","true"))) {
      float angle = 0f;
      Force gf = new GravitationalForce(0.0002f, angle);
      fsim.addForce(gf);
      System.out.println("Adding gravitational force with angle: "+angle);
    }

    if ("true".equalsIgnoreCase(System.getProperty("wall.force","false"))) {
      float rx = 800;
      float ry = 1E30f;
      // With rx 800 and ry 1E30, the wall runs vertically at x = 1050 from y = 350 - 1E30 to 350 +
      // 1E30, which in effect is an unbounded vertical line; its gravity constant is -1.
      double x1=250 + rx, y1=350 - ry, x2=250 + rx, y2=350 + ry;
      float grav = -1f;
      Force wf = new WallForce(grav,
          (float)x1, (float)y1, (float)x2, (float)y2);
      fsim.addForce(wf);
      System.out.println("Adding gravitational wall force");
    }

    if ("true".equalsIgnoreCase(System.getProperty("circular.force","true"))) {
      // Circular wall centred at 250, 350, the same point HEAPDEFAULT_X and HEAPDEFAULT_Y give
      // heap nodes, with radius 2000 and constant -0.1.
      Force cwf = new CircularWallForce(-0.1f, 250f, 350f, 2000f);
      fsim.addForce(cwf);
      System.out.println("Adding circular wall force");
    }

    // The panel is built after the optional forces are added, so it lists the forces present in
    // the simulator.
    fpanel = new JForcePanel(fsim);

    // --------------------------------------------------------------------
    // create overview panel

    Display overview = new Display(m_vis);
    overview.setSize(RIGHTPANELSIZE,RIGHTPANELSIZE);

    overview.addItemBoundsListener(new FitOverviewListener());

    opanel = new JPanel();
    opanel.setBorder(BorderFactory.createTitledBorder("Overview"));
    opanel.setBackground(Color.WHITE);
    opanel.add(overview);

    // --------------------------------------------------------------------
    // controlPanel -- various controls

    controlPanel = new JPanel();
    controlPanel.setBorder(BorderFactory.createTitledBorder("Controls"));
    addControlPanelComponents(controlPanel);

    // --------------------------------------------------------------------
    // -- split display and all the right panel

    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    split.setLeftComponent(display);
    split.setRightComponent(m_rightside);
    split.setOneTouchExpandable(true);
    split.setContinuousLayout(true);
    split.setResizeWeight(1.0);

    setLayout(new BorderLayout());
    add(split);

    // These register the recreate, standardlayout and layoutnewnodes actions; recreate must exist
    // before loadGraph runs it.
    makeRecreateAction();
    makeStandardLayoutAction();

    if (m_graph != null) loadGraph(m_graph);
  }        // end of Constructor


  /***********************************************************/
  /** predicates **/
  static Predicate isGlobalObject = new AbstractPredicate() {
    // Matches items whose source node's kind is global; a null kind gives false, because the
    // literal is the receiver of equals.
    public boolean getBoolean(Tuple _vitem) {
      VisualItem vitem = (VisualItem)_vitem;
      return ("global".equals(vitem.getSourceTuple().getString("kind")));
    }
  };

  /**
   * The same test for kind stack; the fill colours use it, and the hover traversal applies the
   * same kind check for its cutoff.
   */
  static Predicate isStackObject = new AbstractPredicate() {
    public boolean getBoolean(Tuple _vitem) {
      VisualItem vitem = (VisualItem)_vitem;
      return ("stack".equals(vitem.getSourceTuple().getString("kind")));
    }
  };

  /**
   * methods involved in assigning color to nodes.
   */

  private ActionList fill;

  /**
   * Builds the colour pipeline. In setBgColor the rules are checked in the order added and the
   * first match wins, so a stack node gets (200, 255, 200) even when highlighted, and unmatched
   * nodes get (200, 200, 255). Later actions then overwrite: fixed nodes are darkened, tree-group
   * nodes become (205, 92, 92), and visible highlighted nodes become (184, 134, 11), so
   * highlighting ends on top.
   */
  ActionList createDrawAction() {

    int rgb = ColorLib.rgb(200, 200, 255);
    ColorAction setBgColor = new ColorAction(MAINGRAPH_NODES, VisualItem.FILLCOLOR, rgb);
    setBgColor.add(isStackObject, ColorLib.rgb(200, 255, 200));
    setBgColor.add(isGlobalObject, ColorLib.rgb(255, 200, 200));
    setBgColor.add(VisualItem.HIGHLIGHT, ColorLib.rgb(255, 200, 125));

    // setBgColor resets the base colour earlier in the same pass, so each run darkens a fresh base
    // once instead of compounding over repeated runs.
    Predicate isFixed = (Predicate) ExpressionParser.parse(VisualItem.FIXED);
    ItemAction darkenFixedObjects = new ItemAction(MAINGRAPH_NODES,isFixed) {
      public void process(VisualItem vitem, double frac) {
        int color = vitem.getFillColor();
        vitem.setFillColor(ColorLib.darker(color));

      }
    };

    // The predicate selects visible items; the highlight test inside process decides which of them
    // get recoloured.
    Predicate isHighlighted = (Predicate) ExpressionParser.parse(VisualItem.VISIBLE);
    ItemAction highlightObjects = new ItemAction(MAINGRAPH_NODES,isHighlighted) {
      public void process(VisualItem vitem, double frac) {
        if (vitem.isHighlighted()){
          vitem.setFillColor(ColorLib.rgb(184, 134, 11));
        }
      }
    };

    Action fillTree = createTreeHighLightAction();

    fill = new ActionList();
    fill.add(setBgColor);
    fill.add(darkenFixedObjects);
    fill.add(fillTree);
    fill.add(highlightObjects);

    // main action handling everything
    ActionList draw = new ActionList();
    draw.add(fill);
    draw.add(new ColorAction(MAINGRAPH_NODES, VisualItem.STROKECOLOR, 0));
    draw.add(new ColorAction(MAINGRAPH_NODES, VisualItem.TEXTCOLOR, ColorLib.rgb(0, 0, 0)));
    draw.add(new ColorAction(MAINGRAPH_EDGES, VisualItem.FILLCOLOR, ColorLib.gray(0)));
    draw.add(new ColorAction(MAINGRAPH_EDGES, VisualItem.STROKECOLOR, ColorLib.gray(0)));

    return draw;
  }

  /**
   * Fills every visible item of the tree group. As a member of fill it runs after the darkening
   * step, so tree nodes show this colour whether fixed or not, unless they are highlighted.
   */
  ActionList createTreeHighLightAction() {

    Predicate isTree = (Predicate) ExpressionParser.parse(VisualItem.VISIBLE);
    ItemAction highLightTreeNodes = new ItemAction(TREE_NODES,isTree) {
      public void process(VisualItem vitem, double frac) {
        vitem.setFillColor(ColorLib.rgb(205, 92, 92));
      }
    };

    ActionList treeFill = new ActionList();
    treeFill.add(highLightTreeNodes);

    return treeFill;
  }

  /***********************************************************/
  /**
   makes sure that nodes in the focus group are fixed
   when the visual graph is re-drawn
   */
  private void fixFocusNodes() {
    // Keeps focus items pinned. Removed items are unfixed and added ones fixed; if the change
    // empties the set, the first removed item is put back and unfixed, so the group is not left
    // empty. Then draw runs to recolour.
    TupleSet focusGroup = m_vis.getGroup(Visualization.FOCUS_ITEMS);

    focusGroup.addTupleSetListener(new TupleSetListener() {
      public void tupleSetChanged(TupleSet ts, Tuple[] add, Tuple[] rem) {
        for ( int i = 0; i < rem.length; ++i ) {
          ((VisualItem) rem[i]).setFixed(false);
        }

        for ( int i = 0; i < add.length; ++i ) {
          ((VisualItem) add[i]).setFixed(false);
          ((VisualItem) add[i]).setFixed(true);
        }
        if ( ts.getTupleCount() == 0 ) {
          ts.addTuple(rem[0]);
          ((VisualItem) rem[0]).setFixed(false);
        }
        m_vis.run("draw");
      }
    });
  }

  /*
   * This fixes damage bugs in vertical display
   */
  private void addVerticalTextDamage(){
    // Reports extra damage for node rows of the visual graph. Each rectangle is the node's bounds
    // moved 10 units left at the same size, truncated to int: a node 40 wide at x 100 reports x 90
    // to 130.
    final VisualTable vtable = (VisualTable)vg.getNodeTable();

    // if rows have been inserted make a damage report
    vtable.addTableListener(new TableListener() {
      public void tableChanged(Table t, int row0, int row1, int col, int type) {
        // Only update events get a damage report here; an insert is EventConstants.INSERT.
        if ( type == EventConstants.UPDATE ) {
          // row0 to row1 is an inclusive range of changed rows, hence the <=.
          for ( int idx = row0; idx <= row1; ++idx ){
            // damage is not restricted to the coordinates of the bounds of that node.
            Rectangle2D rect = vtable.getBounds(idx);
            Rectangle newrec = new Rectangle((int)rect.getMinX()-10, (int)rect.getMinY(),
                                             (int)rect.getWidth(),(int)rect.getHeight());

            m_vis.damageReport(vtable.getItem(idx), newrec);
          }

        }
      }
    });

    // damage all the nodes that have been removed from the graph
    vg.addGraphModelListener(new GraphListener() {
      public void graphChanged(Graph g, String table, int row0, int row1, int col, int type) {
        // Both the shifted rectangle and the plain bounds are reported.
        if ( type == EventConstants.DELETE ) {
          for ( int idx = row0; idx <= row1; ++idx ){

            // node's bounds after removing from graph
            Rectangle2D rect = vtable.getBounds(idx);
            Rectangle newrec = new Rectangle((int)rect.getMinX()-10, (int)rect.getMinY(),
                                             (int)rect.getWidth(),(int)rect.getHeight());

            m_vis.damageReport(vtable.getItem(idx), newrec);

            // node's bounds before removing from graph
            m_vis.damageReport(vtable.getItem(idx), vtable.getBounds(idx));
          }
        }
      }
    });
  }

  /**
   * Re-fits the overview only when the padded item bounds move or resize by more than 15 screen
   * pixels' worth. At scale 0.5 the padding is 50 and the threshold 30 absolute units, so small
   * changes cause no refit. m_bounds starts as an empty rectangle at the origin, so the first real
   * bounds trigger a fit, applied at once with duration 0.
   */
  public static class FitOverviewListener implements ItemBoundsListener {
    private Rectangle2D m_bounds = new Rectangle2D.Double();
    private Rectangle2D m_temp = new Rectangle2D.Double();
    private double m_d = 15;

    public void itemBoundsChanged(Display d) {
      d.getItemBounds(m_temp);
      GraphicsLib.expand(m_temp, 25 / d.getScale());

      double dd = m_d / d.getScale();
      double xd = Math.abs(m_temp.getMinX() - m_bounds.getMinX());
      double yd = Math.abs(m_temp.getMinY() - m_bounds.getMinY());
      double wd = Math.abs(m_temp.getWidth() - m_bounds.getWidth());
      double hd = Math.abs(m_temp.getHeight() - m_bounds.getHeight());
      if (xd > dd || yd > dd || wd > dd || hd > dd) {
        m_bounds.setFrame(m_temp);
        DisplayLib.fitViewToBounds(d, m_bounds, 0);
      }
    }
  }

  // setting up the backend data structure.
  void loadGraph(Graph m_graph) {

    // The schema columns are added to the source node table before the graph joins the
    // visualization. The old graph group is removed first, so a reload replaces the items rather
    // than adding to them, and all of this happens under the visualization lock.
    this.m_graph = m_graph; includeVisibleAttributesInStateGraphSchema();

    synchronized(m_vis){
      m_vis.removeGroup(MAINGRAPH);
      vg = (VisualGraph) m_vis.addGraph(MAINGRAPH, m_graph);

      System.out.println("loaded graph with " + m_graph.getNodeCount() + " nodes and " + m_graph.getEdgeCount()
            + " edges.");

      // edges are not interactive
      m_vis.setValue(MAINGRAPH_EDGES, null, VisualItem.INTERACTIVE, Boolean.FALSE);

      // tooltip handling thing
      Table vistable = m_graph.getNodeTable();
      // typeinfo is derived by expression from each node's tooltip column, and the ToolTipControl
      // created below displays it on hover.
      vistable.addColumn("typeinfo","CONCAT([tooltip],'')");
      Iterator it = m_graph.nodes();
      while (it.hasNext()){
        Node node = (Node) it.next();
        TooltipSupport.setToolTip(node);
      }

      // the control of a graph loaded before is replaced, not added to
      if (ttc != null) display.removeControlListener(ttc);
      ttc = new ToolTipControl("typeinfo");
      display.addControlListener(ttc);

      // recreate copies the stored X, Y and fixed values into the new items; an index overrun
      // there is logged and skipped, so drawing still proceeds.
      try {
        m_vis.run("recreate");
      } catch (ArrayIndexOutOfBoundsException aie) {
        System.out.println("ignoring out of bounds during recreate");
      }

      // Running draw also starts the endless layout list chained after it.
      m_vis.run("draw");
    }
  }

  /**
   * Adds "X", "Y", "fixed" and "isnew" columns to graph schema, required by the renderer.
   */
  void includeVisibleAttributesInStateGraphSchema() {
    // If X is already present, the first addColumn throws and the other three are skipped, so a
    // second call on the same graph leaves the table as it is. isnew defaults to true, so
    // layoutnewnodes treats every fresh node as unplaced.
    try {
      TupleSet source = m_graph.getNodes();
      source.addColumn("X",double.class);      // to have value of VisualItem location
      source.addColumn("Y",double.class);
      source.addColumn("fixed", boolean.class);
      source.addColumn("isnew", boolean.class, Boolean.valueOf(true));
    } catch (IllegalArgumentException iae) {
      // columns already present
    }
  }

  /**
   * Sets "X" and "Y" values of the VisualItems based on their
   * current coordinates.
   */
  void includeVisualAttributes(){
    // Copies the current positions of visible nodes into the source X and Y columns so recreate
    // can restore them later; hidden nodes keep their older values.
    Iterator vitems = m_vis.visibleItems(MAINGRAPH_NODES);
    while ( vitems.hasNext() ) {
      VisualItem t = (VisualItem) vitems.next();
      t.getSourceTuple().setDouble("X",t.getX());
      t.getSourceTuple().setDouble("Y",t.getY());
    }
  }

  /**
   * Sets both current and end coordinates, so no interpolation moves the item, and restores its
   * fixed state from the tuple.
   */
  void makeRecreateAction() {
    // restores the positions and fixed state stored in the source tuples

    ItemAction ia = new ItemAction(MAINGRAPH_NODES) {
      public void process(VisualItem vitem, double frac){
        Tuple s = vitem.getSourceTuple();
        double x = s.getDouble("X");
        vitem.setEndX(x); vitem.setX(x);

        double y = s.getDouble("Y");
        vitem.setEndY(y); vitem.setY(y);

        vitem.setFixed(s.getBoolean("fixed"));
      }
    };
    m_vis.putAction("recreate", ia);
  }

  /**
   * parameters specific to the stack map
   */
  public static long STACKBASEADDR = 0;
  /**
   * Stack nodes form a column at x 50, going down from y 150 by one unit per address byte below
   * STACKBASEADDR; setStandardPosition refreshes the unit from the renderer on each call.
   */
  public static final double STACKTOP_X = 50;
  public static final double STACKTOP_Y = 150;
  public static double STACKTOP_UNIT = MemoryBlockRenderer.getUnitWidth(MemoryBlockRenderer.ORIENT_VERT);

  /**
   * use this address as baseline for calculating global positions
   */
  public static long GLOBALBASEADDR = 0;
  /**
   * Global nodes form a row at y 50, starting at x 100 with one unit per byte above
   * GLOBALBASEADDR.
   */
  public static final double GLOBALTOP_X = 100;
  public static final double GLOBALTOP_Y = 50;
  public static double GLOBALTOP_UNIT = 8;

  /**
   * defaults for other types of nodes
   */
  public static final double HEAPDEFAULT_X = 250;
  public static final double HEAPDEFAULT_Y = 350;

  /**
   * Places one node by its kind and address. Global and stack nodes are pinned at address-derived
   * points; other nodes are unpinned and sent to the heap default. A null kind throws an Error, so
   * every node passed here must carry a kind.
   */
  public void setStandardPosition(VisualItem vitem){

    // resetting the unit widths to what is currently in the rendering mode
    STACKTOP_UNIT = MemoryBlockRenderer.getUnitWidth(MemoryBlockRenderer.ORIENT_VERT);
    GLOBALTOP_UNIT = MemoryBlockRenderer.getUnitWidth(MemoryBlockRenderer.ORIENT_HORIZ) + 1;

    Tuple source = vitem.getSourceTuple();
    if (source.getString("kind") == null)
      throw new Error("setStandardPosition should not be called when kind is null.");

    boolean isGlobal = source.getString("kind").equals("global");
    boolean isStack = source.getString("kind").equals("stack");

    double x = 0.0;
    double y = 0.0;

    if (isGlobal || isStack) {
        // addr is parsed from hexadecimal text; a negative result is clamped to 0.
        long addr = Long.parseLong(source.getString("addr"), 16) & 0xffffffff;
        if (addr < 0) addr = 0;
          if (isGlobal){
            // Example: with GLOBALBASEADDR 0 and a unit of 9, address 0x10 gives x = 100 + 9 * 16
            // = 244.
            x = GLOBALTOP_X + GLOBALTOP_UNIT*(addr - GLOBALBASEADDR);
            y = GLOBALTOP_Y;
          } else {

          x = STACKTOP_X;
          // The node's end address, addr plus its decimal size, sets how far below the top it
          // sits: with STACKBASEADDR 256, addr 240, size 8 and a unit of 2, y = 150 + 2 * (256 -
          // 248) = 166.
          y = STACKTOP_Y +
              STACKTOP_UNIT*(STACKBASEADDR - (addr + Integer.parseInt(source.getString("size"))));
      }
      vitem.setFixed(true);
      source.setBoolean("fixed", true);

     // While the stack layout is active, a global or stack node is only pinned; its position and
     // isnew flag are left unchanged.
     if (manager.isStackLayoutActive()) return;

    } else {
      x = HEAPDEFAULT_X;
      y = HEAPDEFAULT_Y;
      vitem.setFixed(false);
      source.setBoolean("fixed", false);
    }
    // Current and end positions are both set, so nothing animates, and isnew is cleared so
    // layoutnewnodes skips this node afterwards.
    vitem.setX(x); vitem.setY(y);
    vitem.setEndX(x); vitem.setEndY(y);
    source.setBoolean("isnew", false);
  }

  private void makeStandardLayoutAction() {

    // for setting to standard position
    ItemAction setToStandardPositionAction = new ItemAction(MAINGRAPH_NODES) {
      public void process(VisualItem vitem, double frac){
          synchronized(m_vis){
          setStandardPosition(vitem);
          }
        }
    };
    m_vis.putAction("standardlayout", setToStandardPositionAction);


    // for setting new nodes to standard positions
    ItemAction drawNewNodes = new ItemAction(
         MAINGRAPH_NODES, new AbstractPredicate(){
           public boolean getBoolean(Tuple _vitem){
             VisualItem vitem = (VisualItem) _vitem;
             return vitem.getSourceTuple().getBoolean("isnew");
           }
         }) {
      public void process(VisualItem vitem, double frac){
          synchronized(m_vis){
          setStandardPosition(vitem);
          }
        }
    };
    m_vis.putAction("layoutnewnodes", drawNewNodes);
  }

  void createStandardLayout(){
    synchronized(m_vis){m_vis.run("standardlayout");}
  }

  /**
   * Places new nodes, then runs draw, which also restarts the chained layout list.
   */
  void layoutNewNodes(){
    synchronized(m_vis){
      m_vis.run("layoutnewnodes");
      m_vis.run("draw");
    }
  }
  /**
   * helper method to start the tree layout for the indicated node
   */
  void handleMiddleClick(MouseEvent e, VisualItem item) {
    // For a node already in a layout group, Ctrl with a tree group removes that group's layout,
    // and any other case lets the group handle the click. A node in no group becomes the root of a
    // new TreeLayoutGroup, which is registered with the manager, whose listener is lSelector, and
    // run at once.
    LayoutGroup lg;
    if ( (lg = manager.getLayoutGroup((NodeItem)item)) != null) {
      if (e.isControlDown() && lg instanceof TreeLayoutGroup){
        lg.removeLayout(); }
      else {
        lg.handleMiddleClick(e, item);
      }
    } else {
      LayoutGroup group = new TreeLayoutGroup(this, manager, (NodeItem)item);
      manager.registerLayoutGroup(group);
      group.run();
    }
  }

  /**
   * Adds one button per action in array order, labelled with ba.label and using the action itself
   * as listener; an empty array yields an empty box.
   */
  Box makeButtonPanel(WindowUtilities.ButtonAction[] buttonActions) {
    Box bbox = Box.createHorizontalBox();
    for (WindowUtilities.ButtonAction ba : buttonActions) {
      JButton b = new JButton(ba.label);
      b.addActionListener(ba);
      bbox.add(b);
    }
    return bbox;
  }

  /**
   * adds the reference direction, stack node length and drag control
   * selections to the given panel
   */
  void addControlPanelComponents(JPanel panel) {
    // reference direction used for highlighting
    JLabel ref_label = new JLabel("Select the reference");
    ButtonGroup group = new ButtonGroup();
    JRadioButton forward = new JRadioButton("Track Forward Reference");
    forward.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ref_direction = FORWARD;
      }
    });
    JRadioButton reverse = new JRadioButton("Track Reverse Reference");
    reverse.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ref_direction = REVERSE;
      }
    });
    // Forward starts selected, matching the initial FORWARD value of ref_direction.
    forward.setSelected(true);
    group.add(forward);
    group.add(reverse);
    panel.add(ref_label);
    panel.add(forward);
    panel.add(reverse);

    // length of the stack nodes
    JLabel label = new JLabel("Adjust Stack Node Length");
    // This local slider shadows the field slider; its value, from 6 to 24 and starting at 24, is
    // passed to the renderer unchanged as the item scale.
    JSlider slider = new JSlider(JSlider.HORIZONTAL, 6, 24, 24);
    slider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        int value = slider.getValue();
        tr.changeItemScale(value);
      }
    });
    panel.add(label);
    panel.add(slider);

    // switch between subtree drag and plain drag
    JLabel drag_label = new JLabel("Select the Drag Control");
    ButtonGroup drag_group = new ButtonGroup();
    JRadioButton enable = new JRadioButton("Enable Subtree Drag Control");
    enable.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Removing before adding leaves only the chosen drag control attached; the opposite switch
        // uses the same order.
        display.removeControlListener(dc);
        display.addControlListener(sdc);
      }
    });
    JRadioButton disable = new JRadioButton("Disable Subtree Drag Control");
    disable.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        display.removeControlListener(sdc);
        display.addControlListener(dc);
      }
    });
    // Enable starts selected, matching sdc being attached in the constructor.
    enable.setSelected(true);
    drag_group.add(enable);
    drag_group.add(disable);
    panel.add(drag_label);
    panel.add(enable);
    panel.add(disable);
  }


  /**************************************/
  /** Action listener classes **/

  /**
   * contains all the components
   */
  class ComponentListener implements ActionListener, ChangeListener {

    /**
     * The "Stack Nodes" command is the only one recognised, and it just logs a message.
     */
    public void actionPerformed(ActionEvent e){
      if (e.getActionCommand().equals("Stack Nodes")) {
        System.out.println("About to stack nodes");
      }
    }

    /**
     * Reacts only to the field slider and only at multiples of 25, so the scale steps through 0,
     * 0.25, 0.5, 0.75 and 1.0.
     */
    public void stateChanged(ChangeEvent c) {
      if (c.getSource() == slider) {
        int new_val = ((JSlider) c.getSource()).getValue();
        if(new_val % 25 == 0) {
          System.out.println("Changed the value to " + new_val);
          tr.changeItemScale(new_val/100.0);

        }
      }
    }
  }

  /**
   * Selector to allow LayoutGroup addition and removal.
   */
  class LayoutSelector extends Box implements LayoutGroupManager.Listener {

    /**
     * Both maps are keyed by the layout group's name, the same string used for the combo box item
     * and the card.
     */
    private HashMap<String, LayoutGroup> name2layoutgroup;
    private HashMap<String, JComponent> name2controlpanel;

    private JComboBox layoutCombo;
    private JPanel cards;

    /**
     * Create a new LayoutSelector.
     */
    LayoutSelector() {
      super(BoxLayout.Y_AXIS);
      setBorder(BorderFactory.createTitledBorder("Layout Controls"));
      // ---------------------------
      name2layoutgroup = new HashMap<String, LayoutGroup>();
      name2controlpanel = new HashMap<String, JComponent>();
      // ---------------------------
      // create the top combo box
      layoutCombo = new JComboBox<String>();
      layoutCombo.setMaximumSize(new Dimension(220,30));
      Box hbox = Box.createHorizontalBox();
      hbox.add(new JLabel(" Select a layout group: "));
      hbox.add(layoutCombo);
      add(hbox);
      // set up the card panels
      cards = new JPanel(new CardLayout());
      add(cards);
      // add a listener for when the current tab changes
      layoutCombo.addItemListener(new ItemListener() {
        // Item events fire for both selection and deselection. Each event shows the card of the
        // event's item and asks that group to highlight its nodes using TREE_NODES.
        public void itemStateChanged(ItemEvent evt) {
          CardLayout cl = (CardLayout)(cards.getLayout());
          String key = (String) evt.getItem();
          cl.show(cards, key);
          LayoutGroup lg = name2layoutgroup.get(key);
          lg.highlightContainingNodes(TREE_NODES);
        }
      });
      // ---------------------------
    }
    /**
     * Listener callback for an added group: its name goes into the combo box, and the group's own
     * control panel becomes a card under the same name.
     */
    public void layoutGroupAdded(LayoutGroup group) {
      String name = group.getName();
      name2layoutgroup.put(name, group);
      layoutCombo.addItem(name);
      JComponent cPanel = group.createControlPanel();
      name2controlpanel.put(name, cPanel);
      cards.add(cPanel, name);
    }
    /**
     * Reverses layoutGroupAdded by name; the panel taken out of the map is the one taken out of
     * the cards.
     */
    public void layoutGroupRemoved(LayoutGroup group) {
      String name = group.getName();
      layoutCombo.removeItem(name);
      name2layoutgroup.remove(name);
      cards.remove(name2controlpanel.remove(name));
    }
  }

  /**
   * Selector to allow a tree layout to be selected
   */
  class TreeSelector {

    HashMap<String,LayoutGroup> name2layoutgroup;      // maps each tree to its layout
    JComboBox treecombo;                  // combo box to populate with tree names
    Box treebox;
    /**
     * Numbers tree layouts from 1 in the order they are added, so keys are never reused.
     */
    int count=0;
    /**
     * True once a tree control box has been added to tlpanel, so the last component there is that
     * box.
     */
    boolean panelPlaced = false;
    JPanel tlpanel;                    // tree panel

    /**
     * The controls are built first, so treecombo exists before the listener is attached.
     */
    TreeSelector(){

      name2layoutgroup = new HashMap<String,LayoutGroup>();

      addControls();

      treecombo.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          JComboBox cb = (JComboBox)e.getSource();
          // Looked up by the selected string; a null result, such as when nothing is selected,
          // does nothing.
          LayoutGroup lg =  name2layoutgroup.get(cb.getSelectedItem());

          if (lg != null) {
            treebox = new Box(BoxLayout.Y_AXIS);
            treebox.setBorder(BorderFactory.createTitledBorder("Tree Layout Controls"));
            treebox.setAlignmentX(Component.CENTER_ALIGNMENT);

            // Drops the box shown for the previous selection before the new one is added.
            if (panelPlaced) {
              tlpanel.remove(tlpanel.getComponentCount()-1);  // remove the last added component
            }
            treebox.add(lg.createControlPanel());

            panelPlaced = true;
            tlpanel.add(Box.createRigidArea(new Dimension(0,10)));
            tlpanel.add(treebox);

            // Both panels are revalidated so the swapped box gets laid out.
            tlpanel.validate(); lpanel.validate();

            lg.highlightContainingNodes(TREE_NODES);
            m_vis.run("draw");
            m_vis.run("fillTree");

          }
        }
      });
    }

    /**
     * Each call adds a new entry, even for a group already listed; the third call, for example,
     * yields the key TreeLayout #3.
     */
    void addToList(LayoutGroup group){
      // register the layout group under a new name
      count++;
      String key = "TreeLayout #"+count;
      name2layoutgroup.put(key,group);
      treecombo.addItem(key);
    }

    /**
     * Adds a spacer and a titled panel, holding the label and combo box, to lpanel, which must
     * already exist.
     */
    void addControls() {
      treecombo = new JComboBox();
      treecombo.setAlignmentX(Component.CENTER_ALIGNMENT);
      treecombo.setMaximumSize(new Dimension(200,25));
      lpanel.add(Box.createRigidArea(new Dimension(0,20)));

      JLabel select = new JLabel("Tree Layout Selection");
      select.setAlignmentX(Component.CENTER_ALIGNMENT);

      tlpanel = new JPanel();
      tlpanel.setBorder(BorderFactory.createTitledBorder("Tree Layout Panel"));
      tlpanel.add(select);
      tlpanel.add(Box.createRigidArea(new Dimension(0,10)));
      tlpanel.add(treecombo);
      lpanel.add(tlpanel);
    }
  }


  /**
   * Creates the drag controllers that stop the force simulation
   * while dragging and keep the dragged item fixed in position
   */
  void createDragControllers() {
    dc = new DragControl() {

      private boolean forceanimatedEnabled;

      public void itemPressed(VisualItem item, MouseEvent e) {
        super.itemPressed(item, e);
        if (! (item instanceof NodeItem)) return;
        // stop animation
        forceanimatedEnabled = forceanimate.isEnabled();
        forceanimate.setEnabled(false);
        // Computes a spanning tree of the visual graph rooted at the pressed node; the result is
        // not stored here.
        vg.getSpanningTree((Node)item);
      }

      public void itemReleased(VisualItem item, MouseEvent e) {
        super.itemReleased(item, e);
        if (! (item instanceof NodeItem)) return;
        // start animation
        forceanimate.setEnabled(forceanimatedEnabled);
        // The dropped node is pinned both on the item and in its fixed column, which itemExited
        // reads back.
        item.setFixed(true);
        item.setBoolean("fixed", true);
      }
    };

    // Same pause and pin behaviour as dc, with SubtreeDragControl as the base class; after
    // release, the manager also reruns its fixed layouts.
    sdc = new SubtreeDragControl() {

      private boolean forceanimatedEnabled;

      public void itemPressed(VisualItem item, MouseEvent e) {
        super.itemPressed(item, e);
        if (! (item instanceof NodeItem)) return;
        // stop animation
        forceanimatedEnabled = forceanimate.isEnabled();
        forceanimate.setEnabled(false);
        vg.getSpanningTree((Node)item);
      }

      public void itemReleased(VisualItem item, MouseEvent e) {
        super.itemReleased(item, e);
        if (! (item instanceof NodeItem)) return;
        // start animation
        forceanimate.setEnabled(forceanimatedEnabled);
        item.setFixed(true);
        item.setBoolean("fixed", true);
        manager.rerunFixedLayouts();
      }
    };
  }


  /**
   * Writes one line per visible node, giving its string form and x and y, to pos.txt in the
   * working directory, replacing earlier contents; an IOException is printed.
   */
  void dumpPositions() {
    FileWriter f;
    try {
      f = new FileWriter("pos.txt");
      PrintWriter pw = new PrintWriter(f);

      Iterator vitems = m_vis.visibleItems(MAINGRAPH_NODES);
      while ( vitems.hasNext() ) {
        VisualItem t = (VisualItem) vitems.next();
        pw.println(t+" x= "+t.getX()+" y= "+t.getY());
      }

      pw.close();
      System.out.println("wrote node positions to pos.txt");
    } catch (IOException ioe) { ioe.printStackTrace(); }
  }

  /**
   * Sets the visibility of every node reached forward from root, except root itself, and of their
   * edges, skipping only edges that enter root while at root. collapseview becomes 0 when showing
   * and 1 when hiding, root included.
   */
  private void changeSpanningTreeVisibility(final Node root, final boolean visibility){
    TreeTraverser tt = new TreeTraverser.Forward() {
      public void visitNode(Node p) {
        if (p != root) ((VisualItem)p).setVisible(visibility);
        p.setInt("collapseview", (visibility? 0 : 1));
        Iterator iter = p.edges();
        while (iter.hasNext()){
          Edge e = (Edge)iter.next();
          if ((p == root) && (e.getTargetNode() == root)) continue;
          ((VisualItem) e).setVisible(visibility);
        }
      }};
    tt.traverseTree(root);
  }

  /**
   * Delegates to expandFringe, which either reveals one more level or collapses the whole tree.
   */
  private void handleExpandCollapse(Node root){
    expandFringe(root);
  }

  /**
   * Each call reveals one more level below root, and once nothing is left to reveal, hides
   * everything below it. The first pass walks forward: the first collapsed node it meets is
   * cleared and sets the fringe at its distance plus one, and nodes at or past the fringe are
   * shown but marked collapsed, with their edges skipped. If any cleared node had outgoing edges,
   * maximumExpansion.first becomes false and the method returns.
   */
  private void expandFringe(final Node root){
  final Pair<Boolean,Boolean> maximumExpansion = new Pair<Boolean, Boolean>(true,true);

    // first step- expand the fringe
    TreeTraverser fringeExpander = new TreeTraverser.Forward() {
      // Stays MAX_VALUE until a collapsed node is met, so on a fully expanded tree no node is cut
      // off.
      int distanceToCollapseFringe=Integer.MAX_VALUE;

      public void visitNode(Node p, int distance){
        int collapsed = p.getInt("collapseview");

          if (collapsed == 1){
            p.setInt("collapseview", 0);
            if (p.getOutDegree() > 0){ maximumExpansion.first = false; }
            if (distanceToCollapseFringe == Integer.MAX_VALUE)
              distanceToCollapseFringe = distance+1;
          }

          ((VisualItem)p).setVisible(true);
          Iterator iter = p.edges();
          while (iter.hasNext()){
            Edge e = (Edge)iter.next();
            if ((e.getTargetNode() == p)) { ((VisualItem)e).setVisible(true); }
          }

        // Example: if a collapsed node sits at distance 1, the fringe is 2, so its children at
        // distance 2 become visible but are marked collapsed and not followed.
        if (distance >= distanceToCollapseFringe) {
          p.setInt("collapseview",1);
          throw TreeTraverser.SKIP_EDGES;
        }

      }
      // Edges the traversal follows are shown, so the links down to newly revealed nodes appear.
      public void visitEdge(Edge e){
        ((VisualItem) e).setVisible(true);
      }
    };
    fringeExpander.traverseTree(root);

  // Reached only when no cleared node had outgoing edges, for instance when nothing was collapsed,
  // so the tree already shows fully and is collapsed below.
  if (!maximumExpansion.first) return;

    // have to collapse the spanning tree
    TreeTraverser collapseTree = new TreeTraverser.Forward() {
      public void visitNode(Node p, int distance) {
        int collapsed = p.getInt("collapseview");
        if (collapsed != 1) p.setInt("collapseview", 1);
        if (p != root) ((VisualItem)p).setVisible(false);
        Iterator iter = p.edges();
        while (iter.hasNext()){
          Edge e = (Edge)iter.next();
          if ((p == root) && (e.getTargetNode() == root)) continue;
          ((VisualItem) e).setVisible(false);
        }
      }};
    collapseTree.traverseTree(root);
  }
}  // end of class StateGraphView
