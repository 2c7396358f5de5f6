/*
 * Keeps a tabbed pane of result panels and gives each query panel a session timeout task that
 * restarts whenever the user works with that panel's result tree. addQueryPanel adds the tab and
 * registers a run-query listener. After each query run, that listener hands the panel a set of
 * tree listeners and schedules its timeout task. Tree key, selection and expansion events
 * reschedule the task, and setTimeout reschedules every query tab. When a task fires, it tells its
 * panel that the session timed out. Three maps keyed by panel name hold the per-panel objects, and
 * removeQueryPanel clears all three; init must run before any other method.
 */
package com.minetra.adminclient.services;

import com.google.common.collect.Maps;
import com.minetra.adminclient.AdminProperties;
import com.minetra.adminclient.panes.MinetraQueryPanel;
import com.minetra.adminclient.panes.MinetraResultPanel;
import com.minetra.error.MinetraException;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EventListener;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Manages the results panel UI logic.
 */
public class MinetraResultsPanelManagementService extends MinetraService implements MinetraResultsPanelManagementServiceIf, ChangeListener {
    /**
     * Minutes before a query panel's session times out; read from the admin properties in init and
     * written back in dispose.
     */
    private int timeoutInMinutes;
    /**
     * Also the lock that the timer tasks and setTimeout synchronize on.
     */
    private JTabbedPane resultTabbedPane;
    /**
     * Daemon timer, so pending timeout tasks do not keep the JVM alive; a single background thread
     * runs every panel's task.
     */
    private Timer queryPanelTimeoutTimer;
    /**
     * The three maps are keyed by the panel's component name, which is also its tab title, so a
     * second panel with the same name replaces the first one's entries.
     */
    private Map<String, MinetraResultsTreeActionListener> queryResultsPanelTreeListeners;
    private Map<String, RunQueryEventListener> runQueryEventListenerListeners;
    private Map<String, TimerTask> queryResultsPanelTimerTasks;

    /**
     * Callback bound to one query panel; the anonymous subclass created in addQueryPanel reacts to
     * a finished query run.
     */
    public abstract class RunQueryEventListener implements EventListener {
        private final MinetraQueryPanel<?> queryPanel;

        private RunQueryEventListener(MinetraQueryPanel<?> queryPanel) {
            this.queryPanel = queryPanel;
        }

        protected MinetraQueryPanel<?> getQueryPanel() {
            return queryPanel;
        }

        public abstract void queryRan();
    }

    /**
     * Restarts the timeout when using the tree in the query result panel.
     */
    public final class MinetraResultsTreeActionListener {

        private final TreeSelectionListener treeSelectionListener;
        private final TreeExpansionListener treeExpansionListener;
        private final KeyListener treeKeyListener;

        /**
         * Every key, selection, expansion or collapse event in the panel's tree restarts that
         * panel's timeout countdown.
         */
        private MinetraResultsTreeActionListener(final String queryPanelName) {
            // All three key callbacks reschedule, so one keystroke can restart the task up to
            // three times, each call cancelling the task the previous call created.
            treeKeyListener = new KeyListener() {

                @Override
                public void keyTyped(KeyEvent e) {
                    scheduleTimeoutTaskTask(queryPanelName);

                }

                @Override
                public void keyReleased(KeyEvent e) {
                    scheduleTimeoutTaskTask(queryPanelName);

                }

                @Override
                public void keyPressed(KeyEvent e) {
                    scheduleTimeoutTaskTask(queryPanelName);

                }
            };
            treeSelectionListener = new TreeSelectionListener() {
                @Override
                public void valueChanged(TreeSelectionEvent event) {
                    scheduleTimeoutTaskTask(queryPanelName);
                }
            };

            treeExpansionListener = new TreeExpansionListener() {
                @Override
                public void treeExpanded(TreeExpansionEvent event) {
                    scheduleTimeoutTaskTask(queryPanelName);
                }

                @Override
                public void treeCollapsed(TreeExpansionEvent event) {
                    scheduleTimeoutTaskTask(queryPanelName);
                }
            };
        }

