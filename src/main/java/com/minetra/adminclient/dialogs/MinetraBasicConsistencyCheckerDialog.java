package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraMouseListener;
import com.minetra.adminclient.layouts.StackLayout;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.Pair;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.plaf.BorderUIResource;

/**
 * This class is the base class for the dialogs that handle consistency checks.
 */
public abstract class MinetraBasicConsistencyCheckerDialog extends MinetraTransactedDialog {

    /**
     * Obtained once, in the constructor, from the session's database. Every check run shares it
     * and installs its own PrintWriter on it before each check.
     */
    private final MinetraConsistencyCheckerIf checker;
    private final MinetraSessionIf session;

    private JTextArea taskOutput;
    private JCheckBox checkSegmentsAdminStructures, checkAdminFreeDataPages, checkPagesOwner, checkIndexes, checkBasicIndexes, checkDomNodes;

    protected static final String CHECK_SEGM_ADMIN_STRUCTURES = "check segments admin structures";
    protected static final String CHECK_FREE_AND_USED_PAGES = "check free and used pages consistency";
    protected static final String CHECK_PAGES_OWNER = "check pages owner";
    protected static final String CHECK_INDEXES = "check indexes";
    protected static final String CHECK_BASIC_INDEXES = "basic checks of indexes";
    protected static final String CHECK_DOM_NODES = "check dom nodes";

    private static final long serialVersionUID = 17575675756785L;

    /**
     * Returns the current session.
     * @return the current session
     */
    @Override protected MinetraSessionIf getSession() {
        return session;
    }

    /**
     * Gets the field used to check the consistency of the segments administration structures.
     *
     * @return the JCheckBox used for checking the consistency of the segments administration structures
     */
    protected JCheckBox getCheckSegmentsAdminStructures() {
        return checkSegmentsAdminStructures;
    }

    /**
     * Sets the field used to check the consistency of the segments administration structures.
     *
     * @param checkSegmentsAdminStructures the field used for checking the consistency of the segments administration structures
     */
    protected void setCheckSegmentsAdminStructures(JCheckBox checkSegmentsAdminStructures) {
        this.checkSegmentsAdminStructures = checkSegmentsAdminStructures;
    }

    /**
     * Gets the field used to check the consistency of the free and used pages.
     *
     * @return the JCheckBox used for checking the consistency of the free and used pages
     */
    protected JCheckBox getCheckAdminFreeDataPages() {
        return checkAdminFreeDataPages;
    }

    /**
     * Sets the field used to check the consistency of the free and used pages.
     *
     * @param checkAdminFreeDataPages the field used for checking the consistency of the free and used pages
     */
    protected void setCheckAdminFreeDataPages(JCheckBox checkAdminFreeDataPages) {
        this.checkAdminFreeDataPages = checkAdminFreeDataPages;
    }

    /**
     * Gets the field used to check the consistency of the pages owners.
     *
     * @return the JCheckBox used for checking the consistency of the pages owners
     */
    protected JCheckBox getCheckPagesOwner() {
        return checkPagesOwner;
    }

    /**
     * Sets the field used to check the consistency of the pages owners.
     *
     * @param checkPagesOwner the field used for checking the consistency of the pages owners
     */
    protected void setCheckPagesOwner(JCheckBox checkPagesOwner) {
        this.checkPagesOwner = checkPagesOwner;
    }

    /**
     * Gets the field used to check the consistency of the indexes.
     *
     * @return the JCheckBox used for checking the consistency of the indexes
     */
    protected JCheckBox getCheckIndexes() {
        return checkIndexes;
    }

    /**
     * Sets the field used to check the consistency of the indexes.
     *
     * @param checkIndexes the field used for checking the consistency of the indexes
     */
    protected void setCheckIndexes(JCheckBox checkIndexes) {
        this.checkIndexes = checkIndexes;
    }

    /**
     * Gets the field used for the basic checks of the indexes.
     *
     * @return the JCheckBox used for the basic checks of the indexes
     */
    protected JCheckBox getCheckBasicIndexes() {
        return checkBasicIndexes;
    }

