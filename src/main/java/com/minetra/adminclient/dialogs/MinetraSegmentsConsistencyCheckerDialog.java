package com.minetra.adminclient.dialogs;

import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * Dialog for starting a consistency check on all segments of the database.
 */
public final class MinetraSegmentsConsistencyCheckerDialog extends MinetraAbstractSegmentConsistencyCheckerDialog {
  private static final long serialVersionUID = 2490510670458864404L;

  /**
   * Creates a dialog for checking all segments for consistency.
   * 
   * @param title the title of the dialog.
   * @param session the session to use in this dialog.
   */
  MinetraSegmentsConsistencyCheckerDialog(final String title, final MinetraSessionIf session) {
    super(title, session);
  }

  @Override
  void performConsistencyCheck(final MinetraBasicConsistencyCheckerIf.DatabaseCheckOptions option) {
    // The check options are not used. Every segment of the session's database is checked in turn.
    // With no segments, no check runs.
    IterableIterator<? extends MinetraSegmentIf> segments = getSession().getDatabase().getSegments();
    for (MinetraSegmentIf segment : segments) {
      getChecker().checkSegmentConsistency(segment);
    }
  }
}