        public TreeSelectionListener getTreeSelectionListener() {
            return treeSelectionListener;
        }

        public TreeExpansionListener getTreeExpansionListener() {
            return treeExpansionListener;
        }

        public KeyListener getTreeKeyListener() {
            return treeKeyListener;
        }
    }

    /**
     * Fires once the timeout has elapsed and then repeats every timeout period until it is
     * cancelled; it finds its panel by tab title and tells the panel whether it is the selected
     * tab.
     */
    private final class ResultsQueryTimerTask extends TimerTask {
        private final String queryResultsPaneId;

        private ResultsQueryTimerTask(String queryResultsPaneId) {
            this.queryResultsPaneId = queryResultsPaneId;
        }

        @Override
        public void run() {
            // Runs on the timer thread; holding the pane lock keeps setTimeout from rescheduling
            // tasks while this one inspects the tabs.
            synchronized (resultTabbedPane) {
                String selectedTabName = resultTabbedPane.getSelectedComponent().getName();
                // indexOfTab matches on the tab title, which addQueryPanel sets to the panel name.
                MinetraQueryPanel<?> queryResultsPanel = (MinetraQueryPanel<?>) resultTabbedPane.getComponentAt(resultTabbedPane.indexOfTab(queryResultsPaneId));
                boolean tabSelected = queryResultsPaneId.equals(selectedTabName);
                try {
                    queryResultsPanel.handleSessionTimeout(tabSelected);
                    // After a handled timeout the task cancels itself so it does not repeat.
                    cancel();
                } catch (MinetraException ex) {
                    // On this error code the task stays scheduled and retries one full timeout
                    // period later; any other error code stops it.
                    if (ex.getErrorCode() == MinetraException.CURRENT_THREAD_NOT_JOINED) {
                        // error 407 is ignored, the task keeps running
                    } else {
                        cancel();
                    }
                }
            }
        }
    }

    /**
     * Creates the pane, timer and maps, and registers this service as the pane's tab change
     * listener.
     */
    @Override
    public void init() {
        // The starting timeout comes from the admin properties; setTimeout can change it later.
        timeoutInMinutes = AdminProperties.getInt("com.minetra.adminclient.resultsSessionTimeout");
        resultTabbedPane = new JTabbedPane();
        queryPanelTimeoutTimer = new Timer(true);
        queryResultsPanelTreeListeners = Maps.newHashMap();
        queryResultsPanelTimerTasks = Maps.newHashMap();
        runQueryEventListenerListeners = Maps.newHashMap();
        resultTabbedPane.addChangeListener(this);
    }

    @Override
    public void dispose() {
        // Persists the current timeout, possibly changed by setTimeout, before the pane is cleared
        // and dropped.
        AdminProperties.setProperty("com.minetra.adminclient.resultsSessionTimeout", timeoutInMinutes);
        resultTabbedPane.removeChangeListener(this);
        resultTabbedPane.removeAll();
        // With the pane null, setTimeout still stores a new value but no longer reschedules
        // anything.
        resultTabbedPane = null;
    }

    @Override
    public ServiceMultiplicity getServiceMultiplicity() {
        // Singleton, so every factory caller shares this one pane, timer and set of maps.
        return ServiceMultiplicity.Singelton;
    }

