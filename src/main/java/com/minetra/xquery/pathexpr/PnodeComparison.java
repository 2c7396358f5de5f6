/*
 * Represents one leaf comparison in a path plan, answered three ways: by testing values at
 * runtime, by deciding whether a value index can serve it, and by becoming a condition for the
 * external optimizer. The subtype picks what is compared: 5 the node itself, 6 its text children,
 * 7 its matching attributes, 10 its library metadata. predicateMatches gathers candidate values
 * and passes each through singleComparisonMatches, which dispatches to minetra:fts, XQuery
 * full-text or a string or operator test. A score of -1 means no match; required scores are
 * averaged over matches, otherwise the first match returns 1.0.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.base.Objects;
import com.minetra.core.index.PISpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.QNameMatcher;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.comparison.ComparisonExpr;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.comparison.ValueCompExpr;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.FullTextTerms;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.search.MinetraFts;
import com.minetra.xquery.fts.xqft.FtContainsExpr;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.functions.minetra.FtsExpr;
import com.minetra.xquery.pathexpr.debug.MatchingValueIndexConditionDebug;
import com.minetra.xquery.pathexpr.debug.QueryPlanDebug;
import com.minetra.xquery.pathexpr.debug.ValueComparisonMatchesDebug;
import com.minetra.xquery.types.XQueryUntypedAtomicValue;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.types.XQueryXqftSelectionValue;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;
import org.w3c.dom.Node;

public final class PnodeComparison extends PnodeLeaf {
	/**
	 * Options expression for minetra:fts nodes; set after construction through setFtsOptions and
	 * read only by getFtsOptionsStr.
	 */
	private XQueryExpr ftsOptions;
	/**
	 * Metadata entry compared by subtype 10; null makes matching consider every metadata value,
	 * and index selection requires the index's local name to equal it.
	 */
	private final String metadatakey;
	/**
	 * Derived once from the type code in the constructor; it stays null for any type code outside
	 * 8 to 19.
	 */
	private ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType;

	public PnodeComparison(short type, boolean negated, QName attributeName, short subtype, String metadatakey, XQueryExpr expr) {
		super(type, negated);
		setQName(attributeName);
		setSubtype(subtype);
		this.expr = expr;
		// Only subtype 7, the attribute comparison, carries a QName; this is checked only when
		// assertions are enabled.
		assert ((subtype == 7) && (attributeName != null)) || ((subtype != 7) && (attributeName == null));
		this.metadatakey = metadatakey;
		// Type codes come in pairs: each even code maps to the '1' variant of an operator and the
		// next odd code to the plain one, e.g. 10 gives LT1 and 11 gives LT.
		switch(type) {
			case 8:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.EQ1;
				break;
			case 9:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.EQ;
				break;
			case 10:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.LT1;
				break;
			case 11:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.LT;
				break;
			case 12:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.LE1;
				break;
			case 13:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.LE;
				break;
			case 14:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.GT1;
				break;
			case 15:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.GT;
				break;
			case 16:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.GE1;
				break;
			case 17:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.GE;
				break;
			case 18:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.NE1;
				break;
			case 19:
				binaryComparisonType = ExternallyOptimizableConditionIf.BinaryComparisonType.NE;
				break;
		}
	}

	void setFtsOptions(XQueryExpr ftsOptions) {
		this.ftsOptions = ftsOptions;
	}

	/*
	 * This function causes a complete execution of the argument expression.
	 * It should only be used in places where the argument is guaranteed to be something trivial, such as
	 * a string constant.
	 */
	String getFtsOptionsStr(XQueryContext context) {
		// Returns null when this is not an minetra:fts node, when no options were set, or when the
		// options evaluate to an empty result.
		if (isFTSNode() && (ftsOptions!=null)) {
			// Nothing is cached, so each call evaluates the options again; only the first value of
			// the result is turned into a string.
			XQueryResult res = ftsOptions.createResult(context, true);
			XQueryValueIf val = res.getValue();
			if (val != null) return val.toString();
		}
		return null;
	}

	String getMetadatakey() {
		return metadatakey;
	}

	@Override
	boolean isComparisonNode() {
		return true;
	}

	@Override
	protected PnodeComparison asPnodeComparison() {
		return this;
	}

	/**
	 * Tells whether cond2 can close a range with this condition in the given sort direction. Both
	 * predicates must share a value type; then an upper-bound cond2 fits ascending order and a
	 * lower-bound cond2 fits descending order, e.g. descending=true with a lower-bound cond2 gives
	 * true. Any other cond2 gives false.
	 */
	boolean rangeLimitTypeMatches(PnodeLeaf cond2, boolean descending, Predicate[] preds) {
		if (getPredicate(preds).getValueType() != cond2.getPredicate(preds).getValueType())
			//if types of bounds are different we can't be sure we have a proper range
			return false;

		if (cond2.isUpperBoundInequality())
			return !descending;
		else if (cond2.isLowerBoundInequality())
			return descending;
		return false;
	}

	/**
	 * Returns whether one of the nodes in the node list matches this comparison
	 *
	 * @param result
	 *            path expression result
	 * @param node
	 *            Node or sequence of nodes to check this predicate against
	 * @param step
	 *            Parent step of this comparison
	 * @param contextPosition
	 *            <code>node</code>'s position in the sequence
	 * @return Returns a score when the predicate matches at least one node or <code>-1</code> otherwise.
	 */
	@Override
	double predicateMatches(PathExprResult result, XQueryValueIf node, Inode step, int contextPosition) {
		// Each branch returns -1 for no match; when the result needs no score, the first matching
		// value ends the search with 1.0.
		switch(getSubtype()) {
		case 5:
			return singleComparisonMatches(result, node);
		case 6:		// text() = <predicate>
			// In case of text, compare individual textnodes with predicate.
			// Probably we should first normalize the sequence, but this gives
			// The user the possibility to do something like
			// conditions[text()[1] = 'aaa' and text()[2] = 'bbb']
			double averageScore = -1;
			int n = 0;
			// Only text and CDATA children are tested, one at a time, so a single text node must
			// match on its own; other child kinds are ignored.
			for (XQueryValueIf child = node.getXQueryFirstChild(); child != null; child = child.getXQueryNextSibling()) {
				int type = child.getNodeType();
				if ((type == Node.TEXT_NODE) || (type == Node.CDATA_SECTION_NODE)) {
					double score = singleComparisonMatches(result, child);
					if (score != -1) {
						if (result.getRequiredScore()) {
							averageScore = accumulateScore(averageScore, score);
							n += 1;
						} else {
							return 1.0;
						}
					}
				}
			}
			// Sum divided by the number of matches: text nodes scoring 0.5 and 1.0 give 1.5 / 2 =
			// 0.75; with no match the -1 sentinel is returned.
			return (averageScore == -1 ? -1 : averageScore / n);
		case 7:
			// Use local variable to save a bit of field access
			QNameMatcher matcher = getMatcher(result);
            // The matcher is primed with the owner node before attributes are tested; atomic
            // values skip this step.
            if (node.isNode()){
                matcher.initmatch(node);
            }
            /*
             * If the matcher can match at most one attribute, the loop below
             * stops after the first matching attribute.
			 */
			boolean onlyOne = matcher.matchesAtMostOne();
			double averageScore2 = -1;
			int n2 = 0;
			if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {			// If this test is false, the set of attributes of node is empty.
				DomElement element = (DomElement) node.asNode();
				for(DomAttr attr = element.getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
					// Attributes the matcher rejects are skipped without counting; once an
					// attribute is tested, the loop stops if onlyOne holds, whether or not it
					// matched.
					if (matcher.matchAttribute(attr)) {
						double score = singleComparisonMatches(result, attr);
						if (score != -1) {
							if (result.getRequiredScore()) {
								averageScore2 = accumulateScore(averageScore2, score);
								n2 += 1;
							} else {
								return 1.0;
							}
						}
						if (onlyOne) {
							// No need to look for other attributes, we are done
							break;
						}

					}
				}
			}
			// Averaged like the text() case: matching attributes scoring 0.2 and 0.6 give 0.8 / 2
			// = 0.4.
			return (averageScore2 == -1 ? -1 : averageScore2 / n2);
		case 10:
			if ((node.getNodeType() == 203) && !result.getPathExpr().returnBlobs()) {
				// Blobs are not returned, so the match fails.
				return -1;
			}
			// we evaluate the predicate with each metadata value of node
			final MinetraLibraryChildIf libChild;
			// Metadata comes from the node itself when it is a library child, otherwise from its
			// owner document.
			if (node.asNode() instanceof MinetraLibraryChildIf) libChild = (MinetraLibraryChildIf) node.asNode();
			else libChild = node.asNode().getOwnerDocument();
			Map<String, String> metadata = libChild.getMetadata();
			// With no key, each non-null metadata value is wrapped as an untyped atomic value and
			// tested; any single match counts.
			if (getMetadatakey() == null) {
				double averageScore3 = -1;
				int n3 = 0;
				Iterator<String> itr = metadata.values().iterator();
				while(itr.hasNext()) {
					String value = itr.next();
					if (value == null) continue;
					double score = singleComparisonMatches(result, new XQueryUntypedAtomicValue(value));
					if (score != -1) {
						if (result.getRequiredScore()) {
							averageScore3 = accumulateScore(averageScore3, score);
							n3 += 1;
						} else {
							return 1.0;
						}
					}
				}
				return averageScore3 == -1 ? -1 : averageScore3 / n3;
			} else {
				// With a key, only that entry is tested; an absent or null entry is no match.
				String value = metadata.get(getMetadatakey());
				if (value != null) return singleComparisonMatches(result, new XQueryUntypedAtomicValue(value));
				else return -1;
			}
		default:
			// Subtypes other than 5, 6, 7 and 10 are an internal error.
			throw new MinetraXQueryInternalException(result.getInfo(), "Unknown comparison subtype: " + getSubtype());
		}
	}

	/**
	 * Dispatches on the node kind: minetra:fts, XQuery full-text, or a plain string or comparison
	 * test under the result's collator.
	 */
	private double singleComparisonMatches(PathExprResult result, XQueryValueIf v) {
		// Full-text kinds are checked first; the collator and expression info are fetched only for
		// plain comparisons.
		Predicate pred = getPredicate(result);
		XQueryContext context = result.getContext();
		if (isFTSNode()) {
			return ftsMatches(v, pred, context);
		} else if (isXQFTSNode()) {
			return xqftsMatches(v, pred, context);
		} else {
			XQueryStackTraceElement exprInfo = result.getInfo();
			StringCollator collator = result.getCollator();
			return comparisonMatches(v, pred, collator, exprInfo);
		}
	}

	/**
	 * Single-value predicates support the three string functions and both operator families;
	 * multi-value predicates use a set lookup or stop at the first value that matches.
	 */
	private double comparisonMatches(XQueryValueIf v, Predicate pred, StringCollator collator, XQueryStackTraceElement exprInfo) {
		if (pred.returnsAtMostOneValue()) {
			XQueryValueIf v1 = pred.getValue();
			if (v1 == null)										// This could be null while the receiving node contains a textnode. e.g.: when predicate is '()'
				return -1;
			if (isStartsWithNode()) {
				// atomizing actual arguments (to make starts-with accept element nodes as argument).
				return collator.startsWith(v.asString(), v1.asString()) ? 1 : -1;
			}
			else if (isEndsWithNode()) {
				return collator.endsWith(v.asString(), v1.asString()) ? 1 : -1;
			} else if (isContainsNode()) {
				return collator.contains(v.asString(), v1.asString()) ? 1 : -1;
			} else if (isComparisonOperatorNode()) {
				// isComparisonOperatorNode goes through ComparisonExpr.compare and
				// isComparisonOperator1Node through ValueCompExpr.compare, both with the operator
				// fixed in the constructor.
				return ComparisonExpr.compare(binaryComparisonType, v, v1, collator, null, exprInfo) ? 1 : -1;
			} else if (isComparisonOperator1Node()) {
				return ValueCompExpr.compare(binaryComparisonType, v, v1, collator, exprInfo) ? 1 : -1;
			}
			// Reached when the node is none of the five kinds tested above.
			throw new MinetraXQueryInternalException(exprInfo, "Unknown predicate type: " + getTypeForException());
		} else { // There are 2 or more values.
			// Equality-style nodes whose predicate supports set lookup hand the whole test to
			// pred.contains, whose value is returned as the score.
			if (isEQXNode() && pred.supportsSetLookup()) {
				return pred.contains(v, exprInfo);
			} else {
				// Only starts-with and operator nodes are handled here; any other kind throws on
				// the first value, while an empty iterator returns -1 without throwing. Null
				// values are skipped for starts-with but passed on for operators.
				Iterator<XQueryValueIf> i = pred.valueIterator();
				while(i.hasNext()) {
					boolean match = false;
					if (isStartsWithNode()) {
						XQueryValueIf next = i.next();
						if (next != null) {
							match = collator.startsWith(v.asString(), next.asString());
							// atomizing actual arguments (to make starts-with accept element nodes as argument).
						}
					} else if (isComparisonOperatorNode()) {
						match = ComparisonExpr.compare(binaryComparisonType, v, i.next(), collator, null, exprInfo);
					} else {
						throw new MinetraXQueryInternalException(exprInfo, "Unknown predicate type: " + getTypeForException());
					}
					if (match) {
						return 1;
					}
				}
				return -1;
			}
		}
	}

	/**
	 * Analyzer class, conjunction and options all come from the predicate, not from this node's
	 * ftsOptions; with several values the first matching one gives 1.
	 */
	private double ftsMatches(XQueryValueIf v, Predicate pred, XQueryContext context){
		if (pred.returnsAtMostOneValue()) {
			return FtsExpr.matches(v, pred.getValue(), pred.getAnalyzerClassName(), pred.getConjunction(), pred.getFtsOptionsStr(), context) ? 1 : -1;
		} else {
			Iterator<XQueryValueIf> i = pred.valueIterator();
			while(i.hasNext()) {
				if (FtsExpr.matches(v, i.next(), pred.getAnalyzerClassName(), pred.getConjunction(), pred.getFtsOptionsStr(), context)) {
					return 1;
				}
			}
			return -1;
		}
	}

	private double xqftsMatches(XQueryValueIf v, Predicate pred, XQueryContext context) {
		// Assumes the predicate's single value is a full-text selection.
		XQueryXqftSelectionValue xqftValue = (XQueryXqftSelectionValue)pred.getValue();
		// Analyzer, similarity and thesaurus are resolved on every call from class names held by
		// the predicate, within the context's session.
		Analyzer analyzer = MinetraFts.getAnalyzer(null, pred.getAnalyzerClassName(), null, context.getSession());
		Similarity similarity = MinetraFts.getSimilarity(context.getSession(), pred.getSimilarityClassName());
		MinetraThesaurusHandlerIf thesaurusHandler = MinetraFts.getThesaurusHandler(context.getSession(), pred.getThesaurusClassName());
		// Built with the empty-set options from XqftOptions; scoring is switched on only when the
		// context requires scores.
		Query q = xqftValue.getFtQuery(context, analyzer, thesaurusHandler, XqftOptions.getEmptySetOptions());
		// Make the search tokens available in the context for later highlighting
		FullTextTerms terms = new FullTextTerms();
		q.getTerms(terms, 0);
		context.addFullTextSearchTokens(terms.getTerms());
		q.setNeedScore(context.getRequiredScore());
		q.setSimilarity(similarity);
		// The returned value is used directly as the score.
		return FtContainsExpr.matches(v, q, analyzer);
	}

	@Override
	protected Pnode indexUsable(XQueryContext context, PISpec value, MinetraIndex index, int indexValueType, boolean indexIsFullText, Predicate[] preds, boolean fromSlashSlash, QueryPlanDebug queryPlanDebug, MatchingValueIndexConditionDebug mvicDebug, InodePair pathPlan) {
		// Returns this node when the index fits and null otherwise, so callers test the result for
		// null.
		return valueComparisonFitsIndex(context, value, index, indexValueType, indexIsFullText, preds, pathPlan, queryPlanDebug, mvicDebug) ? this : null;
	}

	/**
	 * -1 marks that nothing has been added yet: (-1, 0.4) gives 0.4, then (0.4, 0.6) gives 1.0.
	 */
	private double accumulateScore(double accumScore, double score) {
		return ((accumScore == -1) ? score : accumScore + score);
	}

	/**
	 * Checks, in order, the full-text kind, the index path spec, the predicate's value type and
	 * the operator, recording the reason for most rejections in both debug objects.
	 */
	boolean valueComparisonFitsIndex(XQueryContext context, PISpec value, MinetraIndex index, int indexValueType, boolean indexIsFullText, Predicate[] preds, InodePair pathPlan, QueryPlanDebug queryPlanDebug, MatchingValueIndexConditionDebug mvicDebug) {
		// A full-text node needs a full-text index, and a plain comparison needs an index that is
		// not full-text.
		if (isFullTextNode() != indexIsFullText) return false;
		boolean ok = false;
		boolean cannotUseAllText = false;
		switch(getSubtype()) {
		// Falls through to case 5: text() comparisons accept the same path spec as '.', but are
		// also marked so that a full-text index with option bit 0x100000 set is refused below.
		case 6:
			cannotUseAllText = true;
		case 5:
			// Fits when the spec is null, or is a self-axis spec with no descendant, attribute or
			// metadata flag and no further child step.
			ok = (value == null) || (!value.isDescendant() && value.isSelfAxis() && !value.isAttribute() && !value.isMetadata() && value.getFirstChildStep() == null);
			break;
		case 7:
			// Attribute comparisons need a non-descendant attribute spec whose QName matches this
			// node's.
			ok = (value != null) && !value.isDescendant() && value.isAttribute() && value.qnameMatches(getQName());
			break;
		case 10:
			// Metadata comparisons need a metadata spec whose local name equals the key;
			// Objects.equal also treats two nulls as equal.
			ok = ((value != null) && value.isMetadata()) && Objects.equal(metadatakey, value.getLocalname());
			break;
		}

		// Both debug records are made before the decision so each rejection below can append its
		// reason.
		ValueComparisonMatchesDebug newOptimizerVCMD = mvicDebug.createValueComparisonMatchesDebug(index, ok, value, this);
		ValueComparisonMatchesDebug newQueryPlanVCMD = queryPlanDebug.getValueComparisonMatchesDebug(index, ok);
		if (!ok) {
			newQueryPlanVCMD.emitXMLFragment(null);
			return false;
		}
		Predicate pred = getPredicate(preds);
		// Full-text indexes skip the value-type check; other indexes must accept the predicate's
		// value type.
		if (indexIsFullText || pred.indexTypeUsableWithPredicateType(indexValueType)) {
			// Inequality, and negation without a path plan, cannot use the index
			if (isNEXNode() || (pathPlan == null && isNegated())) {
				newOptimizerVCMD.appendInfoForNonEqualityComparison(this);
				newQueryPlanVCMD.appendInfoForNonEqualityComparison(this);
				newQueryPlanVCMD.emitXMLFragment(null);
				return false;
			}
			if (pred.hasTimesOptionWithMaxOccursOnly()) {
				newOptimizerVCMD.appendInfoForTimesOptionWithMaxOccursOnly(this);
				newQueryPlanVCMD.appendInfoForTimesOptionWithMaxOccursOnly(this);
				newQueryPlanVCMD.emitXMLFragment(null);
				return false;
			}
			// starts-with can use only an index whose value type is 0.
			if (isStartsWithNode() && (indexValueType != 0)) {
				newOptimizerVCMD.appendInfoForStartsWithAndNonStringIndexes();
				newQueryPlanVCMD.appendInfoForStartsWithAndNonStringIndexes();
				newQueryPlanVCMD.emitXMLFragment(null);
				return false;
			}
			// ends-with and contains cannot use the index
			if (isEndsWithNode() || isContainsNode()) {
				return false;
			}

			if (isFullTextNode()) {
				// Bit 0x200000 of the index options must equal what the fts options ask for:
				// options that include attributes need the bit set, others need it clear; only
				// minetra:fts nodes are checked.
				int ftiIncludeAttributesNeeded = MinetraFts.optionsIncludeAttributes(getFtsOptionsStr(context)) ? 0x200000 : 0;
				int options = index.getOptions();
				if (isFTSNode() && ((options & 0x200000) != ftiIncludeAttributesNeeded)) {
					newOptimizerVCMD.appendInfoForIndexAndFTIIncludeAttributes(ftiIncludeAttributesNeeded);
					newQueryPlanVCMD.appendInfoForIndexAndFTIIncludeAttributes(ftiIncludeAttributesNeeded);
					newQueryPlanVCMD.emitXMLFragment(null);
					return false;
				}
				// text() comparisons refuse a full-text index whose option bit 0x100000 is set.
				if (cannotUseAllText && ((options & 0x100000) != 0)) {
					newOptimizerVCMD.appendInfoForIndexAndCannotUseAllText();
					newQueryPlanVCMD.appendInfoForIndexAndCannotUseAllText();
					newQueryPlanVCMD.emitXMLFragment(null);
					return false;
				}
			}
			newQueryPlanVCMD.emitXMLFragment(null);
			return true;
		} else {
			newOptimizerVCMD.appendInfoForIndexTypeMismatch(pred.getValueType(), indexValueType);
			newQueryPlanVCMD.appendInfoForIndexTypeMismatch(pred.getValueType(), indexValueType);
			newQueryPlanVCMD.emitXMLFragment(null);
			return false;
		}
	}

	private boolean isFullTextNode() {
		return isFTSNode() || isXQFTSNode();
	}

	@Override
	protected ExternallyOptimizableCondition buildExternallyOptimizableConditonCore(XQueryContext context, Predicate[] preds, boolean optimizerDebugEnabled) {
		// Only subtype 5 marks the condition as covering the complete text.
		boolean isCompleteText = getSubtype() == 5;
		if(isXQFTSNode()){
			// XQuery full-text conditions carry no value type, while the string functions and
			// operators pass the predicate's value type.
			return new ExternallyOptimizableCondition.EOFtcontains(getQName(), getExprId(), getOptimizerDebugString(optimizerDebugEnabled), isCompleteText);
		}else if(isFTSNode()){
			// minetra:fts is never handed to the external optimizer.
			return getNonoptimizableEOCondition(optimizerDebugEnabled);
		}else if(isStartsWithNode()){
			short valueType = getPredicate(preds).getValueType();
			return new ExternallyOptimizableCondition.EOStartsWith(getQName(), valueType, getExprId(), getOptimizerDebugString(optimizerDebugEnabled), isCompleteText);
		}else if(isEndsWithNode()){
			short valueType = getPredicate(preds).getValueType();
			return new ExternallyOptimizableCondition.EOEndsWith(getQName(), valueType, getExprId(), getOptimizerDebugString(optimizerDebugEnabled), isCompleteText);
		}else if(isContainsNode()){
			short valueType = getPredicate(preds).getValueType();
			return new ExternallyOptimizableCondition.EOContains(getQName(), valueType, getExprId(), getOptimizerDebugString(optimizerDebugEnabled), isCompleteText);
		}else{
			// Every remaining node becomes a binary comparison using the operator from the
			// constructor.
			short valueType = getPredicate(preds).getValueType();
			return new ExternallyOptimizableCondition.EOBinaryComparison(getQName(), valueType, binaryComparisonType, getExprId(), getOptimizerDebugString(optimizerDebugEnabled), isCompleteText);
		}
	}

	ExternallyOptimizableConditionIf.BinaryComparisonType getBinaryComparisonType() {
		return binaryComparisonType;
	}

	/**
	 * prints this comparison as part of the path plan
	 */
	@Override
	protected void printPathCore(PrintWriter printStream, boolean fromStep) {
		// Output forms, e.g. starts-with(@title, ...) for an attribute starts-with, or the
		// compared item, the type name and the expression text for an operator node.
		if (isComparisonOperatorXNode()) {
			printComparisonSubtype(printStream);
			printStream.print(" ");
			printStream.print(getTypeAsString());
			printStream.print(" ");
			printStream.print(getExpr().getStringRepresentation());
		} else if (isStartsWithNode()) {
			printStream.print("starts-with(");
			printComparisonSubtype(printStream);
			printStream.print(", ...)");
		} else if (isEndsWithNode()) {
			printStream.print("ends-with(");
			printComparisonSubtype(printStream);
			printStream.print(", ...)");
		} else if (isContainsNode()) {
			printStream.print("contains(");
			printComparisonSubtype(printStream);
			printStream.print(", ...)");
		} else if (isFTSNode()) {
			printStream.print("minetra:fts");
			printStream.print("(");
			printComparisonSubtype(printStream);
			printStream.print(", ");
			printStream.print(getExpr().getStringRepresentation());
			printStream.print(")");
		} else if (isXQFTSNode()) {
			printComparisonSubtype(printStream);
			printStream.print(" contains text ");
			// Shows the selection predicate if one is set, otherwise '...'.
			printStream.print(getSelPred() != null ? getSelPred().toString() : "...");
		}

	}

	private void printComparisonSubtype(PrintWriter printStream) {
		// Prints the compared item: '.', 'text()', '@' plus the QName, or minetra:metadata(.,
		// "key"); any other subtype prints nothing.
		switch (getSubtype()) {
		case 5:
			printStream.print('.');
			break;
		case 6:
			printStream.print("text()");
			break;
		case 7:
			printStream.print('@');
			printStream.print(getQName().toString());
			break;
		case 10:
			printStream.print("minetra:metadata(");
			printStream.print('.');
			printStream.print(", \"");
			printStream.print(metadatakey);
			printStream.print("\")");
			break;
		default:
			break;
		}
	}

	@Override
	protected void addSubclassAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
		super.addSubclassAttributes(visitor);
		// Adds the metadata key, which may be null, to the visitor's attributes.
		visitor.addAttribute("metadatakey", metadatakey);
	}
}
