/*
 * Evaluates and plans a value predicate on a path step. The predicate is a comparison,
 * starts-with, ends-with, contains, minetra:fts or full-text contains test, and the subtype
 * chooses what it applies to: the node itself, its text children, one of its attributes or its
 * library metadata. scoreNode gathers the candidate values for the subtype and passes each one to
 * scoreValue, which dispatches to the collator, analyzer or full-text scorer. canUseIndex and
 * applyIndex decide whether an index can answer the test and report each rejection to the debug
 * listeners. toExternalCondition converts the test into an externally optimizable condition.
 */
package com.minetra.xquery.pathexpr;

import com.google.common.base.Objects;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf.BinaryComparisonType;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.FtSelectionValue;
import com.minetra.xDB_10_5_11.FtsContainsExpr;
import com.minetra.xDB_10_5_11.GeneralComparisonExpr;
import com.minetra.xDB_10_5_11.UntypedAtomicValue;
import com.minetra.xDB_10_5_11.ValueComparisonExpr;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.NameTest;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.fts.search.FullTextSearchUtil;
import com.minetra.xquery.fts.search.FullTextTermCollector;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.xqft.FtContainsExpr;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.pathexpr.debug.IndexDebugListener;
import com.minetra.xquery.pathexpr.debug.IndexOptimizerDebug;
import com.minetra.xquery.pathexpr.debug.IndexPlanDebug2;
import com.minetra.xquery.PlanVisitor.AttributeSink;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;
import org.w3c.dom.Node;

public final class ValueComparisonStep extends PathOperatorNode {

	/**
	 * Options expression for a minetra:fts test; it is set after construction by setFtsExpr and
	 * read by evaluateFtsQuery while planning against a full-text index.
	 */
	private XQueryExpr ftsExpr;
	/**
	 * Metadata key for subtype 10; when null, every metadata value of the node is tested.
	 */
	private final String metadataKey;
	/**
	 * Derived once in the constructor from the type code, and left null for codes outside 8 to 19.
	 */
	private BinaryComparisonType comparisonType;
	/**
	 * Built lazily by getPathInfo on first use and never reset afterwards.
	 */
	private String pathInfoCache; // cached, as it is computed over and over

	public ValueComparisonStep(short type, boolean negated, QName qName, short subtype, String metadatakey, XQueryExpr expr) {
		super(type, negated);
		setQName(qName);
		setSubtype(subtype);
		operand = expr;
		// Only the attribute subtype 7 carries a QName; every other subtype must be built with a
		// null name.
		assert subtype == 7 && qName != null || (subtype != 7 && qName == null);
		this.metadataKey = metadatakey;
		// Codes map two per operator onto BinaryComparisonType: the even code gives the constant
		// ending in 1 and the odd code the plain one, for EQ, LT, LE, GT, GE and NE.
		switch(type) {
		case 8:
			comparisonType = BinaryComparisonType.EQ1;
			break;
		case 9:
			comparisonType = BinaryComparisonType.EQ;
			break;
		case 10:
			comparisonType = BinaryComparisonType.LT1;
			break;
		case 11:
			comparisonType = BinaryComparisonType.LT;
			break;
		case 12:
			comparisonType = BinaryComparisonType.LE1;
			break;
		case 13:
			comparisonType = BinaryComparisonType.LE;
			break;
		case 14:
			comparisonType = BinaryComparisonType.GT1;
			break;
		case 15:
			comparisonType = BinaryComparisonType.GT;
			break;
		case 16:
			comparisonType = BinaryComparisonType.GE1;
			break;
		case 17:
			comparisonType = BinaryComparisonType.GE;
			break;
		case 18:
			comparisonType = BinaryComparisonType.NE1;
			break;
		case 19:
			comparisonType = BinaryComparisonType.NE;
			break;
		}
	}

	/**
	 * Consulted only when the step is an minetra:fts test.
	 */
	void setFtsExpr(XQueryExpr ftsOptions) {
		this.ftsExpr = ftsOptions;
	}