    /**
     * Only a changed value has an effect: it restarts the countdown of every query tab, so each
     * waits the full new period from now. For example, changing 30 to 10 makes each task first
     * fire 600000 ms later.
     */
    @Override
    public void setTimeout(int timeout) {
        if (timeoutInMinutes != timeout) {
            timeoutInMinutes = timeout;
            if (resultTabbedPane != null) {
                synchronized (resultTabbedPane) {
                    for (Component tabPanel : resultTabbedPane.getComponents()) {
                        if (tabPanel instanceof MinetraQueryPanel<?>) {
                            scheduleTimeoutTaskTask(tabPanel.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the panel's current task, if any, and schedules a new one with the timeout as both
     * delay and period, for example 15 minutes gives 15 * 60 * 1000 = 900000 ms. A new object is
     * needed because a cancelled TimerTask cannot be scheduled again. A timeout of zero or less
     * makes Timer.schedule throw IllegalArgumentException, and minutes above 35791 overflow the
     * int millisecond value.
     */
    private void scheduleTimeoutTaskTask(final String queryResultsPanelId) {
        if (queryResultsPanelTimerTasks.containsKey(queryResultsPanelId)) {
            queryResultsPanelTimerTasks.get(queryResultsPanelId).cancel();
        }
        TimerTask queryResultTimerTask = new ResultsQueryTimerTask(queryResultsPanelId);
        queryResultsPanelTimerTasks.put(queryResultsPanelId, queryResultTimerTask);
        queryPanelTimeoutTimer.schedule(queryResultTimerTask, timeoutInMinutes * 60 * 1000, timeoutInMinutes * 60 * 1000);
    }

    @Override
    public int getTimeout() {
        return timeoutInMinutes;
    }

    /**
     * Adds the panel as a new tab titled with its name and selects it. Only query panels get
     * timeout handling, and only after a query runs.
     */
    @Override
    public void addQueryPanel(MinetraResultPanel resultsPanel) {
        resultTabbedPane.addTab(resultsPanel.getName(), resultsPanel.getIcon(), resultsPanel);
        resultTabbedPane.setSelectedComponent(resultsPanel);
        if (resultsPanel instanceof MinetraQueryPanel<?>) {
            final MinetraQueryPanel<?> queryPanel = (MinetraQueryPanel<?>) resultsPanel;
            final String queryPanelName = queryPanel.getName();
            queryResultsPanelTreeListeners.put(queryPanelName, new MinetraResultsTreeActionListener(queryPanelName));
            runQueryEventListenerListeners.put(queryPanelName, new RunQueryEventListener(queryPanel) {
                @Override
                public void queryRan() {
                    // Runs on every query run, so each run reattaches the tree listeners and
                    // restarts the countdown.
                    getQueryPanel().setTreeEventsListener(queryResultsPanelTreeListeners.get(queryPanelName));
                    scheduleTimeoutTaskTask(queryPanelName);
                }
            });
            queryPanel.addRunQueryEventListen(runQueryEventListenerListeners.get(queryPanelName));
        }
    }

    /**
     * Reverses addQueryPanel. It detaches the tree listeners, cancels and forgets the timer task,
     * drops the stored listeners and finally removes the tab. The containsKey checks let it handle
     * a panel whose query never ran.
     */
    @Override
    public void removeQueryPanel(MinetraResultPanel resultsPanel) {
        if (resultsPanel instanceof MinetraQueryPanel<?>) {
            final MinetraQueryPanel<?> queryPanel = (MinetraQueryPanel<?>) resultsPanel;
            queryPanel.setTreeEventsListener(null);
            if (queryResultsPanelTimerTasks.containsKey(queryPanel.getName())) {
                queryResultsPanelTimerTasks.remove(queryPanel.getName()).cancel();
            }
            if (queryResultsPanelTreeListeners.containsKey(queryPanel.getName())) {
                queryResultsPanelTreeListeners.remove(queryPanel.getName());
            }
            if (runQueryEventListenerListeners.containsKey(queryPanel.getName())) {
                queryPanel.removeRunQueryEventListen(runQueryEventListenerListeners.remove(queryPanel.getName()));
            }
        }
        resultTabbedPane.remove(resultsPanel);
    }

    @Override
    public JTabbedPane getResultsPane() {
        return resultTabbedPane;
    }

    /**
     * Called when the tab selection changes; index -1 means no tab is selected, for example after
     * the last tab is removed.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        int index = resultTabbedPane.getSelectedIndex();
        if (index != -1) {

            Component selectedComponent = resultTabbedPane.getComponentAt(index);
            if (selectedComponent instanceof MinetraQueryPanel<?>) {
                ((MinetraQueryPanel<?>) selectedComponent).notifyResultsPanelTabSelection();
            }
        }
    }
}