    /**
     * Sets the field used for the basic checks of the indexes.
     *
     * @param checkBasicIndexes the field used for the basic checks of the indexes
     */
    protected void setCheckBasicIndexes(JCheckBox checkBasicIndexes) {
        this.checkBasicIndexes = checkBasicIndexes;
    }

    /**
     * Gets the field used to check the consistency of the DOM nodes.
     *
     * @return the JCheckBox used for checking the consistency of the DOM nodes
     */
    protected JCheckBox getCheckDomNodes() {
        return checkDomNodes;
    }

    /**
     * Sets the field used to check the consistency of the DOM nodes.
     *
     * @param checkDomNodes the field used for checking the consistency of the DOM nodes
     */
    protected void setCheckDomNodes(JCheckBox checkDomNodes) {
        this.checkDomNodes = checkDomNodes;
    }

    /**
     * This function is used to return the underlying <code>MinetraConsistencyCheckerIf</code>.
     *
     * @return The underlying <code>MinetraConsistencyCheckerIf</code>
     */
    protected MinetraConsistencyCheckerIf getChecker() {
        return checker;
    }

    /**
     * Creates an instance of the <code>MinetraBasicConsistencyCheckerDialog</code> dialog with a given title and <code>MinetraSessionIf</code>.
     *
     * @param title   dialog's title
     * @param session dialog's session
     */
    MinetraBasicConsistencyCheckerDialog(String title, MinetraSessionIf session) {
        super(title, session);
        // The session must be non-null and have a database here. The checker is fixed for the
        // dialog's lifetime even if the session changes later.
        checker = session.getDatabase().getConsistencyChecker();
        this.session = session;
    }

    /**
     * This method displays the <code>MinetraDbConsistencyCheckerDialog</code> for the database of the given session.
     *
     * @param session Session passed to the dialog
     * @return the result of executing the dialog
     */
    public static int showDbChecker(MinetraSessionIf session) {
        MinetraBasicConsistencyCheckerDialog dialog = new MinetraDbConsistencyCheckerDialog("check " + session.getDatabase().getName() + " consistency", session);
        return dialog.execute();
    }

    /**
     * This method displays the <code>MinetraLibraryChildConsistencyCheckerDialog</code> for the given library child.
     *
     * @param session                Session passed to the dialog
     * @param child                  Library child passed to the dialog
     * @param libraryChildTypeString Library child type passed to the dialog
     * @return the result of executing the dialog
     */
    public static int showLibraryChildChecker(MinetraSessionIf session, MinetraLibraryChildIf child, String libraryChildTypeString) {
        MinetraBasicConsistencyCheckerDialog dialog = new MinetraLibraryChildConsistencyCheckerDialog("check " + child.getName() + " " + libraryChildTypeString + " consistency",
                                                                                                  session, child);
        return dialog.execute();
    }

    /**
     * This method displays the <code>MinetraSegmentsConsistencyCheckerDialog</code>.
     *
     * @param session Session passed to the dialog
     * @return the result of executing the dialog
     */
    public static int showSegmentsChecker(MinetraSessionIf session) {
        MinetraSegmentsConsistencyCheckerDialog dialog = new MinetraSegmentsConsistencyCheckerDialog("check segments consistency", session);
        return dialog.execute();
    }

    /**
     * This method displays the <code>MinetraSegmentConsistencyCheckerDialog</code> for the given segment.
     *
     * @param session Session passed to the dialog
     * @param segment Segment passed to the dialog
     * @return the result of executing the dialog
     */
    public static int showSegmentChecker(MinetraSessionIf session, MinetraSegmentIf segment) {
        MinetraSegmentConsistencyCheckerDialog dialog = new MinetraSegmentConsistencyCheckerDialog("check segment id=" + segment.getId() + " consistency", session, segment);
        return dialog.execute();
    }

    /**
     * This method is called from <code>performAction</code> for each selected option and should perform the consistency check specified with the <code>option</code> parameter.
     *
     * @param option the check to perform
     */
    abstract void performConsistencyCheck(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option);

