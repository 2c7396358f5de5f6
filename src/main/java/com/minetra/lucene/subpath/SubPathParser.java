/*
 * Parses a restricted XPath-like subpath into a chain of PathStep objects. It handles child steps,
 * '@' attribute steps and '//' as a separate descendant-or-self step, with names plain,
 * '{uri}local' or wildcarded. doParse drives parsePath, which reads one step per '/' separator,
 * links the steps into a singly linked list of PathStepWrapper nodes and checks each adjacent
 * pair, then requires the input to be used up. The list is returned through ResultIterable.
 * Accepting a trailing slash and reading positions are hooks (supportsTrailingSlash, parsePos)
 * that subclasses may override; here both are off.
 */
package com.minetra.lucene.subpath;

import com.minetra.core.index.PathIndexParser;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.PathStep.PathNodeType;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

/**
 * Parser based on {@link PathIndexParser}
 * used for simple parsing of XPath expressions. Only supports a subset of
 * the XPath functionality, only the following axes are supported:
 * <ul>
 * <li>child (default)</li>
 * <li>attribute (@)</li>
 * <li>descendant-or-self (//)</li>
 * </ul>
 *
 * Other XPath features are not supported, such as
 * <ul>
 * <li>predicates (between [ & ])<li/>
 * <li>node-tests other then element or attribute</li>
 * <li>axis other then the ones listed above</li>
 * <ul/>
 */
class SubPathParser extends PathIndexParser {
	/**
	 * Name given to every descendant-or-self step, which has no name test of its own.
	 */
	private static final QName EMPTY_QNAME = new QName("");

	SubPathParser(String input)
	{
		super(input, false);
	}
	
	SubPathParser(String input, int startPos) {
		super(input, startPos, false);
	}

	/**
	 * Does the parsing of input and returns an <code>Iterable<PathStep></code>
	 * as result.
	 *
	 * @return Parsed input as Iterable of PathStep
	 */
	Iterable<PathStep> doParse()
	{
		PathStepWrapper root = parsePath();
		// Any input left after the path, such as a '[' predicate, goes to unexpected(); -1 from
		// la() marks end of input.
		switch (la()) {
            case -1:
                break;

            default:
                unexpected();
                break;
        }
        return new ResultIterable(root);
	}

	private PathStepWrapper parsePath()
    {
        // The first step may omit its leading '/'; every later step must start with one, which the
        // loop's la() check ensures.
        PathStepWrapper step = parseStep(true);
        PathStepWrapper prev = step;
        while (la() == '/')
        {
            PathStepWrapper next = parseStep(false);
            if (prev != null) {
                checkCanAppend(prev, next);
                // A null next marks a trailing slash that checkCanAppend let through; it is not
                // linked, so the list ends at prev.
                if (next != null) {
                    prev.next = next;
                    prev = next;
                }
            }
        }
        // A path may not end with '//', so 'a//' goes to unexpected().
        if (prev != null && prev.step.getPathNodeType() == PathNodeType.DESCENDANT_OR_SELF) {
            unexpected();
        }
        return step;
    }
	
	 private void checkCanAppend(PathStepWrapper prev, PathStepWrapper next) {
         if (next == null) {
             if (supportsTrailingSlash()) {
                 return;
                 
             }
             unexpected();
         }
         if (prev.wildcard && (prev.step.getPathNodeType() == PathNodeType.ATTRIBUTE || next.step.getPathNodeType() != PathNodeType.ATTRIBUTE)) {
             unexpected();
         }
         // && binds tighter than ||, so this accepts a child followed by anything, or '//'
         // followed by a child; attribute steps end the path, and '//' cannot precede '@' or
         // another '//'.
         if (!(prev.step.getPathNodeType() == PathNodeType.CHILD || prev.step.getPathNodeType() == PathNodeType.DESCENDANT_OR_SELF
                 && next.step.getPathNodeType() == PathNodeType.CHILD))
         {
             unexpected();
         }
     }
	 
