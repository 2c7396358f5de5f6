/*
 * Shows a table of metadata read from backup files found at a file or folder the user picks. The
 * refresh action checks the typed location and passes it to refreshTableContents, which walks it,
 * opens each file, asks the federation factory for its backup info and swaps the collected rows
 * into backupInfoList, the list the table model reads from. The top folder is always listed, and
 * deeper folders are entered only when the subfolders box is ticked. The grid helpers share one
 * GridBagConstraints cursor, so setGridPanel must run before any addToGrid call. The constructor
 * only sets the title, and showBackupInfo builds and shows the window.
 */
package com.minetra.adminclient;

import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.util.Pair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Frame that shows information about the backups in a folder or file.
 */
final class BackupManagementFrame extends JFrame {

    /**
     * Header texts indexed by column; must stay in the same order and length as COLUMN_CLASSES and
     * the cases of getValueAt.
     */
    private static final String[] COLUMN_NAMES = { "File name", "Backup type",
            "Creation time", "Database name", "Excluded libraries",
            "Included libraries", "Checkpoint LSN", "Description" };

    /**
     * Per-column value types returned by getColumnClass, which JTable uses to pick its default
     * renderer, so the Date and Long entries must match what getValueAt returns for columns 2 and
     * 6.
     */
    private static final Class<?>[] COLUMN_CLASSES = { String.class,
            String.class, Date.class, String.class, String.class,
            String.class, Long.class, String.class };

