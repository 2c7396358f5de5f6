/*
 * Builds a results tab where XQuery text is typed, run on a fixed library child path and its items
 * listed in a tree. The Run button stores the text as the last query and calls runQuery, which
 * compiles and runs it, refills the tree and keeps the query plan. The Query plan button opens a
 * plan dialog only once a plan exists, and that dialog calls profileQuery to run the same query
 * again with profiling. The results management service attaches tree listeners through
 * setTreeEventsListener, and it also reports timeouts and tab selection.
 */
package com.minetra.adminclient.panes;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.dialogs.QueryPlanDialog;
import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.adminclient.services.MinetraResultsPanelManagementService.MinetraResultsTreeActionListener;
import com.minetra.adminclient.services.MinetraResultsPanelManagementServiceIf;
import com.minetra.adminclient.services.MinetraServiceFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * A query panel that runs XQuery text on a library (or other library child) in the session of
 * its database, and shows the items of the result in a tree. The query plan dialog shows the plan
 * of its last query and asks it to run that query again with profiling. Each query runs on the
 * library child as it stands in the session's current transaction (the tree commits and begins
 * new ones).
 */
public class MinetraXQueryPanel extends MinetraQueryPanel<String> {
    private static final long serialVersionUID = 1L;

    /**
     * Counts the panels made in this JVM, shared by all instances, so each name is distinct even
     * for the same path; the first panel on /lib is named "XQuery 1 on /lib" and the next "XQuery
     * 2 on /lib".
     */
    private static int panels;

    private final MinetraSessionIf session;
    /**
     * Only the path is kept, not the library child object, so that runQuery resolves it again in
     * the session on every run.
     */
    private final String contextPath;
    private final JTextArea queryArea = new JTextArea(6, 30);
    private final DefaultMutableTreeNode results = new DefaultMutableTreeNode("Results");
    private final JTree resultsTree = new JTree(results);
    private MinetraResultsTreeActionListener treeListener;
    /**
     * Set only by Run, so a profile run repeats the text as it was when Run was last pressed, not
     * any later edits.
     */
    private String lastQuery;
    /**
     * Stays null until the first run completes, which keeps the Query plan button inactive until
     * then.
     */
    private Document queryPlan;
    /**
     * Replaced each time Query plan is pressed; profileQuery reports to the latest dialog.
     */
    private QueryPlanDialog planDialog;

    public MinetraXQueryPanel(MinetraLibraryChildIf context) {
        this.session = context.getSession();
        this.contextPath = context.getFullPath();
        // The pre-increment gives the first panel the number 1; the name is also the key the
        // management service uses.
        setName("XQuery " + ++panels + " on " + contextPath);
        setLayout(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(new JButton(new MinetraAction("Run", 114) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void minetraActionPerformed(ActionEvent e) {
                lastQuery = queryArea.getText();
                runQuery(false);
            }
        }));
        buttons.add(new JButton(new MinetraAction("Query plan", 112) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void minetraActionPerformed(ActionEvent e) {
                // Before any run there is no plan, and the press does nothing; that also ensures
                // lastQuery is set before the dialog can ask for a profile run.
                if (queryPlan != null) {
                    planDialog = new QueryPlanDialog(MinetraXQueryPanel.this);
                    planDialog.setVisible(true);
                }
            }
        }));
        buttons.add(new JButton(new MinetraAction("Close", 99) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void minetraActionPerformed(ActionEvent e) {
                ((MinetraResultsPanelManagementServiceIf) MinetraServiceFactory.getInstance().getService(
                        MinetraResultsPanelManagementServiceIf.class)).removeQueryPanel(MinetraXQueryPanel.this);
            }
        }));
        JPanel queryPanel = new JPanel(new BorderLayout());
        queryPanel.add(new JScrollPane(queryArea), BorderLayout.CENTER);
        queryPanel.add(buttons, BorderLayout.SOUTH);
        add(queryPanel, BorderLayout.NORTH);
        add(new JScrollPane(resultsTree), BorderLayout.CENTER);
    }

    /**
     * Runs the last query, shows its items and keeps its plan. Profiling is decided when the query
     * is compiled, so the option is set on the compiler.
     */
    private void runQuery(boolean profile) {
        // Resolves the path from the database root on each run, so the query sees the library
        // child as it stands in the session at that moment.
        MinetraLibraryChildIf context = session.getDatabase().getRoot().getByPath(contextPath);
        MinetraXQueryCompilerIf compiler = session.getXQueryCompiler();
        compiler.setContext(context);
        // The option is only ever set here, to "true", and only when profiling is asked for.
        if (profile) {
            compiler.setOption(MinetraXQueryQueryIf.MINETRA_PROFILE, "true");
        }
        // Compiling and executing happen before the try, so if either one fails, the tree and the
        // previous plan are left as they were.
        MinetraXQueryResultIf result = compiler.prepareQuery(lastQuery).executeOn(context);
        try {
            // The old items are removed, but the view is refreshed only once, by
            // nodeStructureChanged after the loop.
            results.removeAllChildren();
            for (MinetraXQueryValueIf value : result) {
                // A node item is shown as its XML text and any other value as a string; each entry
                // is created as a leaf that cannot take children.
                results.add(new DefaultMutableTreeNode(value.isNode() ? value.asNode().toXml() : value.asString(), false));
            }
            // The plan is built as a DOM document with the DOM implementation of a new default
            // document builder; a configuration failure of that builder is rethrown unchecked.
            queryPlan = result.getQueryPlan(DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation());
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Closes the result even when iterating it or reading the plan throws.
            result.close();
        }
        ((DefaultTreeModel) resultsTree.getModel()).nodeStructureChanged(results);
        // Enables the tree again after a session timeout disabled it.
        resultsTree.setEnabled(true);
        // Reached only when the run completed without an exception.
        fireQueryRan();
    }

    /**
     * The plan of the last query the panel ran.
     */
    public Document getQueryPlan() {
        return queryPlan;
    }

    /**
     * Runs the last query again with profiling enabled, and shows its plan in the plan dialog.
     */
    public void profileQuery() {
        // Requires a plan dialog opened by the Query plan button, since the profiled plan is
        // handed to it.
        runQuery(true);
        planDialog.queryFinished(queryPlan);
    }

    @Override
    public void setTreeEventsListener(MinetraResultsTreeActionListener listener) {
        // Removes the three listeners of the previous listener first, so that replacing the
        // listener never leaves two attached; passing null just detaches.
        if (treeListener != null) {
            resultsTree.removeTreeSelectionListener(treeListener.getTreeSelectionListener());
            resultsTree.removeTreeExpansionListener(treeListener.getTreeExpansionListener());
            resultsTree.removeKeyListener(treeListener.getTreeKeyListener());
        }
        treeListener = listener;
        if (listener != null) {
            resultsTree.addTreeSelectionListener(listener.getTreeSelectionListener());
            resultsTree.addTreeExpansionListener(listener.getTreeExpansionListener());
            resultsTree.addKeyListener(listener.getTreeKeyListener());
        }
    }

    /**
     * The results tree is disabled until the next query.
     */
    @Override
    public void handleSessionTimeout(boolean tabSelected) {
        // Defers the change to the Swing event thread, where Swing components are meant to be
        // changed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                resultsTree.setEnabled(false);
            }
        });
    }

    @Override
    public void notifyResultsPanelTabSelection() {
        // Puts the keyboard focus in the query text when the tab is selected.
        queryArea.requestFocusInWindow();
    }

    @Override
    public Icon getIcon() {
        return MinetraResourceFactory.getImageIcon("xquery16.png");
    }
}
