package com.minetra.query;

import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.QName;
import com.minetra.xpath.SList;
import com.minetra.xpath.SListIterator;
import com.minetra.xpath.SingleNodeSet;
import com.minetra.xpath.SortedUniqueDoubleList;
import com.minetra.xpath.XPathEvaluator;
import com.minetra.xpath.XPathException;
import com.minetra.xpath.XPathNodeSetResult;
import com.minetra.xpath.XPathResult;
import com.minetra.xpath.XPathUtils;
import com.minetra.xpath.parser.TokenSourceWithLookahead;
import com.minetra.xpath.parser.XPathLexer;
import com.minetra.xpath.parser.XPathParser;
import com.minetra.xpath.parser.XPathTokenFilter;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenSource;
import org.w3c.dom.Node;

/**
 * An XPath query. The parsed expression is cached for re-use.
 *
 */
public class MinetraXPathQuery {

	private String expression;
	private XPathEvaluator transientParsedQuery;

	/**
	 * Creates an instance with the given expression.
	 *
	 * @param queryExpression
	 *            the expression to use for the query
	 */	
	public MinetraXPathQuery(final String queryExpression) {
		expression = queryExpression;
	}

	/**
	 * Will parse the query and store the parsed expression in a transient field for re-use
	 *
	 * @throws MinetraException
	 *             in cases of XPath recognition errors.
	 */
	private void parseQuery(boolean xpointer) {
		// Parses only once. The xpointer flag affects only the first parse, and later calls reuse
		// the cached evaluator whatever flag they pass.
		if (transientParsedQuery == null) {
			final XPathLexer lexer = new XPathLexer(new ANTLRStringStream(expression));
			final TokenSource source = new XPathTokenFilter(new TokenSourceWithLookahead(lexer));
			final CommonTokenStream stream = new CommonTokenStream(source);
			final XPathParser parser = new XPathParser(stream, xpointer);

			try {
				transientParsedQuery = parser.query();
			} catch (RecognitionException re) {
				String msg = parser.getErrorMessage(re, XPathParser.tokenNames);
				throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, re, msg);
			} catch (XPathException xe) {
				throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, xe, xe.getMessage());
			}

			// The parsed names stay with the evaluator so that namespaces can be resolved again on
			// each execution.
			transientParsedQuery.setNames(parser.getCollectedNames());
		}
	}

	/**
	 * Runs on every execution because each context may bind prefixes differently. The URIs are
	 * written into the shared QName objects, and names without a prefix are left unchanged.
	 */
	private void resolveNamespaces(final SList names, final MinetraXPathContextInternalIf context) {
		try {
			if (names != null) {
				for (SListIterator nameIterator = names.begin(); nameIterator.hasMoreElements();) {
					QName name = (QName) nameIterator.nextElement();
					String prefix = name.getPrefix();
					if (!prefix.equals("")) {
						String namespaceUri = context.prefixLookup(prefix);
						if (namespaceUri == null) {
							throw new MinetraException(MinetraException.PREFIX_ERROR, prefix);
						}
						name.setNamespaceUri(namespaceUri);
					}
				}
			}
		} catch (XPathException xe) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, xe);
		}
	}

	private void checkValidContext(Node contextNode, MinetraXPathContextInternalIf context) {
		Assert.paramNotNull(context, "context");
		// The context node must lie within the context's absolute root. A null context is rejected
		// first.
		if (!XPathUtils.isAncestorOf((DomNode)context.getAbsoluteRoot(), (DomNode)contextNode)) {
			throw new MinetraException(MinetraException.INVALID_ROOT_ERROR);
		}
	}
	
	MinetraQueryResultIf execute(Node contextNode, final MinetraXPathContextInternalIf context, boolean xpointer) {
		// Order matters: parsing must come before namespace resolution, and both must come before
		// the context node is set and the query is evaluated.
		checkValidContext(contextNode, context);
		parseQuery(xpointer);
		resolveNamespaces(transientParsedQuery.getNames(), context);
		final DomNode absoluteRoot = (DomNode)context.getAbsoluteRoot();
		transientParsedQuery.setContextNode(context, (DomLocation)contextNode, 1, new SingleNodeSet((DomLocation)contextNode), absoluteRoot);
		try {
			XPathResult result = transientParsedQuery.go();
			// node-set results are put into document order without duplicates
			if (result.getType() == 1) {
				result = new XPathNodeSetResult(SortedUniqueDoubleList.create(result.getNodeSetValue()));
			}
			return new MinetraXPathQueryResult(result);
		} catch (XPathException xpe) {
			throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, xpe);
		}
	}

	/**
	 * Executes the query.
	 *
	 * @param contextNode
	 *            the context node
	 * @param context context
	 * @return the query result.
	 *
	 * @throws MinetraException
	 *             for all fatal exceptions during parsing and execution.
	 */
	public MinetraQueryResultIf execute(Node contextNode, final MinetraXPathContextInternalIf context) {
		return execute(contextNode, context, false);
	}
	
	/**
	 * Replaces the parsed query.
	 *
	 * @param parsedQuery
	 *            the evaluator to use for this query
	 */
	void setParsedQuery(XPathEvaluator parsedQuery) {
		// After this call the expression text is no longer parsed. Queries run on the given
		// evaluator.
		transientParsedQuery = parsedQuery;
	}

}
