package meldevan.visualizer;

import meldevan.languages.Language;
import meldevan.renderers.MemoryBlockRenderer;
import meldevan.renderers.RendererValueUpdater;
import meldevan.shadow.ShadowState;
import meldevan.utils.LocationProcessor;
import meldevan.utils.SourceView;

import edu.vt.cs.meldevan.xml.Location;
import edu.vt.cs.meldevan.xml.Memalloc;
import edu.vt.cs.meldevan.xml.Memfree;
import edu.vt.cs.meldevan.xml.Message;
import edu.vt.cs.meldevan.xml.Messages;
import edu.vt.cs.meldevan.xml.types.MemallocTypeType;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

import prefuse.data.Edge;
import prefuse.data.Node;
import prefuse.data.Table;

/** main GUI class for live/offline view
 *
 *  usage:  java meldevan.visualizer.Main <options>
 *
 *  Options:
 *   -l statefile      -- load a saved state graph
 *   -r messagefile    -- run a trace file
 *   -msg N            -- process N messages in trace file
 *   -lang C|Java      -- choose the language of trace (defaults to Java)
 *   -autogc           -- automatically GC after each step
 *   -gvim             -- display source using gVim instead of jEdit
 *   -src-dir dir_name -- specify the directory in which src is contained
 *
 *  typical usages:
 *      java meldevan.visualizer.Main -r mutexProtected.trace.xml -gvim -lang C -src-dir $SRC
 */

public class Main {

    public static boolean verbose = false;
    public static URL helpURL = Main.class.getResource("hdpv-help.html");

    private JFrame mainframe;

    JFrame overview_frame;
    JFrame layout_frame;
    JFrame force_frame;
    JFrame control_frame;
    /**
     * Shows the running count of processed messages, Location messages included.
     */
    final JLabel msgProcessedLabel = new JLabel("- msg");
    
    private ShadowState shadowState;
    private StateGraphView stateGraphView;

    static final int WINDOW_WIDTH = 1280;
    static final int WINDOW_HEIGHT = 850;

    private LocationProcessor locationProcessor;

    private Stack<Memalloc> stackAllocs;
    
