/*
 * Splits a string into matching and non-matching pieces for a regular expression and returns them
 * as an element tree built in a temporary document. evaluate compiles the pattern and rejects one
 * that matches the empty string. findMatches then turns each match into a tree of MatchNode, with
 * captured groups placed under the whole match according to the nesting depths from
 * parseGroupLevels. buildResultTree walks that tree recursively through appendMatches.
 * MatchBuilder keeps a stack of open elements, so text and new elements land under the most
 * recently opened one, and each openElement must be paired with a closeElement.
 */
package com.minetra.xquery.functions.string;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the fn:analyze-string function.
 */
public class AnalyzeStringFunction extends EagerArgsFunction {
	/**
	 * Local name shared by the root element that MatchBuilder creates and the result type declared
	 * in getResultType.
	 */
	private static final String RESULT_ELEMENT_NAME = "analyze-string-result";

    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 2 || argc == 3;
    }

    @Override
    public SequenceType getResultType() {
    	QName fnResultType = new QName("http://www.w3.org/2005/xpath-functions", RESULT_ELEMENT_NAME, "fn");
    	return SequenceType.create(Node.ELEMENT_NODE, fnResultType, MinetraXQueryValueIf.ANY_TYPE, (short) 0);
    }

    @Override
	public boolean shortCircuitsOnEmpty() {
		// Returning false means evaluate still runs when the first argument is empty; that
		// argument then arrives as null.
		return false;
	}

	@Override
	protected XQueryValue evaluate(ExprInfo info, QueryContext2 context, XQueryValue[] args) {
        // An empty input string yields a root element with no children, because the zero-length
        // check below guarantees the pattern cannot match "".
        String string = (args[0] == null ? "" : args[0].asString());
        String regex = args[1].asString();
        String flags = "";
        if (args.length == 3) {
        	flags = args[2].asString();
        }

        Pattern pattern = RegexSupport.compileWithFlags(info, regex, flags, false);
        // Runs before any matching and raises FORX0003 if the pattern can match "", so every match
        // found later has a positive length.
        checkNotZeroLength(info, pattern);

        // Group depths come from the raw regex text, not the compiled pattern, so they depend on
        // how parseGroupLevels reads parentheses and backslashes.
        List<MatchNode> matches = findMatches(pattern, string, parseGroupLevels(regex));
        Document doc = context.getSession().createTemporaryDocument();
        buildResultTree(matches, doc, string);

        // The root created by MatchBuilder's constructor is the document element; the cast assumes
        // the session's temporary document yields elements that are XQueryValue instances.
        return (XQueryValue) doc.getDocumentElement();
    }

    private void checkNotZeroLength(ExprInfo info, Pattern pattern) {
    	Matcher matcher = pattern.matcher("");
    	if (matcher.find()) {
    		throw new MinetraXQueryErrorException(info, "FORX0003", "Regular expression matches zero-length string");
    	}
	}

    /**
     * Each find yields a group-0 node for the whole match in the top-level list, followed by
     * groups 1 to groupCount in the order of their opening parentheses. parentMatches is a stack
     * of candidate parents for the next group. It is rebuilt for each match, so groups never
     * attach across matches.
     */
    private List<MatchNode> findMatches(Pattern pattern, String string, List<Integer> groupLevels) {
    	Matcher matcher = pattern.matcher(string);
    	List<MatchNode> matches = new ArrayList<MatchNode>();
        while (matcher.find()) {
        	Stack<MatchNode> parentMatches = new Stack<MatchNode>();
        	Iterator<Integer> levels = groupLevels.iterator();
        	MatchResult matchResult = matcher.toMatchResult();

        	int startIndex = matchResult.start();
        	int endIndex = matchResult.end();

        	MatchNode match = new MatchNode(0, startIndex, endIndex, 0);
        	addMatch(matches, match, null);

        	int groupCount = matchResult.groupCount();
        	if (groupCount > 0) {
	        	for (int k = 1; k <= groupCount; k++) {
	        		// The level is read even for a group that did not take part in the match,
	        		// which keeps the iterator aligned with group numbers.
	        		int level = levels.next().intValue();

	        		startIndex = matchResult.start(k);
	        		if (startIndex != -1) {
	        			endIndex = matchResult.end(k);

	        			// Discards candidate parents that end before this group ends, because they
	        			// cannot enclose it.
	        			while (!parentMatches.isEmpty() && parentMatches.peek().endIndex < endIndex) {
	        				parentMatches.pop();
	        			}
	        			// The node created just before this one becomes a parent in three cases:
	        			// the stack is empty, this group starts before that node ends, or this is
	        			// an empty group nested deeper than the current parent. An empty stack
	        			// always gets a push, so peek on the next lines never fails.
	        			if (parentMatches.isEmpty() || startIndex < match.endIndex || (startIndex == endIndex && parentMatches.peek().level < level)) {
	        				parentMatches.push(match);
	        			}

	        			match = new MatchNode(k, startIndex, endIndex, level);
	        			// match now points at this group, so the next group is tested against it
	        			// as a possible parent.
	        			addMatch(matches, match, parentMatches.peek());
	        		}
	        	}
        	}
        }

        return matches;
    }

    private void buildResultTree(List<MatchNode> matches, Document doc, String string) {
    	MatchBuilder builder = new MatchBuilder(doc);
    	// Top-level bounds are the whole string at level 0, so gaps between matches become
    	// non-match elements.
    	appendMatches(matches, null, builder, string, 0, string.length(), 0);
    	// With no matches, appendMatches emits nothing because its last match stays null, so the
    	// whole string is written here as one non-match.
    	if (matches.size() == 0 && string.length() > 0) {
    		builder.appendNonMatch(string, 0);
    	}
    }

    /**
     * For each node in order, emits the text gap before it, then the node's element with its own
     * text or children, and finally the tail up to endIndex. For example, pattern "b" on "abc"
     * produces non-match "a", match "b", non-match "c". Group 0 or level 0 means top level, so
     * gaps are wrapped in non-match elements; at deeper levels gaps become plain text inside the
     * enclosing group.
     */
    private void appendMatches(List<MatchNode> matches, MatchNode lastMatch, MatchBuilder builder, String string, int startIndex, int endIndex, int level) {
    	boolean firstCheckStart = true;
    	MatchNode currentLastMatch = lastMatch;

    	for (MatchNode match : matches) {
    		// 1. append non match text from closing element until opening this element
    		if (firstCheckStart) {
    			if (match.startIndex > startIndex) {
    				// The gap before the first node is measured from the enclosing range's start,
    				// not from lastMatch.
    				builder.appendNonMatch(string.substring(startIndex, match.startIndex), match.group);
    			}
    			firstCheckStart = false;
    		} else {
    			if (currentLastMatch.endIndex < match.startIndex) {
    				// The gap between two siblings is wrapped only if the previous sibling was a
    				// whole match (group 0).
    				builder.appendNonMatch(string.substring(currentLastMatch.endIndex, match.startIndex), currentLastMatch.group);
    			}
    		}

    		// 2. open this match/group element
    		builder.openElement(match.group);

    		// 3. recursively append this matches children
    		if (match.children == null) {
    			// A node with no children is a leaf, so its full span is written as text.
    			builder.appendMatchText(string.substring(match.startIndex, match.endIndex));
    		} else {
    			// Children are bounded by this node's span, and level + 1 makes their trailing
    			// text plain text instead of non-match.
    			appendMatches(match.children, currentLastMatch, builder, string, match.startIndex, match.endIndex, level + 1);
    		}

    		// 4. close this match/group element
    		builder.closeElement();

    		// 5. match element completed
    		currentLastMatch = match;
    	}
    	// append rest
    	if (currentLastMatch != null && endIndex > currentLastMatch.endIndex) {
    		// Text after the last node up to the range end, for example the "c" in the "abc"
    		// example above.
    		builder.appendNonMatch(string.substring(currentLastMatch.endIndex, endIndex), level);
    	}
    }

    // nesting depth of each opening parenthesis, the whole expression counting as the outermost group
    private List<Integer> parseGroupLevels(String regex) {
    	// Wraps the regex in parentheses unless it already starts with '(', then counts depth at
    	// each unescaped '('. For example, "a(b(c))" gives [0, 1, 2], while "(a)(b)" is left
    	// unwrapped and gives [0, 0].
    	String regexMatcher = (regex.charAt(0) == '(' ? regex : '(' + regex + ')');
    	int level = -1;
    	List<Integer> levels = new ArrayList<Integer>();
    	boolean escape = false;

    	for (int k = 0; k < regexMatcher.length(); k++) {
    		char c = regexMatcher.charAt(k);
    		switch (c) {
    		case '(':
    			if (!escape) {
    				level++;
    				levels.add(Integer.valueOf(level));
    			} else {
    				escape = false;
    			}
    			break;
    		case ')':
    			if (!escape) {
    				level--;
    			} else {
    				escape = false;
    			}
    			break;
    		case '\\':
    			// A backslash toggles escape, so "\\\\(" still counts the '(' while "\\(" does
    			// not.
    			escape = (!escape);
    			break;
    		}
    	}
    	return levels;
    }

    private final static SequenceType[] TWO_ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), SequenceType.ATOMIC_318};
    private final static SequenceType[] THREE_ARG_TYPES = {SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), SequenceType.ATOMIC_318, SequenceType.ATOMIC_318};

    @Override
    public SequenceType[] getSignatures(int argc) {
    	// Any count other than 2 gets the three-argument types; acceptsArgCount allows only 2 or
    	// 3.
    	if (argc == 2) {
    		return TWO_ARG_TYPES;
    	}
    	return THREE_ARG_TYPES;
    }

    /**
     * Whole matches arrive with a null parent and go into the list. A group arrives after its
     * match is already in the list, so it is added under its parent.
     */
    private void addMatch(List<MatchNode> matches, MatchNode match, MatchNode parentMatch) {
        if(matches.size() > 0 && parentMatch != null) {
            parentMatch.addChild(match);
            return;
        }
        matches.add(match);
    }

    /**
     * group is 0 for the whole match or the capture number; startIndex and endIndex are the
     * matched span; level is the depth from parseGroupLevels. A null children list marks a leaf
     * whose text is written directly.
     */
    private static class MatchNode {
        private final int group;
        private final int startIndex;
        private final int endIndex;
        private final int level;
        private List<MatchNode> children;

        public MatchNode(int group, int startIndex, int endIndex, int level) {
            this.group = group;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.level = level;
        }

        public void addChild(MatchNode match) {
            if(children == null)
                children = new ArrayList<MatchNode>();
            children.add(match);
        }
    }

    /**
     * The constructor appends the root element to the empty document, making it the document
     * element and the bottom of elementStack. The stack's top is always where new content goes.
     */
    private static class MatchBuilder {
        private static final String MATCH = "match";
		private static final String NON_MATCH = "non-match";
		private static final String GROUP = "group";
        private static final String NR_ATTRIBUTE = "nr";
        private final Document doc;
        private final Stack<Element> elementStack = new Stack<Element>();

        public MatchBuilder(Document doc) {
            this.doc = doc;
            elementStack.push(createElement(RESULT_ELEMENT_NAME, doc));
        }

        public void openElement(int group) {
            Element top = elementStack.peek();
            Element newElement;
            if(group == 0) {
            	newElement = createElement(MATCH, top);
            } else {
            	newElement = createElement(GROUP, top);
            	// The group number is written as the unqualified nr attribute, for example nr="2".
            	newElement.setAttributeNS(null, NR_ATTRIBUTE, group + "");
            }
            elementStack.add(newElement);
        }

        /**
         * The root is never popped, so an extra close leaves content going into the root.
         */
        public void closeElement() {
            if(!elementStack.peek().equals(doc.getDocumentElement()))
                elementStack.pop();
        }

        public void appendMatchText(String match) {
            appendText(elementStack.peek(), match);
        }

        /**
         * group 0 means a top-level gap, which gets its own non-match element; any other value
         * appends plain text to the open group.
         */
        public void appendNonMatch(String nonMatch, int group) {
            Element top = elementStack.peek();
            if(group == 0)
                createTextElement(NON_MATCH, top, nonMatch);
            else
                appendText(top, nonMatch);
        }

        private Element createElement(String localName, Node parent) {
            // Every element is created in the functions namespace without a prefix.
            Element elem = doc.createElementNS("http://www.w3.org/2005/xpath-functions", localName);
            parent.appendChild(elem);
            return elem;
        }

        private Element createTextElement(String localName, Element parent, String value) {
            Element elem = createElement(localName, parent);
            appendText(elem, value);
            return elem;
        }

        private void appendText(Element parent, String text) {
            // Empty strings add no text node, so zero-length gaps leave no trace in the tree.
            if(text.length() > 0)
                parent.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
    }
}
