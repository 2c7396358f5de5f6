package com.minetra.adminclient.dialogs;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Represents a basic text value input dialog. An extended version of
 * {@link MinetraDialog} that has just a text input field.
 * <p>
 * This is an example code snippet that pops up a dialog like this:
 * <blockquote>
 * 
 * <pre>
 * final MinetraTextInputDialog dialog = new MinetraTextInputDialog(
 * 		&quot;Get the text&quot;, &quot;pre-initialize text field here&quot;) {
 * 	protected boolean performAction() {
 * 		final String text = dialog.getTextValue();
 * 		// Extract the text value and do something with it
 * 		// ...
 * 		// ..
 * 		// .
 * 		return true;
 * 	}
 * };
 * // This starts the dialog
 * dialog.execute();
 * </pre>
 * 
 * </blockquote>
 * 
 * </p>
 */
public class MinetraTextInputDialog extends MinetraDialog {

	/**
	 * Set once in the constructor through initTextField.
	 */
	private final JTextField textField;

	/**
	 * Constructs a new <code>MinetraTextInputDialog</code>.
	 * 
	 * @param title
	 *            The title.
	 * @param value
	 *            The initial text (can be null).
	 */
	public MinetraTextInputDialog(final String title, final String value) {
		super(title);
		// initTextField runs during construction, before a subclass's own fields are initialised.
		// An override must not rely on them.
		this.textField = initTextField(value);
	}

	@Override
	protected JPanel buildFieldsPanel() {
		final JPanel fieldsPanel = new JPanel(new BorderLayout());
		fieldsPanel.add(getTextField(), BorderLayout.CENTER);
		return fieldsPanel;
	}

	/**
	 * Returns the user input text value.
	 * To be called for instance when the {@link #execute()} of {@link MinetraDialog} returns.
	 * @return String
	 */
	public String getTextValue() {
		// Reads the field's current text, so call it after the user has confirmed.
		return getTextField().getText();
	}

	/**
	 * Can be overridden in order to do other initialisation stuff for the text field. 
	 * @param value
	 * @return JTextField
	 */
	protected JTextField initTextField(final String value) {
		return new JTextField(value);
	}

	/**
	 * @return the textField
	 */
	protected JTextField getTextField() {
		return textField;
	}
}
