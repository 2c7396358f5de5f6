/*
 * Shows, in a dialog without a cancel button, the unusable libraries and unusable external indexes
 * reported by a session's database. The constructor copies both collections into arrays once, and
 * two anonymous table models read those arrays. The tables therefore show a snapshot taken at
 * construction. buildFieldsPanel stacks a labelled, scrolling table for each model. showUnusable
 * builds the dialog and runs execute in one call.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraExternalIndexInfoIf;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * This class represents a dialog showing the unusable libraries and unusable
 * indexes.
 * 
 */
public class MinetraUnusableLibrariesIndexesDialog extends MinetraDialog {

	public static void showUnusable(final MinetraSessionIf session) {
		final MinetraUnusableLibrariesIndexesDialog dialog = new MinetraUnusableLibrariesIndexesDialog(session);
		dialog.execute();
	}

	/**
	 * Starts empty so row counts are zero before the constructor runs. It also serves as the array
	 * argument to toArray.
	 */
	private String[] unusableLibraries = new String[0];

	private MinetraExternalIndexInfoIf[] unusableIndexes = new MinetraExternalIndexInfoIf[0];

	@SuppressWarnings("serial")
	private final AbstractTableModel libTableModel = new AbstractTableModel() {
		public int getRowCount() {
			return unusableLibraries.length;
		}

		public int getColumnCount() {
			return 1;
		}

		@Override
		public String getColumnName(final int column) {
			return "Path of unusable library";
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			return String.class;
		}

		public Object getValueAt(final int row, final int column) {
			return unusableLibraries[row];
		}
	};

	@SuppressWarnings("serial")
	private final AbstractTableModel indexTableModel = new AbstractTableModel() {
		public int getRowCount() {
			return unusableIndexes.length;
		}

		public int getColumnCount() {
			return 5;
		}

		@Override
		public String getColumnName(final int column) {
			// Column 4 is the last one; any other number returns null.
			switch (column) {
			case 0:
				return "Index name";
			case 1:
				return "Database name";
			case 2:
				return "Segment id";
			case 3:
				return "Object id";
			case 4:
				return "Object path";
			default:
				return null;
			}
		}

		@Override
		public Class<?> getColumnClass(final int column) {
			// Declaring Number lets JTable pick its numeric renderer for the object id column.
			// Every other column is declared String.
			if (column == 3) {
				return Number.class;
			} else {
				return String.class;
			}
		}

		public Object getValueAt(final int row, final int column) {
			switch (column) {
			case 0:
				return unusableIndexes[row].getIndexName();
			case 1:
				return unusableIndexes[row].getDatabaseName();
			case 2:
				return unusableIndexes[row].getSegmentId();
			case 3:
				return unusableIndexes[row].getObjectId();
			case 4:
				return unusableIndexes[row].getObjectPath();
			default:
				return null;
			}
		}
	};

	/**
	 * Creates MinetraUnusableLibrariesIndexesDialog
	 * 
	 * @param session
	 */
	public MinetraUnusableLibrariesIndexesDialog(final MinetraSessionIf session) {
		super("Unusable libraries and indexes");
		
		// toArray returns the empty array itself only when nothing is unusable. Otherwise it
		// returns a new, correctly sized array.
		unusableLibraries=session.getDatabase().getAllUnusableLibraries().toArray(unusableLibraries);
		unusableIndexes=session.getDatabase().getAllUnusableExternalIndexes().toArray(unusableIndexes);
	}

	@Override
	protected JPanel buildFieldsPanel() {
		final JPanel fieldsPanel = new JPanel(new BorderLayout());
		fieldsPanel.add(createUnusableInfoPanel("Unusable libraries",
				libTableModel), BorderLayout.CENTER);
		fieldsPanel.add(createUnusableInfoPanel("Unusable indexes",
				indexTableModel), BorderLayout.SOUTH);
		return fieldsPanel;
	}

	private JPanel createUnusableInfoPanel(final String label,
			final TableModel model) {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(label), BorderLayout.CENTER);
		final JTable table = new JTable(model);
		// Keeps keyboard focus off the tables, since they are only for viewing.
		table.setFocusable(false);
		final JScrollPane scrollpane = new JScrollPane(table);
		panel.add(scrollpane, BorderLayout.SOUTH);
		return panel;
	}

	@Override
	protected JPanel buildButtonPanel() {
		final JPanel buttonPanel = super.buildButtonPanel();
		// Runs after super.buildButtonPanel because the cancel button must already exist before it
		// is hidden.
		getCancelButton().setVisible(false);
		return buttonPanel;
	}

	@Override
	public Dimension getPreferredSize() {
		return getPreferredSizeOriginal();
	}
}
