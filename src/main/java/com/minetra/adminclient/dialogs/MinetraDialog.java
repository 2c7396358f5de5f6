/*
 * Base of the admin client's modal dialogs. A subclass supplies the fields panel and hooks, and
 * execute builds the window once, refills the fields and blocks until the dialog closes. OK runs
 * fieldsAreValid, then performAction through performOk. Only a true result sets result to 0 and
 * disposes; Cancel or closing the window leaves it at 1. Helpers lay fields out on a GridBagLayout
 * grid, validate text fields with an error message and refocus, and cap the dialog's size at the
 * screen's.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.AdminMainFrame;
import com.minetra.adminclient.MinetraAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Base of the modal dialogs of the admin client: the fields panel of the subclass above an OK and
 * a Cancel button. {@link #execute()} shows the dialog and returns 0 when it was accepted (OK
 * with valid fields and {@link #performAction()} returning true), 1 otherwise.
 */
public abstract class MinetraDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * The outcome execute reads once the modal show returns: 0 means accepted, 1 means anything
     * else. It starts at 1 so that closing through the window frame counts as cancel.
     */
    private int result = 1;
    /**
     * Guards the one-time build, so a dialog shown again keeps its components and only refills
     * them.
     */
    private boolean built;
    private MinetraAction okAction;
    private JButton okButton;
    private JButton cancelButton;

    private JPanel gridPanel;
    /**
     * Index of the last grid row used. -1 means no row yet, so the first addToGrid starts row 0
     * even when newRow is false.
     */
    private int gridRow = -1;
    private int gridColumn;

    protected MinetraDialog(String title) {
        this(AdminMainFrame.getInstance(), title);
    }

    protected MinetraDialog(Window owner, String title) {
        // APPLICATION_MODAL makes setVisible(true) in execute block until the dialog is disposed,
        // which is what lets execute return result afterwards.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Shows the dialog and waits until it is closed.
     *
     * @return 0 if the dialog was accepted, 1 if it was cancelled or closed
     */
    public int execute() {
        // Reset so that a dialog accepted on an earlier showing reports cancel if this showing is
        // closed without OK.
        result = 1;
        if (!built) {
            built = true;
            // buildFieldsPanel runs before buildButtonPanel, so a subclass may call setOkAction
            // while building its fields and the OK button will use that action.
            JPanel fieldsPanel = buildFieldsPanel();
            fieldsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(fieldsPanel, BorderLayout.CENTER);
            getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
            // The OK button becomes the root pane's default button, so Enter in a field triggers
            // it.
            getRootPane().setDefaultButton(okButton);
        }
        // setFields runs on every showing, after the one-time build. pack follows it so the size
        // fits the filled-in fields.
        setFields();
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return result;
    }

    protected abstract JPanel buildFieldsPanel();

    /**
     * Builds the OK and Cancel buttons. OK runs the action set with {@link #setOkAction}, by
     * default: if the fields are valid, {@link #performOk()}. Cancel runs {@link #doCancel()}.
     */
    protected JPanel buildButtonPanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // An action set through setOkAction before the build is kept. Otherwise the default
        // validates the fields and then calls performOk.
        if (okAction == null) {
            okAction = new MinetraAction("OK") {
                private static final long serialVersionUID = 1L;

                @Override
                protected void minetraActionPerformed(ActionEvent e) {
                    if (fieldsAreValid()) {
                        performOk();
                    }
                }
            };
        }
        okButton = new JButton(okAction);
        cancelButton = new JButton(new MinetraAction("Cancel") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void minetraActionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }

    /**
     * Works both before and after the build. Before it, buildButtonPanel picks up the stored
     * action; after it, the existing button is switched over.
     */
    protected void setOkAction(MinetraAction action) {
        this.okAction = action;
        if (okButton != null) {
            okButton.setAction(action);
        }
    }

    protected JButton getOkButton() {
        return okButton;
    }

    protected JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * Called each time before the dialog is shown, after the panels are built, to fill in the
     * fields.
     */
    protected void setFields() {
    }

    protected boolean fieldsAreValid() {
        return true;
    }

    /**
     * Does what the dialog is for.
     *
     * @return true to close the dialog as accepted, false to keep it open
     */
    protected boolean performAction() throws Exception {
        return true;
    }

    /**
     * Runs {@link #performAction()}; closes the dialog as accepted when it returns true. An
     * exception is shown and the dialog stays open.
     */
    protected void performOk() {
        try {
            // If performAction returns false, the dialog stays open and result keeps its value of
            // 1.
            if (performAction()) {
                result = 0;
                dispose();
            }
        } catch (Exception e) {
            MinetraMessageDialog.showException(this, e);
        }
    }

    /**
     * Closes the dialog as cancelled.
     */
    protected void doCancel() {
        result = 1;
        dispose();
    }

    /**
     * Makes the panel a grid that {@link #addToGrid} fills row by row.
     */
    protected void setGridPanel(JPanel panel) {
        panel.setLayout(new GridBagLayout());
        gridPanel = panel;
        gridRow = -1;
        gridColumn = 0;
    }

    /**
     * Adds a component to the grid panel: at the start of a new row, or after the last one.
     */
    protected void addToGrid(boolean newRow, JComponent component) {
        // A call with newRow false after the first row appends to the right. For example,
        // addToGrid(true, label) and addToGrid(false, field) place them at (0,0) and (1,0), and
        // the next addToGrid(true, ...) starts at (0,1).
        if (newRow || gridRow < 0) {
            gridRow++;
            gridColumn = 0;
        }
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = gridColumn++;
        c.gridy = gridRow;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        // Labels and buttons keep their preferred width. Any other component fills its cell
        // horizontally and shares spare width through weightx.
        if (!(component instanceof JLabel) && !(component instanceof JButton)) {
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
        }
        gridPanel.add(component, c);
    }

    protected void setPreferredWidthOf(JComponent component, int width) {
        // Only the width is forced; the height keeps the component's own preferred height.
        Dimension size = component.getPreferredSize();
        component.setPreferredSize(new Dimension(width, size.height));
    }

    /**
     * Shows the message and puts the focus on the field when the condition does not hold.
     *
     * @return the condition
     */
    protected boolean checkField(JComponent field, boolean condition, String message) {
        if (!condition) {
            MinetraMessageDialog.showErrorMessage(this, message);
            field.requestFocusInWindow();
        }
        return condition;
    }

    protected boolean checkFieldNotEmpty(JTextField field, String message) {
        return checkField(field, field.getText().trim().length() > 0, message);
    }

    protected boolean checkFieldIsInteger(JTextField field, String message) {
        boolean isInteger;
        try {
            // The trimmed text is parsed, so " 42 " passes. Empty text, decimals and values
            // outside int range throw NumberFormatException and fail the check.
            Integer.parseInt(field.getText().trim());
            isInteger = true;
        } catch (NumberFormatException e) {
            isInteger = false;
        }
        return checkField(field, isInteger, message);
    }

    /**
     * The field holds an integer above 0 (call after {@link #checkFieldIsInteger}).
     */
    protected boolean checkFieldIsPositiveNumeral(JTextField field, String message) {
        // Parses without a catch, so the field must already have passed checkFieldIsInteger or a
        // NumberFormatException escapes.
        return checkField(field, Integer.parseInt(field.getText().trim()) > 0, message);
    }

    /**
     * @return true when the user answers yes
     */
    public static boolean showConfirmation(Component parent, String message) {
        return JOptionPane.showConfirmDialog(parent, message, "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * The preferred size, at most the size of the screen.
     */
    @Override
    public Dimension getPreferredSize() {
        // The natural size is clipped on each axis separately: a 1200x900 dialog on a 1024x768
        // screen becomes 1024x768, and an 800x900 one becomes 800x768.
        Dimension size = getPreferredSizeOriginal();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        return new Dimension(Math.min(size.width, screen.width), Math.min(size.height, screen.height));
    }

    /**
     * The unclipped JDialog preferred size, for subclasses that need the natural size.
     */
    protected Dimension getPreferredSizeOriginal() {
        return super.getPreferredSize();
    }
}
