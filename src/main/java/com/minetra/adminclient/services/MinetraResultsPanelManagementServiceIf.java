package com.minetra.adminclient.services;

import com.minetra.adminclient.panes.MinetraResultPanel;

import javax.swing.JTabbedPane;

public interface MinetraResultsPanelManagementServiceIf extends MinetraServiceIf {

    /**
     * Sets the query panel timeout in minutes.
     * 
     * @param timeout minutes
     */
    public void setTimeout(int timeout);

    /**
     * Returns the query panel timeout in minutes.
     * 
     * @return minutes
     */
    public int getTimeout();

    /**
     * The tabbed pane that holds every added result panel.
     */
    public JTabbedPane getResultsPane();

    /**
     * Adds the panel as a selected tab; query panels also get an inactivity timeout.
     */
    public void addQueryPanel(MinetraResultPanel resultsPanel);

    /**
     * Removes the tab and any timeout and listeners tied to it.
     */
    public void removeQueryPanel(MinetraResultPanel sessionBrowserPanel);

}
