/*
 * Drives the GUI inside the test JVM. The constructor runs Main with the given arguments and then
 * waits until the event thread is idle. Lookups search the component tree under this Main's own
 * window. Actions run on the event thread through invokeAndWait and are followed by idle(), so the
 * test sees their effects. waitFor covers work done off the event thread.
 */
package meldevan.visualizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import prefuse.data.Node;

/** Starts the GUI as a user does and finds its windows, buttons and graph. */
class Gui {
    final Main main;

    Gui(String... args) throws Exception {
        main = new Main(args);
        idle();
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** waits until the event thread has done what was handed to it */
    static void idle() throws Exception {
        // Two empty tasks are used because invokeAndWait waits only for events queued before it.
        // Events posted while those run are handled before the second empty task finishes.
        onEdt(() -> { });
        onEdt(() -> { });
    }

    /** waits up to ten seconds for what prefuse's activity thread does */
    static boolean waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 100 times, 100 ms apart, and returns the last check, so a timeout gives
        // false instead of throwing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    static JFrame frame(String title) {
        // Returns the first frame whose title matches, and throws AssertionError when none does.
        for (Frame f : Frame.getFrames()) {
            if (title.equals(f.getTitle())) return (JFrame) f;
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Depth-first search of the component tree. A null text matches any component of the type;
     * otherwise only a button whose text matches is returned. Returns null when nothing matches.
     */
    static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || (child instanceof AbstractButton
                    && text.equals(((AbstractButton) child).getText())))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** this program's main window: another Main in the same JVM has one of the same title */
    JFrame hdpv() {
        // Found through this Main's label rather than by title, since another Main's window has
        // the same title.
        return (JFrame) SwingUtilities.getWindowAncestor(main.msgProcessedLabel);
    }

    /** picks a menu item of the main window, and the file in the dialog it opens */
    void menu(String label, File file) throws Exception {
        JMenuBar bar = hdpv().getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++) {
            for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
                JMenuItem item = bar.getMenu(m).getItem(i);
                if (item != null && label.equals(item.getText())) {
                    // invokeLater is used because a click that opens a modal file dialog would not
                    // return until the dialog closed. Every item with that label, in every menu,
                    // is clicked.
                    SwingUtilities.invokeLater(item::doClick);
                }
            }
        }
        if (file != null) {
            // A one-element array, because the lambda can assign only through an effectively final
            // local.
            JFileChooser[] chooser = new JFileChooser[1];
            waitFor(() -> {
                for (Window w : Window.getWindows()) {
                    // isShowing skips windows that are hidden, such as dialogs closed earlier.
                    if (w.isShowing() && find(w, JFileChooser.class, null) != null) {
                        chooser[0] = find(w, JFileChooser.class, null);
                    }
                }
                return chooser[0] != null;
            });
            onEdt(() -> {
                // approveSelection closes the dialog as if the user had pressed its approve
                // button.
                chooser[0].setSelectedFile(file);
                chooser[0].approveSelection();
            });
        }
        idle();
    }

    /** presses a button of the main window */
    void click(String label) throws Exception {
        onEdt(() -> find(hdpv(), AbstractButton.class, label).doClick());
        idle();
    }

    StateGraphView view() {
        return find(hdpv(), StateGraphView.class, null);
    }

    int messages() {
        // The count is the text before the label's first space, so a label beginning "52 " gives
        // 52.
        return Integer.parseInt(main.msgProcessedLabel.getText().split(" ")[0]);
    }

    Set<String> addrs() {
        Set<String> s = new TreeSet<String>();
        for (Iterator it = view().getGraph().nodes(); it.hasNext(); ) {
            s.add(((Node) it.next()).getString("addr"));
        }
        return s;
    }

    Node node(String addr) {
        for (Iterator it = view().getGraph().nodes(); it.hasNext(); ) {
            Node n = (Node) it.next();
            if (addr.equals(n.getString("addr"))) return n;
        }
        return null;
    }
}