	/**
	 * Returns null unless this is an minetra:fts step with an options expression that yields a
	 * single non-null value.
	 */
	String evaluateFtsQuery(QueryContext2 context) {
		if(isMinetraFts() && ftsExpr != null) {
			// The options expression must yield a single item; its string form is what canUseIndex
			// passes to FullTextSearchUtil.hasIncludeAttrs.
			ResultSequence res = ftsExpr.evaluate(context, true);
			XQueryValue val = res.getSingleItem();
			if(val != null) {
				return val.toString();
			}
		}
		return null;
	}

	String getMetadataKey() {
		return metadataKey;
	}

	@Override
  boolean isComparisonStep() {
		return true;
	}

	@Override
  protected ValueComparisonStep asComparisonStep() {
		return this;
	}

  boolean isMergeableWith(PathOperatorNode cond2, boolean descending, PredicateHolder[] predicates) {
		// Two conditions merge only if their predicates share a value type; after that, a
		// lower-bound partner fits an ascending scan, an upper-bound partner fits a descending
		// one, and anything else is refused.
		if(findPredicate(predicates).getValueType() != cond2.findPredicate(predicates).getValueType()) {
			return false;
		}
		if(cond2.isLowerBound()) {
			return !descending;
		} else if(cond2.isUpperBound()) {
			return descending;
		} else {
			return false;
		}
	}

