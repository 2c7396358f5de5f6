/*
 * Base for a Swing dialog that runs a clean operation supplied by a subclass and shows the names
 * of the deleted segments in a read-only report. buildFieldsPanel creates the report area in a
 * titled scroll pane. buildButtonPanel relabels the inherited buttons to Clean and Close.
 * performAction runs performCleanAction and writes its result into the report.
 */
package com.minetra.adminclient.dialogs;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraMouseListener;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.plaf.BorderUIResource;

public abstract class MinetraBaseCleanDialog extends MinetraTransactedDialog
{
	/**
	 * Created only in buildFieldsPanel, so setFields and performAction depend on that method
	 * having run first.
	 */
	private JTextArea cleanOutput;

	protected MinetraBaseCleanDialog(String title, MinetraSessionIf session)
	{
		super(title,session);
	}
	
	protected JPanel buildFieldsPanel()
	{
		JPanel fieldsPanel=new JPanel(new BorderLayout());
		
		cleanOutput = new JTextArea(10,65);
		cleanOutput.setMargin(new Insets(5,5,5,5));
		cleanOutput.addMouseListener(
				new MinetraMouseListener()
				{
					// Right-click menu whose Copy entry copies the current selection in the report
					// to the clipboard.
					public void popupRequested(MouseEvent e)
					{
						JPopupMenu popupMenu = new JPopupMenu("Edit");
						popupMenu.add(new MinetraAction("Copy")
						{
							private static final long serialVersionUID = 89797879L;
							public void minetraActionPerformed(ActionEvent e)
							{
								cleanOutput.copy();
							}
						});
						popupMenu.show(cleanOutput, e.getX(), e.getY());
					}
				});
		JScrollPane scrollPane = new JScrollPane(cleanOutput);
		scrollPane.setBorder(new BorderUIResource.TitledBorderUIResource("Clean report"));
		fieldsPanel.add(scrollPane,BorderLayout.CENTER);
		return fieldsPanel;
	}
	
	protected JPanel buildButtonPanel()
	{
		JPanel buttonPanel = super.buildButtonPanel();

		// The Clean action only delegates to performOk.
		setOkAction(new MinetraAction("Clean")
		{
			private static final long serialVersionUID = -4826926063584088922L;

			public void minetraActionPerformed(ActionEvent e) throws Exception
			{
				performOk();
			}
		});
		getOkButton().setText("Clean");
		getCancelButton().setText("Close");

		return buttonPanel;
	}
	
	public void setFields()
	{
		cleanOutput.setEditable(false);
	}
	
	/**
	 * setText discards any earlier report, so an empty collection leaves just the header line.
	 */
	protected boolean performAction() throws Exception
	{
		Collection<String> deletedSegments=performCleanAction();
		
		cleanOutput.setText("Segments deleted during clean operation:");
		for(String deletedSegment:deletedSegments)
		{
			cleanOutput.append("\n" + deletedSegment);
		}
		
		return false;
	}

	/**
	 * Each returned string is appended on its own line; a null return makes the loop in
	 * performAction throw NullPointerException.
	 */
	abstract protected Collection<String> performCleanAction();
	
}
