/*
 * Lets the user drag a frame by a component. A press stores the cursor's distance from the frame's
 * top-left corner, and each drag moves the frame so that distance stays the same.
 */
package ru.galtatra.DCPosGUI.Components;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

/**
 * Drags an undecorated frame by the component it listens to.
 */
public class MoveListener extends MouseAdapter {

    private final JFrame frame;
    /**
     * Null until the first press, so a drag that arrives before any press is ignored.
     */
    private Point offset;

    public MoveListener(JFrame frame) {
        this.frame = frame;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Point location = frame.getLocation();
        // Example: frame at (100,50) and press at screen (130,60) give offset (30,10). A drag to
        // (200,90) then moves the frame to (170,80).
        offset = new Point(e.getXOnScreen() - location.x, e.getYOnScreen() - location.y);
    }

    /**
     * Only called when this adapter is also added as a mouse motion listener.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (offset != null) {
            frame.setLocation(e.getXOnScreen() - offset.x, e.getYOnScreen() - offset.y);
        }
    }
}