    boolean autoGC=false;
    long load_time ;
    int msgN=0;
    public Enumeration<? extends Message> msgQueue;
    /** opens a new window that displays the graph underlying program state */
    public Main(String args[]) {
        WindowUtilities.setNativeLookAndFeel();

         // set up the HDPV GUI.
        stateGraphView = new StateGraphView(WINDOW_WIDTH);

        // add some buttons above the graph
        Box buttonPanel = stateGraphView.makeButtonPanel(new WindowUtilities.ButtonAction[] {
             new WindowUtilities.ButtonAction("Next") {
                 public void actionPerformed(ActionEvent e) {
                     processNextLine();
                 }
             },
             new WindowUtilities.ButtonAction("Step") {
                 public void actionPerformed(ActionEvent e) {
                     processStepLine();
                 }
             },
             new WindowUtilities.ButtonAction("Finish Function") {
                 public void actionPerformed(ActionEvent e) {
                     processUntilReturn();
                 }
             },
             new WindowUtilities.ButtonAction("->") {
                 public void actionPerformed(ActionEvent e) {
                     while( !processNextMessage());
                 }
             },
             new WindowUtilities.ButtonAction("+1") {
                 public void actionPerformed(ActionEvent e) {
                     processNextMessage();                        
                 }
             },
             new WindowUtilities.ButtonAction("+10") {
                /** steps ten messages forward */
                public void actionPerformed(ActionEvent e) {
                    // Each step is a separate processMessage call. Once the queue is empty, the
                    // remaining iterations only print "fresh out of messages".
                    for(int i = 0; i < 10; i++) {
                        processNextMessage();
                    }
                }
            },
            new WindowUtilities.ButtonAction("+50") {
                /** steps 50 messages forward */
                public void actionPerformed(ActionEvent e) {
                    for(int i = 0; i < 50; i++) {
                        processNextMessage();
                    }
                }
            },
             new WindowUtilities.ButtonAction("Reset Layout") {
                 public void actionPerformed(ActionEvent e) {
                     stateGraphView.createStandardLayout();
                 }
             },
             new WindowUtilities.ButtonAction("Benchmark All Messages") {
                 public void actionPerformed(ActionEvent e) {
                     processAllMessages();
                 }
             },
             new WindowUtilities.ButtonAction("Collect Garbage") {
                 public void actionPerformed(ActionEvent e) {
                     // Takes the same lock as message processing, so garbage is never collected
                     // halfway through a message.
                     synchronized (stateGraphView.getVisualization()) {
                         shadowState.collectGarbage();
                     }    
                 }
             },
        });

        // set up the timer starter/extender box.
        
        Box bottomPanel = makeBottomPanel(buttonPanel,makeAnimationControl());
        bottomPanel.add(msgProcessedLabel);
        mainframe = WindowUtilities.openInJFrame(stateGraphView,WINDOW_WIDTH, WINDOW_HEIGHT,
                "HDPV");
        mainframe.setJMenuBar(theJMenuBar());
        mainframe.getRootPane().revalidate(); // the frame is already shown: lay out its menu bar
        overview_frame=WindowUtilities.openInJFrame(stateGraphView.getOverViewPanel(),640, 425,
        "OverView");
        layout_frame=WindowUtilities.openInJFrame(stateGraphView.getLayoutPanel(),320, 680,
        "Layout Controls");
        
        control_frame=WindowUtilities.openInJFrame(stateGraphView.getControlPanel(),320, 425,
        "Control Panel");
        
        SourceView sourceView = new SourceView();
        locationProcessor = sourceView;
        WindowUtilities.openInJFrame(sourceView,640, WINDOW_HEIGHT,
        "Source Code View");
        
        System.out.println("Adding help tab: "+helpURL);
        try {
            JEditorPane jPane = new JEditorPane(helpURL);
            jPane.setMargin( new Insets(2, 2, 2, 2));
            sourceView.addTab("Help",null,jPane,"Help on HDPV");
        } catch (IOException ioe) {
            System.out.println("Could not load help from: "+helpURL+"\n"+ioe);
        }
        
        // process the arguments
        File stateFile = null;
        for(int i = 0; i < args.length; i++) {
            if ("-l".equals(args[i])) { // "-l statefile" to restore a statefile, once the language is known.
                stateFile = new File(args[++i]);
            }
            else if ("-r".equals(args[i])) { // "-r messagefile" to run a message
                createNewStateGraph();
            long time_before = Calendar.getInstance().getTimeInMillis();
            // The name is resolved as a class-path resource relative to this package unless it
            // starts with "/", not as a file path.
            InputStream trace = Main.class.getResourceAsStream(args[++i]);
            if(trace != null) 
                loadNewTrace(trace);
            else
                System.out.println(Main.class+".getResourceAsStream(\""+args[i]+"\") failed");
            // load_time covers creating the graph and parsing the whole trace. It is added to the
            // benchmark figures later.
            load_time = Calendar.getInstance().getTimeInMillis() - time_before;
            }
            else if ("-lang".equals(args[i])) { // "-lang L" to select the trace language
                Language.Settings.selectLanguage(args[++i]);
            }
            else if ("-autogc".equals(args[i])) { // collect garbage after each step
                autoGC=true;
            }
            else if ("-msg".equals(args[i])) { // "-msg N" to process N messages at startup
                msgN=Integer.parseInt(args[++i]);
            }
            else if ("-gvim".equals(args[i])) { // select GVim program locator
                // Arguments are applied in order. -src-dir configures whichever processor is
                // current at that point, so -gvim has to come before -src-dir or the directory is
                // set on the replaced SourceView.
                locationProcessor = new LocationProcessor.GVim();
            }
            else if ("-src-dir".equals(args[i])) { // set the source directory
                selectLocation(args[++i]);
            }
            else {
                System.out.println("Usage: Main [-l stategraph] [-r tracefile] [-lang C|Java] [-gvim]"+
                    " [-src-dir directory] [-msg N]");
                System.out.println("  -l        -- load a saved state graph");
                System.out.println("  -r        -- run a trace file");
                System.out.println("  -msg      -- process N messages in trace file");
                System.out.println("  -lang     -- choose the language of trace");
                System.out.println("  -autogc   -- automatically GC after each step");
                System.out.println("  -gvim     -- display source using gVim instead of jEdit");
                System.out.println("  -src-dir  -- specify the directory in which src is contained");
                System.exit(1);
            }
        }
        
        // Applied only after all arguments, so an explicit -lang anywhere on the command line
        // wins.
        if (Language.Settings.currentLanguage == null) {
            System.out.println("No language selected, selecting Java by default... ");
            Language.Settings.selectLanguage("Java");
        }
        if (stateFile != null) {
            loadSavedState(stateFile);
        }

        // The stack must exist before the startup messages below are processed, because
        // processMessage pushes onto it.
        stackAllocs = new Stack<Memalloc>();

        // process n number of messages first
        for (int i=0;i < msgN;i++) {
            processNextMessage();
        }
    }

