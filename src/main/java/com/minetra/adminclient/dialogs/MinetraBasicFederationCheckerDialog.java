/*
 * Runs consistency checks across a federation from a Swing dialog. buildFieldsPanel lays out an
 * optional superuser panel, the report area borrowed from MinetraBasicConsistencyCheckerDialog and
 * six option check boxes, and setFields ticks all six. On Check, performAction does its work in
 * the callback of an anonymous MinetraFederationAction. That callback stores the federation's
 * checker, gathers the ticked options into a set and sends the checker's output to an in-memory
 * buffer. It then hands both to the subclass's checkConsistency and appends the buffer to the
 * report. The stored checker, currChecker, is shared with doCancel through synchronized methods so
 * that a cancel can interrupt a running check.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraFederationAction;
import com.minetra.adminclient.layouts.StackLayout;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.util.Pair;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A dialog for initiating consistency checking (federation).
 */
public abstract class MinetraBasicFederationCheckerDialog extends MinetraDialog {

    private static final long serialVersionUID = -7829250842759403083L;

    /**
     * These are created in addCheckBoxes during buildFieldsPanel and stay null until then, so
     * setSpecificFields and enableDialog must only run after the panel is built.
     */
    private JCheckBox checkSegmentsAdminStructures, checkAdminFreeDataPages, checkPagesOwner, checkIndexes, checkBasicIndexes, checkDomNodes;
    private JScrollPane scrollPane;
    private JTextArea tOutput;

    /**
     * Fixed by the constructor; when true, buildFieldsPanel puts an extra panel above the report.
     */
    private final boolean checkSuperUser;
    /**
     * Holds a checker only while a check runs: it is set at the start of each run and reset to
     * null in that run's finally block, so a null value tells interruptChecker there is nothing to
     * stop.
     */
    private MinetraFederationConsistencyCheckerIf currChecker;

    /**
     * Creates an instance of the <code>MinetraBasicFederationCheckerDialog</code> dialog with a given title.
     *
     * @param title          dialog's title
     * @param checkSuperuser whether a superuser panel is added to the dialog
     */
    public MinetraBasicFederationCheckerDialog(String title, boolean checkSuperuser) {
        super(title);
        this.checkSuperUser = checkSuperuser;
    }

    /**
     * Creates an instance of the <code>MinetraBasicFederationCheckerDialog</code> dialog with a given owner and title.
     *
     * @param owner          The dialog's parent
     * @param title          dialog's title
     * @param checkSuperuser whether a superuser panel is added to the dialog
     */
    public MinetraBasicFederationCheckerDialog(JDialog owner, String title, boolean checkSuperuser) {
        super(owner, title);
        this.checkSuperUser = checkSuperuser;
    }


    /**
     * This method displays the <code>MinetraFederationConsistencyCheckerDialog</code>.
     *
     * @return the result of executing the dialog
     */
    public static int showFederationChecker() {
        MinetraFederationConsistencyCheckerDialog dialog = new MinetraFederationConsistencyCheckerDialog("check federation consistency");
        return dialog.execute();
    }

    /**
     * This method displays the <code>MinetraNodeConsistencyCheckerDialog</code> for the given list of node names.
     *
     * @param owner     The dialog's parent
     * @param nodeNames The list of node names passed to the dialog
     * @return the result of executing the dialog
     */
    public static int showNodeChecker(JDialog owner, List<String> nodeNames) {
        MinetraNodeConsistencyCheckerDialog dialog = new MinetraNodeConsistencyCheckerDialog(owner, "check node consistency", nodeNames);
        return dialog.execute();
    }


    @Override protected JPanel buildFieldsPanel() {

        JPanel superUserGridPanel = new JPanel();
        // The superuser panel is the grid target only until setGridPanel(gridPanel) below replaces
        // it; after that it is added as the grid's first row.
        if (checkSuperUser) {
            setGridPanel(superUserGridPanel);
        }
        // Reuses the base consistency dialog's report pane, so it has the same titled border and
        // Copy popup menu.
        Pair<JScrollPane, JTextArea> pair = MinetraBasicConsistencyCheckerDialog.buildTaskOutput();
        scrollPane = pair.first;
        tOutput = pair.second;

        JPanel checkBoxesPanel = new JPanel(new StackLayout());
        addCheckBoxes(checkBoxesPanel);

        JPanel gridPanel = new JPanel();
        // Rows go into gridPanel in the order they are added: superuser panel if any, then the
        // report, then the check boxes.
        setGridPanel(gridPanel);
        if (checkSuperUser) {
            addToGrid(true, superUserGridPanel);
        }
        addToGrid(true, scrollPane);
        addToGrid(true, checkBoxesPanel);

        // performOk is reached only when fieldsAreValid returns true, so a failed validation
        // leaves the dialog as it is.
        setOkAction(new MinetraAction("Check", 111) {
            private static final long serialVersionUID = -4826926063584088922L;


            public void minetraActionPerformed(ActionEvent e) throws Exception {
                if (fieldsAreValid()) {
                    performOk();
                }
            }
        });

        return gridPanel;
    }