	/**
	 * This is the actual value test
	 */
	@Override
  double scoreNode(EvaluationContext result, XQueryValue node, PathExprStep step, int contextPosition) {
		// Each subtype collects values differently: 7 tests attributes, 6 tests text and CDATA
		// children, 5 tests the node itself and 10 tests library metadata; any other subtype falls
		// through to the exception below.
		switch(getSubtype()) {
			case 7:
				NameTest matcher = createNameTest(result);
				if(node.isNode()) {
					matcher.matches(node);
				}
				// With an exact name at most one attribute can match, so the loop stops after the
				// first matching attribute even when its value failed.
				boolean onlyOne = matcher.isExactName();
				// averageScore uses -1 to mean no match yet, and accumulateScore replaces it with
				// the first score and then sums; matches scoring 0.4 and 0.8 give 1.2 / 2 = 0.6.
				double averageScore = -1;
				int n = 0;
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					DomElement element = (DomElement) node.getDomNode();
					DomAttr attr = element.getFirstAttr();
					while (attr != null) {
						if(matcher.matchesAttribute(attr)) {
							double score = scoreValue(result, attr);
							if(score != -1) {
								// When the caller needs no score, a single match settles the test
								// at 1 without scanning further.
								if(!result.getRequiredScore()) {
									return 1;
								}
								averageScore = accumulateScore(averageScore, score);
								n++;
							}
							if(onlyOne) {
								break;
							}
						}
						attr = attr.getNextAttr();
					}
				}
				return averageScore == -1 ? -1 : averageScore/n;
			case 6:
			{
				averageScore = -1;
				n = 0;
				// Only direct text and CDATA children are examined; text inside nested elements is
				// not.
				XQueryValue child = node.firstChild();

				while (child != null) {
					int type = child.getNodeType();
					if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
						double score = scoreValue(result, child);
						if(score != -1) {
							if(!result.getRequiredScore()) {
								return 1;
							}
							averageScore = accumulateScore(averageScore, score);
							n++;
						}
					}
					child = child.nextSibling();
				}
				return averageScore == -1 ? -1 : averageScore/n;
			}
			case 5:
				return scoreValue(result, node);
			case 10:
				// Blob nodes fail unless the enclosing path expression returns blobs.
				if(node.getNodeType() == MinetraNodeIf.BLOB_NODE && !result.getPathExpr().returnsBlobs()) {
					return -1;
				}
				// Metadata is read from the node when it is a library child, otherwise from its
				// owning document.
				MinetraLibraryChildIf libChild = node.getDomNode() instanceof MinetraLibraryChildIf ? (MinetraLibraryChildIf)node.getDomNode() : node.getDomNode().getOwnerDomDocument();
				Map<String, String> metadata = libChild.getMetadata();
				// Without a key, every non-null metadata value is tested and averaged like
				// attributes; with a key, only that entry is tested, and a missing entry scores
				// -1.
				if(getMetadataKey() == null) {
					averageScore = -1;
					n = 0;
					Iterator<String> itr = metadata.values().iterator();
					while (itr.hasNext()) {
						String value = itr.next();
						if(value == null) {
							continue;
						}
						double score = scoreValue(result, new UntypedAtomicValue(value));
						if(score != -1) {
							if(!result.getRequiredScore()) {
								return 1;
							}
							averageScore = accumulateScore(averageScore, score);
							n++;
						}
					}
					return averageScore == -1 ? -1 : averageScore/n;
				} else {
					String value = metadata.get(getMetadataKey());
					if(value != null ) {
						return scoreValue(result, new UntypedAtomicValue(value));
					} else {
						return -1;
					}
				}
		}
		throw new MinetraXQueryInternalException(result.getExprInfo(), "Unknown comparison subtype: " + getSubtype());
	}

	/**
	 * Picks the scorer by operator: minetra:fts uses an analyzer, full-text contains uses a query,
	 * and every other operator uses the default collation.
	 */
	private double scoreValue(EvaluationContext result, XQueryValue v) {
		PredicateHolder pred = getPredicate(result);
		QueryContext2 context = result.getQueryContext();
		if(isMinetraFts()) {
			return scoreWithAnalyzer(v, pred, context);
		} else if(isFtContains()) {
			return scoreFullText(v, pred, context);
		} else {
			ExprInfo exprInfo = result.getExprInfo();
			Collation collator = result.getDefaultCollation();
			return scoreWithCollator(context, v, pred, collator, exprInfo);
		}
	}

	private double scoreWithCollator(QueryContext2 context, XQueryValue v, PredicateHolder pred, Collation collator, ExprInfo exprInfo) {
		// With a single predicate value, a null value never matches; otherwise the operator flag
		// selects a collator string test or a general or value comparison driven by
		// comparisonType.
		if(pred.hasSingleValue()) {
			XQueryValue v1 = pred.getSingleValue();
			if(v1 == null) {
				return -1;
			}
			if(isStartsWith()) {
				return collator.startsWith(v.asString(), v1.asString())?1:-1;
			} else if(isEndsWith()) {
				return collator.endsWith(v.asString(), v1.asString())?1:-1;
			} else if(isContains()) {
				return collator.contains(v.asString(), v1.asString())?1:-1;
			} else if(isGeneralComparison()) {
				if(GeneralComparisonExpr.compareValues(context, comparisonType, v, v1, collator, null, exprInfo)) {
					return 1;
				} else {
					return -1;
				}
			} else if(isValueComparison()) {
				if(ValueComparisonExpr.compareValues(context, comparisonType, v, v1, collator, exprInfo)) {
					return 1;
				} else {
					return -1;
				}
			} else {
				throw new MinetraXQueryInternalException(exprInfo, "Unknown predicate type: "+getOperatorType());
			}
		} else if(canUseValueSet() && pred.isStaticallyTyped()) {
			return pred.containsValue(v, exprInfo);
		} else {
			// Otherwise values are tried in order and the first match returns 1; only starts-with
			// and general comparison are handled, any other operator throws on the first value,
			// and an empty sequence scores -1.
			Iterator<XQueryValue> i = pred.valueIterator();
			boolean match;
			while(i.hasNext()) {
				if(isStartsWith()) {
					XQueryValue next = i.next();
					if(next == null) {
						match = false;
					} else {
						match = collator.startsWith(v.asString(), next.asString());
					}
				} else if(isGeneralComparison()) {
					match = GeneralComparisonExpr.compareValues(context, comparisonType, v, i.next(), collator, null, exprInfo);
				} else {
					throw new MinetraXQueryInternalException(exprInfo, "Unknown predicate type: "+getOperatorType());
				}
				if(match) {
					return 1;
				}
			}
			return -1;
		}
	}

	/**
	 * Matching goes through FtsContainsExpr with the predicate's analyzer, conjunction and key;
	 * any one value that matches gives 1.
	 */
	private double scoreWithAnalyzer(XQueryValue v, PredicateHolder pred, QueryContext2 context) {
		if(pred.hasSingleValue()) {
			return FtsContainsExpr.matches(v, pred.getSingleValue(), pred.getAnalyzerClassName(), pred.getFtsConjunction(), pred.getKeyName(), context) ?1:-1;
		} else {
			Iterator<XQueryValue> i = pred.valueIterator();
			while(i.hasNext()) {
				if(FtsContainsExpr.matches(v, i.next(), pred.getAnalyzerClassName(), pred.getFtsConjunction(), pred.getKeyName(), context)) {
					return 1;
				}
			}
			return -1;
		}
	}

	private double scoreFullText(XQueryValue v, PredicateHolder pred, QueryContext2 context) {
		// The single predicate value must be an FtSelectionValue. The query is rebuilt on every
		// call, its tokens are recorded in the query context tagged with this step's path info,
		// and scoring is enabled only when the context requires a score.
		FtSelectionValue xqftValue = (FtSelectionValue) pred.getSingleValue();
		Analyzer analyzer = FullTextSearchUtil.resolveAnalyzer(null, pred.getAnalyzerClassName(), null, context.getSession());
		Similarity similarity = FullTextSearchUtil.resolveSimilarity(context.getSession(), pred.getSimilarityClassName());
		MinetraThesaurusHandlerIf thesaurusHandler = FullTextSearchUtil.resolveThesaurus(context.getSession(), pred.getThesaurusClassName());
		Query q = xqftValue.buildQuery(context, analyzer, thesaurusHandler, XqftOptions.createEmpty());
		FullTextTermCollector terms = new FullTextTermCollector();
		q.addTokens(terms, 0);
		terms.setPathInfo(getPathInfo());
		context.addFullTextSearchTokens(terms.getTerms());
		q.setCalculateScore(context.getRequiredScore());
		q.setSimilarity(similarity);
		return FtContainsExpr.scoreItem(v, q, analyzer);
	}

	/**
	 * Walks the parent steps upward and prepends each one. Root and descendant steps add nothing,
	 * child steps add '/' plus their name, a child step under a descendant step gets '//', and
	 * other axes get '?'. For a step under child a, under child b, under a descendant step, the
	 * result is '//b/a'.
	 */
	String getPathInfo() {
		if(pathInfoCache == null) {
			StringBuilder sb = new StringBuilder();
			PathStepNode parent = getParentStep();
			while(parent != null) {
				if(!parent.isRootStep() && !parent.isDescendantStep()) {
					if(parent.getQName() != null) {
						sb.insert(0, parent.getQName());
					}
					if(parent.isChildAxis()) {
						sb.insert(0, '/');
						if(parent.getParentStep() != null && parent.getParentStep().isDescendantStep()) {
							sb.insert(0, "/");
						}
					} else {
						sb.insert(0, '?');
					}
				}
				parent = parent.getParentStep();
			}
			pathInfoCache = sb.toString();
		}
		return pathInfoCache;
	}

	/**
	 * This method is responsible for determining if a given path fragment can
	 * possibly yield results, hence it returns this if it can or null if not.
	 */
	@Override
  protected Pnode applyIndex(QueryContext2 context, PathSpec value, MinetraIndex index, int indexValueType, boolean indexIsFullText, PredicateHolder[] predicates,
			boolean fromSlashSlash, IndexPlanDebug2 queryPlanDebug, IndexOptimizerDebug mvicDebug, PathStepWithCondition pathPlan) {
		if(canUseIndex(context, value, index, indexValueType, indexIsFullText, predicates, pathPlan, queryPlanDebug, mvicDebug)) {
			return this;
		}
		return null;
	}

	/**
	 * The -1 sentinel is only ever the starting value, because scoreNode drops scores of -1 before
	 * accumulating.
	 */
	private double accumulateScore(double accumScore, double score) {
		if(accumScore == -1) {
			return score;
		} else {
			return accumScore + score;
		}
	}

	/**
	 * Checks stop at the first failure, in this order: full-text agreement, subtype-to-path
	 * compatibility, value type, inequality and negation, times option, starts-with support,
	 * ends-with and contains, and finally the full-text index options.
	 */
	boolean canUseIndex(QueryContext2 context, PathSpec value, MinetraIndex index, int indexValueType, boolean indexIsFullText, PredicateHolder[] preds, PathStepWithCondition pathPlan,
			IndexPlanDebug2 queryPlanDebug, IndexOptimizerDebug mvicDebug) {
		// Index can be only be used if it's both fulltext or non-fulltext
		if(usesFullText() != indexIsFullText) {
			return false;
		}

		boolean ok = false;
		boolean cannotUseAllText = false;

		// Subtype 6 falls through to 5 after noting that a get-all-text index cannot serve it;
		// both accept no path at all, or a self-axis path that is not an attribute or metadata
		// path, is not reached through a descendant step and has no child step.
		switch(getSubtype()) {
			case 6:
				cannotUseAllText = true;
			case 5:
				ok = value == null || (!value.isDescendant() && value.isSelfAxis() && !value.isAttribute() && !value.isMetadata() && value.getFirstChildStep() == null);
				break;
			case 7:
				ok = value != null && (!value.isDescendant()) && value.isAttribute() && value.matchesName(getQName());
				break;
			case 10:
				// Objects.equal treats two nulls as equal, so a keyless metadata test matches a
				// metadata path with no local name.
				ok = value != null && value.isMetadata() && Objects.equal(metadataKey, value.getLocalName());
				break;
		}

		IndexDebugListener newOptimizerVCMD = mvicDebug.startIndexDebug(index, ok, value, this);
		IndexDebugListener newQueryPlanVCMD = queryPlanDebug.createIndexDebug(index, ok);

		if(!ok) {
			newQueryPlanVCMD.toElement(null);
			return false;
		}

		PredicateHolder pred = findPredicate(preds);

		if(!indexIsFullText) {
			// A value-typed index must match the predicate's value type; full-text indexes skip
			// this check.
			if(!pred.matchesIndexType(indexValueType)) {
				newOptimizerVCMD.reportValueTypeMismatch(pred.getValueType(), indexValueType);
				newQueryPlanVCMD.reportValueTypeMismatch(pred.getValueType(), indexValueType);
				newQueryPlanVCMD.toElement(null);
				return false;
			}
		}

		// Inequalities never use the index, and a negated test can use it only when a pathPlan is
		// supplied.
		if(isInequality() || (pathPlan == null && isNegated())) {
			newOptimizerVCMD.reportNonEqualityComparison(this);
			newQueryPlanVCMD.reportNonEqualityComparison(this);
			newQueryPlanVCMD.toElement(null);
			return false;
		}

		if(pred.hasAtMostTimesOption()) {
			newOptimizerVCMD.reportTimesOptionComparison(this);
			newQueryPlanVCMD.reportTimesOptionComparison(this);
			newQueryPlanVCMD.toElement(null);
			return false;
		}

		// starts-with can only be served by an index whose value type is 0.
		if(isStartsWith() && indexValueType != 0) {
			newOptimizerVCMD.reportStartsWithUnsupported();
			newQueryPlanVCMD.reportStartsWithUnsupported();
			newQueryPlanVCMD.toElement(null);
			return false;
		}

		// ends-with and contains never use an index.
		if(isEndsWith() || isContains()) {
			return false;
		}

		if(usesFullText()) {
			// The needed value is either 0 or exactly the masked option bit. Below, any difference
			// in either direction rejects the index.
			int ftiIncludeAttributesNeeded = FullTextSearchUtil.hasIncludeAttrs((evaluateFtsQuery(context)))?MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES:0;
			// If the fts options ask for attributes, an index must have the FTI_INCLUDE_ATTRIBUTES
			// bit, and if they do not, the index must lack it. Separately, the get-all-text bit
			// rejects any full-text test on text() children.
			int options = index.getOptions();
			if(isMinetraFts()) {
				if((options & MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES) != ftiIncludeAttributesNeeded) {
					newOptimizerVCMD.reportAttributesFlagMismatch(ftiIncludeAttributesNeeded);
					newQueryPlanVCMD.reportAttributesFlagMismatch(ftiIncludeAttributesNeeded);
					newQueryPlanVCMD.toElement(null);
					return false;
				}
			}
			if(cannotUseAllText && (options & MinetraIndexIf.FTI_GET_ALL_TEXT) != 0) {
				newOptimizerVCMD.reportGetAllTextUnsupported();
				newQueryPlanVCMD.reportGetAllTextUnsupported();
				newQueryPlanVCMD.toElement(null);
				return false;
			}
		}
		newQueryPlanVCMD.toElement(null);
		return true;
	}

	private boolean usesFullText() {
		return isMinetraFts() || isFtContains();
	}

	@Override
	protected ExternallyOptimizableCondition toExternalCondition(QueryContext2 context, PredicateHolder[] preds, boolean optimizerDebugEnabled) {
		// Only the self-node subtype 5 is passed on as complete text.
		boolean isCompleteText = getSubtype() == 5;
		// Full-text contains and minetra:fts are checked first; the string tests and the binary
		// comparison also carry the predicate's value type.
		if(isFtContains()) {
			return new ExternallyOptimizableCondition.EOFtcontains(getQName(), getConditionValue(), toDebugString(optimizerDebugEnabled), isCompleteText);
		} else if(isMinetraFts()) {
			return createFtsCondition(optimizerDebugEnabled);
		} else if(isStartsWith()) {
			short valueType = findPredicate(preds).getValueType();
			return new ExternallyOptimizableCondition.EOStartsWith(getQName(), valueType, getConditionValue(), toDebugString(optimizerDebugEnabled), isCompleteText);
		} else if(isEndsWith()) {
			short valueType = findPredicate(preds).getValueType();
			return new ExternallyOptimizableCondition.EOEndsWith(getQName(), valueType, getConditionValue(), toDebugString(optimizerDebugEnabled), isCompleteText);
		} else if(isContains()) {
			short valueType = findPredicate(preds).getValueType();
			return new ExternallyOptimizableCondition.EOContains(getQName() , valueType, getConditionValue(), toDebugString(optimizerDebugEnabled), isCompleteText);
		} else {
			short valueType = findPredicate(preds).getValueType();
			return new ExternallyOptimizableCondition.EOBinaryComparison(getQName(), valueType, comparisonType, getConditionValue(), toDebugString(optimizerDebugEnabled), isCompleteText);
		}
	}

	/**
	 * An minetra:fts test has no external condition form, so the doc filter cannot use it.
	 */
	private ExternallyOptimizableCondition createFtsCondition(boolean optimizerDebugEnabled) {
		return nonOptimizableCondition(optimizerDebugEnabled);
	}

	BinaryComparisonType getComparisonType() {
		return comparisonType;
	}

	/**
	 * Print a human readable representation of this step We try to print the
	 * syntax as used in the original query.
	 *
	 * @param printStream The PrintWriter to print yourself on
	 */
	@Override
  protected void printStep(PrintWriter printStream, boolean fromStep) {
		// Prints a query-like form of the test; a step for which none of the operator flags holds
		// prints nothing.
		if(isComparison()) {
			printValueTest(printStream);
			printStream.print(" ");
			printStream.print(getAxisName());
			printStream.print(" ");
			printStream.print(getExpr().toDisplayString());
		} else if(isStartsWith()) {
			printStream.print("starts-with(");
			printValueTest(printStream);
			printStream.print(", ...)");
		} else if(isEndsWith()) {
			printStream.print("ends-with(");
			printValueTest(printStream);
			printStream.print(", ...)");
		} else if(isContains()) {
			printStream.print("contains(");
			printValueTest(printStream);
			printStream.print(", ...)");
		} else if(isMinetraFts()) {
			printStream.print("minetra:fts");
			printStream.print("(");
			printValueTest(printStream);
			printStream.print(", ");
			printStream.print(getExpr().toDisplayString());
			printStream.print(")");
		} else if(isFtContains()) {
			printValueTest(printStream);
			printStream.print(" contains text ");
			printStream.print(getFullTextSelection() != null ? getFullTextSelection().toString() : "...");
		}
	}

	private void printValueTest(PrintWriter printStream) {
		// Subtypes other than 5, 6, 7 and 10 print nothing here.
		switch(getSubtype()) {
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
				printStream.print("minetra:metadata(., \"");
				printStream.print(metadataKey);
				printStream.print("\")");
				break;
		}
	}

	@Override
  protected void addVisitorProperties(AttributeSink visitor) {
		// Adds the metadata key, which may be null, to the plan visitor's attributes after the
		// inherited ones.
		super.addVisitorProperties(visitor);
		visitor.setAttribute("metadatakey", metadataKey);
	}
}
