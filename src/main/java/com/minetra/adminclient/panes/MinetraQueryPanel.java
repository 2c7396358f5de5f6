/*
 * Base of query result panels. Subclasses call fireQueryRan after each query, which notifies every
 * registered RunQueryEventListener in turn. The results service calls the abstract hooks for
 * timeout and tab selection.
 */
package com.minetra.adminclient.panes;

import com.minetra.adminclient.services.MinetraResultsPanelManagementService.MinetraResultsTreeActionListener;
import com.minetra.adminclient.services.MinetraResultsPanelManagementService.RunQueryEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A result panel that runs queries of type T. The results panel management service listens for the
 * queries it runs (to start the panel's inactivity timeout), and tells it when that timeout has
 * passed and when its tab is selected.
 */
public abstract class MinetraQueryPanel<T> extends MinetraResultPanel {
    private static final long serialVersionUID = 1L;

    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners during fireQueryRan without a
     * ConcurrentModificationException. The loop sees the list as it was when the loop began.
     */
    private final List<RunQueryEventListener> runQueryEventListeners = new CopyOnWriteArrayList<RunQueryEventListener>();

    public void addRunQueryEventListen(RunQueryEventListener listener) {
        // Adding the same listener twice registers it twice, so it is notified twice for each
        // query. One remove takes out only one copy.
        runQueryEventListeners.add(listener);
    }

    public void removeRunQueryEventListen(RunQueryEventListener listener) {
        runQueryEventListeners.remove(listener);
    }

    /**
     * To be called by the panel each time it has run a query.
     */
    protected void fireQueryRan() {
        for (RunQueryEventListener listener : runQueryEventListeners) {
            listener.queryRan();
        }
    }

    /**
     * Attaches the listeners to the panel's result tree, replacing those attached before; null
     * only detaches them.
     */
    public abstract void setTreeEventsListener(MinetraResultsTreeActionListener listener);

    /**
     * The panel has been left unused for the timeout: its results are disabled.
     *
     * @param tabSelected whether the panel's tab is the one shown
     */
    public abstract void handleSessionTimeout(boolean tabSelected);

    /**
     * The panel's tab has been selected.
     */
    public abstract void notifyResultsPanelTabSelection();
}
