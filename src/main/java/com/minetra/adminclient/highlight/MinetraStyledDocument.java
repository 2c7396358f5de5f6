package com.minetra.adminclient.highlight;

import java.util.regex.Matcher;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Enables syntax highlighting for xml and/or xquery.
 */
public class MinetraStyledDocument extends DefaultStyledDocument implements UndoableEditListener{

	/**
	 * Number of characters around an edit that are re-coloured.
	 */
	private static final int REGION = 1000;
	
	/**
	 * Keywords to highlight.
	 */
	private final TokenTypes tokenTypes;
	
	/**
	 * Manages the List of undoable edit events:
	 */
	private UndoManager undoManager;
	
	/**
	 * Collects the edits of a single insert or remove operation:
	 */
	private CompoundEdit compoundEdit;
	
	/**
	 * Boolean switch thas sets the colouring of content of the document:
	 */
	private boolean highlightAllowed;
	
	/**
	 * Offset from which to colour while setText is performing, or -1 otherwise.
	 */
	private int currentSetTextOffset;

	/**
	 * Creates the MinetraStyledDocument base class:
	 * @param tt tokentypes for syntax highlighting (for XQuery or xml)
	 */
	public MinetraStyledDocument(TokenTypes tt) {
		this.highlightAllowed = true;
		this.currentSetTextOffset = -1;
		Style s = getStyle("default");
		StyleConstants.setFontFamily(s, "Monospaced");
		StyleConstants.setFontSize(s, 12);
		this.tokenTypes = tt;
		// setUndoManager must be called before the first edit, or endEdit throws
		// NullPointerException.
		addUndoableEditListener(this);
	}

	/**
	 * Passes on and stores the undoManager class:
	 * @param undoManager UndoManager object handelded by UndoManager class 
	 */
	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	/**
	 * Listens to undo able actions and notifies undoManager to store
	 */
	public void undoableEditHappened(UndoableEditEvent e) {
		
		// Outside insertString and remove, edits go straight to the manager. Inside them, the text
		// change and its recolouring are grouped, so one undo reverts both.
		if(compoundEdit==null){
			undoManager.undoableEditHappened(e);
		}
		else{
			compoundEdit.addEdit(e.getEdit());
		}
	}
	
	/**
	 * Initiates a new CompoundEdit instance:
	 */
	private void startEdit(){
		// Insert and remove do not nest. A nested call fails here when assertions are enabled.
		assert(compoundEdit == null);
		compoundEdit = new CompoundEdit();
	}
	
	/**
	 * Ends the CompoundEdit for a List:
	 */
	private void endEdit(){
		
		compoundEdit.end();
		undoManager.addEdit(compoundEdit);
		compoundEdit=null;
	}
	
	/**
	 * Enables colouring of a document:
	 * @param highlightAllowed True if colouring is allowed
	 */
	public void setHighlightAllowed(boolean highlightAllowed) {
		this.highlightAllowed = highlightAllowed;
	}

	/**
	 * Enables colouring of a document when setText is performed:
	 * @param currentlyCallingSettext True if setText is performing
	 */
	public void setTextSettingMode(boolean currentlyCallingSettext){
		
		if(currentlyCallingSettext){
			this.currentSetTextOffset = 0;
		}
		else{
			this.currentSetTextOffset = -1;
		}
	}
	
	/**
	 * Method that triggers the colouring when new string is inserted at offset:
	 */
	public void insertString(int offset, String text, AttributeSet as) throws BadLocationException {
	
		startEdit();
		
		try{
			super.insertString(offset, text, as);
			
			if(this.currentSetTextOffset == -1){
				// Recolours REGION characters on each side. Inserting 5 characters at 3000 gives
				// 2000..4005 before widening to tag bounds.
				highlightSyntax(offset - REGION, offset + text.length() + REGION);
			}
			else{
				// In setText mode, colouring runs from where the previous insert stopped to the
				// end, then advances the offset. Each insert therefore colours only its new tail.
				highlightSyntax(this.currentSetTextOffset, this.getLength());
				this.currentSetTextOffset = this.getLength();
			}
			
		}finally{
			// Runs even when the insert throws, so compoundEdit is cleared and the next startEdit
			// assertion holds.
			endEdit();
		}
	}

	/**
	 * Removes a piece of text from the style document (uses the Document.remove method)
	 * @param offset	The offset at which the removal starts
	 * @param len		The number of characters to remove
	 */
	public void remove(int offset, int len) throws BadLocationException {
		
		startEdit();
        
		try{
			//First remove the substring using base class:
        	super.remove(offset, len);
            //Now re-colour:
            highlightSyntax(offset - REGION, offset + REGION);
        }finally{
        	endEdit();
        }
	}

	/**
	 * Colour the document from startPointx to endPointx, widened to the enclosing tag bounds:
	 * @param startPointx
	 * @param endPointx
	 */
	private void highlightSyntax(int startPointx, int endPointx) {
		
		// When disabled, existing colours are neither cleared nor reapplied.
		if(!highlightAllowed){
			return;
		}
		
		// determine the relevant section
		
		int length = getLength();
		String text;
		
		try {
			text = getText(0, length);
		} catch (BadLocationException ble) {
			return;
		}
		
		int openIndex;
		int startPoint;
		// Moves the start back to the last '<' at or before it, so a tag cut by the region is
		// coloured whole. A start at or below 0 becomes 0.
		if (startPointx > 0 && (openIndex = text.lastIndexOf('<', startPointx)) != -1) {
			startPoint = openIndex;
		} else {
			startPoint = 0;
		}
		int closeIndex;
		int endPoint;
		// Moves the end past the next '>' at or after it, or to the document end.
		if (endPointx < length && (closeIndex = text.indexOf('>', endPointx)) != -1) {
			endPoint = closeIndex + 1;
		} else {
			endPoint = length;
		}
		// Resets the range to default first, so colours of tokens broken by the edit disappear.
		setCharacterAttributes(startPoint, endPoint - startPoint, getStyle("default"), true);
	
		String matchText = text.substring(startPoint, endPoint);
		Matcher m = tokenTypes.getMatcher(matchText);
		// Equals the number of token types, since each type adds exactly one group.
		int count = m.groupCount();
		
		while (m.find()) {
			// The first non-null group identifies which alternative matched.
			for (int i = 1; i <= count; i++) {
				String token = m.group(i);
				if (token != null) {
					int type = i - 1;
					// The whole-match start equals the group start because each alternative is one
					// group. startPoint is added because matching runs on a substring.
					int pos = m.start();
					int len = token.length();
					AttributeSet color = tokenTypes.getColor(type);
					setCharacterAttributes(startPoint + pos, len, color, false);
					break;
				}
			}
		}
	}

}
