/*
 * A button action that restores a global layout group's original layout and redraws it while
 * holding that group's visualization lock.
 */
package meldevan.layout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RestoreLayoutListener implements ActionListener{
    final GlobalLayoutGroup owner;
    RestoreLayoutListener(GlobalLayoutGroup g) {
        owner = g;
    }

    public void actionPerformed(ActionEvent e) {
        synchronized (owner.m_vis) {
            owner.restoreOriginalLayout();
            owner.m_vis.run("draw");
        }
    }
}