    private Box makeBottomPanel(Box a, Box b){
    	 // The split pane is added to the view's own right-side box, and that same box is
    	 // returned. Anything the caller adds afterwards is placed after the split pane.
    	 Box bottomPanel = stateGraphView.getRightSideBox();
    	
    	 JSplitPane js=new JSplitPane();
    	 bottomPanel.add(js);
    	 js.setLeftComponent(a);
    	 js.setRightComponent(b);
    	 return bottomPanel;
    }
    
    private Box makeAnimationControl(){
        JButton startButton=new JButton("Start Animation");
        final JButton endButton=new JButton("Stop Animation");
        
        // Only one of the two buttons is enabled at a time. Stop starts disabled until an
        // animation is running.
        endButton.setEnabled(false);
        // start the animation.
        WindowUtilities.ButtonAction startAction=new WindowUtilities.ButtonAction(
                "Start Animation") {
            public void actionPerformed (ActionEvent e) {
                startButton.setEnabled(false);
                endButton.setEnabled(true);
                animate();
            }
        };
        startButton.addActionListener(startAction);
        
        WindowUtilities.ButtonAction endAction=new WindowUtilities.ButtonAction(
                "Stop Animation") {
            public void actionPerformed (ActionEvent e) {
                disanimate();
                startButton.setEnabled(true);
                endButton.setEnabled(false);
            }
        };
        endButton.addActionListener(endAction);
        
        JSlider timerSlider=new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
        timerSlider.addChangeListener(new ChangeListener() {
            
            public void stateChanged(ChangeEvent e) {
                JSlider slider=(JSlider)e.getSource();
                // The slider is inverted: value 0 gives 1000 ms per step and value 100 gives 0 ms.
                // The default of 50 gives 500 ms, which matches the AnimationProcessor(500)
                // created below.
                long time=(100-slider.getValue())*10;
                ap.setTime(time);
            }
        });
        
        Box bbox=Box.createHorizontalBox();
        bbox.add(startButton);
        bbox.add(endButton);
        bbox.add(timerSlider);
        return bbox;
    }
    
    
    private void saveSavedState(File f, File typedef_f) {
        System.out.println("Saving state to: "+f);
        try {
            // This runs before output so that what it adds to the graph is written out with it.
            stateGraphView.includeVisualAttributes();
            shadowState.outputGraph(f, typedef_f);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////////
    
    private void createNewStateGraph()  {
        shadowState = new ShadowState();

        stateGraphView.loadGraph(shadowState.getGraph());

        // hook the ShadowState into the StateGraphView layout manager, so that
        // whenever a new edge is added, the view will be updated
        shadowState.addChangeListener(stateGraphView.getLayoutManager());

        // if typedef for an edge is changed, make sure we update the edge's
        // renderer that corresponds to the field offset
        shadowState.addChangeListener(new ShadowState.ChangeAdapter() {
            public void nodeChanged(Node node, int offset) {
                RendererValueUpdater.updateRenderer(node);
            }
            public void nodeAdded(Node node) {
                RendererValueUpdater.updateRenderer(node);
            }
            // Overridden empty so that edge additions are ignored by this listener.
            public void edgeAdded(Edge edge) {}
        });
    }

    private void dumpTableSchema(Table t, String label) {
        System.out.println("dumping schema of table "+label);
        for(int i=0; i < t.getColumnCount(); i++) {
            System.out.println("  #"+i+": "+t.getColumnName(i)+" "+t.getColumn(i));
        }
    }

    private void loadSavedState(File f) {
        System.out.println("Loading saved state from: "+f);
        try {
            shadowState = new ShadowState(f);
            // The typedef file is expected beside the graph file, named with ".typedef" appended,
            // which is the same name the Save menu writes.
            shadowState.restoreTypes(new File(f.getAbsolutePath()+".typedef"));
            stateGraphView.loadGraph(shadowState.getGraph());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void selectLocation(String location) {
        if (locationProcessor == null) {
            System.out.println("Must specify location processor first on command line");
        }
        locationProcessor.setSrcDirectory(location);
    }

    //////////////////////////////////////////////////////////////////

    private void loadNewTrace(File file) throws FileNotFoundException {
        loadNewTrace(new FileReader(file));
    }


    private void loadNewTrace(InputStream is) {
        loadNewTrace(new InputStreamReader(is));
    }

    private void loadNewTrace(Reader reader) {
        try (BufferedReader xmlStream = new BufferedReader(reader)) {
            Messages msg = (Messages) Unmarshaller.unmarshal(Messages.class, xmlStream);
            System.out.println("loaded "+msg.getMessageCount()+" messages");
            // This replaces the current queue of messages. On a parse error the previous queue
            // stays in effect.
            msgQueue = msg.enumerateMessage();
        } catch (MarshalException e1) {
            e1.printStackTrace();
        } catch (ValidationException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private int nrMessagesProcessed = 0; // number of messages processed so far

    private Location lastLocation;

    /** Processes a single messages and updates the StateGraph state accordingly.
     *  A bit of view logic is present here: Location messages are not
     *  used to update the underlying state graph, instead an updates the current
     *  line that's being executed. The view logic, in this method, determines the
     *  view that's displayed to the user throughout the entire visualization
     *  process: it updates the StateGraphView when the state graph is updated.
     * @return true if view was updated, false otherwise.
     */
    
    public boolean processMessage(Message msg) {
        Object msgContent = msg.getChoiceValue();

        if (verbose) System.out.println("processing "+msgContent.getClass());

        // Every graph mutation in this class holds the visualization's lock, so the GUI buttons
        // and the animation thread never apply two messages at the same time.
        synchronized (stateGraphView.getVisualization())  {
            nrMessagesProcessed++;
            msgProcessedLabel.setText(nrMessagesProcessed+" msg");

            // Location messages never reach the shadow state. They only move the current source
            // line and always report no change, yet they are still counted in nrMessagesProcessed.
            if (msg.getLocation() != null){
                lastLocation = msg.getLocation();
                if (locationProcessor != null) {
                    // shown on the event thread: the source view makes Swing components, which
                    // must not wait for the AWT tree lock while this thread holds the visualization
                    final Location location = lastLocation;
                    SwingUtilities.invokeLater(() -> locationProcessor.process(location));
                }
                // a new source line: the messages of the previous one are all in
                if(autoGC)
                    shadowState.collectGarbage();
                return false;
            }

            boolean change = shadowState.processMessage(msg);
            if (change) {
                stateGraphView.layoutNewNodes();
            }

            // Stack frames are tracked by address. Each STACK allocation is pushed, and a free
            // pops only when its address matches the top frame. Frees of any other address leave
            // the stack as it is.
            if (msgContent instanceof Memalloc
                    && ((Memalloc) msgContent).getType() == MemallocTypeType.STACK) {
                if (verbose) System.out.println("entering func: "
                        +((Memalloc) msgContent).getAddress());
                stackAllocs.push((Memalloc) msgContent);
            }

            // leaving a function: its stack frame is freed
            if (msgContent instanceof Memfree 
                    && stackAllocs.size() > 0 && 
                    ((Memfree)msgContent).getAddress().equals
                    (stackAllocs.peek().getAddress()) )
             {
                if (verbose) System.out.println("leaving func: "
                        +stackAllocs.peek().getAddress());
                stackAllocs.pop();
            }

            return change;
        }
    }
 
    /** Processes all messages and outputs benchmark time ..*/
    public boolean processAllMessages() {
        long time_before = Calendar.getInstance().getTimeInMillis();
        int no_msg = 0;
        int typedef = 0, memalloc = 0, memfree = 0, location = 0,
                putfield = 0, showas = 0;
        
        synchronized (stateGraphView.getVisualization()) {
            while(msgQueue.hasMoreElements())  {
                no_msg++;
                Message msg = msgQueue.nextElement();
                // Only counted and skipped when a location processor is set. Without one, Location
                // messages go to the shadow state and fall into none of the per-type counts. All
                // messages still count towards the total.
                if (msg.getLocation() != null && locationProcessor != null) {
                    location++;
                    continue;
                }
                else {
                   if (msg.getTypedef() != null)
                       typedef++;
                   else if (msg.getMemalloc() != null)
                       memalloc++;
                   else if (msg.getMemfree() != null)
                       memfree++;
                   else if (msg.getPutfield() != null)
                       putfield++;
                   else if (msg.getShowas() != null)
                       showas++;
                }
                // This calls the shadow state directly, so stackAllocs, the message label and
                // auto-GC are not updated during a benchmark run.
                boolean change = shadowState.processMessage(msg);

                if (change) {
                    stateGraphView.layoutNewNodes();
                }
            }
        } // synchronized
        // The reported elapsed time includes load_time, which covers the -r trace load done at
        // startup.
        System.err.println("Time elapsed "
                +(Calendar.getInstance().getTimeInMillis() - time_before +
                load_time ) );
        System.err.println("Load time - "+
                ( load_time));
        System.err.println("No of Typedef: " + typedef);
        System.err.println("No of Memalloc: " + memalloc);
        System.err.println("No of Memfree: " + memfree);
        System.err.println("No of Putfield: " + putfield);
        System.err.println("No of Showas: " + showas);
        System.err.println("No of Location: " + location);
        System.err.println("Total: "+no_msg);
        return false;
    }

    private boolean processNextMessage() {
        // Running out of messages returns true, so the "->" loop ends either at the first message
        // that changes the graph or at the end of the queue. This requires a loaded trace, because
        // msgQueue stays null until one is loaded. The animation thread reads the same queue, so
        // the check and the read hold the lock that processMessage takes.
        synchronized (stateGraphView.getVisualization()) {
            if (msgQueue.hasMoreElements()) {
                return processMessage(msgQueue.nextElement());
            }
            else {
                System.out.println("fresh out of messages....");
                return true;
            }
        }
    }

    /** processes messages until a stop() predicate maybe true.
     *  The predicate may perform decisions based on message processed so far.
     */
    private void processUntil(StopPredicate shouldI) {
        // The message that satisfies the predicate is processed before stopping. When the queue
        // runs out, the loop ends without the predicate ever returning true.
        int nmsg=0;
        // The animation thread steps through the same queue with processNextMessage, so the walk
        // holds the same lock.
        synchronized (stateGraphView.getVisualization()) {
            while(msgQueue.hasMoreElements()) {
                Message msg = msgQueue.nextElement();
                processMessage(msg);
                nmsg++;
                if(shouldI.stop(msg))
                    break;
            }
        }
        System.out.println("processed "+nmsg+" messages.");
    }

    /** steps forward until next line (does not step into calls) */
    void processNextLine() {
        final Location lastLocation = this.lastLocation;
        final int callstacksize = stackAllocs.size();
        processUntil(new StopPredicate() {
            public boolean stop(Message msg) {
                // Depth is read after processMessage has run for this message. A location inside a
                // deeper call, or after the starting function has returned, therefore does not
                // count as the next line.
                boolean sameFunction = stackAllocs.size()==callstacksize;
                Location loc = msg.getLocation();
                if(loc == null)
                    return false;
                // With no previous location, the first Location message seen is where stepping
                // stops.
                return (lastLocation == null) || 
                    (sameFunction && 
                            (lastLocation.getLine() != loc.getLine() ||
                            !lastLocation.getFile().equals(loc.getFile())));
            }
        });
    }

    /** steps forward until next line starts (stop at function entry too) */
    void processStepLine() {
        final Location lastLocation = this.lastLocation;
        processUntil(new StopPredicate() {
            public boolean stop(Message msg) {
                Location loc = msg.getLocation();
                if(loc == null)
                    return false;
                return (lastLocation == null) || 
                    lastLocation.getLine() != loc.getLine() ||
                    !lastLocation.getFile().equals(loc.getFile());                    
            }
        });
    }

    void processNextLocation() {
        processUntil(new StopPredicate() {
            public boolean stop(Message msg) {
                return msg.getChoiceValue() instanceof Location;
            }
        });
    }

    void processUntilReturn() {
        final int callstacksize = stackAllocs.size();
        processUntil(new StopPredicate() {
            public boolean stop(Message msg) {
                // This stops once the stack is one frame shallower than at the start. When the
                // stack was empty, the target of -1 can never be reached, so all remaining
                // messages are processed.
                return stackAllocs.size()==callstacksize-1;
            }
        });
    }

    /**
     * The initial 500 ms per visible change matches the slider's starting position.
     */
    AnimationProcessor ap=new AnimationProcessor(500);

    /*
     * animate method. If the animation is already
     * running, this method would resume running it.
     */
    
    private void animate(){
        // A Thread can be started only once, so the first press starts it and later presses only
        // resume it. Once the queue is drained the thread ends, and further presses do nothing.
        if (!ap.isStarted()) {
            ap.startAnimation();
        } else if (ap.isStopped())
            ap.resumeAnimation();
    }
    
    private void disanimate(){
        ap.stopAnimation();
    }
    
  
    void processNextMessage(BufferedReader xmlStream) {
        try {
            // Each call reads exactly one Message element from the stream.
            Message msg = (Message) Unmarshaller.unmarshal(Message.class, xmlStream);
            processMessage(msg);
        } catch (MarshalException e1) {
            e1.printStackTrace();
        } catch (ValidationException e1) {
            e1.printStackTrace();
        }
    }

    private JMenuBar theJMenuBar() {
        JMenu fileMenu = new JMenu("File");
        JMenu runMenu = new JMenu("Run");
        JMenu settingsMenu = new JMenu("Settings");
        JMenuItem menuItem;

        // "new stategraph" menu button
        menuItem = new JMenuItem("New State Graph...",'N');
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createNewStateGraph();
            }
        });
        fileMenu.add(menuItem);

        // "load stategraph" menu button
        menuItem = new JMenuItem("Load State Graph...",'O');
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File f = WindowUtilities.chooseFile(WindowUtilities.FileOp.OPEN,
                    mainframe, "Open State Graph");
                if (f != null) {
                    loadSavedState(f);
                }
            }
        });
        fileMenu.add(menuItem);

        // "save stategraph" menu button
        menuItem = new JMenuItem("Save State Graph...",'S');
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File f = WindowUtilities.chooseFile(WindowUtilities.FileOp.SAVE,
                    mainframe, "Save State Graph");
                if (f != null) {
                    // Saved beside the chosen file with ".typedef" appended, which is the same
                    // name loadSavedState looks for.
                    File typedef_f = new File(f.getAbsolutePath()+".typedef");
                    saveSavedState(f,typedef_f);
                }
            }
        });
        fileMenu.add(menuItem);

        // exits the GUI
        menuItem = new JMenuItem("Exit", 'X');
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            System.exit(0);
            }
        });
        fileMenu.add(menuItem);

        //Create a run menubar

        JMenuItem runfile = new JMenuItem("Load Trace File ...",'L');
        runfile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File f = WindowUtilities.chooseFile(WindowUtilities.FileOp.OPEN,
                    mainframe,"Load XML Trace File");

                if (f == null) {
                    return;
                }

                try {
                    createNewStateGraph(); // as -r does: the trace starts on an empty graph
                    loadNewTrace(f);
                } catch (FileNotFoundException fne) {
                    fne.printStackTrace();
                }
            }
        });
        runMenu.add(runfile);

        //Create the settings menu

        JMenuItem reduceSize = new JMenuItem("Decrease Object Dimensions",'D');
        reduceSize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MemoryBlockRenderer.getRenderer().changeItemScale(0.75 * MemoryBlockRenderer.vertical_unit_height);
            }
        });
        settingsMenu.add(reduceSize);
        
        JMenuItem increaseSize = new JMenuItem("Increase Object Dimensions",'I'); 
        increaseSize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MemoryBlockRenderer.getRenderer().changeItemScale(1.25 * MemoryBlockRenderer.vertical_unit_height);
            }
        });
        settingsMenu.add(increaseSize);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(runMenu);
        menuBar.add(settingsMenu);

        return menuBar;
    }
    
    /** processes messages until the function entered by the next stack
     *  allocation has returned, i.e. its stack frame has been freed.
     */
    class FunctionSkipper {
        
        HashSet<String> enteredFrames = new HashSet<String>();

        public void skipFunction(boolean updateVisual) {
            // The count only rises on a stack allocation. If the first message is anything else,
            // the count is still 0 after it and the loop ends after processing that single
            // message.
            int nestCnt=0;
            
            while (msgQueue.hasMoreElements()) {
                
                Message m = msgQueue.nextElement();

                Object obj = m.getChoiceValue();

                boolean change=false;

                synchronized (stateGraphView.getVisualization()) {
                    change = processMessage(m);
                   
                    if (change && updateVisual)
                        stateGraphView.layoutNewNodes();
                }

                // A free is matched by address against the frames entered here, and reaching zero
                // means the outermost frame has been freed.
                if (obj instanceof Memfree  && 
                        enteredFrames.contains(((Memfree)obj).getAddress()) ) {
                    nestCnt--;
                    enteredFrames.remove(((Memfree)obj).getAddress());
                }

                if ( obj instanceof Memalloc && 
                        ((Memalloc)obj).getType().toString().equals("stack")){
                    nestCnt++;
                    enteredFrames.add(((Memalloc)obj).getAddress());
                }
                if (nestCnt<=0)
                    break;
            }
        }
    }
    
    /** main interface for user to step through the program's animation.
     *  Use this class for user to step-through the process.
     */
    public interface StopPredicate {
        /** method is called over and over again during 
         * message processing to determine if it should stop.
         */
        public boolean stop(Message msg);
    }
    
    public static void main(String[] args) {
        new Main(args);
        
    }

    /** a special class that processes messages as they come in.
     *  It sleep for the specified milliseconds after updating the image, so
     *  subsequent updates can be seen by the viewer.
     *  @see StateGraphView
     */
    class AnimationProcessor extends Thread {
      
      public long time;
      boolean isStopped;
      boolean isStarted;
      long time_before,time_after,experiment_before_time;
      
      public AnimationProcessor(long _time){
          time=_time;
          isStopped=false;
          isStarted=false;
      }
     
      public void setTime(long msec){
          time=msec;
      }
      
      public void stopAnimation(){
          isStopped=true;
      }
      
      public void startAnimation(){
          isStarted=true;
          time_before=Calendar.getInstance().getTimeInMillis();
          // Kept apart from time_before, which is reset after every pause, so that the final
          // report covers the whole run. That total includes any time spent stopped.
          experiment_before_time=time_before;
          start();
      }
      
      public synchronized void resumeAnimation(){
          isStopped=false;
          time_before=Calendar.getInstance().getTimeInMillis();
          notify();
      }
      
      public boolean isStopped(){
          return isStopped;
      }
      
      public boolean isStarted(){
          return isStarted;
      }
      
      public void run(){
           try{
            while(msgQueue.hasMoreElements()){
                synchronized(this) {
                    // The pause flag is checked once per message, under this object's lock so that
                    // wait() is legal. resumeAnimation() clears the flag and calls notify() under
                    // the same lock.
                    if(isStopped)
                        wait();
                }
            
                // A false result means the message left the graph unchanged, including every
                // Location message, so it gets no pause and the next message follows at once.
                // time_before is not reset, so the next pause is shortened by the time these
                // messages took.
                if(!processNextMessage())
                  continue;
                time_after=Calendar.getInstance().getTimeInMillis();
                long time_elapsed=time_after-time_before;
                // Each visible change is paced to take about `time` ms in total. With time 500 and
                // 120 ms spent processing, the thread sleeps 380 ms. When processing took longer
                // than `time`, there is no sleep at all.
                if((time-time_elapsed)>=0)
                    sleep(time-time_elapsed);
                time_before=Calendar.getInstance().getTimeInMillis();
            }
            System.err.println("Time elapsed - "+
                   (Calendar.getInstance().getTimeInMillis()
                             -experiment_before_time));
            System.err.println("No of nodes - " + shadowState.getNumberofNodes());
           }
           catch(Exception e){
             e.printStackTrace();
           }
    }
    }

}
