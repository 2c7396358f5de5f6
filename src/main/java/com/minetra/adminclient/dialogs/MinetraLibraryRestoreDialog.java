/*
 * Restores chosen libraries from a library backup file into a federation whose bootstrap path the
 * user enters. Building the panel wires the backup-file field and its Browse button to
 * refreshList, which reads the backup's metadata and fills the multi-select list with its library
 * names. fieldsAreValid checks both paths and that at least one library is selected. performAction
 * then streams the backup channel, the selected names, the bootstrap path, an optional relative
 * path mapper and an overwrite-confirmation callback into restoreLibrary, and records the paths
 * used in admin properties.
 */
package com.minetra.adminclient.dialogs;

import com.google.common.collect.Lists;
import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.AdminProperties;
import com.minetra.adminclient.AdminUtils;
import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

@SuppressWarnings("serial")
public class MinetraLibraryRestoreDialog extends MinetraDialog {
	/**
	 * Path of the target bootstrap file, prefilled from the stored bootstrap property and added
	 * back to admin properties after a restore.
	 */
	private JTextField federationTargetLocationField;
	private JTextField importFileNameField;
	private JCheckBox relativeDirOption;
	/**
	 * Holds the library names of the currently loaded backup; refreshList replaces its contents
	 * and the selected entries become the restore set.
	 */
	private JList<String> libraryList;

	/**
	 * Entry point that builds the dialog and hands control to the base dialog's execute.
	 */
	public static void showLibraryRestore() {
		MinetraLibraryRestoreDialog dialog =new MinetraLibraryRestoreDialog();
		dialog.execute();
	}
	
	protected MinetraLibraryRestoreDialog() {
		super("Library restore");
	}

