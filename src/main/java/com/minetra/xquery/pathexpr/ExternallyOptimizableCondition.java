/*
 * Models conditions that an external index can evaluate: a tree of path steps, AND/OR/NOT
 * combinators, typed value comparisons, string matches, full-text contains, exists, between and
 * position tests. A compile-time tree records only predicate indexes; resolve(result, index) walks
 * it and returns a new tree whose nodes carry runtime data taken from the IndexedPathExpr
 * (collected value lists, a built full-text Query, a position value), leaving the original
 * untouched. Callers test a node's kind with an isEOXxxIf method before narrowing with the
 * matching asEOXxxIf, since the base versions return false and throw. addFullTextTerms follows
 * path nodes down to an ftcontains node, builds a path string on the way, stamps it on that node's
 * search tokens and registers them with the QueryContext2; on ftcontains nodes it needs the
 * resolved tree, because only resolution builds the Query.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.FullTextIndexable;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.AbstractDateTime;
import com.minetra.xDB_10_5_11.DayTimeDuration;
import com.minetra.xDB_10_5_11.FtSelectionValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.FullTextSearchUtil;
import com.minetra.xquery.fts.search.FullTextTermCollector;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.SearchToken;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.parser.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is a base class for all XQuery adaptation of the ExternallyOptimizableConditionIf interface. <br>
 * 
 */
abstract class ExternallyOptimizableCondition implements ExternallyOptimizableConditionIf {
	/**
	 * Nullable. When non-null, every subclass toString shown here returns it verbatim and
	 * toElement writes it as text content; each resolve override passes it unchanged to the copy
	 * it builds.
	 */
	private final String pnodeString;

	ExternallyOptimizableCondition(String pnodeString) {
		this.pnodeString = pnodeString;
	}

