package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.adminclient.dialogs.MinetraDialog;
import com.minetra.adminclient.layouts.FormLayout;
import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.Caret;

/**
 * A node which can be used to handle expanding nodes with many children.
 *
 */
public final class MinetraExpansionTreeNode extends MinetraExtendedTreeNode {

    /** Whether this is the 'next' node; if false, this is the 'previous' node. Double-clicking it shows the
     * next or previous set of children of the library node. */
    private final boolean next;

    /**
     * Creates an Expansion Child Node.
     * @param databaseTree the {@link MinetraDatabaseTree} in which the node is placed.
     * @param libraryTreeNode the library node whose children are paged through.
     * @param next whether or not this is the 'next' node. If false, this is the 'previous' node.
     */
    MinetraExpansionTreeNode(MinetraDatabaseTree databaseTree, MinetraLibraryTreeNode libraryTreeNode, boolean next) {
        // The library node is passed as the user object, which getLibraryTreeNode casts back to
        // MinetraLibraryTreeNode.
        super(databaseTree, libraryTreeNode);
        this.next = next;
        // A Next or Previous node is only a paging control, so it is never offered for deletion.
        setDeletable(false);
    }

    public MinetraLibraryTreeNode getLibraryTreeNode() {
        return (MinetraLibraryTreeNode) getUserObject();
    }

    public String getName() {
        return next ? "Next" : "Previous";
    }

    public String getIconName() {
        return next ? "go-next.png" : "go-previous.png";
    }

    /**
     * The event is null here; none of the paging actions read their ActionEvent.
     */
    public void performDoubleClick() {
        (next? nextAction : previousAction).actionPerformed(null);
    }

    private final MinetraAction nextAction = new MinetraAction("Next", 110, MinetraResourceFactory.getImageIcon("go-next.png")) {
        protected void minetraActionPerformed(ActionEvent e) throws Exception {
            getLibraryTreeNode().showAdjacentPage(true);
        }
    };

    private final MinetraAction previousAction = new MinetraAction("Previous", 112, MinetraResourceFactory.getImageIcon("go-previous.png")) {
        protected void minetraActionPerformed(ActionEvent e) throws Exception {
            getLibraryTreeNode().showAdjacentPage(false);
        }
    };

    private final MinetraAction firstAction = new MinetraAction("First", 102, MinetraResourceFactory.getImageIcon("go-first.png")) {
        protected void minetraActionPerformed(ActionEvent e) throws Exception {
            getLibraryTreeNode().setFirstChildShown(0);
        }
    };

    private final MinetraAction lastAction = new MinetraAction("Last", 108, MinetraResourceFactory.getImageIcon("go-last.png")) {
        protected void minetraActionPerformed(ActionEvent e) throws Exception {
            // The largest int is passed to ask for the last page, so setFirstChildShown must bound
            // the start itself.
            getLibraryTreeNode().setFirstChildShown(Integer.MAX_VALUE);
        }
    };

    private final MinetraAction gotoAction = new MinetraAction("Goto ...", 103, MinetraResourceFactory.getImageIcon("edit16.png")) {
        protected void minetraActionPerformed(ActionEvent e) throws Exception {
            new GotoLibraryChildDialog().execute();
        }
    };

    protected void getMenuItems(MinetraSessionIf session, JPopupMenu popupMenu, int category) {
        switch(category) {
            // Only category 0 gets the paging items; every other category gets just the inherited
            // items.
            case 0:
                popupMenu.add(new JMenuItem(nextAction));
                popupMenu.add(new JMenuItem(previousAction));
                popupMenu.add(new JMenuItem(firstAction));
                popupMenu.add(new JMenuItem(lastAction));
                popupMenu.add(new JMenuItem(gotoAction));
                break;
            default:
                break;
        }
        // The superclass items are added after the paging items, so they appear below them.
        super.getMenuItems(session, popupMenu, category);
    }

    private final class GotoLibraryChildDialog extends MinetraDialog {

        private JTextField startField;

        private GotoLibraryChildDialog() {
            super("Goto library child");
        }

        protected JPanel buildFieldsPanel() {
            JPanel fieldsPanel = new JPanel(new FormLayout());
            // The field is prefilled with the current first shown child index.
            String oldValue = String.valueOf(getLibraryTreeNode().getFirstChildShown());
            startField = new JTextField(oldValue, 10);
            Caret caret = startField.getCaret();
            int end = caret.getDot();
            // This selects from 0 to the caret's prior position, so typing replaces that selected
            // part of the prefilled number.
            caret.setDot(0);
            caret.moveDot(end);

            fieldsPanel.add(new JLabel("Goto child #:"));
            fieldsPanel.add(startField);
            return fieldsPanel;
        }

        protected boolean fieldsAreValid() {
            // This rejects non-integer input before performAction runs.
            return checkFieldIsInteger(startField, "Child # must be an integer");
        }


        protected boolean performAction() throws IOException {
            int start;
            String text = startField.getText();
            try {
                // Negative input is clamped to 0, so "-5" goes to child 0. Input that still fails
                // to parse, such as "99999999999" (beyond int range), throws
                // NumberFormatException.
                start = Math.max(Integer.parseInt(text), 0);
            } catch(NumberFormatException nfe) {
                // The start shown is left unchanged when parsing fails.
                return false;
            }

            getLibraryTreeNode().setFirstChildShown(start);

            return true;
        }
    }
}
