/*
 * Modal-style picker for a detached segment from which a library is attached. While the fields
 * panel is built, the session's database segments are scanned and only those in the DETACH_POINT
 * state are offered in a read-only combo box. Validation refuses to proceed when none exist, and
 * on confirmation the chosen id is stored so the static helper can return it once the dialog
 * closes.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.layouts.FormLayout;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MinetraAttachLibraryDialog extends MinetraTransactedDialog {
	private String								segmentId;
	private JComboBox<String>	segmentIdChoice;

	public MinetraAttachLibraryDialog(MinetraSessionIf session)
	{
		super("Attach a library", session);
	}

	protected JPanel buildFieldsPanel()
	{
		JPanel fieldsPanel = new JPanel(new FormLayout());

		segmentIdChoice = new JComboBox<String>();
		segmentIdChoice.setEditable(false);

		fillInSegments(getSession());

		fieldsPanel.add(new JLabel("Detached segment id:"));
		fieldsPanel.add(segmentIdChoice);

		return fieldsPanel;
	}

	/**
	 * Blocks in execute() until the dialog closes, then returns the id picked in performAction, or
	 * null when the action never ran (for example on cancel).
	 */
	public static String showAttachLibrary(MinetraSessionIf session)
	{
		MinetraAttachLibraryDialog dialog = new MinetraAttachLibraryDialog(session);
		dialog.execute();
		return dialog.segmentId;
	}

	protected boolean performAction() throws Exception
	{
		// The combo box is not editable, so the selected item is always one of the segment ids
		// added in fillInSegments.
		segmentId = (String) segmentIdChoice.getSelectedItem();
		return true;
	}

	protected boolean fieldsAreValid()
	{
		// An empty list means the database has no segment in the DETACH_POINT state, so there is
		// nothing to attach from.
		if (segmentIdChoice.getItemCount() <= 0)
		{
			MinetraMessageDialog.showErrorMessage("A segment must be provided to attach a library from.");
			return false;
		}
		return true;
	}

	private void fillInSegments(MinetraSessionIf session)
	{
		final Iterator<? extends MinetraSegmentIf> segments = session.getDatabase().getSegments();
		while (segments.hasNext())
		{
			final MinetraSegmentIf segment = segments.next();
			// Segments in any other state are skipped, so the list holds detach points only.
			if (segment.getState() == MinetraSegmentIf.SegmentState.DETACH_POINT)
			{
				segmentIdChoice.addItem(segment.getId());
			}
		}
		// Preselecting the first id means performAction gets a non-null selection whenever the
		// list is not empty.
		if (segmentIdChoice.getItemCount() > 0)
			segmentIdChoice.setSelectedIndex(0);
	}
}
