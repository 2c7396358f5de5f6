package com.minetra.xquery.parser.pretty;

import com.minetra.query.interfaces.XQueryPrettyPrinter;
import com.minetra.query.interfaces.XQueryPrettyPrinter.FormatterOption;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pretty printing writer for XQuery. Output is collected in a local event queue until a line break is added
 * or the line gets too long. It then decides how much of the event queue is sent to the output writer.
 * When the {@link #flush()} method is called, the remaining content of the event queue is sent to the output writer.
 */
public class PrettyWriter 
{
	/** Keeps track of all actions that need to be actually written to the output writer after the next line break is detected */
	private final ArrayList<Event> events=new ArrayList<Event>(5);
	/**
	 * The internal writer
	 */
	private final Writer writer;
	/**
	 * Maximum total length of content between newlines 
	 */
	private final int maxLineLength;
	/**
	 * True if no HTML span tags are written and the output is not escaped
	 */
	private final boolean plainText;
	/**
	 * True if a newline was requested without being forced
	 */
	private boolean newlinePending;
	/**
	 * Number of newline chars already written without content having been written before the last newline
	 */
	private int consecutiveNewlines;
	/**
	 * Stack of tab stop columns used to align continuation lines.
	 */
	private final ArrayList<Integer> tabStops=new ArrayList<Integer>(2);
	/**
	 * True if only indentation has been queued for the current line. This variable can help to delay writing out indentation
	 * until content comes in for the same line
	 */
	private boolean atLineStart=true;
	/**
	 * True if the current line was started by an automatic line break.
	 */
	private boolean breakOccurred;
	/**
	 * Current indentation level
	 */
	private int indentLevel;
	/**
	 * Length of the current line, including the queued events
	 */
	private int lineLength;
	/**
	 * Marks a position where a line may be broken
	 */
	private static final LineBreakMarker lineBreakMarker=new LineBreakMarker();
	/**
	 * Creates a pretty writer
	 * @param writer the writer to save the result
	 * @param parameters The pretty printing params 
	 */
	public PrettyWriter(Writer writer, Map<XQueryPrettyPrinter.FormatterOption,? extends Object> parameters) {
		this.writer=writer;
		// If HTML_TAGS is false, or defaults to false, the output is plain text: no spans and no
		// escaping.
		plainText=!getBooleanOption(parameters,XQueryPrettyPrinter.FormatterOption.HTML_TAGS);
		maxLineLength=getIntOption(parameters,XQueryPrettyPrinter.FormatterOption.MAX_LINE_LENGTH);
	}

	/**
	 * A missing option falls back to its default. A value of the wrong type raises
	 * IllegalArgumentException naming the option.
	 */
	private int getIntOption(Map<FormatterOption, ? extends Object> parameters, FormatterOption option) {
		Object out=parameters.get(option);
		if(out==null)
			return (Integer)option.getDefault();
		try{
		return (Integer)out;
		}catch(ClassCastException ex){
			throw new IllegalArgumentException(option.toString()+" requires an Integer",ex);
		}
	}

	private boolean getBooleanOption(Map<FormatterOption, ? extends Object> parameters, FormatterOption option) {
		Object out=parameters.get(option);
		if(out==null)
			return (Boolean)option.getDefault();
		try{
		return (Boolean)out;
		}catch(ClassCastException ex){
			throw new IllegalArgumentException(option.toString()+" requires a Boolean",ex);
		}
	}

	/**
	 * Outputs plain text to the event queue
	 * @param text the text to output
	 * @throws IOException
	 */
	public void characters(String text) throws IOException {
		addIndentIfAtLineStart();
		write(text);
		// Text ending in a newline also ends the line, as a non-forced newline.
		if (text.endsWith("\n")) {
			newline(false);
		}
	}

	/**
	 * Outputs comments. Continuation lines of multi-line comments are prefixed with a colon.
	 * @param text
	 * @throws IOException
	 */
	public void comment(String text) throws IOException {
		String[] lines = text.split("\n");
		// A single-line comment is queued like ordinary text, with no line break.
		if (lines.length == 1) {
			characters(lines[0]);
			return;
		}
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Continuation lines get " : " unless they already start with a colon. Example: "(:
			// a\n   b :)" becomes "(: a" and " : b :)".
			if (!line.startsWith("(:")) {
				line = trimLeadingSpaces(line);
				if (!line.startsWith(":")) {
					lines[i] = " : " + line;
				} else {
					lines[i] = " " + line;
				}
			}
		}
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Lines are queued without leading-space trimming, and each is followed by a
			// non-forced newline.
			addIndentIfAtLineStart();
			writeText(line,false);
			newline(false);
		}
	}

	/**
	 * Sends actual content to the writer, doesn't use the event queue
	 * @param str
	 * @throws IOException
	 */
	public void writeCharacters(String str) throws IOException {
		// In HTML mode only '<' and '&' are escaped.
		if (plainText) {
			writer.write(str);
			return;
		}
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char c=str.charAt(i);
			switch (c) {
			case '<': writer.write("&lt;"); break;
			case '&': writer.write("&amp;"); break;
			default:
				writer.write(c);
			}
		}
	}

	/**
	 * Adds content to the event queue
	 * @param text
	 * @throws IOException
	 */
	private void write(String text)  throws IOException{
		writeText(text,true);
	}
	
	/**
	 * Adds text to the event queue, trimming leading spaces at the start of a line if requested
	 * @param text
	 * @throws IOException
	 */
	private void writeText(String text, boolean applyFormatting)  throws IOException{
		// Leading spaces are dropped only for formatted text at the start of a line, so they don't
		// add to the queued indentation.
		if (atLineStart && applyFormatting) {
			text = trimLeadingSpaces(text);
		}
		 consecutiveNewlines=0;
		 events.add(new TextEvent(text));
		 lineLength+=text.length();
		 // lineLength already includes the new text, so the check sees the overflowing line.
		 breakLineIfTooLong();
		 atLineStart=false;
	}

	/**
	 * Removes leading spaces from the text.
	 * @param text
	 * @return the text without leading spaces
	 */
	private String trimLeadingSpaces(String text) {
		int startOfText=0;
		while(text.length()>startOfText&&  text.charAt(startOfText)==' ')
			++startOfText;
		text=text.substring(startOfText);
		return text;
	}

	/**
	 *  Breaks the current line if it is longer than the maximum line length
	 * @throws IOException
	 */
	private void breakLineIfTooLong() throws IOException  {
		if (lineLength>maxLineLength) { 
			 
			// resultLength ends as the length kept on the current line, and events from
			// breakPosition onward move to the next line. Example: max 10 with events of lengths
			// 6, marker, 6 (line 12) breaks at the marker and keeps 6.
			int resultLength=lineLength;
			// First, look for a safe cut point that is already present
			int breakPosition=events.size()-1;
			while(breakPosition >=0)
			{
				Event event=events.get(breakPosition);
				resultLength-=event.length();
				// Identity comparison works because every marker is the same shared instance.
				if(event==lineBreakMarker&&  resultLength<=maxLineLength)
				{
					// Straightforward case: text knows where it can be split 
					events.remove(breakPosition);
					break;
				}
				--breakPosition;
			}
			// If we reached the beginning, a heuristic search is in order
			if(breakPosition<0)
			{
				// Start again from the full line length
				 resultLength=lineLength;
				breakPosition=events.size()-1;
				// With no usable marker, the split goes before the latest event whose preceding
				// content fits.
				while(breakPosition> 0)
				{
					Event event=events.get(breakPosition);
					resultLength-=event.length();
					if(resultLength<=maxLineLength)
					{
						break;
					}
					--breakPosition;
				}
			}
			int newPosInLine	= lineLength-resultLength ; 
			
			// find the first non-blank text event; the break must come after it
			int actualBreak=0,evLength=0;
			// The first non-blank text event always stays on the current line, so a break never
			// leaves a line without content. If the break falls at or before it, the break moves
			// just past it and its trimmed length is subtracted from the carried-over length.
			while(actualBreak<events.size())
			{
				Event event2=events.get(actualBreak);
				if(event2 instanceof TextEvent)
				{
					TextEvent tev=(TextEvent) event2;
					evLength = tev.str.trim().length();
	 				if(evLength>0)
	 					break;
				}
				++actualBreak;
			}

			if((++actualBreak)>breakPosition)
			{
				breakPosition=actualBreak;
				newPosInLine -= evLength;
			}
			
			List<Event> nextLinePart = events.subList(breakPosition,events.size());
			ArrayList<Event> overflow = new ArrayList<Event>(nextLinePart);
			nextLinePart.clear();

			// newline plays and writes the earlier events. breakOccurred is set afterwards so the
			// new line's IndentOp uses continuation indentation.
			newline(false);
			breakOccurred=true;
			addIndentIfAtLineStart();
			// The new line's length is its indentation plus the carried-over events.
			lineLength+=newPosInLine;
	 
			// trim space beginning the next line
			for(int i=0;i<overflow.size();++i)
			{
				Event event2=overflow.get(i);
				if(event2 instanceof PrettyWriter.TextEvent)
				{
					TextEvent tev=(TextEvent) event2;
					if(tev.str.trim().length()==0)
					{
						lineLength-=tev.str.length();
						overflow.remove(i);
				 
					}
					break;
				}
			}
			
			events.addAll(overflow);
		}
	}
	/**
	 * Ends the current line and writes out the event queue
	 * @param forceNewlineCharacterInnerIndent True to write a newline even if nothing but indentation is on the current line
	 * @throws IOException
	 */
	public void newline(boolean forceNewlineCharacterInnerIndent) throws IOException {

		// Repeated non-forced newlines with no content between them collapse to one. A forced
		// newline clears the pending flag.
		if(atLineStart  && newlinePending)
		{
			// collapse line breaks
			newlinePending=!forceNewlineCharacterInnerIndent;
			return;
		}

		newlinePending =!forceNewlineCharacterInnerIndent;
		if (atLineStart) {
			// At most two newline characters are written in a row. A non-forced newline at line
			// start writes nothing.
			if (consecutiveNewlines >= 2) {
				return;
			}
			if (!forceNewlineCharacterInnerIndent) {
				return;
			}
		}
		//trim space left behind
		for(int i=events.size()-1;i>=0;--i)
		{
			Event event2 = events.get(i);
			if(event2.length()==0)
				continue;
			if(event2 instanceof TextEvent)
			{
				TextEvent tev = (TextEvent) event2;
				if(tev.str.trim().length()==0)
					events.remove(i);
				else
					break;
			}
		}
		 
		breakOccurred=false;
		playEvents();
		consecutiveNewlines++;
		writer.write('\n');
	}

	/**
	 * Queues the indentation if at the start of a line
	 */
	private void addIndentIfAtLineStart() {
		// The indent's length is computed now, while atLineStart is true.
		if (atLineStart) {
			IndentOp indentOp = new IndentOp();
			events.add(indentOp);
			lineLength+=indentOp.length();
		}
	}

	/**
	 * Base class for event queue operations 
	 *
	 */
	private static abstract class Event
	{
		/**
		 * Produces output
		 * @throws IOException
		 */
		public abstract void play() throws  IOException;
		
		/**
		 * By default events occupy no columns; only text and indentation have length.
		 */
		public int length() {return 0;}
 	}
	
	/**
	 * Marks a position where a line break may occur
	 *
	 */
	private static class LineBreakMarker extends Event
	{
 		@Override
 		public void play()   {  }

 		@Override
 		public String toString() {return   "$BR$";}
	}
	
	/**
	 * Manages indentation
	 *
	 */
	private class IndentOp extends Event
 	{
		/**
		 * Captured at creation because breakOccurred is reset before the event is played.
		 */
		private final boolean afterBreak;
		IndentOp() {
			afterBreak=breakOccurred;
		}
		
		/**
		 * @return the indentation according to the indentation level, tab stops and line breaks
		 */
		private String computeIndent() {
 			if(atLineStart)
			{
				StringBuilder res=new StringBuilder();
		 		int indents=indentLevel;
		 		// A continuation line uses the innermost tab stop that leaves more than 20 columns
		 		// of room, or else two extra levels. Example: level 3 after a break with no usable
		 		// stop gives 10 spaces.
		 		if(afterBreak)
		 		{
		 			if(tabStops.size()>0)
		 			{
		 				int tabmark=0;
		 				int index=tabStops.size()-1;
		 				while(index>=0)
		 				{
							tabmark=tabStops.get(index);
		 					if(lineLength+tabmark<maxLineLength-20)
		 						break;
		 					--index;
		 				}
		 				if(index>=0)
						{
							for (int k = 0; k < tabmark; k++) {
								res.append(' ');
							}
							return res.toString();
						}
		 			}
		 			indents+=2;
		 		}
		 		// Each level is two spaces.
		 		for (int k = 0; k < indents; k++) {
		 			res.append("  ");
		 		}
		 		return res.toString();
			}
			return "";
 		}
		
		@Override
		public void play() throws IOException {
			writeCharacters(computeIndent());
		}
		
		@Override
		public int length() {
			return computeIndent().length();
		}
		
	}


	/**
	 * Increments the indentation level
	 *
	 */
	private class IncrementIndent extends Event{
		@Override
		public void play()  
		{
			// Takes effect when played, that is when its line is written, so only indentation
			// computed afterwards sees the new level.
			indentLevel++;
		}
	}
	
	/**
	 * Decrements the indentation level
	 *
	 */
	private class DecrementIndent extends Event 
	{

		@Override
		public void play()  
		{
			indentLevel--;
		}
	}
	
	/**
	 * Pushes a tab stop at the line position where this event was created
	 *
	 */
	private class PushTab extends Event {
		private final int tabColumn;
		public PushTab()
		{
 			// The column is recorded when queued, but the stop is pushed onto the stack only when
 			// played.
 			tabColumn=lineLength;
		}
		@Override
		public void play() {
 			tabStops.add(tabColumn);
		}
		
		@Override
		public String toString() {return   "$->$";}

	}

	/**
	 * Pops the last tab stop
	 *
	 */
	private class PopTab extends Event {
		@Override
		public void play() {
 			// A matching PushTab must have been played before this.
 			tabStops.remove(tabStops.size() - 1);
		}

		@Override
		public String toString() {return   "$<-$";}

 	}

	/**
	 * Manages regular text from XQuery code
	 *
	 */
	private class TextEvent extends Event {
		private final String str;
		public TextEvent(String str) {
 			this.str = str;
		}
		@Override
		public void play() throws IOException {
			writeCharacters(str);
		}
		@Override
		public String toString() {
			return str;
		}
		@Override
		public int length() {
 			return str.length();
		}
	}

	/**
	 * Opens an HTML span
	 */
	private final class SpanStartEvent extends Event {
		/**
		 * The span's class name
		 */
		private final String className;
		private SpanStartEvent(String className) {
 			this.className = className;
		}
		@Override
		public void play() throws IOException {
 			writeSpanStart(className);
		}
	}
	/**
	 * Closes an HTML span
	 *
	 */
	private final class SpanEndEvent extends Event {
		@Override
		public void play()   throws IOException{
	  		writeSpanEnd();
		}
	}
 
	private void writeSpanStart(String name) throws IOException {
			writer.write("<span class=\"");
			writer.write(name);
			writer.write("\">");
 	}

	/**
	 * Prepare next indentation level
	 */
	void indent() {
		events.add(new IncrementIndent());
 	}

	void pushTabStop() {
		events.add(new PushTab());
	}

	void popTabStop() {
		events.add(new PopTab());
	}
	
	/**
	 * Allows PrettyWriter to keep track of the position in the current line where new line characters can be inserted
	 */
	void addLineBreakMarker() {
		events.add(lineBreakMarker);
	}

	/**
	 * Perform the decreasing indentation, needed for the next line to be on the right level.
	 */
	void unindent() {
		events.add(new DecrementIndent());
 	}



	/**
	 * Writes the end of an HTML span
	 * @throws IOException
	 */
	private void writeSpanEnd() throws IOException {
		writer.write("</span>");
	}

	/**
	 * NOP if no HTML tags are requested
	 * @param className The class name of the span
	 */
	void beginSpan(String className) {
		if (!plainText) {
	   		events.add(new SpanStartEvent(className));
		}
	}

	/**
	 * NOP if no HTML tags are requested
	 */
	void endSpan() {
		if (!plainText) {
			events.add(new SpanEndEvent());
		}
	}

	/**
	 * Plays and clears the queued events. The line state is set first, because IndentOp produces
	 * indentation only while atLineStart is true and its tab-stop check uses lineLength, now 0.
	 */
	private void playEvents() throws IOException {
		atLineStart=true;
		lineLength=0;
		for(Event ev:events)
			ev.play();
		events.clear();
	}

	public void flush() throws  IOException {
		// Writes queued events without ending the line: the line state is kept for the rest of it.
		boolean lineStart=atLineStart;
		int length=lineLength;
		playEvents();
		atLineStart=lineStart;
		lineLength=length;
		writer.flush();
	}
  
	
 
}