    /**
     * Action for refreshing the contents of the Table.
     */
    private final Action refreshAction = new MinetraAction("Refresh") {
        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            // Trimmed so that input made only of spaces counts as empty and is rejected below.
            String backupLocation = backupLocationField.getText()
                    .trim();
            if ("".equals(backupLocation)) {
                MinetraMessageDialog.showErrorMessage(BackupManagementFrame.this,
                        "Please input folder or file of backup");
                return;
            }
            File backupLocationFile = new File(backupLocation);
            // A missing path is reported here instead of being walked, so the table keeps its
            // previous rows.
            if (!backupLocationFile.exists()) {
                MinetraMessageDialog.showErrorMessage(BackupManagementFrame.this,
                        "The specified folder or file of backup doesn't exist!");
                return;
            }
            refreshTableContents(backupLocationFile);
        }
    };

    /**
     * Action for closing the frame.
     */
    private final Action closeAction = new MinetraAction("Close", KeyEvent.VK_C) {
        @Override
        protected void minetraActionPerformed(ActionEvent e) {
            BackupManagementFrame.this.dispose();
        }
    };

    /**
     * Starts as an empty list so the table shows zero rows before the first refresh; it is
     * replaced as a whole on each successful refresh, never changed in place.
     */
    private List<Pair<String, MinetraBackupInfoIf>> backupInfoList = Collections
            .emptyList();

    private JTable backupInfoTable;

    private final AbstractTableModel tableModel = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return backupInfoList.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return COLUMN_CLASSES[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 is the absolute file path stored with each pair; the other columns read
            // fields of the backup info, and column 1 shows the backup type in lower case.
            switch (column) {
            case 0:
                return backupInfoList.get(row).getFirst();

            case 1:
                return backupInfoList.get(row).getSecond().getBackupType()
                        .toString().toLowerCase();

            case 2:
                return backupInfoList.get(row).getSecond().getCreationTime();

            case 3:
                return backupInfoList.get(row).getSecond().getDatabase();

            case 4:
                return backupInfoList.get(row).getSecond().getExcludedLibraries();

            case 5:
                return backupInfoList.get(row).getSecond().getIncludedLibraries();

            case 6:
                return backupInfoList.get(row).getSecond().getBackupLSN();

            case 7:
                return backupInfoList.get(row).getSecond().getDescription();

            default:
                return null;
            }
        }
    };

    private JTextField backupLocationField;

    private JCheckBox subfoldersOption;

    private GridBagConstraints gridBagConstraints;

    private JPanel gridPanel;

    /*
     * Methods to build the Graphical UI of the frame
     */

    /**
     * Creates the backup management frame.
     */
    BackupManagementFrame() {
        super("Backup management");

    }

    /**
     * Builds the whole UI here rather than in the constructor, then packs it, centres it on the
     * parent and shows it.
     */
    void showBackupInfo(Component parent) {
        // Set the correct defaultCloseOperation for this window.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JComponent contentPane = (JComponent) getContentPane();

        // Close window on ESCAPE.
        Object key = closeAction.getValue(Action.NAME);
        InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The close action's name is the key shared by the input map and the action map, which
        // binds the Escape key to closeAction while focus is anywhere inside the content pane.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
        ActionMap actionMap = contentPane.getActionMap();
        actionMap.put(key, closeAction);

        setIconImage(MinetraResourceFactory.getImageXSmall());

        JPanel backupPanel = new JPanel(new BorderLayout());
        backupPanel.add(createBackupHeaderPanel(), BorderLayout.NORTH);

        // Create the backup info table
        backupInfoTable = createTable();
        JScrollPane scrollpane = new JScrollPane(backupInfoTable);
        backupPanel.add(scrollpane, BorderLayout.CENTER);

        contentPane.add(backupPanel, BorderLayout.CENTER);
        contentPane.add(createButtonbar(), BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /**
     * Creates a Table of backups.
     *
     * @return the newly created table
     */
    private JTable createTable() {
        JTable table = new JTable(tableModel);
        // Rows are display only; not focusable keeps keyboard focus, and so the Escape binding, on
        // the fields and buttons.
        table.setFocusable(false);
        return table;
    }

    private JPanel createBackupHeaderPanel() {
        JPanel fieldsPanel = new JPanel();
        // Must come before the addToGrid calls below, which use the panel and constraints it sets
        // up.
        setGridPanel(fieldsPanel);

        backupLocationField = new JTextField();
        AdminUtils.setPreferredWidthOf(backupLocationField, 300);
        subfoldersOption = new JCheckBox("Include subfolders");

        JButton browseButton = new JButton("Browse");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AdminUtils.browseFile(BackupManagementFrame.this,
                        backupLocationField, JFileChooser.FILES_AND_DIRECTORIES);
            }
        });

        JButton refreshButton = new JButton(refreshAction);

        // Starting from gridx -1 and gridy 0, the new-row call puts the label at column 0, row 1,
        // and each later call moves one column right, so the field, browse button, checkbox and
        // refresh button land in columns 1 to 4.
        addToGrid(true, new JLabel("Folder or file name of backup:"));
        addToGrid(false, backupLocationField);
        addToGrid(false, browseButton);
        addToGrid(false, subfoldersOption);
        addToGrid(false, refreshButton);

        return fieldsPanel;
    }

    /**
     * Creates the button bar with the close button.
     * 
     * @return the buttonbar as a {@link JPanel}
     */
    private JPanel createButtonbar() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton closeButton = new JButton(closeAction);
        panel.add(closeButton);

        return panel;
    }

    private void refreshTableContents(File locationFile) {
        try {
            // Rows are collected into a new list and assigned only after the walk finishes, so an
            // IOException partway keeps the old rows and shows the error instead.
            List<Pair<String, MinetraBackupInfoIf>> tempList = new ArrayList<>();
            fillInBackupInfoList(locationFile, tempList, true);
            backupInfoList = tempList;
            tableModel.fireTableDataChanged();
        } catch (Exception ex) {
            MinetraMessageDialog.showException(this, ex);
        }
    }

    private void fillInBackupInfoList(File locationFile,
            List<Pair<String, MinetraBackupInfoIf>> list, boolean isTop) throws IOException {
        // A plain file becomes one row keyed by its absolute path; a folder is only descended when
        // it is the chosen location itself or the subfolders option is ticked.
        if (locationFile.isFile()) {
            MinetraBackupInfoIf backupInfo = getBackupInfo(locationFile);
            Pair<String, MinetraBackupInfoIf> pair = Pair.of(
                    locationFile.getAbsolutePath(), backupInfo);
            list.add(pair);
        } else if (isTop || subfoldersOption.isSelected()) {
            for (File file : locationFile.listFiles()) {
                // Children are passed with isTop false, so files directly in the chosen folder are
                // always added while nested folders depend on the checkbox.
                fillInBackupInfoList(file, list, false);
            }
        }
    }

    private MinetraBackupInfoIf getBackupInfo(File file)
            throws IOException {
        FileInputStream fis = null;
        try {
            // The backup info is read from the file's channel, and the finally block closes the
            // stream whether reading succeeds or throws.
            fis = new FileInputStream(file);
            return MinetraDriverFactory.getFederationFactory().getBackupInfo(
                    fis.getChannel());
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Disposes this frame.
     */
    void disposeFrameOnExit() {
        dispose();
    }

    protected void setGridPanel(JPanel panel) {
        gridPanel = panel;
        gridPanel.setLayout(new GridBagLayout());

        // gridx starts at -1 so the first same-row add lands in column 0; gridy starts at 0 so the
        // first new-row add lands in row 1.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets.top = 5;
        gridBagConstraints.insets.left = 5;
        gridBagConstraints.gridx = -1;
        gridBagConstraints.gridy = 0;
    }

    /**
     * A new row resets gridx to 0 and moves gridy down one; otherwise the component goes one
     * column right in the current row.
     */
    protected void addToGrid(boolean newRow, Component c) {
        if (newRow) {
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy++;
        } else {
            gridBagConstraints.gridx++;
        }
        gridPanel.add(c, gridBagConstraints);
    }

    protected void addToGrid(boolean newRow, Component c, int gridWidth) {
        // The span applies to this one component only and is set back to 1, so later cells take a
        // single column again.
        gridBagConstraints.gridwidth = gridWidth;
        addToGrid(newRow, c);
        gridBagConstraints.gridwidth = 1;
    }
}
