package com.minetra.adminclient.highlight;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * Creates TokenTypes for syntax highlighting. Main interface to provide
 * a StyledEditorKit with keywords and patterns used to color-mark the text.
 */
public final class TokenTypes {

	private static final Color MY_GREEN = new Color(10, 150, 10);
	private static final Color MY_ORANGE = new Color(255, 100, 10);
	/**
	 * Each combined pattern is built once here and shared by every document the kits create.
	 */
	private static final TokenTypes XML_TYPES;
	private static final TokenTypes XQUERY_TYPES;
	static {
		TokenTypes xmlTypes = new TokenTypes();
		StringBuilder buffer1 = new StringBuilder();
		xmlTypes.addXMLTokenTypes(buffer1);
		xmlTypes.setPattern(buffer1);
		XML_TYPES = xmlTypes;
		TokenTypes xqueryTypes = new TokenTypes();
		StringBuilder buffer2 = new StringBuilder();
		xqueryTypes.addXQueryTokenTypes(buffer2);
		xqueryTypes.setPattern(buffer2);
		XQUERY_TYPES = xqueryTypes;
	}
	
	/**
	 * StyledEditorKit to mark up xml keywords.
	 */
	public static final class XMLKit extends StyledEditorKit {
		
		/**
		 * Return the default document to be used from the factory.
		 */
		public Document createDefaultDocument() {
			return new MinetraStyledDocument(XML_TYPES);
		}
	}

	/**
	 * StyledEditorKit to mark up xml and xquery keywords.
	 */
	public static final class XQueryKit extends StyledEditorKit {
		
		/** 
		 * Return the default document to be used from the factory. 
		 */
		public Document createDefaultDocument() {
			return new MinetraStyledDocument(XQUERY_TYPES);
		}
	}

	/**
	 * Entry i is the color for capturing group i+1. This holds only while no expression adds a
	 * capturing group of its own, so inner groups must stay lookarounds or (?:...).
	 */
	private final List<AttributeSet> typeList;
	private Pattern pattern;

	private TokenTypes() {
		typeList = new ArrayList<AttributeSet>();
	}
	
	/**
	 * Adds keywords which apply both to XML and XQuery.
	 * @param buffer the buffer to which to add the keywords.
	 */
	private void addSharedTokenTypes(StringBuilder buffer) {
		// Where two alternatives can match at the same position, the first listed wins. So
		// comments, CDATA and processing instructions come before the generic tag rule, or "<!--"
		// would be coloured as a tag.
		addTokenType(buffer, "<!--.*?-->", MY_GREEN);
		addTokenType(buffer, "<!\\[CDATA\\[.*?\\]\\]>", MY_GREEN);
		addTokenType(buffer, "<\\?.*?\\?>", MY_GREEN);
	}

	/**
	 * Adds XML keywords.
	 * @param buffer the buffer to which to add the keywords.
	 */
	private void addXMLTokenTypes(StringBuilder buffer) {
		addSharedTokenTypes(buffer);
		// Colours "<" plus the name up to whitespace or ">", or a lone ">". In <a href="x"> only
		// "<a" and ">" are coloured.
		addTokenType(buffer, "<[^\\s>]*|>", Color.blue);
	}

