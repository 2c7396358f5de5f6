/*
 * Formats output one line at a time: text, indentation, indent changes, break points, tab marks
 * and HTML spans are queued as events, and the line is written only when it ends, so it can still
 * be split while it grows. When the queued length passes the maximum, breakLineIfTooLong splits
 * the queue at the last break point that fits, or else at the last event that fits. It then ends
 * the first part and moves the rest to a continuation line. Indent levels and tab marks change
 * only when their events are played, so they act in queue order. With HTML output enabled, text is
 * escaped and spans are written as span elements.
 */
package com.minetra.xquery.parser.pretty;

import com.google.common.collect.Lists;
import com.minetra.query.interfaces.XQueryPrettyPrinter.FormatterOption;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrettyWriter {

    private static final boolean DEBUG = false;
    private static final String INDENT_STRING = "  ";

    private static final int INDENT_WIDTH = 2;
    /**
     * A single shared instance; breakLineIfTooLong recognises break points by identity with it.
     */
    private static final BreakEvent breakEvent = new BreakEvent();
    /**
     * Columns a tab mark must leave free before the maximum length to be used for a continuation
     * line.
     */
    private static final int TAB_MARK_MARGIN = 20;
    private final int maxLineLength;
    private final boolean plainText;
    /**
     * Newlines written since the last text; newline writes no more empty lines once this reaches
     * two.
     */
    private int blankLineCount;
    /**
     * Set by each unforced newline call; while still at line start, the next call only updates it
     * and writes nothing.
     */
    private boolean pendingNewline;
    /**
     * Events of the current, unwritten line in order; cleared whenever they are played.
     */
    private final ArrayList<Event> pendingEvents = Lists.newArrayList();
    /**
     * Columns pushed by played TabMarkPush events; the innermost one that leaves the margin
     * indents a broken line.
     */
    private final ArrayList<Integer> tabMarks = Lists.newArrayListWithCapacity(2);
    private int indentLevel;
    /**
     * Queued length of the current line including indentation, compared with maxLineLength.
     */
    private int currentLineLength;
    private boolean atLineStart = true;
    /**
     * True from an automatic break until the next newline; each IndentationEvent captures it to
     * decide on continuation indentation.
     */
    private boolean lineBroken;
    private final Writer writer;

    public PrettyWriter(Writer writer, Map<FormatterOption,? extends Object> parameters) {
        this.writer = writer;
        // True when the HTML_TAGS option is off: escaping and spans are produced only when it is
        // false.
        this.plainText = !readBooleanOption(parameters, FormatterOption.HTML_TAGS);
        this.maxLineLength = readIntOption(parameters, FormatterOption.MAX_LINE_LENGTH);
    }

    private int readIntOption(Map<FormatterOption,? extends Object> parameters, FormatterOption option) {
        Object val = parameters.get(option);
        // A missing option falls back to its default, and a value of the wrong type becomes an
        // IllegalArgumentException.
        if (val == null)
            return (Integer) option.getDefault();
        try {
            return (Integer) val;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(option.toString() + " requires an Integer", e);
        }
    }

    private boolean readBooleanOption(Map<FormatterOption,? extends Object> parameters, FormatterOption option) {
        Object val = parameters.get(option);
        if (val == null)
            return (Boolean) option.getDefault();
        try {
            return (Boolean) val;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(option.toString() + " requires a Boolean", e);
        }
    }

    public void characters(String text) throws IOException {
        addIndentation();
        write(text);
        // Text ending in a line feed also ends the pretty-printed line through an unforced
        // newline.
        if (text.endsWith("\n"))
            newline(false);
    }

    public void comment(String text) throws IOException {
        String[] lines = text.split("\n");

        // A single-line comment is written like ordinary text: indented at line start, no line end.
        if (lines.length == 1) {
            characters(lines[0]);
            return;
        }

        // Each line of a multi-line comment gets a colon prefix: leading spaces are dropped and "
        // : " is prepended, or just " " if it already starts with ':'; a line starting with "(:"
        // is kept. Example: "(: a\n   b :)" becomes "(: a" and " : b :)".
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("(:"))
                continue;
            line = trimLeadingSpaces(line);
            if (!line.startsWith(":"))
                lines[i] = " : " + line;
            else
                lines[i] = " " + line;
        }

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            addIndentation();
            // trim is false so the added leading space survives at line start.
            addText(line, false);
            newline(false);
        }
    }

    /** Writes the characters, escaping '&' and '<' when HTML output is enabled */
    public void writeCharacters(String str) throws IOException {
        if (!plainText) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                switch (c) {
                    case '&':
                        writer.write("&amp;");
                        break;
                    case '<':
                        writer.write("&lt;");
                        break;
                    default:
                        writer.write(c);
                }
            }
        } else {
            writer.write(str);
        }
    }

    private void write(String text) throws IOException {
        addText(text, true);
    }

    private void addText(String text, boolean trim) throws IOException {
        String t = text;
        // Leading spaces are dropped only for text that starts a line, so indentation comes from
        // IndentationEvent alone.
        if (atLineStart && trim)
            t = trimLeadingSpaces(t);
        blankLineCount = 0;
        pendingEvents.add(new TextEvent(t));
        currentLineLength += t.length();
        // Checked after every addition, so a line is split as soon as it passes the limit.
        breakLineIfTooLong();
        atLineStart = false;
    }

    private String trimLeadingSpaces(String text) {
        int startOfText = 0;
        String t = text;

        while (t.length() > startOfText && t.charAt(startOfText) == ' ') {
            startOfText++;
        }
        t = t.substring(startOfText);
        return t;
    }

    private void breakLineIfTooLong() throws IOException {
        if (currentLineLength <= maxLineLength)
            return;
        
        // Walking back from the end, each event's length is subtracted first, so resultLength is
        // the length of the events before the current index. Example (indentation aside): max 10
        // with "abcdef", break, "ghij", "kl" totals 12. The walk passes "kl" (10) and "ghij" (6),
        // reaches the break at 6, removes it and moves "ghij" and "kl" to the next line.
        int resultLength = currentLineLength; // the total number of characters in the result
        int breakPosition;
        for (breakPosition = pendingEvents.size() - 1; breakPosition >= 0; breakPosition--) {
            Event event = pendingEvents.get(breakPosition);
            resultLength -= event.length();
            if (event == breakEvent && resultLength <= maxLineLength) {
                pendingEvents.remove(breakPosition); // remove the breakEvent from the pending events list
                break;
            }
        }

        // No break point fits, so the split goes after the last event that fits, at index 1 or
        // later.
        if (breakPosition < 0) {
            resultLength = currentLineLength; // the total number of characters in the result
            for (breakPosition = pendingEvents.size() - 1; breakPosition > 0; breakPosition--) {
                Event event = pendingEvents.get(breakPosition);
                resultLength -= event.length();
                // find the last event position at which the line fits
                if (resultLength <= maxLineLength)
                    break;
            }
        }

        // Length of the part that moves to the next line.
        int newPosInLine = currentLineLength - resultLength;
        
        int actualBreak = 0;
        int evLength = 0;
        for (; actualBreak < pendingEvents.size(); actualBreak++) {
            Event event = pendingEvents.get(actualBreak);
            if (!(event instanceof TextEvent)) continue;
            evLength = ((TextEvent) event).str.trim().length();
            if (evLength > 0) break;
        }
        // If the split would leave no non-blank text on the current line, it moves to just after
        // the first non-blank text event.
        if (++actualBreak > breakPosition) {
            newPosInLine -= evLength;
            breakPosition = actualBreak;
        }
        List<Event> nextLinePart = pendingEvents.subList(breakPosition, pendingEvents.size());
        ArrayList<Event> overflow = Lists.newArrayList(nextLinePart);
        nextLinePart.clear();
        newline(false);
        // Set before addIndentation so the queued IndentationEvent captures it and adds
        // continuation indentation.
        lineBroken = true;
        addIndentation();
        // Counts the moved events, which are appended below without passing through addText.
        currentLineLength += newPosInLine;
        
        for (int i = 0; i < overflow.size(); ++i) {
            Event ev = overflow.get(i);
            if (!(ev instanceof TextEvent))
                continue;
            TextEvent sev = (TextEvent) ev;
            if (sev.str.trim().length() == 0) {
                currentLineLength -= sev.str.length();
                overflow.remove(i);
            }
            // Only the first text event of the moved part is examined; it is dropped if blank, so
            // the continuation line does not start with a space.
            break;
        }
        // append the overflow to the pending list.
        pendingEvents.addAll(overflow);
    }

    public void newline(boolean forced) throws IOException {
        if (atLineStart && pendingNewline) {
            pendingNewline = !forced;
            return;
        } else
            pendingNewline = !forced;
        // At line start, a call right after an unforced one writes nothing. Otherwise only a
        // forced call writes an empty line, and only while fewer than two newlines have run in a
        // row.
        if (atLineStart) {
            if (blankLineCount >= 2) {
                return;
            }
            if (!forced) {
                return;
            }
        }
        // trim trailing spaces on the current line
        for (int i = pendingEvents.size() - 1; i >= 0; i--) {
            Event event = pendingEvents.get(i);
            if (event.length() == 0 || !(event instanceof TextEvent))
                continue;
            if (((TextEvent) event).str.trim().length() == 0)
                pendingEvents.remove(i);
            else
                break;
        }
        lineBroken = false;
        playPendingEvents();
        blankLineCount++;
        writer.write('\n');
    }

    /**
     * Plays and clears the pending events. Line state is reset before playing, so indentation
     * events render as at line start with column 0.
     */
    private void playPendingEvents() throws IOException {
        atLineStart = true;
        currentLineLength = 0;
        for (Event event : pendingEvents)
            event.play();
        pendingEvents.clear();
    }

    private void addIndentation() {
        // Queued only at line start; its length is counted at once so the break check includes it.
        if (atLineStart) {
            IndentationEvent indentOp = new IndentationEvent();
            pendingEvents.add(indentOp);
            currentLineLength += indentOp.length();
        }
    }

    void indent() {
        pendingEvents.add(new IndentIncrease());
    }

    /** Pushes the (column) position of the next character to the tab mark stack. When the line is broken
     * at this position, continuing lines should be rendered with this position as the indentation rather than
     * the indent level. Should be popped with @see popTabMark
     */
    void pushTabMark() {
        pendingEvents.add(new TabMarkPush());
    }

    void popTabMark() {
        pendingEvents.add(new TabMarkPop());
    }

    void addBreak() {
        // Marks a place where the line may be split; it writes nothing.
        pendingEvents.add(breakEvent);
    }

    private void writeSpanStart(String name) throws IOException {
        writer.write("<span class=\"");
        writer.write(name);
        writer.write("\">");
    }

    void unindent() {
        pendingEvents.add(new IndentDecrease());
    }

    void addSpanOpen(String className) {
        // Spans are added only when plainText is false.
        if (!plainText)
            pendingEvents.add(new SpanOpenEvent(className));
    }

    void addSpanClose() {
        if (!plainText)
            pendingEvents.add(new SpanCloseEvent());
    }

    private void writeSpanEnd() throws IOException {
        writer.write("</span>");
    }

    public void flush() throws IOException {
        // Writes pending events without ending the line: the line state is kept for the rest of it.
        boolean lineStart = atLineStart;
        int lineLength = currentLineLength;
        playPendingEvents();
        atLineStart = lineStart;
        currentLineLength = lineLength;
        writer.flush();
    }

    private static abstract class Event {
        public abstract void play() throws IOException;

        /**
         * Only text and indentation take up columns, and every other event counts as zero.
         */
        public int length() {
            return 0;
        }
    }

    private final class SpanOpenEvent extends Event {
        private final String className;

        private SpanOpenEvent(String className) {
            this.className = className;
        }

        public void play() throws IOException {
            writeSpanStart(className);
        }
    }

    private final class SpanCloseEvent extends Event {
        public void play() throws IOException {
            writeSpanEnd();
        }
    }

    private static class BreakEvent extends Event {
        public void play() {
        }

        public String toString() {
            return "$BR$";
        }
    }

    private class IndentationEvent extends Event {
        /**
         * Captured when queued, since newline clears lineBroken before the event is played.
         */
        private final boolean wasLineBroken = lineBroken;

        private String computeIndentation() {
            if (atLineStart) {
                StringBuilder res = new StringBuilder();
                int indents = indentLevel;
                if (wasLineBroken) {
                    // A broken line is indented to the innermost tab mark that leaves the margin;
                    // with a maximum of 80, a mark at column 50 is used and one at 65 is passed
                    // over for an outer one. With no fitting mark, INDENT_WIDTH extra levels are
                    // added, so level 1 gives 3 levels or 6 spaces.
                    if (tabMarks.size() > 0) {
                        int tabmark = 0;
                        int index = tabMarks.size() - 1;
                        for (; index >= 0; index--) {
                            tabmark = tabMarks.get(index);
                            if (currentLineLength + tabmark < maxLineLength - TAB_MARK_MARGIN)
                                break;
                        }
                        if (index >= 0) {
                            for (int k = 0; k < tabmark; ++k)
                                res.append(' ');
                            return res.toString();
                        }
                    }
                    indents += INDENT_WIDTH;
                }
                for (int k = 0; k < indents; k++)
                    res.append(INDENT_STRING);
                return res.toString();
            } else {
                return "";
            }
        }

        public void play() throws IOException {
            PrettyWriter.this.writeCharacters(computeIndentation());
        }

        public int length() {
            return computeIndentation().length();
        }
    }

    private class IndentIncrease extends Event {
        public void play() {
            // Applied only during play, so indentLevel reflects the events already written.
            indentLevel++;
        }
    }

    private class IndentDecrease extends Event {
        public void play() {
            indentLevel--;
        }
    }

    private class TabMarkPush extends Event {
        /**
         * Column at queue time, the length of the line so far including indentation.
         */
        private final int startColumn = currentLineLength;

        public void play() {
            tabMarks.add(startColumn);
        }

        public String toString() {
            return "$->$";
        }
    }

    private class TabMarkPop extends Event {
        public void play() {
            // Removes the most recent mark, so pushes and pops must pair, or this fails on an
            // empty list.
            tabMarks.remove(tabMarks.size() - 1);
        }

        public String toString() {
            return "$<-$";
        }
    }

    private class TextEvent extends Event {
        private final String str;

        public TextEvent(String str) {
            this.str = str;
        }

        public void play() throws IOException {
            PrettyWriter.this.writeCharacters(str);
        }

        public String toString() {
            return str;
        }

        public int length() {
            return str.length();
        }
    }
}
