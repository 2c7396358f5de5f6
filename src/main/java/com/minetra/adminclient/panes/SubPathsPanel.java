/*
 * Shows the sub-paths of an external index configuration in a sortable, single-selection table and
 * lets the user add, change or delete them with three buttons. setConfiguration copies the
 * configuration's map into the table model, and from then on the model holds the edited list.
 * Edits reach the configuration's map only when getConfiguration rewrites it from the model, or
 * when addAllPaths adds the keys it lacks. getConfiguration and addAllPaths dereference the stored
 * configuration, so setConfiguration must be called before either of them.
 */
package com.minetra.adminclient.panes;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.dialogs.MinetraIndexDialog.IndexDialogType;
import com.minetra.adminclient.dialogs.MinetraSubPathDialog;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Panel for editing the sub-paths of an external index configuration.
 */

public class SubPathsPanel extends JPanel {

	private static final long serialVersionUID = -8946004958997718687L;
	/**
	 * Column index for sorting.
	 */
	private final int defaultSortColumn = 0;
	/**
	 * List of sub paths table.
	 */
	private JTable table;
	/**
	 * Data model for the table.
	 */
	private SubPathsTableModel dataModel;

	/**
	 * The configuration this panel is manipulating.
	 */
	private MinetraExternalIndexConfigurationIf configuration;

	/**
	 * The type of this dialog.
	 */
	private final IndexDialogType dialogType;

	/**
	 * Constructor.
	 * 
	 * @param dialogType the type of the owning dialog
	 */
	public SubPathsPanel(IndexDialogType dialogType) {
		this.dialogType = dialogType;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		addButtons();
		// The buttons go first so that the page-axis layout places them above the table; this call
		// also creates dataModel, which setConfiguration needs.
		addTable();
	}

	/**
	 * Set the configuration for this panel.
	 * 
	 * @param configuration
	 */
	public void setConfiguration(MinetraExternalIndexConfigurationIf configuration) {
		this.configuration = configuration;

		// The rows are added in the map's iteration order, and each row is a Pair that holds the
		// map's own sub-path object.
		final Map<String,MinetraSubPathIf> sbSet = configuration.getSubPaths();

		for (final String key : sbSet.keySet()) {
			final Pair<String,MinetraSubPathIf> pair = new Pair<String,MinetraSubPathIf>(key, sbSet.get(key));
			dataModel.addRow(pair);
		}

		// Each toggle on the already sorted path column flips its direction, so after the toggle
		// in addTable this call leaves the column descending.
		table.getRowSorter().toggleSortOrder(defaultSortColumn);
	}

	/**
	 * Add buttons - Add Sub-Path, Change, Delete.
	 */
	private void addButtons() {
		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
		addButton(buttonsPanel, addSubPath);
		addButton(buttonsPanel, change);
		addButton(buttonsPanel, delete);
		add(buttonsPanel);
	}