    /**
     * Runs the selected checks one at a time in the enum's declaration order. Each check's report
     * is appended to the output area as soon as that check finishes. This method returns false
     * when no check throws.
     */
    @Override protected boolean performAction() throws Exception {

        // Clears the output and disables OK before any check starts, so a second run cannot be
        // started while one is in progress.
        enableDialog(false);
        taskOutput.setText("");
        // When both the full and the basic index checks are ticked, only the full index check runs
        // and the basic one is skipped.
        boolean ignoreBasicIndexesCheck = isBothIndexesChecksSelected();
        for (MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option : MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.values()) {
            if (!ignoreBasicIndexesCheck || option != MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY) {
                if (isOptionSelected(option, checkSegmentsAdminStructures, checkAdminFreeDataPages, checkPagesOwner, checkIndexes, checkDomNodes, checkBasicIndexes)) {

                    // A fresh buffer and writer are used for each option so that only that
                    // option's report is appended. The writer must be installed on the shared
                    // checker before the call.
                    ByteArrayOutputStream bas = new ByteArrayOutputStream();
                    PrintWriter pw = new PrintWriter(bas);
                    checker.setPrintWriter(pw);
                    try {
                        performConsistencyCheck(option);
                    } catch (RuntimeException e) {
                        enableDialog(true);
                        throw e;
                    }
                    // PrintWriter buffers internally, so without this flush the buffer can be
                    // empty or hold only part of the report.
                    pw.flush();
                    // Decodes the bytes with the platform default charset, the same one the
                    // PrintWriter used to encode them.
                    taskOutput.append(bas.toString());
                }
            }

        }
        enableDialog(true);

        return false;
    }

