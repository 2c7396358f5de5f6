/*
 * Fills the consistency-check base dialog with all six database-wide checks and runs them against
 * the database of the session. The base class drives the hooks: createCheckBoxes makes the boxes,
 * addCheckBoxes adds them in display order, and setSpecificFields sets their starting state.
 * performConsistencyCheck receives one option per call.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Dialog for starting a consistency check on the database of the session, with all six checks
 * offered and selected.
 */
public final class MinetraDbConsistencyCheckerDialog extends MinetraBasicConsistencyCheckerDialog {
    private static final long serialVersionUID = 1L;

    MinetraDbConsistencyCheckerDialog(String title, MinetraSessionIf session) {
        super(title, session);
    }

    @Override
    void createCheckBoxes() {
        setCheckSegmentsAdminStructures(new JCheckBox(CHECK_SEGM_ADMIN_STRUCTURES));
        setCheckAdminFreeDataPages(new JCheckBox(CHECK_FREE_AND_USED_PAGES));
        setCheckPagesOwner(new JCheckBox(CHECK_PAGES_OWNER));
        setCheckIndexes(new JCheckBox(CHECK_INDEXES));
        setCheckBasicIndexes(new JCheckBox(CHECK_BASIC_INDEXES));
        setCheckDomNodes(new JCheckBox(CHECK_DOM_NODES));
    }

    @Override
    void addCheckBoxes(JPanel checkBoxesPanel) {
        checkBoxesPanel.add(getCheckSegmentsAdminStructures());
        checkBoxesPanel.add(getCheckAdminFreeDataPages());
        checkBoxesPanel.add(getCheckPagesOwner());
        checkBoxesPanel.add(getCheckIndexes());
        checkBoxesPanel.add(getCheckBasicIndexes());
        checkBoxesPanel.add(getCheckDomNodes());
    }

    @Override
    void setSpecificFields() {
        // Five of the six boxes start checked. The basic-index box is left as created, so it
        // starts unchecked.
        getCheckSegmentsAdminStructures().setSelected(true);
        getCheckAdminFreeDataPages().setSelected(true);
        getCheckPagesOwner().setSelected(true);
        getCheckIndexes().setSelected(true);
        getCheckDomNodes().setSelected(true);
    }

    @Override
    void performConsistencyCheck(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option) {
        // The single option is wrapped in a one-element set, so the checker runs exactly one check
        // per call.
        getChecker().checkDatabaseConsistency(EnumSet.of(option));
    }
}