    /**
     * The inherited field setup runs first; then every check option starts ticked.
     */
    @Override protected void setFields() {
        super.setFields();
        setSpecificFields();

    }

    private void setSpecificFields() {
        checkSegmentsAdminStructures.setSelected(true);
        checkAdminFreeDataPages.setSelected(true);
        checkPagesOwner.setSelected(true);
        checkIndexes.setSelected(true);
        checkBasicIndexes.setSelected(true);
        checkDomNodes.setSelected(true);
    }

    /**
     * A run calls this with false, which disables the report and options, while the report stays
     * read-only whatever the argument.
     */
    protected void enableDialog(boolean enable) {
        scrollPane.setEnabled(enable);
        tOutput.setEnabled(enable);
        tOutput.setEditable(false);
        checkSegmentsAdminStructures.setEnabled(enable);
        checkAdminFreeDataPages.setEnabled(enable);
        checkPagesOwner.setEnabled(enable);
        checkIndexes.setEnabled(enable);
        checkBasicIndexes.setEnabled(enable);
        checkDomNodes.setEnabled(enable);
        getOkButton().setEnabled(enable);
        getCancelButton().setEnabled(true);//the user needs to be able to cancel the checks when it runs
    }

    private void addCheckBoxes(JPanel checkBoxesPanel) {
        checkSegmentsAdminStructures = new JCheckBox(MinetraBasicConsistencyCheckerDialog.CHECK_SEGM_ADMIN_STRUCTURES);
        checkAdminFreeDataPages = new JCheckBox(MinetraBasicConsistencyCheckerDialog.CHECK_FREE_AND_USED_PAGES);
        checkPagesOwner = new JCheckBox(MinetraBasicConsistencyCheckerDialog.CHECK_PAGES_OWNER);
        checkIndexes = new JCheckBox(MinetraBasicConsistencyCheckerDialog.CHECK_INDEXES);
        checkBasicIndexes = new JCheckBox(MinetraBasicConsistencyCheckerDialog.CHECK_BASIC_INDEXES);
        checkDomNodes = new JCheckBox(MinetraBasicConsistencyCheckerDialog.CHECK_DOM_NODES);

        checkBoxesPanel.add(checkSegmentsAdminStructures);
        checkBoxesPanel.add(checkAdminFreeDataPages);
        checkBoxesPanel.add(checkPagesOwner);
        checkBoxesPanel.add(checkIndexes);
        checkBoxesPanel.add(checkBasicIndexes);
        checkBoxesPanel.add(checkDomNodes);
    }

    /**
     * Output that the subclass writes through the checker's print writer, which performAction has
     * already redirected, ends up in the report.
     */
    protected abstract void checkConsistency(MinetraFederationConsistencyCheckerIf checker, Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> options);

    @Override protected boolean performAction() throws Exception {

        new MinetraFederationAction() {
            public void performAction(MinetraFederationIf federation) throws Exception {
                enableDialog(false);
                tOutput.setText("");
                // The checker must be stored before the run starts so that doCancel, arriving
                // while checkConsistency runs, can find it.
                MinetraBasicFederationCheckerDialog.this.setFederationChecker(federation);
                // EnumSet iterates in enum declaration order, and an empty set is still passed
                // when nothing is ticked. Unlike the base consistency dialog, both index options
                // stay in the set when both are ticked.
                Set<MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions> selectedOptions = EnumSet.noneOf(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.class);
                for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
                    if (MinetraBasicConsistencyCheckerDialog.isOptionSelected(option, checkSegmentsAdminStructures, checkAdminFreeDataPages, checkPagesOwner, checkIndexes,
                                                                            checkDomNodes, checkBasicIndexes)) {
                        selectedOptions.add(option);
                    }
                }

                // The report is appended only after checkConsistency returns normally. If it
                // throws, the finally block still clears the checker and re-enables the dialog,
                // but the buffered text is not shown.
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(bas);
                currChecker.setPrintWriter(pw);
                try {
                    checkConsistency(currChecker, selectedOptions);
                    pw.flush();
                    tOutput.append(bas.toString());
                } finally {
                    MinetraBasicFederationCheckerDialog.this.clearChecker();
                    MinetraBasicFederationCheckerDialog.this.enableDialog(true);
                }

            }
        };

        return false;
    }

    private synchronized void setFederationChecker(MinetraFederationIf federation) {
        currChecker = federation.getConsistencyChecker();
    }

    /**
     * This does nothing when no check is running. It shares the monitor with setFederationChecker
     * and clearChecker, so it never sees a half-updated reference.
     */
    private synchronized void interruptChecker() {
        if (currChecker != null) {
            currChecker.waitedInterrupt();
        }
    }

    private synchronized void clearChecker() {
        currChecker = null;
    }

    /**
     * Cancelling only interrupts the running federation checker; no session work is done here,
     * unlike the base consistency dialog.
     */
    @Override protected void doCancel() {
        interruptChecker();
    }
}
