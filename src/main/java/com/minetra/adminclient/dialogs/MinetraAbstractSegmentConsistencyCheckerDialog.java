/*
 * Base for the consistency-checker dialogs that act on segments: it fills the parent dialog's
 * three checkbox hooks so the dialog shows one "segment admin structures" checkbox, adds it to the
 * fields panel and ticks it by default.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraSessionIf;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class MinetraAbstractSegmentConsistencyCheckerDialog extends MinetraBasicConsistencyCheckerDialog
{
    MinetraAbstractSegmentConsistencyCheckerDialog(String title, MinetraSessionIf sess)
    {
        super(title, sess);
    }

    @Override
    void addCheckBoxes(JPanel fieldsPanel)
    {
        fieldsPanel.add(getCheckSegmentsAdminStructures());
    }

    @Override
    void createCheckBoxes()
    {
        setCheckSegmentsAdminStructures(new JCheckBox("check segment(s) admin structures"));
    }

    @Override
    void setSpecificFields()
    {
        getCheckSegmentsAdminStructures().setSelected(true);
    }
}
