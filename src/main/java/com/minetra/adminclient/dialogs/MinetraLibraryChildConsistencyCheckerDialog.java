/*
 * Sets up the consistency-check base dialog for one library or document. It offers only the index,
 * basic-index and DOM-node checks and runs each chosen option against the child given at
 * construction.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Dialog for starting a consistency check on a library or document: its indexes and DOM nodes.
 */
public final class MinetraLibraryChildConsistencyCheckerDialog extends MinetraBasicConsistencyCheckerDialog {
    private static final long serialVersionUID = 1L;

    /** The library child to check. */
    private final MinetraLibraryChildIf child;

    MinetraLibraryChildConsistencyCheckerDialog(String title, MinetraSessionIf session, MinetraLibraryChildIf child) {
        super(title, session);
        this.child = child;
    }

    @Override
    void createCheckBoxes() {
        setCheckIndexes(new JCheckBox(CHECK_INDEXES));
        setCheckBasicIndexes(new JCheckBox(CHECK_BASIC_INDEXES));
        setCheckDomNodes(new JCheckBox(CHECK_DOM_NODES));
    }

    @Override
    void addCheckBoxes(JPanel checkBoxesPanel) {
        checkBoxesPanel.add(getCheckIndexes());
        checkBoxesPanel.add(getCheckBasicIndexes());
        checkBoxesPanel.add(getCheckDomNodes());
    }

    @Override
    void setSpecificFields() {
        // The index and DOM-node boxes start checked. The basic-index box is left as created, so
        // it starts unchecked.
        getCheckIndexes().setSelected(true);
        getCheckDomNodes().setSelected(true);
    }

    @Override
    void performConsistencyCheck(MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option) {
        // Each call checks this child only, for the one option it receives, wrapped in a
        // single-element set.
        getChecker().checkLibraryChildConsistency(child, EnumSet.of(option));
    }
}