	/**
	 * Add sub path table.
	 */
	private void addTable() {
		dataModel = new SubPathsTableModel();
		table = new JTable(dataModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoCreateRowSorter(true);
		// Sorts ascending by path; the sorter compares values as strings, so a Boost of "10.0"
		// sorts before "2.0".
		table.getRowSorter().toggleSortOrder(defaultSortColumn);

		final JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.white);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Add a button.
	 * 
	 * @param panel
	 * @param buttonAction
	 */
	private void addButton(JPanel panel, MinetraAction buttonAction) {
		final JButton button = new JButton(buttonAction);
		panel.add(button);
	}

	/**
	 * @return The configuration.
	 */
	public MinetraExternalIndexConfigurationIf getConfiguration() {
		// Clearing the map first means rows deleted in the table disappear from the configuration;
		// if two rows share a path, the later row wins.
		final Map<String,MinetraSubPathIf> set = configuration.getSubPaths();
		set.clear();
		for (int idx = 0; idx < dataModel.getRowCount(); idx++) {
			final Pair<String,MinetraSubPathIf> pair = dataModel
					.getSubPath(idx);
			set.put(pair.first, pair.second);
		}
		// Returns the same configuration object that setConfiguration stored, now holding the
		// table's rows.
		return configuration;
	}

	/**
	 * Add all paths: add all required paths in this dialog  
	 */
	public void addAllPaths() {
		// Unlike getConfiguration, this only adds paths the map lacks: existing entries keep their
		// old values and deleted rows stay in the map.
		final Map<String,MinetraSubPathIf> set = configuration.getSubPaths();
		
		for (int idx = 0; idx < dataModel.getRowCount(); idx++) {
			final Pair<String,MinetraSubPathIf> pair = dataModel.getSubPath(idx);
			final MinetraSubPathIf item = set.get(pair.first);
			if (item == null) {
				set.put(pair.first, pair.second);
			}
		}
	}

	/**
	 * Get selected model index.
	 * 
	 * @return model index, or -1.
	 */
	private int getSelectedModelIndex() {
		int selectedIndex = table.getSelectedRow();
		if (selectedIndex == -1) {
			return selectedIndex;
		} else {
			// Converts the view row to a model row because the sorter reorders the view; when
			// sorting is descending, view row 0 can be model row 2.
			return table.convertRowIndexToModel(table.getSelectedRow());
		}
	}

	/**
	 * Change a sub-path.
	 */
	private final MinetraAction change = new MinetraAction("Change") {
		private static final long serialVersionUID = 4548649091795787567L;

		@Override
		protected void minetraActionPerformed(ActionEvent e) throws Exception {
			final int selected = getSelectedModelIndex();
			if (selected == -1) {
				JOptionPane.showMessageDialog(table,
						"Please select one row", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			final Pair<String,MinetraSubPathIf> subPath = dataModel
					.getSubPath(selected);

			// The dialog receives the model index, not the view row, together with the model
			// itself.
			final MinetraSubPathDialog dialog = new MinetraSubPathDialog(
					"Configure Sub-Path", subPath, configuration, dataModel,
					selected);
			dialog.execute();
		}
	};
	
	/**
	 * Add a new sub-path.
	 */
	private final MinetraAction addSubPath = new MinetraAction("Add Sub-Path") {
		private static final long serialVersionUID = 8577127971064720357L;

		@Override
		protected void minetraActionPerformed(ActionEvent e) throws Exception {

			final MinetraSubPathDialog dialog = new MinetraSubPathDialog(
					"Configure Sub-Path", configuration, dataModel);
			dialog.execute();
		}
	};

	/**
	 * Delete a sub-path.
	 */
	private final MinetraAction delete = new MinetraAction("Delete") {
		private static final long serialVersionUID = -5985506973554574502L;

		@Override
		protected void minetraActionPerformed(ActionEvent e) throws Exception {
			final int selected = getSelectedModelIndex();
			if (selected == -1) {
				JOptionPane.showMessageDialog(table,
						"Please select one row", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// In this mode a row whose path is already in the configuration's map cannot be
			// deleted, so only newly added rows can be removed.
			if (dialogType == IndexDialogType.ADD_SUBPATHS_TO_INDEX) {
				final Pair<String,MinetraSubPathIf> pair = dataModel
						.getSubPath(selected);

				final Map<String,MinetraSubPathIf> sPaths = configuration
						.getSubPaths();
				if (sPaths.get(pair.first) != null) {
					JOptionPane.showMessageDialog(table,
							"Cannot remove this sub-path", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// Only the table row is removed; the configuration's map still holds the path until
			// getConfiguration rewrites it.
			dataModel.removeRow(selected);

		}
	};

	/**
	 * Data model for the sub paths table.
	 * 
	 */
	public static class SubPathsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 8941353869044566543L;
		/**
		 * Column names for the data model.
		 */
		private final static String COLUMNS[] = { "Path", "Options", "Type",
				"Boost" };

		/**
		 * List of configurations.
		 */
		private final List<Pair<String,MinetraSubPathIf>> data;

		{
			// Creates the backing list in an instance initializer, so every model starts empty.
			data = new ArrayList<Pair<String,MinetraSubPathIf>>();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		/**
		 * @param selected
		 * @return The sub path at an index.
		 */
		public Pair<String,MinetraSubPathIf> getSubPath(int selected) {
			// Takes a model index; callers check for -1 first, since the list would throw on it.
			return data.get(selected);
		}

		@Override
		public String getColumnName(int col) {
			return COLUMNS[col];
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		/**
		 * @param pair
		 */
		public void addRow(Pair<String,MinetraSubPathIf> pair) {
			data.add(pair);
			// Reports every row from 0 to the last one as inserted, not just the new row.
			fireTableRowsInserted(0, data.size() - 1);
		}

		/**
		 * @param idx
		 */
		public void removeRow(int idx) {
			data.remove(idx);
			// A full data-change event makes the sorter rebuild, because removing a row shifts the
			// model index of every row after it.
			fireTableDataChanged();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			final Pair<String,MinetraSubPathIf> config = data.get(rowIndex);
			// Columns follow COLUMNS: path, options, the type name from the dialog's helper, and
			// the boost as text.
			switch (columnIndex) {
			case 0:
				return config.first;

			case 1:
				return config.second.getOptions();

			case 2:
				return MinetraSubPathDialog.getValueIndexTypeName(config.second
						.getType());

			case 3:
				return Float.toString(config.second.getScoreBoost());

			default:
				return null;
			}
		}

		/**
		 * @param subPath
		 * @param position
		 */
		public void replaceRow(Pair<String,MinetraSubPathIf> subPath,
				int position) {
			data.set(position, subPath);
			// The position is a model index, as returned by getSelectedModelIndex.
			fireTableRowsUpdated(position, position);
		}

		/**
		 * @param path
		 * @return true if there is a sub-path with this path.
		 */
		public boolean checkExistence(String path) {
			for (final Pair<String,MinetraSubPathIf> pair : data) {
				// Matches the path exactly and is case-sensitive, scanning every row.
				if (pair.first.equals(path)) {
					return true;
				}
			}
			return false;
		}

	}

}
