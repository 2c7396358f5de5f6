/*
 * Turns the platform's popup-menu gesture into a call to popupRequested. Both press and release
 * are checked because some platforms set the trigger flag on press and others on release.
 */
package com.minetra.adminclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener that reports the platform's popup menu gesture (on press or on release,
 * depending on the platform) to {@link #popupRequested(MouseEvent)}.
 */
public abstract class MinetraMouseListener extends MouseAdapter {

    @Override
    public void mousePressed(MouseEvent e) {
        // isPopupTrigger is checked here and again in mouseReleased, so subclasses need not know
        // which event carries the gesture on the current platform.
        if (e.isPopupTrigger()) {
            popupRequested(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popupRequested(e);
        }
    }

    public abstract void popupRequested(MouseEvent e);
}
