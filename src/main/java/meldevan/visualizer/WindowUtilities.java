package meldevan.visualizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;

/** small helpers for the HDPV windows, buttons and file dialogs */
public class WindowUtilities {

    public enum FileOp { OPEN, SAVE }

    /** an action for a button that carries the button's label */
    public static abstract class ButtonAction implements ActionListener {
        final String label;

        public ButtonAction(String label) {
            this.label = label;
        }
    }

    /** uses the platform's look and feel; keeps the default one if that fails */
    public static void setNativeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("Error setting native look and feel: " + e);
        }
    }

    /** shows the component in a new window of the given size; closing the window exits */
    public static JFrame openInJFrame(Component content, int width, int height, String title) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(content, BorderLayout.CENTER);
        frame.setSize(width, height);
        frame.setVisible(true);
        return frame;
    }

    /** asks for a file to open or save in the current directory; null when cancelled */
    public static File chooseFile(FileOp op, JFrame parent, String title) {
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setDialogTitle(title);
        int result = (op == FileOp.OPEN) ? chooser.showOpenDialog(parent)
                                         : chooser.showSaveDialog(parent);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
