/*
 * Turns a stream of element-declaration callbacks into the declaration's content-model text,
 * appending everything to one buffer. startDeclaration must be called first, since it stores the
 * declaration kind that endDeclaration and appendSeparator read. Groups push their kind onto a
 * stack and pop it when they close, so the separator before each item matches the innermost open
 * group. getContentModel returns the text built so far.
 */
package com.minetra.dom.storage;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Builder for content model strings.
 */
final class ContentModelStringBuilder implements EltDeclBuilder {

    //-----------------------------------------------------------------------------------------------------------------
    // Member data
    //-----------------------------------------------------------------------------------------------------------------

    private final StringBuilder buffer = new StringBuilder();
    /**
     * The head is the innermost open group; startGroup pushes and endGroup pops, so calls must
     * nest properly.
     */
    private final Deque<SeqType> seqStack = new LinkedList<>();
    private DeclType declType;

    //-----------------------------------------------------------------------------------------------------------------
    // EltDeclBuilder implementation
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void startDeclaration(DeclType type) {
        declType = type;
        switch (type) {
        case ANY:
            buffer.append("ANY");
            break;
        case EMPTY:
            buffer.append("EMPTY");
            break;
        case MIXED:
            // The parenthesis stays open while names are added and is closed by ")*" in
            // endDeclaration, so MIXED with names a and b yields "(#PCDATA | a | b)*".
            buffer.append("(#PCDATA");
            break;
        case ELEMENT_CONTENT:
            buffer.append("(");
            break;
        }
    }

    @Override
    public void endDeclaration(DeclType type) {
        assert type == declType;
        switch (type) {
        case MIXED:
            buffer.append(")*");
            break;
        case ELEMENT_CONTENT:
            buffer.append(')');
            break;
        }
    }

    @Override
    public void startGroup(SeqType type, MultType multiplicity, boolean first) {
        // The separator is chosen before the new group's kind is pushed, because it belongs to the
        // enclosing group.
        appendSeparator(first);
        seqStack.addFirst(type);
        buffer.append('(');
    }

    @Override
    public void endGroup(SeqType type, MultType multiplicity) {
        buffer.append(')');
        // The multiplicity follows the closing parenthesis: a ZERO_OR_MORE choice of a then b
        // gives "(a| b)*".
        buffer.append(multiplicitySymbol(multiplicity));
        seqStack.removeFirst();
    }

    @Override
    public void addElement(String name, MultType multiplicity, boolean first) {
        appendSeparator(first);
        buffer.append(name);
        buffer.append(multiplicitySymbol(multiplicity));
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Private operations
    //-----------------------------------------------------------------------------------------------------------------

    private void appendSeparator(boolean first) {
        switch (declType) {
        case MIXED:
            // In mixed content every name follows "#PCDATA", so the separator is added even when
            // first is true.
            buffer.append(" | ");
            break;
        case ELEMENT_CONTENT:
            // With no open group the stack is empty and nothing is appended, whatever first says.
            if (!first && !seqStack.isEmpty()) {
                switch (seqStack.peek()) {
                case CHOICE:
                    buffer.append("| ");
                    break;
                case SEQUENCE:
                    buffer.append(", ");
                    break;
                }
            }
            break;
        }
    }

    private static String multiplicitySymbol(MultType m) {
        switch (m) {
        case ONE:
            // ONE has no suffix, so a plain name such as "a" is appended unchanged.
            return "";
        case ZERO_OR_ONE:
            return "?";
        case ONE_OR_MORE:
            return "+";
        case ZERO_OR_MORE:
            return "*";
        default:
            return null;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Package operations
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Returns the content model string.
     */
    String getContentModel() {
        return buffer.toString();
    }
}
