package com.minetra.adminclient.dialogs;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A dialog to get the password from the user
 *
 *
 */
@SuppressWarnings("serial")
public class MinetraPasswordInputDialog extends MinetraTextInputDialog {

    /**
     * The constructor.
     *
     * @param title the title of the dialog
     * @param text the text in the text field.
     */
    public MinetraPasswordInputDialog(String title, String text) {
        super(title, text);
    }

    /**
     * Create a @see JPasswordField to accept the password.
     */
    @Override
    protected JTextField initTextField(String text) {
        // getPasswordValue casts the field back to JPasswordField, so this override must keep
        // returning one.
        return new JPasswordField(text);
    }

    @Override
    protected JPanel buildFieldsPanel() {
        final JPanel fieldsPanel = super.buildFieldsPanel();

        rememberPasswordCheckbox = new JCheckBox("Remember Superuser password", false);
        // Placed south of the panel built by the superclass, below the password field.
        fieldsPanel.add(rememberPasswordCheckbox, BorderLayout.SOUTH);

        return fieldsPanel;
    }

    /**
     * Get the value as entered in the dialog.
     *
     * @return the value as entered in the dialog.
     */
    public char[] getPasswordValue() {
        // Returned as a char array instead of a String, as JPasswordField provides it.
        return ((JPasswordField) getTextField()).getPassword();
    }

    /**
     * @return if the user wants to remember the superuser password for later requests or not.
     */
    public boolean isRememberSuperuserPassword() {
        // Valid only after buildFieldsPanel has created the checkbox.
        return rememberPasswordCheckbox.isSelected();
    }

    private JCheckBox rememberPasswordCheckbox;
}