    /**
     * True only when both index check boxes exist and are selected. A null box counts as not
     * selected.
     */
    boolean isBothIndexesChecksSelected() {
        if (isOptionSelected(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY, checkSegmentsAdminStructures, checkAdminFreeDataPages, checkPagesOwner,
                             checkIndexes, checkDomNodes, checkBasicIndexes) &&
                isOptionSelected(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY, checkSegmentsAdminStructures, checkAdminFreeDataPages,
                                 checkPagesOwner, checkIndexes, checkDomNodes, checkBasicIndexes)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * This method checks whether the check box that belongs to the given option is present and selected.
     *
     * @param option                   the option to test
     * @param cSegmentsAdminStructures checkbox for the option {@link MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions#CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES}
     * @param cAdminFreeDataPages      checkbox for the option {@link MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions#CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY}
     * @param cPagesOwner              checkbox for the option {@link MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions#CHECK_PAGES_OWNER}
     * @param cIndexes                 checkbox for the option {@link MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions#CHECK_INDEXES_CONSISTENCY}
     * @param cDomNodes                checkbox for the option {@link MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions#CHECK_DOM_NODES_CONSISTENCY}
     * @param cBasicIndexes            checkbox for the option {@link MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions#CHECK_BASIC_INDEXES_CONSISTENCY}
     * @return <code>true</code> if the check box of the given option is selected; <code>false</code> otherwise.
     */
    static boolean isOptionSelected(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option, JCheckBox cSegmentsAdminStructures, JCheckBox cAdminFreeDataPages, JCheckBox cPagesOwner,
            JCheckBox cIndexes, JCheckBox cDomNodes, JCheckBox cBasicIndexes) {
        // Each option is matched against exactly one box. A null box means the dialog does not
        // offer that option, so it is reported as not selected; this lets subclasses leave boxes
        // they do not create as null. Any option not listed here returns false.
        if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_SEGMENTS_ADMINISTRATION_STRUCTURES && cSegmentsAdminStructures != null && cSegmentsAdminStructures
                .isSelected()) {
            return true;
        }
        if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_ADMIN_FREE_DATA_PAGES_USAGE_CONSISTENCY && cAdminFreeDataPages != null && cAdminFreeDataPages.isSelected()) {
            return true;
        }
        if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_PAGES_OWNER && cPagesOwner != null && cPagesOwner.isSelected()) {
            return true;
        }
        if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_INDEXES_CONSISTENCY && cIndexes != null && cIndexes.isSelected()) {
            return true;
        }
        if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_BASIC_INDEXES_CONSISTENCY && cBasicIndexes != null && cBasicIndexes.isSelected()) {
            return true;
        }
        if (option == MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions.CHECK_DOM_NODES_CONSISTENCY && cDomNodes != null && cDomNodes.isSelected()) {
            return true;
        }
        return false;
    }

    /**
     * The flags are deliberately inverted: while checks run (enabled == false), the output area
     * and Cancel are enabled and OK is disabled, and the reverse holds when idle. The check boxes
     * themselves are not touched.
     */
    private void enableDialog(boolean enabled) {
        taskOutput.setEnabled(!enabled);
        getOkButton().setEnabled(enabled);
        getCancelButton().setEnabled(!enabled);
    }

    abstract void createCheckBoxes();

    abstract void addCheckBoxes(JPanel checkBoxesPanel);


    /**
     * The order matters. Subclasses create their boxes before addCheckBoxes places them, and
     * taskOutput is assigned here. performAction, setFields and enableDialog therefore all require
     * this method to have run first.
     */
    @Override protected JPanel buildFieldsPanel() {
        JPanel fieldsPanel = new JPanel(new BorderLayout());

        createCheckBoxes();

        Pair<JScrollPane, JTextArea> pair = buildTaskOutput();
        JScrollPane scrollPane = pair.first;
        taskOutput = pair.second;
        fieldsPanel.add(scrollPane, "Center");

        JPanel checkBoxesPanel = new JPanel(new StackLayout());
        addCheckBoxes(checkBoxesPanel);
        fieldsPanel.add(checkBoxesPanel, "South");

        // Check runs performOk only when fieldsAreValid passes; otherwise nothing happens and the
        // dialog stays as it is.
        setOkAction(new MinetraAction("Check", 111) {
            private static final long serialVersionUID = -4826926063584088922L;


            public void minetraActionPerformed(ActionEvent e) throws Exception {
                if (fieldsAreValid()) {
                    performOk();
                }
            }
        });

        return fieldsPanel;
    }

    abstract void setSpecificFields();

    /**
     * Shared with the federation dialog. It builds a 10-row by 65-column report area with a
     * right-click Copy menu, wrapped in a titled scroll pane.
     */
    public static Pair<JScrollPane, JTextArea> buildTaskOutput() {
        final JTextArea tOutput = new JTextArea(10, 65);
        tOutput.setMargin(new Insets(5, 5, 5, 5));
        tOutput.addMouseListener(new MinetraMouseListener() {
            public void popupRequested(MouseEvent e) {
                JPopupMenu popupMenu = new JPopupMenu("Edit");
                popupMenu.add(new MinetraAction("Copy") {
                    private static final long serialVersionUID = 89797879L;


                    public void minetraActionPerformed(ActionEvent e) {
                        // Copies only the current selection. This works even though setFields
                        // makes the area non-editable.
                        tOutput.copy();
                    }
                });
                popupMenu.show(tOutput, e.getX(), e.getY());
            }
        });
        JScrollPane scrollPane = new JScrollPane(tOutput);
        scrollPane.setBorder(new BorderUIResource.TitledBorderUIResource("Consistency checker report"));
        return new Pair<JScrollPane, JTextArea>(scrollPane, tOutput);
    }


    /**
     * taskOutput must already exist, so this has to be called after buildFieldsPanel.
     */
    public void setFields() {
        taskOutput.setEditable(false);
        setSpecificFields();
    }

    /**
     * Interrupt also the currently ongoing task. (See the interrupt method of MinetraSessionIf.)
     */
    @Override protected void doCancel() {
        // The steps run in this order: interrupt the running task, wait for it to join if it has
        // not, roll back only if a transaction is still open, then call interrupted() in every
        // case.
        session.interrupt();
        if (!session.isJoined()) {
            session.waitedJoin();
        }
        if (session.isOpen()) {
            session.rollback();
        }
        session.interrupted();

    }
}
