/*
 * Lets the user add sub-paths to an existing multi-path index. A SubPathsPanel in add-only mode
 * shows the index's current configuration, and OK asks that panel to add all the new paths. The
 * panel is built on the first execute and reused on later showings.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.panes.SubPathsPanel;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The index dialog of the admin client: the sub-paths of a multi-path index, to which sub-paths
 * are added (edited in a sub-path dialog); OK adds the new ones to the index.
 */
public final class MinetraIndexDialog extends MinetraDialog {
    private static final long serialVersionUID = 1L;

    /**
     * What an index dialog is opened for. When sub-paths are added to an existing index, its
     * configured sub-paths may not be removed.
     */
    public enum IndexDialogType {
        ADD_SUBPATHS_TO_INDEX
    }

    private final MinetraMultiPathIndexIf index;
    private SubPathsPanel subPathsPanel;

    public MinetraIndexDialog(MinetraMultiPathIndexIf index) {
        super("Add sub-paths to index " + index.getName());
        this.index = index;
    }

    @Override
    protected JPanel buildFieldsPanel() {
        subPathsPanel = new SubPathsPanel(IndexDialogType.ADD_SUBPATHS_TO_INDEX);
        // The index's configuration is cast to the external-index type that SubPathsPanel takes. A
        // configuration of another type throws ClassCastException when the dialog is first built.
        subPathsPanel.setConfiguration((MinetraExternalIndexConfigurationIf) index.getMultiPathIndexConfiguration());
        JPanel fieldsPanel = new JPanel(new BorderLayout());
        fieldsPanel.add(subPathsPanel, BorderLayout.CENTER);
        return fieldsPanel;
    }

    @Override
    protected boolean performAction() {
        // A runtime exception from the panel reaches performOk, which shows it and keeps the
        // dialog open. Otherwise the dialog closes once the paths are added.
        subPathsPanel.addAllPaths();
        return true;
    }
}
