/*
 * Asks the user which bootstrap file or URL to connect with, offering an editable combo box of
 * recently used paths and a file browser. The recent list lives in the admin properties under
 * numbered keys, and addPathToAdminProperties rewrites it with the chosen path first.
 * showBootstrapDialog runs the modal dialog, and performAction copies the trimmed editor text into
 * path. That value is returned only when execute reports acceptance.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.AdminMainFrame;
import com.minetra.adminclient.AdminProperties;
import com.minetra.adminclient.layouts.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The login dialog of the admin client: asks for the bootstrap file (or minetra:// URL) of the
 * federation to connect to, offering the ones used before.
 */
public class MinetraBootstrapDialog extends MinetraDialog {
    private static final long serialVersionUID = 1L;

    private static final String CURRENT = "com.minetra.adminclient.bootstrap";
    /**
     * Prefix of the numbered recent-path keys: slot 0 is CURRENT + ".0", so the slots never clash
     * with the CURRENT key itself.
     */
    private static final String RECENT = "com.minetra.adminclient.bootstrap.";
    private static final int RECENT_COUNT = 10;

    private JComboBox<String> pathField;
    private String path;

    private MinetraBootstrapDialog() {
        super("Connect to federation");
    }

    /**
     * Shows the dialog.
     *
     * @return the bootstrap path chosen, or null when the dialog was cancelled
     */
    public static String showBootstrapDialog() {
        MinetraBootstrapDialog dialog = new MinetraBootstrapDialog();
        // path is set only by performAction, so it is read only when execute returned 0.
        return dialog.execute() == 0 ? dialog.path : null;
    }

    /**
     * Remembers the path as the current bootstrap and first among those used before.
     */
    public static void addPathToAdminProperties(String bootstrapPath) {
        List<String> paths = getRecentPaths();
        // Move to front: an existing entry is removed and then reinserted at index 0. With recent
        // [a, b, c], choosing b writes b, a, c to slots 0 to 2, and choosing a new d writes d, a,
        // b, c. Only the first RECENT_COUNT entries are written.
        paths.remove(bootstrapPath);
        paths.add(0, bootstrapPath);
        for (int i = 0; i < paths.size() && i < RECENT_COUNT; i++) {
            AdminProperties.setProperty(RECENT + i, paths.get(i));
        }
        AdminProperties.setProperty(CURRENT, bootstrapPath);
    }

    private static List<String> getRecentPaths() {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < RECENT_COUNT; i++) {
            String p = AdminProperties.getProperty(RECENT + i);
            // Empty slots and repeated values are skipped, so the list holds at most RECENT_COUNT
            // distinct paths in slot order.
            if (p != null && !paths.contains(p)) {
                paths.add(p);
            }
        }
        return paths;
    }

    @Override
    protected JPanel buildFieldsPanel() {
        JPanel panel = new JPanel(new FormLayout());
        pathField = new JComboBox<String>(getRecentPaths().toArray(new String[0]));
        pathField.setEditable(true);
        // The path of the current connection is preselected even if it is not in the recent list,
        // because an editable combo shows any item in its editor.
        String current = AdminMainFrame.getCurrentBootstrapPath();
        if (current != null) {
            pathField.setSelectedItem(current);
        }
        setPreferredWidthOf(pathField, 400);
        panel.add(new JLabel("Bootstrap file or URL:"));
        panel.add(pathField);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                EFileChooser chooser = new EFileChooser("Choose a bootstrap file");
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                if (chooser.showOpenDialog(MinetraBootstrapDialog.this) == JFileChooser.APPROVE_OPTION) {
                    File file = chooser.getSelectedFile();
                    // A chosen file replaces the combo text with its absolute path. Cancelling the
                    // chooser leaves the text as it was.
                    pathField.setSelectedItem(file.getAbsolutePath());
                }
            }
        });
        // FormLayout pairs components in twos, so this empty label fills the label column and puts
        // Browse in the field column of a second row.
        panel.add(new JLabel());
        panel.add(browse);
        return panel;
    }

    @Override
    protected boolean fieldsAreValid() {
        // Reads the editor rather than getSelectedItem, so text typed but not yet committed with
        // Enter is what gets checked and used.
        Object selected = pathField.getEditor().getItem();
        return checkField(pathField, selected != null && selected.toString().trim().length() > 0, "Please give a bootstrap file or URL.");
    }

    @Override
    protected boolean performAction() {
        path = pathField.getEditor().getItem().toString().trim();
        return true;
    }
}