	@Override
	protected JPanel buildFieldsPanel() {
		JPanel topPanel = new JPanel();
		setGridPanel(topPanel);

		federationTargetLocationField = new JTextField();
		setPreferredWidthOf(federationTargetLocationField, 350);
		federationTargetLocationField.setText(AdminProperties
				.getProperty("com.minetra.adminclient.bootstrap"));

		importFileNameField = new JTextField();
		setPreferredWidthOf(importFileNameField, 350);
		importFileNameField.addFocusListener(new FocusListener() {

			// Trimmed field text captured when focus arrives, used to tell whether the user
			// actually edited the path.
			private String initValue;

			@Override
			public void focusLost(FocusEvent e) {
				// Reloads only when the text changed while focused, so tabbing through the field
				// does not re-read the backup or pop error dialogs; e.g. focus on "a.bak", type
				// "b.bak", leave, and the list reloads.
				if (!initValue.equals(importFileNameField.getText().trim()))
				{
					initValue = "";
					refreshList();
				}
			}
			
			@Override
			public void focusGained(FocusEvent e)
			{
				initValue = importFileNameField.getText().trim();
			}
		});
		
		relativeDirOption = new JCheckBox(
				"Ignore absolute paths in the bootstrap file");
		final JButton browseButton1 = new JButton("Browse");
		browseButton1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AdminUtils.browseFile(MinetraLibraryRestoreDialog.this,
						federationTargetLocationField, JFileChooser.OPEN_DIALOG);
			}
		});
		final JButton browseButton2 = new JButton("Browse");
		browseButton2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Refreshes only when browseFile returns true; the target Browse button never
				// refreshes because that field does not feed the list.
				if (AdminUtils.browseFile(MinetraLibraryRestoreDialog.this,
						importFileNameField, JFileChooser.OPEN_DIALOG)) {
					refreshList();
				}
			}
		});
		libraryList = new JList<String>();
		libraryList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		libraryList.setVisibleRowCount(3);
		libraryList.setAutoscrolls(true);

		JScrollPane scrollpane = new JScrollPane(libraryList);
		AdminUtils.setPreferredWidthOf(scrollpane, 350);

		addToGrid(true, new JLabel("File name of library backup:"));
		addToGrid(false, importFileNameField);
		addToGrid(false, browseButton2);

		addToGrid(true, new JLabel("Select libraries to restore:"));
		addToGrid(false, scrollpane);

		addToGrid(true, new JLabel("Federation target location:"));
		addToGrid(false, federationTargetLocationField);
		addToGrid(false, browseButton1);

		addToGrid(true, relativeDirOption);
		return topPanel;
	}
	
	
	/**
	 * Clears the list first so names from a previously chosen file never remain, then fills it
	 * only for an existing regular file whose backup type is LIBRARY; any other type, a missing
	 * file or an exception leaves the list empty and shows a message.
	 */
	private void refreshList() {
		// Clear list
		libraryList.setListData(new String[0]);

		String filename = importFileNameField.getText().trim();
		File file = new File(filename);
		if (file.exists() && file.isFile()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				// The backup metadata is read through the stream's channel.
				MinetraBackupInfoIf backupInfo = MinetraDriverFactory.getFederationFactory().getBackupInfo(fis.getChannel());
				if (MinetraBackupInfoIf.BackupType.LIBRARY == backupInfo.getBackupType()) {
					Collection<String> includedLibraries = backupInfo.getIncludedLibraries();
					libraryList.setListData(includedLibraries.toArray(new String[includedLibraries.size()]));
					// A backup with exactly one library is preselected, so validation passes
					// without an extra click; with two or more the user must choose.
					if (includedLibraries.size() == 1) {
						libraryList.setSelectedIndex(0);
					}
					fis.close();
				} else {
					MinetraMessageDialog.showErrorMessage("You can only choose the backup file with library backup type to restore here.");
					return;
				}
			} catch (Exception ex) {
				MinetraMessageDialog.showException(ex);
			}
		} else {
			MinetraMessageDialog.showErrorMessage("Please choose an existing backup file with library backup type to restore.");
		}

	}
	
	@Override
	protected boolean fieldsAreValid() {
		// The checks short-circuit in this order, so only the first failure is reported: target
		// path, backup file path, then a non-empty selection.
		return checkFileField(federationTargetLocationField,
				"federation target")
				&& checkFileField(importFileNameField, "library backup file") &&
				checkField(libraryList, libraryList.getSelectedIndices().length > 0, "You must select at least one library to restore.");
	}

	/**
	 * Accepts a path whose parent directory exists and which is not itself a directory; e.g.
	 * "lib.bak" with no directory part has a null parent and fails with "Invalid directory for …",
	 * and the && keeps isDirectory from being called on that null.
	 */
	private boolean checkFileField(JTextField field, String fileName) //NOPMD
	{
		File outputFile = new File(field.getText().trim());
		File parentDir = outputFile.getParentFile();
		return checkField(field, parentDir != null, "Invalid directory for "
				+ fileName)
				&& checkField(field, parentDir.isDirectory(), "Directory "
                + parentDir.getAbsolutePath() + " does not exist")
				&& checkField(field, !outputFile.isDirectory(), fileName + " "
                + outputFile.getAbsolutePath()
						+ " must be a file, not a directory");
	}
	
	@Override
	protected boolean performAction() throws Exception {
		MinetraFederationFactoryIf federationFactory = MinetraDriverFactory
				.getFederationFactory();

		String filename = importFileNameField.getText().trim();
		// Remembers the chosen backup file path in admin properties under the backupdir key.
		AdminProperties.setProperty("com.minetra.adminclient.backupdir",
				filename);
		FileInputStream inputStream = new FileInputStream(filename);

		// The selection comes back as Object[] and is copied into a String list in list order.
		Object[] selected = libraryList.getSelectedValues();
		List<String> selectedList = Lists.newLinkedList();
		selectedList.addAll(Arrays.asList(Arrays.asList(selected).toArray(new String[selected.length])));

	

		String bootStrapFileName = federationTargetLocationField.getText()
				.trim();
		// A mapper is passed only when the checkbox is ticked; otherwise restoreLibrary receives
		// null.
		MinetraFederationFactoryIf.PathMapper mapper = null;
		if (relativeDirOption.isSelected()) {
			mapper = federationFactory.getRelativePathMapper();
		}
		federationFactory.restoreLibrary(inputStream.getChannel(), 
				selectedList,
				bootStrapFileName, mapper, new MinetraRestoreCallbackIf() {
			@Override
			public boolean overwrite(String fullFilePath) {
				return MinetraDialog.showConfirmation(MinetraLibraryRestoreDialog.this,
						String.format("File %s already exists. Overwrite it?", fullFilePath));
			}
		});
		// Reached only if restoreLibrary returns without throwing, so the bootstrap path is
		// recorded only after a completed restore.
		inputStream.close();
		MinetraBootstrapDialog.addPathToAdminProperties(bootStrapFileName);
		return true;
	}
}
