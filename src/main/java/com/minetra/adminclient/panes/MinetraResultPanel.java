/*
 * Defines the common type of the result tabs: a Swing panel whose name gives its tab title and
 * that supplies the icon of its tab.
 */
package com.minetra.adminclient.panes;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel shown as a tab of the results pane. Its name is the tab title and the key under which
 * the results panel management service keeps it.
 */
public abstract class MinetraResultPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The icon of the panel's tab.
     */
    public abstract Icon getIcon();
}