	/**
	 * Used for resolving an ExternallyOptimizableCondition at runtime.
	 * 
	 * @return a resolved ExternallyOptimizableCondition
	 */
	ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
		// Default for nodes with no runtime data, such as EOExists: the same instance appears in
		// both the compile-time and the resolved tree. Subclasses that read predicates override
		// this to return a fresh copy instead of changing this one.
		return this;
	}

	/**
	 * @return false if this condition cannot be optimized, true in all other cases.
	 */
	public boolean isOptimizable() {
		// Only NonoptimizableEOCondition overrides this to return false.
		return true;
	}

	public QName getQName() {
		// Null by default; addFullTextTerms then falls back to the path step's own QName.
		return null;
	}

	public boolean isEOAndIf() {
		// Each isEOXxxIf here returns false; a concrete subclass overrides only the pair
		// (isEOXxxIf and asEOXxxIf) for the interface it implements.
		return false;
	}

	public boolean isEOBetweenIf() {
		return false;
	}

	public boolean isEOBinaryComparisonIf() {
		return false;
	}

	public boolean isEOExistsIf() {
		return false;
	}

	public boolean isEOFtcontainsIf() {
		return false;
	}

	public boolean isEOLogicalConditionIf() {
		return false;
	}

	public boolean isEOOrIf() {
		return false;
	}

	public boolean isEONotIf() {
		return false;
	}

	public boolean isEOStartsWithIf() {
		return false;
	}

	public boolean isEOEndsWithIf() {
		return false;
	}

	public boolean isEOContainsIf() {
		return false;
	}

	public boolean isEOValueTypedConditionIf() {
		return false;
	}

	public boolean isEOPathNodeIf() {
		return false;
	}

	public boolean isEOPositionIf() {
		return false;
	}

	public EOAndIf asEOAndIf() {
		// rejectWrongType always throws, so the cast is never reached; calling any asEOXxxIf on a
		// node without the matching override raises MinetraXQueryInternalException naming the
		// runtime class.
		return (EOAndIf) rejectWrongType();
	}

	public EOBetweenIf asEOBetweenIf() {
		return (EOBetweenIf) rejectWrongType();
	}

	public EOBinaryComparisonIf asEOBinaryComparisonIf() {
		return (EOBinaryComparisonIf) rejectWrongType();
	}

	public EOExistsIf asEOExistsIf() {
		return (EOExistsIf) rejectWrongType();
	}

	public EOFtcontainsIf asEOFtcontainsIf() {
		return (EOFtcontainsIf) rejectWrongType();
	}

	public EOLogicalConditionIf asEOLogicalConditionIf() {
		return (EOLogicalConditionIf) rejectWrongType();
	}

	public EOOrIf asEOOrIf() {
		return (EOOrIf) rejectWrongType();
	}

	public EONotIf asEONotIf() {
		return (EONotIf) rejectWrongType();
	}

	public EOStartsWithIf asEOStartsWithIf() {
		return (EOStartsWithIf) rejectWrongType();
	}

	public EOEndsWithIf asEOEndsWithIf() {
		return (EOEndsWithIf) rejectWrongType();
	}

	public EOContainsIf asEOContainsIf() {
		return (EOContainsIf) rejectWrongType();
	}

	public EOValueTypedConditionIf asEOValueTypedConditionIf() {
		return (EOValueTypedConditionIf) rejectWrongType();
	}

	public EOPathNodeIf asEOPathNodeIf() {
		return (EOPathNodeIf) rejectWrongType();
	}

	public EOPositionIf asEOPositionIf() {
		return (EOPositionIf) rejectWrongType();
	}

	/**
	 * The Pnode string of this condition; when set, it is also used as the string form of the condition.
	 */
	public String getPnodeString() {
		return pnodeString;
	}

	/**
	 * Called by getters that should only be called on certain subclasses.
	 * 
	 * @return throws an exception
	 */
	protected ExternallyOptimizableCondition rejectWrongType() {
		// Declared to return a condition only so the asEOXxxIf methods can use it in a return
		// expression; it never returns normally.
		throw new MinetraXQueryInternalException("Called on wrong implementation - " + getClass().getCanonicalName());
	}

	/**
	 * Use the Settings object to get the implicit timezone id for the query context of the IndexedPathExpr.
	 */
	String getTimezoneId(final IndexedPathExpr result) {
		// Supplies the timezone argument that the value-typed resolve overrides pass to
		// collectValues.
		return result.getPathExpr().getSettings().getImplicitTimeZone(result.getQueryContext());
	}

	void collectValues(final List<Object> list, final PredicateHolder pred, final short valueType,
			final String implicitTimezone) {
		// Appends one converted key per predicate value, in iterator order; duplicates are kept
		// and an empty iterator leaves the list unchanged.
		for (Iterator<XQueryValue> valueIterator = pred.valueIterator(); valueIterator.hasNext();) {
			XQueryValue xQueryValue = valueIterator.next();
			Object object = null;
			// valueType holds the numeric value type code
			switch (valueType) {
			case MinetraXQueryValueIf.DATE_TIME:
			case MinetraXQueryValueIf.DATE:
				AbstractDateTime dateValue = xQueryValue.toAbstractDateTime();
				// A date or dateTime without a timezone is first moved to the implicit zone
				// (parsed from implicitTimezone as a DayTimeDuration), so getIndexKey is taken
				// from the adjusted value.
				if (!dateValue.isTimeZoneSpecified()) {
					DayTimeDuration timeZoneValue = new DayTimeDuration(implicitTimezone);
					dateValue = TypeConverter.adjustTimeZone(xQueryValue, timeZoneValue);
				}
				object = dateValue.getIndexKey();
				break;
			case MinetraXQueryValueIf.BOOLEAN:
				object = xQueryValue.asBoolean();
				break;
			case MinetraXQueryValueIf.FLOAT:
				// float and double results are boxed explicitly because the list holds Objects.
				object = new Float(xQueryValue.asFloat());
				break;
			case MinetraXQueryValueIf.DOUBLE:
				object = new Double(xQueryValue.asDouble());
				break;
			case MinetraXQueryValueIf.DECIMAL:
				object = xQueryValue.asDecimal();
				break;
			case MinetraXQueryValueIf.INTEGER:
				try {
					// A MinetraException with code XQUERY_ERROR_VALUE is swallowed, leaving object
					// null so the asInteger fallback below supplies the key; any other error code
					// propagates.
					object = xQueryValue.asInt();
				}
				catch (MinetraException e) {
					if (e.getErrorCode() != MinetraException.XQUERY_ERROR_VALUE) {
						throw e;
					}
				}
				break;
			default:
				object = xQueryValue.asString();
				break;
			}
			// Fallback for any branch that left object null, not only INTEGER.
			if (object == null) {
				object = xQueryValue.asInteger();
			}
			list.add(object);
		}
	}

	public String describeValue() {
		// Placeholder; value-typed, full-text and path nodes override it with real descriptions.
		return "...";
	}

	Element toElement(final Document document, final Element parent) {
		// The element is named after the runtime class's simple name, e.g. "EOAnd", and is
		// attached to parent before being returned, so callers can append children to the result
		// directly.
		final Element nodeElement = document.createElement(getClass().getSimpleName());
		parent.appendChild(nodeElement);
		if (pnodeString != null) {
			nodeElement.setTextContent(pnodeString);
		}
		return nodeElement;
	}

	/**
	 * Adds the full text search tokens of this condition, together with their path info, to the context.
	 */
	public void addFullTextTerms(final QueryContext2 context, String indexPathExpr) {
		// getFullTextTerms follows the same child/condition chain; null or empty means no
		// ftcontains node is reachable, so nothing is added to the context.
		final Collection<SearchToken> terms = getFullTextTerms();
		// added the pathinfo: localName to the SearchTokens
		if (terms == null || terms.isEmpty())
			return;
		// The path string starts from the caller's prefix; a null prefix starts it empty.
		final StringBuffer sb = new StringBuffer();
		if (indexPathExpr != null) {
			sb.append(indexPathExpr);
		}
		ExternallyOptimizableConditionIf cond = this;
		boolean descendantOrSelf = false;
		// The loop advances only through path nodes and exits at the ftcontains node. It is
		// entered only when getFullTextTerms found an FTCONTAINS node along this same chain, so
		// the walk reaches it. Example: prefix "/doc", a child step "a", a nameless
		// descendant-or-self step, then a child step "b", gives "/doc/a//b".
		while (cond != null) {
			if (cond.isEOFtcontainsIf()) {
				String pathExprInfo = sb.toString();
				for (final SearchToken term : terms) {
					term.setPathInfo(pathExprInfo);
				}
				context.addFullTextSearchTokens(terms);
				return;
			}
			if (cond.isEOPathNodeIf()) {
				EOPathNodeIf pathNode = cond.asEOPathNodeIf();
				// The step after a nameless descendant step adds no separator of its own. For example, a
				// nameless descendant-or-self step followed by child x gives "//x" rather than
				// "///x".
				if (!descendantOrSelf) {
					switch (pathNode.getPathStep().getPathNodeType()) {
						case CHILD:
							sb.append('/');
							break;
						case ATTRIBUTE:
							sb.append('@');
							break;
						case DESCENDANT:
						case DESCENDANT_OR_SELF:
							sb.append("//");
							descendantOrSelf = true;
							break;
						default:
							sb.append('?');
					}
				}
				else {
					descendantOrSelf = false;
				}
				// EOPathNode does not override getQName, so for path nodes this is null and the
				// step's QName is used.
				QName name = cond.getQName();
				if (name == null) {
					name = pathNode.getPathStep().getQName();
				}
				if (name != null) {
					sb.append(name);
					// Clearing the flag after a name means a named "//" step is followed by its
					// own "/" separator again, e.g. "//a/b".
					descendantOrSelf = false;
				}
				// The child path node takes precedence; the attached condition is followed only
				// from the last path node.
				if (pathNode.getChildNode() != null) {
					cond = pathNode.getChildNode();
				}
				else {
					cond = pathNode.getCondition();
				}
			}
		}
	}

	/**
	 * Searches an optimizedCondition tree for a FTCONTAINS node and returns The terms of this ftcontains node.
	 * 
	 * @return the terms, or null if no FTCONTAINS node is found on the path
	 */
	Collection<SearchToken> getFullTextTerms() {
		// Returns the tokens of the first FTCONTAINS node reached by following child nodes, then
		// the condition of the last path node; stops with null at any other node kind.
		ExternallyOptimizableConditionIf cond = this;
		while (cond != null) {
			if (cond.getConditionType() == ConditionType.FTCONTAINS) {
				final FullTextTermCollector terms = new FullTextTermCollector();
				Query lclQuery = ((EOFtcontainsIf) cond).getMinetraFullTextQueryIf();
				lclQuery.addTokens(terms, 0);
				return terms.getTerms();
			}
			// no ftcontains on this path
			if (!cond.isEOPathNodeIf()) {
				break;
			}
			if (((EOPathNode) cond).getChildNode() != null) {
				cond = ((EOPathNode) cond).getChildNode();
			}
			else {
				cond = ((EOPathNode) cond).getCondition();
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return "pnodeString: " + pnodeString;
	}

	static final class NonoptimizableEOCondition extends ExternallyOptimizableCondition {
		/**
		 * Shared instance returned by of() whenever no pnodeString is given, so unnamed
		 * nonoptimizable markers are not allocated per call.
		 */
		private static final NonoptimizableEOCondition instance = new NonoptimizableEOCondition(null);

		NonoptimizableEOCondition(String pnodeString) {
			super(pnodeString);
		}

		@Override
		public ConditionType getConditionType() {
			return ConditionType.NONOPTIMIZABLE;
		}

		@Override
		protected ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// Always throws, so resolving any tree that contains this marker, under AND, OR, NOT
			// or a path node, fails; callers are expected to check isOptimizable first.
			rejectWrongType();
			return this;
		}

		@Override
		public String toString() {
			return getPnodeString() != null ? getPnodeString() : "NONOPTIMIZABLE";
		}

		@Override
		public boolean isOptimizable() {
			return false;
		}

		@Override
		public String describeValue() {
			// Like resolve, this always throws; the return is unreachable.
			rejectWrongType();
			return "";
		}

		static NonoptimizableEOCondition of(String pnodeString) {
			return pnodeString != null ? new NonoptimizableEOCondition(pnodeString) : instance;
		}
	}

	static abstract class EOLogicalCondition extends ExternallyOptimizableCondition implements EOLogicalConditionIf {
		/**
		 * Both operands are concrete conditions so they can be resolved recursively and cast back
		 * in addFullTextTerms.
		 */
		private final ExternallyOptimizableCondition leftChild;
		private final ExternallyOptimizableCondition rightChild;

		EOLogicalCondition(final ExternallyOptimizableCondition leftChild,
				final ExternallyOptimizableCondition rightChild, String pnodeString) {
			super(pnodeString);
			this.leftChild = leftChild;
			this.rightChild = rightChild;
		}

		public ExternallyOptimizableConditionIf getLeftChild() {
			return leftChild;
		}

		public ExternallyOptimizableConditionIf getRightChild() {
			return rightChild;
		}

		abstract String operatorName();

		@Override
		protected ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// The left operand is resolved before the right; combine then builds a new node of the
			// same operator and keeps this node's pnodeString.
			return combine(leftChild.resolve(result, index), rightChild.resolve(result, index));
		}

		/**
		 * Used by {@link EOLogicalCondition#resolve(IndexedPathExpr, MinetraIndex)} to create the resulting ExternallOptimizableCondition.
		 */
		abstract ExternallyOptimizableCondition combine(final ExternallyOptimizableCondition resultLeftChild,
				final ExternallyOptimizableCondition resultRightChild);

		// Implementation of EOLogicalConditionIf

		@Override
		public boolean isEOLogicalConditionIf() {
			return true;
		}

		@Override
		public EOLogicalConditionIf asEOLogicalConditionIf() {
			return this;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			StringBuilder sb = new StringBuilder();
			// Produces e.g. "AND:\nleftChild: ...\nrightChild: ..." when no pnodeString is set.
			sb.append(operatorName()).append(":\n").append("leftChild: ").append(leftChild).append("\n")
					.append("rightChild: ").append(rightChild);
			return sb.toString();
		}
	}

	static final class EOAnd extends EOLogicalCondition implements EOAndIf {
		EOAnd(final ExternallyOptimizableCondition leftChild, final ExternallyOptimizableCondition rightChild,
				String pnodeString) {
			super(leftChild, rightChild, pnodeString);
		}

		@Override
		public ConditionType getConditionType() {
			return ConditionType.AND;
		}

		@Override
		public boolean isEOAndIf() {
			return true;
		}

		@Override
		public EOAndIf asEOAndIf() {
			return this;
		}

		@Override
		String operatorName() {
			return "AND";
		}

		@Override
		ExternallyOptimizableCondition combine(final ExternallyOptimizableCondition resultLeftChild,
				final ExternallyOptimizableCondition resultRightChild) {
			// Keeps the AND operator and pnodeString, pairing the resolved operands.
			return new ExternallyOptimizableCondition.EOAnd(resultLeftChild, resultRightChild, getPnodeString());
		}

		/**
		 * Both operands get the same prefix, so tokens from each branch are stamped with paths
		 * relative to indexPathExpr rather than to each other; the casts hold because the
		 * constructor accepts only ExternallyOptimizableCondition operands.
		 */
		@Override
		public void addFullTextTerms(QueryContext2 context, String indexPathExpr) {
			((ExternallyOptimizableCondition) getLeftChild()).addFullTextTerms(context, indexPathExpr);
			((ExternallyOptimizableCondition) getRightChild()).addFullTextTerms(context, indexPathExpr);
		}
	}

	static final class EOOr extends EOLogicalCondition implements EOOrIf {
		EOOr(final ExternallyOptimizableCondition leftChild, final ExternallyOptimizableCondition rightChild,
				String pnodeString) {
			super(leftChild, rightChild, pnodeString);
		}

		@Override
		public ConditionType getConditionType() {
			return ConditionType.OR;
		}

		@Override
		public boolean isEOOrIf() {
			return true;
		}

		@Override
		public EOOrIf asEOOrIf() {
			return this;
		}

		@Override
		String operatorName() {
			return "OR";
		}

		@Override
		ExternallyOptimizableCondition combine(final ExternallyOptimizableCondition resultLeftChild,
				final ExternallyOptimizableCondition resultRightChild) {
			// Same as EOAnd.combine but keeps the OR operator.
			return new ExternallyOptimizableCondition.EOOr(resultLeftChild, resultRightChild, getPnodeString());
		}

		/**
		 * Same delegation as EOAnd: each operand adds its own tokens under the shared prefix.
		 */
		@Override
		public void addFullTextTerms(QueryContext2 context, String indexPathExpr) {
			((ExternallyOptimizableCondition) getLeftChild()).addFullTextTerms(context, indexPathExpr);
			((ExternallyOptimizableCondition) getRightChild()).addFullTextTerms(context, indexPathExpr);
		}
	}

	static final class EONot extends ExternallyOptimizableCondition implements EONotIf {
		private final ExternallyOptimizableCondition child;

		EONot(final ExternallyOptimizableCondition child, String pnodeString) {
			super(pnodeString);
			this.child = child;
		}

		// Implementation of EONotIf

		public ExternallyOptimizableConditionIf getNegatedCondition() {
			return child;
		}

		public EONotIf asEONotIf() {
			return this;
		}

		// Implementation of ExternallyOptimizableConditionIf

		public boolean isEONotIf() {
			return true;
		}

		public ConditionType getConditionType() {
			return ConditionType.NOT;
		}

		@Override
		ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// The negated child is resolved and wrapped in a new EONot; this node is unchanged.
			return new ExternallyOptimizableCondition.EONot(child.resolve(result, index), getPnodeString());
		}

		public void addFullTextTerms(QueryContext2 context, String indexPathExpr) {
			// Negation does not alter token collection; the child's tokens are registered as if
			// unnegated.
			child.addFullTextTerms(context, indexPathExpr);
		}
	}

	static final class EOFtcontains extends ExternallyOptimizableCondition implements EOFtcontainsIf {
		private final QName qName;
		/**
		 * Index of the predicate whose first value holds the full-text selection.
		 */
		private final int predicateIndex;
		/**
		 * Null on a condition built by the package constructor. Only resolve() creates a copy that
		 * carries a built Query, so getMinetraFullTextQueryIf(), describeValue() and
		 * addFullTextTerms() rely on the resolved copy.
		 */
		private Query query;
		private final boolean isCompleteText;

		EOFtcontains(final QName qName, final int predicateIndex, String pnodeString, boolean isCompleteText) {
			super(pnodeString);
			this.qName = qName;
			this.predicateIndex = predicateIndex;
			this.isCompleteText = isCompleteText;
		}

		private EOFtcontains(final QName qName, final int predicateIndex, final Query query, String pnodeString, boolean isCompleteText) {
			super(pnodeString);
			this.qName = qName;
			this.predicateIndex = predicateIndex;
			this.query = query;
			this.isCompleteText = isCompleteText;
		}

		@Override
		public QName getQName() {
			return qName;
		}

		public ConditionType getConditionType() {
			return ConditionType.FTCONTAINS;
		}

		public Query getMinetraFullTextQueryIf() {
			return query;
		}

		@Override
		public boolean isCompleteText() {
			return isCompleteText;
		}

		@Override
		protected ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// Analyzer, similarity and thesaurus are each looked up by class name from the query's
			// Settings and resolved through FullTextSearchUtil with the current session.
			Settings.OptionNode settings = result.getPathExpr().getSettings();
			String analyzerClassName = settings.getString(result.getQueryContext(), Settings.Type.FTS_ANALYZER_CLASS);
			String similarityClassName = result.getPathExpr().getSettings().getString(result.getQueryContext(),
					Settings.Type.FTS_SIMILARITY_CLASS);
			String thesaurusClassName = result.getPathExpr().getSettings().getString(result.getQueryContext(), Settings.Type.FTS_THESAURUS_CLASS);

			// Only the first value of the predicate is read; by the Iterator contract an empty
			// predicate makes next() throw. The cast requires that value to be an
			// FtSelectionValue.
			final FtSelectionValue value = (FtSelectionValue) result.getPredicate(predicateIndex).valueIterator().next();
			// The index is cast to FullTextIndexable, so resolution requires a full-text capable
			// index.
			Analyzer analyzer = FullTextSearchUtil.resolveAnalyzer(null, analyzerClassName, (FullTextIndexable) index, result.getSession());
			Similarity similarity = FullTextSearchUtil.resolveSimilarity(result.getSession(), similarityClassName);
			MinetraThesaurusHandlerIf thesaurusHandler = FullTextSearchUtil.resolveThesaurus(result.getSession(), thesaurusClassName);
			QueryContext2 context = result.getQueryContext();
			Query lclQuery = value.buildQuery(context, analyzer, thesaurusHandler, XqftOptions.createEmpty());
			// Scoring is switched on according to the path expression's required score; the
			// similarity is attached after the query is built.
			lclQuery.setCalculateScore(result.getRequiredScore());
			lclQuery.setSimilarity(similarity);
			// The resolved copy shares qName, predicateIndex, pnodeString and isCompleteText with
			// this node and carries the new Query.
			return new ExternallyOptimizableCondition.EOFtcontains(qName, predicateIndex, lclQuery, getPnodeString(), isCompleteText);
		}

		@Override
		public void addFullTextTerms(QueryContext2 context, String indexPathExpr) {
			// added the pathinfo: localName to the SearchTokens
			FullTextTermCollector terms = new FullTextTermCollector();
			query.addTokens(terms, 0);
			// This node is itself FTCONTAINS, so getFullTextTerms returns its tokens on the first
			// loop pass without walking further.
			final Collection<SearchToken> trms = getFullTextTerms();
			// Unlike the base version, indexPathExpr must be non-null here.
			StringBuffer sb = new StringBuffer(indexPathExpr);
			if (qName != null) {
				// A '/' is added only when the prefix does not already end in one: "/doc" plus
				// qName title gives "/doc/title", "/doc//" gives "/doc//title". For an empty
				// prefix both sides are -1, so the result is just "title".
				if (indexPathExpr.lastIndexOf('/') != (indexPathExpr.length() - 1)) {
					sb.append('/');
				}
				sb.append(qName.toString());
			}

			for (final SearchToken term : trms) {
				term.setPathInfo(sb.toString());
			}

			context.addFullTextSearchTokens(trms);
		}

		@Override
		public boolean isEOFtcontainsIf() {
			return true;
		}

		@Override
		public EOFtcontainsIf asEOFtcontainsIf() {
			return this;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			return "FTCONTAINS:\n" + super.toString();
		}

		@Override
		public String describeValue() {
			// Delegates to the Query built by resolve.
			return query.describe();
		}
	}

	static final class EOExists extends ExternallyOptimizableCondition implements EOExistsIf {
		/**
		 * Name of the node or attribute whose presence is tested; this node has no runtime data,
		 * so it keeps the inherited resolve.
		 */
		private final QName qName;

		EOExists(final QName qName, String pnodeString) {
			super(pnodeString);
			this.qName = qName;
		}

		@Override
		public QName getQName() {
			return qName;
		}

		@Override
		public ConditionType getConditionType() {
			return ConditionType.EXISTS;
		}

		@Override
		public boolean isEOExistsIf() {
			return true;
		}

		@Override
		public EOExistsIf asEOExistsIf() {
			return this;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			return "EXISTS:\n" + super.toString();
		}
	}

	static abstract class EOValueTypedCondition extends ExternallyOptimizableCondition implements EOValueTypedConditionIf {
		/**
		 * Code from MinetraXQueryValueIf used by collectValues to pick the conversion.
		 */
		private final short valueType;
		/**
		 * Predicate that resolve reads values from.
		 */
		private final int predicateIndex;
		/**
		 * Empty on a compile-time node; filled by collectValues only in the copy that resolve
		 * builds. getValues and getExecutionValues both return this live list, not a copy.
		 */
		private final List<Object> values = new ArrayList<Object>();
		private final boolean isCompleteText;

		EOValueTypedCondition(final short valueType, final int predicateIndex, String pnodeString,
				boolean isCompleteText) {
			super(pnodeString);
			this.valueType = valueType;
			this.predicateIndex = predicateIndex;
			this.isCompleteText = isCompleteText;
		}

		public short getValueType() {
			return valueType;
		}

		List<Object> getValues() {
			return values;
		}

		protected int getPredicateIndex() {
			return predicateIndex;
		}

		public List<Object> getExecutionValues() {
			return values;
		}

		@Override
		public boolean isEOValueTypedConditionIf() {
			return true;
		}

		@Override
		public EOValueTypedConditionIf asEOValueTypedConditionIf() {
			return this;
		}

		@Override
		public String describeValue() {
			// A single value prints bare, e.g. "42"; several print in list form, e.g. "[1, 5]",
			// and an empty list as "[]".
			if (values.size() == 1) {
				return values.get(0).toString();
			}
			return values.toString();
		}

		public boolean isCompleteText() {
			return isCompleteText;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			final StringBuilder sb = new StringBuilder();
			// super.toString always yields "pnodeString: null" here, since a non-null pnodeString
			// returned earlier.
			sb.append(super.toString()).append("\n").append("valueType: ").append(Short.toString(valueType))
					.append("\n").append("values: ").append(values);
			return sb.toString();
		}
	}

	static final class EOBinaryComparison extends EOValueTypedCondition implements EOBinaryComparisonIf {
		private final QName qName;
		/**
		 * Comparison operator passed through unchanged to the resolved copy and used by EOBetween
		 * for each bound.
		 */
		private final BinaryComparisonType comparisonType;

		EOBinaryComparison(final QName qName, final short valueType, final BinaryComparisonType comparisonType,
				final int predicateIndex, String pnodeString, boolean isCompleteText) {
			super(valueType, predicateIndex, pnodeString, isCompleteText);
			this.qName = qName;
			this.comparisonType = comparisonType;
		}

		public QName getQName() {
			return qName;
		}

		// implements EOBinaryComparisonIf

		public ConditionType getConditionType() {
			return ConditionType.BINARY_COMPARISON;
		}

		public BinaryComparisonType getComparisonType() {
			return comparisonType;
		}

		public boolean isEOBinaryComparisonIf() {
			return true;
		}

		public EOBinaryComparisonIf asEOBinaryComparisonIf() {
			return this;
		}

		@Override
		protected ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// A fresh comparison with the same settings receives the converted predicate values;
			// this node's own list stays empty.
			final ExternallyOptimizableCondition.EOBinaryComparison executionCondition = new ExternallyOptimizableCondition.EOBinaryComparison(
					qName, getValueType(), comparisonType, getPredicateIndex(), getPnodeString(), isCompleteText());
			executionCondition.collectValues(executionCondition.getValues(), result.getPredicate(getPredicateIndex()),
					getValueType(), getTimezoneId(result));
			return executionCondition;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			final StringBuilder sb = new StringBuilder();
			// Operator name first, then the value-typed details, e.g. the comparison type followed
			// by "valueType: ..." and "values: [...]".
			sb.append(comparisonType.toString()).append("\n").append(super.toString());
			return sb.toString();
		}
	}

	static abstract class EOStringOp extends EOValueTypedCondition implements EOStringOpIf {
		/**
		 * Shared by starts-with, ends-with and contains, which differ only in their condition type
		 * and label.
		 */
		private final QName qName;

		EOStringOp(final QName qName, final short valueType, final int predicateIndex, String pnodeString,
				boolean isCompleteText) {
			super(valueType, predicateIndex, pnodeString, isCompleteText);
			this.qName = qName;
		}

		public QName getQName() {
			return qName;
		}
	}

	static final class EOStartsWith extends EOStringOp implements EOStartsWithIf {
		EOStartsWith(final QName qName, final short valueType, final int predicateIndex, String pnodeString,
				boolean isCompleteText) {
			super(qName, valueType, predicateIndex, pnodeString, isCompleteText);
		}

		public ConditionType getConditionType() {
			return ConditionType.STARTS_WITH;
		}

		public boolean isEOStartsWithIf() {
			return true;
		}

		public EOStartsWithIf asEOStartsWithIf() {
			return this;
		}

		@Override
		ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// Same pattern as EOBinaryComparison.resolve: a new node filled from the predicate,
			// without changing this one.
			final ExternallyOptimizableCondition.EOStartsWith executionCondition = new ExternallyOptimizableCondition.EOStartsWith(
					getQName(), getValueType(), getPredicateIndex(), getPnodeString(), isCompleteText());
			executionCondition.collectValues(executionCondition.getValues(), result.getPredicate(getPredicateIndex()),
					getValueType(), getTimezoneId(result));
			return executionCondition;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			return "STARTS-WITH\n" + super.toString();
		}
	}

	static final class EOEndsWith extends EOStringOp implements EOEndsWithIf {
		EOEndsWith(final QName qName, final short valueType, final int predicateIndex, String pnodeString,
				boolean isCompleteText) {
			super(qName, valueType, predicateIndex, pnodeString, isCompleteText);
		}

		@Override
		public ConditionType getConditionType() {
			return ConditionType.ENDS_WITH;
		}

		@Override
		public boolean isEOEndsWithIf() {
			return true;
		}

		@Override
		public EOEndsWithIf asEOEndsWithIf() {
			return this;
		}

		@Override
		ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// Builds and fills a new ends-with node the same way as the starts-with case.
			final ExternallyOptimizableCondition.EOEndsWith executionCondition = new ExternallyOptimizableCondition.EOEndsWith(
					getQName(), getValueType(), getPredicateIndex(), getPnodeString(), isCompleteText());
			executionCondition.collectValues(executionCondition.getValues(), result.getPredicate(getPredicateIndex()),
					getValueType(), getTimezoneId(result));
			return executionCondition;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			return "ENDS-WITH\n" + super.toString();
		}
	}

	static final class EOContains extends EOStringOp implements EOContainsIf {
		EOContains(final QName qName, final short valueType, final int predicateIndex, String pnodeString,
				boolean isCompleteText) {
			super(qName, valueType, predicateIndex, pnodeString, isCompleteText);
		}

		@Override
		public ConditionType getConditionType() {
			return ConditionType.CONTAINS;
		}

		@Override
		public boolean isEOContainsIf() {
			return true;
		}

		@Override
		public EOContainsIf asEOContainsIf() {
			return this;
		}

		@Override
		ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// Builds and fills a new contains node the same way as the other string matches.
			final ExternallyOptimizableCondition.EOContains executionCondition = new ExternallyOptimizableCondition.EOContains(
					getQName(), getValueType(), getPredicateIndex(), getPnodeString(), isCompleteText());
			executionCondition.collectValues(executionCondition.getValues(), result.getPredicate(getPredicateIndex()),
					getValueType(), getTimezoneId(result));

			return executionCondition;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			return "CONTAINS\n" + super.toString();
		}
	}

	static final class EOBetween extends ExternallyOptimizableCondition implements EOBetweenIf {
		/**
		 * Each bound is a full comparison carrying its own operator, value type and predicate
		 * index.
		 */
		private final EOBinaryComparison lowerBoundComparisonAndValueType;
		private final EOBinaryComparison upperBoundComparisonAndValueType;
		private final QName qName;

		EOBetween(final QName qName, final EOBinaryComparison lowerBoundComparisonAndValueType,
				final EOBinaryComparison upperBoundComparisonAndValueType, String pnodeString) {
			super(pnodeString);
			this.lowerBoundComparisonAndValueType = lowerBoundComparisonAndValueType;
			this.upperBoundComparisonAndValueType = upperBoundComparisonAndValueType;
			this.qName = qName;
		}

		public ConditionType getConditionType() {
			return ConditionType.BETWEEN;
		}

		public EOBinaryComparisonIf getLowerBoundBinaryComparison() {
			return lowerBoundComparisonAndValueType;
		}

		public EOBinaryComparisonIf getUpperBoundBinaryComparison() {
			return upperBoundComparisonAndValueType;
		}

		public QName getQName() {
			return qName;
		}

		@Override
		protected ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// The casts hold because EOBinaryComparison.resolve always returns an
			// EOBinaryComparison; the lower bound is resolved before the upper.
			return new ExternallyOptimizableCondition.EOBetween(qName,
					(EOBinaryComparison) lowerBoundComparisonAndValueType.resolve(result, index),
					(EOBinaryComparison) upperBoundComparisonAndValueType.resolve(result, index), getPnodeString());
		}

		public boolean isEOBetweenIf() {
			return true;
		}

		public EOBetweenIf asEOBetweenIf() {
			return this;
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			final StringBuilder sb = new StringBuilder();
			// The "pnodeString: null" from super.toString is followed by both bounds, each printed
			// by its own toString.
			sb.append("BETWEEN:\n").append(super.toString()).append("\n").append("lowerBound: ")
					.append(lowerBoundComparisonAndValueType.toString()).append("\n").append("upperBound: ")
					.append(upperBoundComparisonAndValueType.toString()).append("\n");
			return sb.toString();
		}
	}

	static final class EOPathNode extends ExternallyOptimizableCondition implements EOPathNodeIf {
		/**
		 * Axis and name of this step, read by addFullTextTerms to build path strings.
		 */
		private final PathStep pathStep;
		/**
		 * Next step down the path, or null at the last step.
		 */
		private final ExternallyOptimizableCondition.EOPathNode child;
		/**
		 * Condition attached to this step; addFullTextTerms and getFullTextTerms follow it only
		 * when child is null.
		 */
		private final ExternallyOptimizableCondition condition;

		EOPathNode(PathStep.PathNodeType pathNodeType, QName qName, final ExternallyOptimizableCondition.EOPathNode child,
				final ExternallyOptimizableCondition condition, String pnodeString) {
			super(pnodeString);
			// Builds the step from name and axis for callers that do not already hold a PathStep.
			this.pathStep = new PathStepImpl(qName, pathNodeType);
			this.child = child;
			this.condition = condition;
		}

		EOPathNode(PathStep pathStep, final ExternallyOptimizableCondition.EOPathNode child,
				final ExternallyOptimizableCondition condition, String pnodeString) {
			super(pnodeString);
			this.pathStep = pathStep;
			this.child = child;
			this.condition = condition;
		}

		public ConditionType getConditionType() {
			return ConditionType.PATH;
		}

		public EOPathNodeIf getChildNode() {
			return child;
		}

		public ExternallyOptimizableConditionIf getCondition() {
			return condition;
		}

		public PathStep getPathStep() {
			return pathStep;
		}

		public EOPathNodeIf asEOPathNodeIf() {
			return this;
		}

		public boolean isEOPathNodeIf() {
			return true;
		}

		@Override
		protected ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			// Null child or condition stays null in the copy; the child cast holds because
			// EOPathNode.resolve always returns an EOPathNode.
			ExternallyOptimizableCondition.EOPathNode resultChild = null;
			ExternallyOptimizableCondition resultCondition = null;
			if (child != null) {
				resultChild = (ExternallyOptimizableCondition.EOPathNode) child.resolve(result, index);
			}
			if (condition != null) {
				resultCondition = condition.resolve(result, index);
			}
			return new ExternallyOptimizableCondition.EOPathNode(pathStep, resultChild, resultCondition,
					getPnodeString());
		}

		@Override
		public String describeValue() {
			// The deepest description wins: the child chain first, then the condition, and "..."
			// only when both are absent.
			if (child != null) {
				return child.describeValue();
			}
			if (condition != null) {
				return condition.describeValue();
			}
			return super.describeValue();
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			// Prints the axis in upper case, e.g. "CHILD:\nqName: a\nchild: [null]\ncondition:
			// ...".
			return new StringBuilder().append(pathStep.getPathNodeType().toString().toUpperCase()).append(":\n")
					.append("qName: ").append(pathStep.getQName()).append("\n").append("child: [").append(child)
					.append("]\n").append("condition: ").append(condition).toString();
		}
	}

	static final class EOPosition extends ExternallyOptimizableCondition implements EOPositionIf {
		/**
		 * A negative index means there is no predicate to read, so resolve returns this node
		 * unchanged.
		 */
		private final int predicateIndex;
		/**
		 * -1 until resolve finds a position of at least 1; the one-argument constructor always
		 * sets -1.
		 */
		private final int predicateValue;

		EOPosition(final int predicateIndex, String pnodeString) {
			this(predicateIndex, -1, pnodeString);
		}

		EOPosition(final int predicateIndex, final int predicateValue, String pnodeString) {
			super(pnodeString);
			this.predicateIndex = predicateIndex;
			this.predicateValue = predicateValue;
		}

		public ConditionType getConditionType() {
			return ConditionType.POSITION;
		}

		@Override
		public boolean isEOPositionIf() {
			return true;
		}

		@Override
		public EOPositionIf asEOPositionIf() {
			return this;
		}

		public int getExecutionPredicateValue() {
			return predicateValue;
		}

		@Override
		ExternallyOptimizableCondition resolve(final IndexedPathExpr result, MinetraIndex index) {
			if (predicateIndex < 0) {
				return super.resolve(result, index);
			}
			// getPredicateValue supplies the position; XPath positions start at 1, so a value
			// below 1 keeps the unresolved node.
			PredicateHolder pred = result.getPredicate(predicateIndex);
			int predValue = pred.getPredicateValue();
			if (predValue < 1) {
				// no usable position value, keep this condition unresolved
				return super.resolve(result, index);
			}

			// resolve position predicate
			return new ExternallyOptimizableCondition.EOPosition(
					predicateIndex, predValue, getPnodeString());
		}

		@Override
		public String toString() {
			if (getPnodeString() != null) {
				return getPnodeString();
			}
			// Shows "POSITION:" followed by the base description when no pnodeString is set.
			return "POSITION:\n" + super.toString();
		}
	}
}
