/*
 * Parses a path string into a singly linked chain of StepNode objects and returns it as an
 * Iterable of PathStep. parse3 calls parseSteps, which reads a first step whose leading slash is
 * optional and then one step per further '/', checking each adjacent pair with validateStepPair.
 * Each step is a child or attribute step with an optional braced namespace and optional wildcard,
 * or a descendant-or-self step produced by "//". Subclasses can allow a trailing slash and choose
 * the position given to child steps through the two protected hooks; rejected input goes to fail()
 * with error code 6011.
 */
package com.minetra.lucene.subpath;

import com.minetra.core.index.PathSpec;
import com.minetra.core.index.IndexPathParser;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.PathStep.PathNodeType;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

/**
 * A parser for simple path expressions, e.g., as in match expressions. Does <em>not</em> allow any qualifiers.
 */
class PathExpressionParser extends IndexPathParser<PathSpec> {

	private static final QName EMPTY_NAME = new QName("");

	private final boolean allowPrefixes;

	PathExpressionParser(final String input) {
		this(input, 0, false);
	}

	PathExpressionParser(final String input, final int startPos, final boolean allowPrefixes) {
		super(input, startPos, false, PathSpec.FACTORY);
		this.allowPrefixes = allowPrefixes;
	}

	/**
	 * Any input left after the steps, other than end of input (-1), calls fail(), so "a/b c" is
	 * rejected at c.
	 */
	Iterable<PathStep> parse3() {
		final StepNode root = parseSteps();
		switch (peekSkippingSpaces()) {
		case -1:
			break;
		default:
			fail();
		}
		return new StepIterable(root);
	}

	/**
	 * step is the head that is returned and prev is the tail. A null step from a trailing slash is
	 * never linked, so prev stays the last real step. For input "/", parseStep(true) returns null,
	 * the loop never runs, and parse3 gets an empty iterable.
	 */
	private StepNode parseSteps() {
		StepNode step = parseStep(true);
		StepNode prev = step;
		while (peekSkippingSpaces() == '/') {
			final StepNode next = parseStep(false);
			if (prev != null) {
				validateStepPair(prev, next);
				if (next != null) {
					prev.next = next;
					prev = next;
				}
			}
		}
		// Reached for "a//" when allowTrailingSlash is true: "//" gives a descendant-or-self step,
		// the final null is accepted, and prev is still that descendant-or-self step.
		if (prev != null && prev.step.getPathNodeType() == PathNodeType.DESCENDANT_OR_SELF) {
			// trailing //
			fail();
		}
		return step;
	}

	private void validateStepPair(final StepNode prev, final StepNode next) {
		if (next == null) {
			if (allowTrailingSlash()) {
				return;
			}
			fail();
		}
		if (prev.wildcard && (prev.step.getPathNodeType() == PathNodeType.ATTRIBUTE || next.step.getPathNodeType() != PathNodeType.ATTRIBUTE)) {
			fail();
		}
		if (prev.step.getPathNodeType() != PathNodeType.CHILD
				&& !(prev.step.getPathNodeType() == PathNodeType.DESCENDANT_OR_SELF && next.step.getPathNodeType() == PathNodeType.CHILD)) {
			fail();
		}
	}

	/**
	 * implicitChild is true only for the first step, which may start without '/'; every later step
	 * must start with '/'.
	 */
	private StepNode parseStep(final boolean implicitChild) {
		boolean slash = false;
		if (implicitChild) {
			if (acceptChar('/')) {
				// The second slash is left unconsumed. The next parseStep(false) call reads it,
				// so "//a" yields a descendant-or-self step followed by child a.
				if (peekSkippingSpaces() == '/') {
					return descendantOrSelfStep();
				}
				slash = true;
			}
		} else {
			if (!acceptChar('/')) {
				fail();
			}
			slash = true;
			if (peekSkippingSpaces() == '/') {
				return descendantOrSelfStep();
			}
		}
		// End of input right after a slash yields null, and validateStepPair decides whether that
		// is allowed; with no slash, as in empty input, it fails.
		if (peekSkippingSpaces() == -1) {
			if (slash) {
				return null; // trailing slash
			}
			fail();
		}
		final boolean attribute = acceptChar('@');
		final String uri;
		final String localname;
		boolean wildcard = false;
		if (acceptChar('*')) {
			uri = "";
			localname = "*";
			wildcard = true;
		} else {
			int c = peekSkippingSpaces();
			// A braced namespace of "*" already marks the step as a wildcard, so "{*}*" is
			// rejected at the second '*'.
			if (c == '{') {
				uri = readBracedName();
				if ("*".equals(uri)) {
					wildcard = true;
				}
				c = next();
			} else {
				uri = "";
			}
			if (acceptChar('*')) {
				if (wildcard) {
					fail();
				}
				wildcard = true;
				localname = "*";
			} else {
				if (!isNameStartChar(c)) {
					fail();
				}
				final StringBuilder buf = new StringBuilder();
				do {
					buf.appendCodePoint(c);
					c = next();
					// A colon is allowed only when prefixes are enabled and no braced uri was
					// read, so "{u}p:a" is always rejected.
					if (c == ':' && !(this.allowPrefixes && "".equals(uri))) {
						fail();
					}
				} while (isNameChar(c));
				localname = buf.toString();
			}
		}
		final QName qName = new QName(uri, localname);
		final int pos = defaultPosition();
		return newStep(qName, wildcard, attribute ? PathNodeType.ATTRIBUTE : PathNodeType.CHILD, pos);
	}

	protected boolean allowTrailingSlash() {
		return false;
	}

	protected int defaultPosition() {
		return -1;
	}

	private StepNode newStep(final QName name, final boolean wildcard, final PathNodeType type, final int pos) {
		final PathStep step;
		if (type == PathNodeType.ATTRIBUTE) {
			step = new PathStepImpl(name, type);
		} else {
			step = new PathStepImpl(name, type, pos);
		}
		return new StepNode(step, wildcard);
	}

	private StepNode descendantOrSelfStep() {
		return newStep(EMPTY_NAME, false, PathNodeType.DESCENDANT_OR_SELF, -1);
	}

	@Override
	protected int getErrorCode() {
		return 6011;
	}

	/**
	 * wildcard is stored beside the step because validateStepPair needs it. next is the only
	 * mutable field and is set only by parseSteps.
	 */
	private static final class StepNode {
		private final PathStep step;
		private final boolean wildcard;
		private StepNode next;

		public StepNode(final PathStep step, final boolean wildcard) {
			this.step = step;
			this.wildcard = wildcard;
		}
	}

	/**
	 * Each iterator() call walks again from start. remove is unsupported, and going past the end
	 * throws NoSuchElementException.
	 */
	private static final class StepIterable implements Iterable<PathStep> {
		private final StepNode start;

		public StepIterable(final StepNode start) {
			this.start = start;
		}

		@Override
		public Iterator<PathStep> iterator() {
			return new Iterator<PathStep>() {
				private StepNode current = StepIterable.this.start;

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}

				public PathStep nextStep() {
					if (this.current == null)
						throw new NoSuchElementException();
					final PathStep result = this.current.step;
					this.current = this.current.next;
					return result;
				}

				@Override
				public boolean hasNext() {
					return this.current != null;
				}

				@Override
				public PathStep next() {
					return nextStep();
				}
			};
		}
	}

}