	/**
	 * Adds XQuery keywords.
	 * @param buffer the buffer to which to add the keywords.
	 */
	private void addXQueryTokenTypes(StringBuilder buffer) {
		addSharedTokenTypes(buffer);
		addTokenType(buffer, "<[^\\s>]*|>", MY_ORANGE);
		// Matches are consumed whole from left to right, so a keyword inside a quoted string stays
		// red.
		addTokenType(buffer, "\"[^\"]*\"", Color.red);
		addTokenType(buffer, "'[^']*'", Color.red);
		addTokenType(buffer, "\\(:.*?:\\)", MY_GREEN);
		// "for" and "let" count only before optional whitespace and "$". Otherwise the later "for
		// tumbling window" and "for sliding window" entries get the chance to match.
		addTokenType(buffer, "(?<!\\p{L})for(?=[\\s]*\\$)", Color.blue);
		addTokenType(buffer, "(?<!\\p{L})let(?=[\\s]*\\$)", Color.blue);
		// Keywords are regex fragments, not literals. A literal space matches exactly one space,
		// so "order  by" with two spaces is not coloured.
		addKeywordType(buffer, "allowing empty");
		addKeywordType(buffer, "where");
		addKeywordType(buffer, "return");
		addKeywordType(buffer, "as");
		addKeywordType(buffer, "in");
		addKeywordType(buffer, "order by");
        addKeywordType(buffer, "group by");
		addKeywordType(buffer, "for tumbling window");
		addKeywordType(buffer, "for sliding window");
		addKeywordType(buffer, "start");
		addKeywordType(buffer, "end");
		addKeywordType(buffer, "at");
		addKeywordType(buffer, "previous");
		addKeywordType(buffer, "next");
		addKeywordType(buffer, "when");
		addKeywordType(buffer, "descending");
		addKeywordType(buffer, "ascending");
		addKeywordType(buffer, "empty greatest");
		addKeywordType(buffer, "empty least");
		addKeywordType(buffer, "collation");
		addKeywordType(buffer, "count");
		// Here \s+ allows any run of whitespace after "declare", unlike the single spaces
		// elsewhere.
		addKeywordType(buffer, "declare\\s+(?:option|namespace|function|variable|context item|ordering|default element namespace|default function namespace|base-uri|boundary-space|decimal-format|copy-namespaces)");
		addKeywordType(buffer, "if");
		addKeywordType(buffer, "then");
		addKeywordType(buffer, "else");
		addKeywordType(buffer, "item");
		addKeywordType(buffer, "typeswitch");
		addKeywordType(buffer, "switch");
		addKeywordType(buffer, "case");
		addKeywordType(buffer, "default");
		addKeywordType(buffer, "try");
		addKeywordType(buffer, "catch");
		addKeywordType(buffer, "import module namespace");
		addKeywordType(buffer, "import schema namespace");
		addKeywordType(buffer, "decimal-separator");
		addKeywordType(buffer, "grouping-separator");
		addKeywordType(buffer, "infinity");
		addKeywordType(buffer, "minus-sign");
		addKeywordType(buffer, "percent");
		addKeywordType(buffer, "per-mille");
		addKeywordType(buffer, "zero-digit");
		addKeywordType(buffer, "digit");
		addKeywordType(buffer, "pattern-separator");
		addKeywordType(buffer, "preserve");
		addKeywordType(buffer, "no-preserve");
		addKeywordType(buffer, "inherit");
		addKeywordType(buffer, "no-inherit");
		addAxisType(buffer, "child");
		addAxisType(buffer, "descendant");
		addAxisType(buffer, "ancestor");
		addAxisType(buffer, "parent");
		addAxisType(buffer, "following-sibling");
		addAxisType(buffer, "preceding-sibling");
		addAxisType(buffer, "following");
		addAxisType(buffer, "preceding");
		addAxisType(buffer, "attribute");
		addAxisType(buffer, "self");
		addAxisType(buffer, "descendent-or-self");
		addAxisType(buffer, "ancestor-or-self");
		addTokenType(buffer, "\\{", Color.gray);
		addTokenType(buffer, "\\}", Color.gray);
		addTokenType(buffer, "\\(", Color.gray);
		addTokenType(buffer, "\\)", Color.gray);
	}

	/**
	 * Adds an XQuery keyword.
	 * @param buffer the buffer to which to add the keyword.
	 * @param keyword the keyword to color
	 */
	private void addKeywordType(StringBuilder buffer, String keyword) {
		// A keyword is rejected after a letter, ':', '[' or '/', and before a letter. So "as" is
		// skipped in "ascending", which then matches its own entry, and "/count" stays default.
		String regExp = "(?<![\\p{L}:\\[/])" + keyword + "(?![\\p{L}])";
		addTokenType(buffer, regExp, Color.blue);
	}

	/**
	 * Adds XQuery axis types
	 * @param buffer the buffer to which to add the token.
	 * @param axis the axis name
	 */
	private void addAxisType(StringBuilder buffer, String axis) {
		// Colours the axis name only when "::" follows. The "::" itself is left default.
		String regExp = axis + "(?=::)";
		addTokenType(buffer, regExp, Color.blue);
	}
	/**
	 * Adds pattern-color combination to the buffer.
	 * @param buffer the buffer to which to add the token.
	 * @param expr the pattern for this token.
	 * @param color the color with which to print this token.
	 */
	private void addTokenType(StringBuilder buffer, String expr, Color color) {
		// The separator goes only between alternatives. A leading empty alternative would match
		// the empty string at every position.
		if (buffer.length() > 0) {
			buffer.append('|');
		}
		buffer.append('(');
		buffer.append(expr);
		buffer.append(')');
		// Token types with the same color share one attribute set.
		AttributeSet set = ForegroundColorAttributeSet.get(color);
		typeList.add(set);
	}

	/** 
	 * Sets pattern to contain all pattern-color combinations from the buffer.
	 * @param buffer buffer with all pattern-color combinations.
	 */
	private void setPattern(StringBuilder buffer) {
		String expression = buffer.toString();
		// DOTALL lets '.' cross line breaks, so comments, CDATA and processing instructions can
		// span lines.
		pattern = Pattern.compile(expression, Pattern.DOTALL);
	}
	
	/**
	 * Creates a matcher of the combined pattern for the given string.
	 * @param string to check
	 * @return a matcher over the given string
	 */
	Matcher getMatcher(String string) {
		return pattern.matcher(string);
	}
	
	/**
	 * @param index of a pattern group found with the matcher
	 * @return the color for the pattern
	 */
	AttributeSet getColor(int index) {
		// The index is the group number minus one. An index outside the list throws
		// IndexOutOfBoundsException.
		return typeList.get(index);
	}

}
