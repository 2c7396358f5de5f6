package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexIf;

/**
 * Dialog to run a index Merge Tasks
 */
public class MinetraRunIndexMergeTaskDialog extends MinetraIndexMergeDialog {
  /**
   * Constructs a new <code>MinetraRunIndexMergeTaskDialog</code>.
   * 
   * @param session The session.
   * @param index The index.
   */
  public MinetraRunIndexMergeTaskDialog(final MinetraSessionIf session, final MinetraMultiPathIndexIf index) {
    super("Run index merge", session, index);
  }

  /**
   * The task type comes from the dialog and is started on the index given at construction.
   */
  @Override
  protected void performTriggerOperation(MinetraMultiPathIndexIf.TaskType taskType) {
    getIndex().triggerTask(taskType);
  }

  @Override
  protected String getOperationName() {
    return "Run";
  }
}
