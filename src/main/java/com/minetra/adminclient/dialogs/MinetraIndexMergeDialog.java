/*
 * Base of dialogs that run one operation on a chosen merge task of a multi-path index, inside the
 * session of whoever opens them. The fields panel is a one-row grid: a label built from
 * getOperationName, then a combo of every TaskType value. OK passes the selected type to
 * performTriggerOperation and then closes the dialog.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the dialogs that apply an operation to one merge task of a multi-path index: the user
 * picks the task type, and OK hands it to {@link #performTriggerOperation}.
 */
abstract class MinetraIndexMergeDialog extends MinetraTransactedDialog {
    private static final long serialVersionUID = 1L;

    private final MinetraMultiPathIndexIf index;
    private JComboBox<MinetraMultiPathIndexIf.TaskType> taskTypeBox;

    protected MinetraIndexMergeDialog(String title, MinetraSessionIf session, MinetraMultiPathIndexIf index) {
        super(title, session);
        this.index = index;
    }

    protected MinetraMultiPathIndexIf getIndex() {
        return index;
    }

    /**
     * Applies the operation of this dialog to the task of the given type.
     */
    protected abstract void performTriggerOperation(MinetraMultiPathIndexIf.TaskType taskType);

    /**
     * The name of the operation, shown before the task choice.
     */
    protected abstract String getOperationName();

    @Override
    protected JPanel buildFieldsPanel() {
        JPanel fieldsPanel = new JPanel();
        setGridPanel(fieldsPanel);
        // The combo lists every TaskType value and selects the first by default, so a type is
        // already chosen when OK is pressed.
        taskTypeBox = new JComboBox<MinetraMultiPathIndexIf.TaskType>(MinetraMultiPathIndexIf.TaskType.values());
        addToGrid(true, new JLabel(getOperationName() + " task:"));
        addToGrid(false, taskTypeBox);
        return fieldsPanel;
    }

    @Override
    protected boolean performAction() throws Exception {
        // An exception from the operation skips the return and reaches performOk, which shows it
        // and leaves the dialog open.
        performTriggerOperation((MinetraMultiPathIndexIf.TaskType) taskTypeBox.getSelectedItem());
        return true;
    }
}
