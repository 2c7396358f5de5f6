/*
 * Turns the builder callbacks for one element declaration back into DTD content-model text, which
 * builds up in a buffer and is read with getPrintedForm. A stack of open group kinds decides which
 * separator goes before each item.
 */
package com.minetra.dom.as;

import java.util.Deque;
import java.util.LinkedList;

final class EltDeclPrinter implements EltDeclBuilder {
	private final StringBuilder buf = new StringBuilder();
	private DeclType declType;
	private final Deque<SeqType> seqType = new LinkedList<SeqType>();

	@Override
	public void startDecl(DeclType type) {
		declType = type;
		switch (type) {
			case ANY:
				buf.append("ANY");
				break;
			case EMPTY:
				buf.append("EMPTY");
				break;
			case MIXED:
				buf.append("(#PCDATA");
				break;
			case ELEMENT_CONTENT:
				buf.append("(");
				break;
		}
	}

	@Override
	public void endDecl(DeclType type) {
		assert type == declType;
		switch (type) {
			case MIXED:
				buf.append(")*");
				break;
			case ELEMENT_CONTENT:
				buf.append(')');
				break;
		}
	}

	@Override
	public void startSeq(SeqType type, MultType multiplicity, boolean first) {
		addSeparator(first);
		// The group is pushed after its separator is written, so the separator comes from the
		// enclosing group, not from this one.
		seqType.addFirst(type);
		buf.append('(');
	}

	@Override
	public void endSeq(SeqType type, MultType multiplicity) {
		buf.append(')');
		buf.append(multChar(multiplicity));
		seqType.removeFirst();
	}

	@Override
	public void element(String name, MultType multiplicity, boolean first) {
		addSeparator(first);
		buf.append(name);
		buf.append(multChar(multiplicity));
	}

	/**
	 * Mixed content puts a separator before every name, giving e.g. (#PCDATA | a | b)*. In element
	 * content no separator goes before the first item of a group or at top level, so a sequence of
	 * a and b* prints as ((a, b*)).
	 */
	private void addSeparator(boolean first) {
		switch (declType) {
			case MIXED:
				buf.append(" | ");
				break;
			case ELEMENT_CONTENT:
				if (!first && !seqType.isEmpty()) {
					switch (seqType.peek()) {
						case CHOICE:
							buf.append("| ");
							break;
						case SEQUENCE:
							buf.append(", ");
							break;
					}
				}
				break;
		}
	}

	private static String multChar(MultType multiplicity) {
		switch (multiplicity) {
			case ONE: return "";
			case ZERO_OR_ONE: return "?";
			case ONE_OR_MORE: return "+";
			case ZERO_OR_MORE: return "*";
		}
		return null;
	}

	String getPrintedForm() {
		return buf.toString();
	}
}
