/*
 * Lets an administrator add or edit one XPath sub-path entry of a multi-path index configuration,
 * held as a row of a sub-paths table model. The two constructors pick the mode: add mode with no
 * stored sub-path, or edit mode holding the path, its sub-path and its row position.
 * buildFieldsPanel creates the widgets and, in edit mode, fills them from the stored sub-path.
 * performAction later reads those same widgets into a fresh sub-path from the configuration,
 * checks its value type, duplicates and an empty path, then adds or replaces the row, so it must
 * only run after buildFieldsPanel. The two static mappers convert value types between numeric
 * codes and the combo's display names.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.layouts.FormLayout;
import com.minetra.adminclient.layouts.StackLayout;
import com.minetra.adminclient.panes.SubPathsPanel;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraSubPathIf;
import com.minetra.index.interfaces.MinetraSubPathIf.SubPathOptions;
import com.minetra.util.Pair;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MinetraSubPathDialog extends MinetraDialog {

	private static final long serialVersionUID = 7549031744014224446L;
	private JTextField xpathField;
	private JTextField boostValue;
	private JCheckBox supportValueComparison;
	private JCheckBox supportTokenizedTextSearch;
	private JCheckBox supportRepeatingElements;
	private JCheckBox supportReturnTokens;
	private JCheckBox supportLeadingWildcardSearch;
	private JCheckBox supportCompressedFields;
	private JCheckBox supportStartEndMarkers;
	private JCheckBox supportIncludeDescendants;
	private JCheckBox supportSortable;
	/**
	 * Holds display names, not codes; performAction turns the selected name back into a code with
	 * getValueIndexType.
	 */
	private JComboBox optValueIndexTypeCombo;
	
	private final SubPathsPanel.SubPathsTableModel dataModel;
	private final MinetraMultiPathIndexConfigurationIf configuration;
	/**
	 * Decides whether performAction calls addRow or replaceRow, and whether any existing matching
	 * path counts as a conflict.
	 */
	private final boolean add;
	private MinetraSubPathIf subpath;
	/**
	 * Stays -1 in add mode, where it is never read, because both uses sit behind a check for edit
	 * mode.
	 */
	private final int position;
	/**
	 * Only prefills the XPath field; the path compared during a duplicate check is read from the
	 * data model row instead.
	 */
	private String xpath;

	/**
	 * These names are the combo items, and getValueIndexType matches on them with equals, so a
	 * renamed constant changes both mapping directions at once.
	 */
	private static final String STRING_VALUE_INDEX_TYPE = "String";
	private static final String INT_VALUE_INDEX_TYPE = "Int";
	private static final String LONG_VALUE_INDEX_TYPE = "Long";
	private static final String FLOAT_VALUE_INDEX_TYPE = "Float";
	private static final String DOUBLE_VALUE_INDEX_TYPE = "Double";
	private static final String DATE_VALUE_INDEX_TYPE = "Date";
	private static final String DATE_TIME_VALUE_INDEX_TYPE = "Date Time";
	private static final String DAY_TIME_DURATION_VALUE_INDEX_TYPE = "Day Time Duration";
	private static final String YEAR_MONTH_DURATION_VALUE_INDEX_TYPE = "Year Month Duration";
	
	public MinetraSubPathDialog(final String title,
			final MinetraMultiPathIndexConfigurationIf configuration,
			final SubPathsPanel.SubPathsTableModel dataModel) {
		super(title);
		this.add = true;
		this.configuration = configuration;
		this.dataModel = dataModel;
		// subpath stays null here, so buildFieldsPanel skips the prefill and the dialog opens
		// blank.
		this.position = -1;
	}

	public MinetraSubPathDialog(final String title,
			final Pair<String, MinetraSubPathIf> pair,
			final MinetraMultiPathIndexConfigurationIf configuration,
			final SubPathsPanel.SubPathsTableModel dataModel, final int pos) {
		super(title);
		this.add = false;
		this.position = pos;
		this.xpath = pair.first;
		this.configuration = configuration;
		this.dataModel = dataModel;
		// If pair.second is null, the prefill is skipped just as in add mode.
		this.subpath = pair.second;
	}

	private JLabel getLabel(final String label) {
		return new JLabel(label);
	}

	@Override
	protected JPanel buildFieldsPanel() {
		final JPanel editPanel = new JPanel(new FormLayout());
		final JPanel checkBoxPanel = new JPanel(new StackLayout());
		editPanel.add(getLabel("XPath"));
		xpathField = new JTextField(30);
		editPanel.add(xpathField);
		editPanel.add(new JLabel("Set value type:"));
		optValueIndexTypeCombo = new JComboBox();
		editPanel.add(optValueIndexTypeCombo);
		// Items appear in call order, so 1536 is listed before 1280. Each code must match a case
		// in getValueIndexTypeName, or building the panel throws.
		optValueIndexTypeCombo
				.addItem(getValueIndexTypeName(0));
		optValueIndexTypeCombo.addItem(getValueIndexTypeName(256));
		optValueIndexTypeCombo.addItem(getValueIndexTypeName(512));
		optValueIndexTypeCombo.addItem(getValueIndexTypeName(768));
		optValueIndexTypeCombo.addItem(getValueIndexTypeName(1024));
		optValueIndexTypeCombo.addItem(getValueIndexTypeName(1536));
		optValueIndexTypeCombo.addItem(getValueIndexTypeName(1280));

		editPanel.add(new JLabel("Set score boost (float):"));
		boostValue = new JTextField(10);
		editPanel.add(boostValue);

		supportValueComparison = new JCheckBox("Value comparison");
		checkBoxPanel.add(supportValueComparison);

		supportTokenizedTextSearch = new JCheckBox("Full Text searching");
		checkBoxPanel.add(supportTokenizedTextSearch);

		supportLeadingWildcardSearch = new JCheckBox(
				"Leading wildcard search");
		checkBoxPanel.add(supportLeadingWildcardSearch);

		supportIncludeDescendants = new JCheckBox("Include descendants' text");
		checkBoxPanel.add(supportIncludeDescendants);

		// Ticking full text search also ticks include descendants. Unticking it leaves include
		// descendants as it is.
		final ActionListener listener = new LinkedCheckBoxListener(
				supportIncludeDescendants);

		supportTokenizedTextSearch.addActionListener(listener);

		supportStartEndMarkers = new JCheckBox("Start End markers");
		checkBoxPanel.add(supportStartEndMarkers);

		supportReturnTokens = new JCheckBox("Support returning path contents");
		checkBoxPanel.add(supportReturnTokens);

		supportCompressedFields = new JCheckBox("Compress fields");
		checkBoxPanel.add(supportCompressedFields);

		supportRepeatingElements = new JCheckBox("Enumerate repeating elements");
		checkBoxPanel.add(supportRepeatingElements);

		supportSortable = new JCheckBox("Sortable fields");
		checkBoxPanel.add(supportSortable);

		// Edit mode only: copies the stored type, boost and each option back into the matching
		// widget.
		if (subpath != null) {
			xpathField.setText(xpath);
			optValueIndexTypeCombo.setSelectedItem(getValueIndexTypeName(subpath.getType()));
			// Float.toString writes for example 1.5f as "1.5", which Float.parseFloat in
			// performAction reads back as the same value.
			boostValue.setText(Float.toString(subpath.getScoreBoost()));
			final Set<SubPathOptions> options = subpath.getOptions();
			supportValueComparison.setSelected(options
					.contains(SubPathOptions.VALUE_COMPARISON));
			supportTokenizedTextSearch.setSelected(options
					.contains(SubPathOptions.FULL_TEXT_SEARCH));
			supportRepeatingElements.setSelected(options
					.contains(SubPathOptions.ENUMERATE_REPEATING_ELEMENTS));
			supportLeadingWildcardSearch.setSelected(options
					.contains(SubPathOptions.LEADING_WILDCARD));
			supportReturnTokens.setSelected(options
					.contains(SubPathOptions.RETURNING_CONTENTS));
			supportCompressedFields.setSelected(options
					.contains(SubPathOptions.COMPRESS));
			supportStartEndMarkers.setSelected(options
					.contains(SubPathOptions.START_END_MARKERS));
			supportIncludeDescendants.setSelected(options
					.contains(SubPathOptions.INCLUDE_DESCENDANTS));
			supportSortable.setSelected(options
					.contains(SubPathOptions.SORTABLE));
		}
		// Text fields and combo go at the top, check boxes below.
		final JPanel fieldsPanel = new JPanel(new BorderLayout());
		fieldsPanel.add(editPanel, BorderLayout.NORTH);
		fieldsPanel.add(checkBoxPanel, BorderLayout.SOUTH);
		return fieldsPanel;
	}
	

	/**
	 * Selects the given check box whenever the source check box gets selected.
	 */
	private static class LinkedCheckBoxListener implements ActionListener {
		private final JCheckBox box;

		public LinkedCheckBoxListener(final JCheckBox box) {
			super();
			this.box = box;
		}

		/**
		 * The cast assumes the listener is only attached to check boxes; a deselect event does
		 * nothing.
		 */
		public void actionPerformed(final ActionEvent e) {
			final JCheckBox source = (JCheckBox) e.getSource();
			if (source.isSelected()) {
				box.setSelected(true);
			}

		}
	}

	/**
	 * Public and static, so other panes can show the same name for a code. A code matching no case
	 * falls out of the switch and throws a RuntimeException.
	 */
	public static String getValueIndexTypeName(final int valueIndexType) {
		switch (valueIndexType) {
		case MinetraIndexIf.TYPE_STRING:
			return STRING_VALUE_INDEX_TYPE;
		case MinetraIndexIf.TYPE_INT:
			return INT_VALUE_INDEX_TYPE;
		case MinetraIndexIf.TYPE_LONG:
			return LONG_VALUE_INDEX_TYPE;
		case MinetraIndexIf.TYPE_FLOAT:
			return FLOAT_VALUE_INDEX_TYPE;
		case MinetraIndexIf.TYPE_DOUBLE:
			return DOUBLE_VALUE_INDEX_TYPE;
		case MinetraIndexIf.TYPE_DATE_TIME:
			return DATE_TIME_VALUE_INDEX_TYPE;
		case MinetraIndexIf.TYPE_DATE:
			return DATE_VALUE_INDEX_TYPE;
		case MinetraIndexIf.TYPE_YEAR_MONTH_DURATION:
			return YEAR_MONTH_DURATION_VALUE_INDEX_TYPE;
		case MinetraIndexIf.TYPE_DAY_TIME_DURATION:
			return DAY_TIME_DURATION_VALUE_INDEX_TYPE;
		}
		// should never happen
		throw new RuntimeException("Unknown value type");
	}
	
	/**
	 * Reverse of getValueIndexTypeName, by display name. For example "Date Time" returns 1280. A
	 * name matching nothing returns -1, which performAction reports as an error.
	 */
	private static short getValueIndexType(String valueIndexTypeName){
		if (valueIndexTypeName.equals(STRING_VALUE_INDEX_TYPE)) {
			return 0;
		} else if (valueIndexTypeName.equals(INT_VALUE_INDEX_TYPE)) {
			return 256;
		} else if (valueIndexTypeName.equals(LONG_VALUE_INDEX_TYPE)) {
			return 512;
		} else if (valueIndexTypeName.equals(FLOAT_VALUE_INDEX_TYPE)) {
			return 768;
		} else if (valueIndexTypeName.equals(DOUBLE_VALUE_INDEX_TYPE)) {
			return 1024;
		} else if (valueIndexTypeName.equals(DATE_VALUE_INDEX_TYPE)) {
			return 1536;
		} else if (valueIndexTypeName.equals(DATE_TIME_VALUE_INDEX_TYPE)) {
			return 1280;
		} else if (valueIndexTypeName.equals(DAY_TIME_DURATION_VALUE_INDEX_TYPE)) {
			return 3584;
		} else if (valueIndexTypeName.equals(YEAR_MONTH_DURATION_VALUE_INDEX_TYPE)) {
			return 3328;
		} 
		return -1;		
	}

	@Override
	protected boolean performAction() throws Exception {
		// Builds a new sub-path rather than changing the stored one; in edit mode the new one
		// replaces the old row.
		final String path = xpathField.getText();
		final MinetraSubPathIf newSubpath = configuration
				.createSubPathIfInstance();
		// Blank text leaves the boost as createSubPathIfInstance set it. Text such as "2" becomes
		// 2.0f, while non-numeric text throws NumberFormatException out of performAction.
		if (!boostValue.getText().isEmpty()) {
			newSubpath.setScoreBoost(Float.parseFloat(boostValue.getText()));
		}
		final Set<SubPathOptions> options = newSubpath.getOptions();
		setCheckBoxOption(supportTokenizedTextSearch, SubPathOptions.FULL_TEXT_SEARCH, options);
		// Leading wildcard is only recorded together with full text search, so ticking it alone
		// has no effect.
		if (supportTokenizedTextSearch.isSelected()) {
			setCheckBoxOption(supportLeadingWildcardSearch, SubPathOptions.LEADING_WILDCARD, options);
		}
		setCheckBoxOption(supportRepeatingElements, SubPathOptions.ENUMERATE_REPEATING_ELEMENTS, options);
		setCheckBoxOption(supportReturnTokens, SubPathOptions.RETURNING_CONTENTS, options);
		setCheckBoxOption(supportCompressedFields, SubPathOptions.COMPRESS, options);
		setCheckBoxOption(supportValueComparison, SubPathOptions.VALUE_COMPARISON, options);
		setCheckBoxOption(supportIncludeDescendants, SubPathOptions.INCLUDE_DESCENDANTS, options);
		setCheckBoxOption(supportStartEndMarkers, SubPathOptions.START_END_MARKERS, options);
		setCheckBoxOption(supportSortable, SubPathOptions.SORTABLE, options);
		// The type is checked before the path, so an unknown type is reported even when the path
		// is empty.
		int byteType = getValueIndexType((String) optValueIndexTypeCombo.getSelectedItem());
		if (byteType == -1) {
			JOptionPane.showMessageDialog(this, "Unknown type for indexing: " + optValueIndexTypeCombo.getSelectedItem(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		newSubpath.setType(byteType);

		// Only the exact empty string is rejected; a path of spaces passes.
		if (path != null && !"".equals(path)) {
			// Add mode: any existing path is rejected. Edit mode: the path is rejected only when
			// it differs from the path in the edited row. Editing row 2 "/a/b" and keeping "/a/b"
			// passes, but changing it to an existing "/a/c" fails.
			if (dataModel.checkExistence(path)) {
				boolean failEdit = false;
				if (!add) {
					final Pair<String, MinetraSubPathIf> existing = dataModel
							.getSubPath(position);
					if (!path.equals(existing.first)) {
						failEdit = true;
					}
				}
				if (add || failEdit) {
					JOptionPane.showMessageDialog(
							this,
							"Cannot have configured the same xpath twice: "
									+ path, "Error",
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			final Pair<String, MinetraSubPathIf> pair = new Pair<>(path, newSubpath);
			if (add) {
				dataModel.addRow(pair);
			} else {
				dataModel.replaceRow(pair, position);
			}
			return true;
		} else {
			JOptionPane
					.showMessageDialog(this,
							"Cannot have an empty xpath!", "Error",
							JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * Only adds to the set. An unticked box leaves the set as createSubPathIfInstance returned it.
	 */
	private void setCheckBoxOption(JCheckBox checkBox, SubPathOptions optionValue, Set<SubPathOptions> options){
		if (checkBox.isSelected()) {
			options.add(optionValue);
		}
	}
}