	private PathStepWrapper parseStep(boolean implicitChild) {
		boolean slash = false;
        if (implicitChild) {
            // The second '/' of '//' is left unread so the caller's loop sees it as the separator
            // before the next step; '//a' yields a descendant-or-self step, then child 'a'.
            if (skipIf('/')) {
                if (la() == '/') {
                    return createDescendantOrSelf();
                } else {
                    slash = true;
                }
            }
        } else {
            if (!skipIf('/')) {
                unexpected();
            }
            slash = true;
            if (la() == '/') {
                return createDescendantOrSelf();
            }
        }
        // End of input right after a '/' is a trailing slash and returns null; with no slash at
        // all, as for empty input, it goes to unexpected().
        if (la() == -1) {
            if(slash) {
                return null;
            }
            else {
                unexpected();
            }
        }
		boolean attribute = skipIf('@');
		String uri = "";
		String localname = null;
		boolean wildcard = false;
        // A bare '*' keeps the empty namespace URI.
        if (skipIf('*')) {
            wildcard = true;
            localname="*";
        } else {
    		int c = la();
    		if (c == '{')
    		{
                uri = parseURI();
                // '{*}' is a namespace wildcard, so '{*}*' goes to unexpected() below, because
                // only one part may be a wildcard.
                if ("*".equals(uri)) wildcard = true;
    			c = next();
    		}
    		if (skipIf('*')) 
    		{
    			if (wildcard) {
                    unexpected();
                }
    			wildcard = true;
    			localname="*";
    		}
    		else
    		{
        		// Reads the longest run of name characters as the local name.
        		if (!isNameStartChar(c)) {
                    unexpected();
                }
        		
        		StringBuilder buf = new StringBuilder();
        		do
        		{
    				buf.appendCodePoint(c);
    				c = next();
        		} while (isNameChar(c));
        		localname = buf.toString();
    		}
        }
		QName qName = new QName(uri, localname);
		// Position is -1 here; parsePos is the hook subclasses use to read one.
		int pos = parsePos();
		return createPathStep(qName, wildcard, attribute ? PathNodeType.ATTRIBUTE : PathNodeType.CHILD, pos);
	}
	
	protected boolean supportsTrailingSlash() {
        return false;
    }
	
	protected int parsePos() {
        return -1;
    }
	
	private PathStepWrapper createPathStep(QName name, boolean wildcard, PathStep.PathNodeType type, int pos) {
        // Attribute steps carry no position; child and descendant-or-self steps do.
        PathStep step = type == PathStep.PathNodeType.ATTRIBUTE ? new PathStepImpl(name, type) : new PathStepImpl(name, type, pos);
        return new PathStepWrapper(step, wildcard); 
    }

    private PathStepWrapper createDescendantOrSelf() {
        return createPathStep(EMPTY_QNAME, false, PathNodeType.DESCENDANT_OR_SELF, -1); 
    }
	@Override
	protected int getExceptionCode() {
		return 6011;
	}
	
	/**
	 * Link in the parsed chain; the wildcard flag is kept beside the step because checkCanAppend
	 * needs it once the step is built.
	 */
	private static final class PathStepWrapper {
	    private final PathStep step;
	    private final boolean wildcard;
	    private PathStepWrapper next;
	    
        public PathStepWrapper(PathStep step, boolean wildcard) {
            this.step = step;
            this.wildcard = wildcard;
        }
    }
	
	private static final class ResultIterable implements Iterable<PathStep> {
	    private final PathStepWrapper start;
	    
	    public ResultIterable(PathStepWrapper start) {
            this.start = start;
        }

        @Override
        public Iterator<PathStep> iterator() {
            // Each call walks the chain from the start again, so the result can be iterated many
            // times; a null start, as for the input '/', yields nothing.
            return new Iterator<PathStep>() {
                private PathStepWrapper current = start;
                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public PathStep next() {
                    if (current == null) {
                        throw new NoSuchElementException();
                    }
                    PathStep result = current.step;
                    current = current.next;
                    return result;
                }

                @Override
                public boolean hasNext() {
                    return current != null;
                }
            };
        }
    }
}
