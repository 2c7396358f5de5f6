package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Dialog for starting a consistency check on a segment.
 */
public final class MinetraSegmentConsistencyCheckerDialog extends MinetraAbstractSegmentConsistencyCheckerDialog {
  /** The segment to check. */
  private final MinetraSegmentIf segment;
  private static final long serialVersionUID = 716965211780706770L;

  /**
   * Creates a dialog for checking a segment for consistency.
   * 
   * @param title the title of the dialog.
   * @param session the session to use in this dialog.
   * @param _segment the XML segment to check.
   */
  MinetraSegmentConsistencyCheckerDialog(final String title, final MinetraSessionIf session, final MinetraSegmentIf _segment) {
    super(title, session);
    segment = _segment;
  }

  @Override
  void performConsistencyCheck(final MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option) {
    // The check options are not used here. Only the one segment given at construction is checked.
    getChecker().checkSegmentConsistency(segment);
  }
}
