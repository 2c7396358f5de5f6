/*
 * Collects what the optimizer reports while it plans or looks up one step, then renders it as a
 * DOM tree rooted at a getplanorlookupnode element. Listener methods only append to lists or
 * overwrite single fields, so no XML exists until toElement runs. The matching-value and external
 * optimizer collectors handed out keep filling after they are returned, and each becomes its own
 * nested section in call order. Some records turn values into strings at callback time while
 * others keep references, so what appears depends on when each value was read.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.ElementNameIndex;
import com.minetra.core.index.PathSpec;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomDocument;
import com.minetra.lucene.interfaces.ExternalOptimizerDebugIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedConditionIf;
import com.minetra.lucene.interfaces.ExternallyOptimizedOrderByClauseIf;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.ExternalIndexMatch;
import com.minetra.xquery.pathexpr.FilterStep;
import com.minetra.xquery.pathexpr.HashIntersect;
import com.minetra.xquery.pathexpr.IndexKeyList;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.InodePathStep;
import com.minetra.xquery.pathexpr.OrPathNode;
import com.minetra.xquery.pathexpr.PathExprStep;
import com.minetra.xquery.pathexpr.PathStepNode;
import com.minetra.xquery.pathexpr.PathStepWithCondition;
import com.minetra.xquery.pathexpr.Pnode;
import com.minetra.xquery.pathexpr.ValueComparisonStep;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PlanOrLookupNodeDebugImpl implements PlanOrLookupNodeDebug {
	/**
	 * Set by setWalkRoot, where a later call replaces an earlier one; when non-null, toElement
	 * adds an optimizingoutparentstep element for it.
	 */
	private PathStepNode optimizingParentStep;
	private final IndexMatch indexMatch;
	private final IndexMatch oldMatch;
	private final Pnode lookupStep;
	private final ElementNameIndex nameIndex;
	private PathStepWithCondition plan;
	/**
	 * Holds one collector per getMatchingValueIndexConditionDebug call, in call order. Each is
	 * rendered as its own findmatchingvalueindexcondition child of the top element.
	 */
	private final List<FindMatchingValueIndexDebug> findMatchingDebugs = new ArrayList<FindMatchingValueIndexDebug>();
	private final List<IndexOringDebug> indexOringDebugs = new ArrayList<IndexOringDebug>();
	private final List<IndexPlanAdditionDebugEntry> conditionDebugs = new ArrayList<IndexPlanAdditionDebugEntry>();
	/**
	 * Holds the last value passed to setPlanNote, written out as the explanation attribute.
	 */
	private String explanation;
	private final List<ExternalOptimizerDebug> externalOptimizerDebugs = new ArrayList<ExternalOptimizerDebug>();

	/**
	 * Only the match, old match, lookup step and name index are fixed here; all other data arrives
	 * later through the listener methods.
	 */
	public PlanOrLookupNodeDebugImpl(final IndexMatch indexMatch, final IndexMatch oldMatch,
			final Pnode step, final ElementNameIndex nameIndex) {
		this.indexMatch = indexMatch;
		this.oldMatch = oldMatch;
		lookupStep = step;
		this.nameIndex = nameIndex;
	}

	@Override
	public void setPlanNote(final String explanation) {
		this.explanation = explanation;
	}

	@Override
	public void setStepInfo(final PathStepWithCondition plan) {

		this.plan = plan;
	}

	/**
	 * The two condition callbacks and addPlanStep all feed conditionDebugs, so their entries
	 * render in the order the callbacks arrived. Each entry is tagged with its own element name
	 * kind.
	 */
	@Override
	public void onConditionAnded(final AbstractPathStep node, final FilterStep cond) {
		conditionDebugs.add(new IndexPlanAdditionDebugEntry(node, cond, IndexPlanAdditionDebugElementName.ANDING_CONDITION));
	}

	@Override
	public void onConditionAdded(final AbstractPathStep node, final FilterStep cond) {
		conditionDebugs.add(new IndexPlanAdditionDebugEntry(node, cond, IndexPlanAdditionDebugElementName.SETTING_CONDITION));
	}

	@Override
	public void addPlanStep(final AbstractPathStep node, final InodePathStep stepParam) {
		conditionDebugs.add(new IndexPlanAdditionDebugEntry(node, stepParam, IndexPlanAdditionDebugElementName.SETTING_NEXT_ON_LAST));
	}

	/**
	 * The children's string forms are captured now, so later changes to the child steps do not
	 * alter the rendered indexoring text.
	 */
	@Override
	public void addPlanList(final List<AbstractPathStep> children, final OrPathNode orNode) {
		indexOringDebugs.add(new IndexOringDebug(children, orNode));
	}

	@Override
	public void setWalkRoot(final PathStepNode child) {
		optimizingParentStep = child;
	}

	/**
	 * Each call creates and keeps a fresh collector, and the caller fills it after this method
	 * returns. Two calls produce two separate sections, in that order.
	 */
	@Override
	public IndexOptimizerDebug getMatchingValueIndexConditionDebug() {
		final FindMatchingValueIndexDebug findMatchingDebug = new FindMatchingValueIndexDebug();
		findMatchingDebugs.add(findMatchingDebug);
		return findMatchingDebug;
	}

	/**
	 * Each call creates and keeps a new external optimizer debug. At render time, any whose top
	 * element is still null is skipped.
	 */
	@Override
	public ExternalOptimizerDebugIf getExternalOptimizerDebug() {
		ExternalOptimizerDebug debug = new ExternalOptimizerDebug(true);
		externalOptimizerDebugs.add(debug);
		return debug;
	}

	/**
	 * Builds the sections in a fixed order: step, find-matching sections, indexoring, condition
	 * entries, external optimizer output, optimizingoutparentstep and plan. currentElement steps
	 * down into each new child and back up through getParentNode. After every loop it is the top
	 * element again, so later sections become siblings of earlier ones.
	 */
	public Element toElement(final DomDocument document) {
		Element planOrLookupNode = document.createElement("getplanorlookupnode");
		Element currentElement = planOrLookupNode;
		planOrLookupNode.setAttribute("level", Integer.toString(lookupStep.getLevel()));

		Element newElement = document.createElement("step");
		currentElement.appendChild(newElement);
		newElement.setTextContent(lookupStep.toString());
		// A non-null nameIndex wins, and both matches are then left out. oldMatch is rendered only
		// alongside a non-null indexMatch.
		if (nameIndex != null)
			currentElement.setAttribute("indexnamefromnameindex", nameIndex.getName());
		else if (indexMatch != null) {
			currentElement.setAttribute("indexnamefromindexmatch", indexMatch.getIndex().getName());
			currentElement.appendChild(indexMatch.toDomElement(document, "indexmatch"));
			if (oldMatch != null) {
				currentElement.setAttribute("indexnamefromoldmatch", oldMatch.getIndex().getName());
				currentElement.appendChild(oldMatch.toDomElement(document, "oldmatch"));
			}
		}
		planOrLookupNode.setAttribute("explanation", explanation);

		for (FindMatchingValueIndexDebug findMatchingDebug : findMatchingDebugs)
			planOrLookupNode.appendChild(findMatchingDebug.toElement(document));
		// Each or-record becomes an indexoring element holding one ornode followed by one child
		// element per captured string. For example, an or-node with two children yields ornode,
		// child, child.
		for (IndexOringDebug indexOringDebug : indexOringDebugs) {
			newElement = document.createElement("indexoring");
			currentElement.appendChild(newElement);
			currentElement = newElement;
			newElement = document.createElement("ornode");
			currentElement.appendChild(newElement);
			newElement.setTextContent(indexOringDebug.getOrNode().toString());
			for (String childStr : indexOringDebug.getChildStrings()) {
				newElement = document.createElement("child");
				currentElement.appendChild(newElement);
				currentElement = newElement;
				currentElement.setTextContent(childStr);
				// Stepping back up to indexoring before the next child keeps the child elements as
				// siblings rather than nesting each inside the previous one.
				currentElement = (Element) currentElement.getParentNode();
			}
			// Returning to the top element here makes the next indexoring a sibling of this one.
			currentElement = (Element) currentElement.getParentNode();
		}
		for (IndexPlanAdditionDebugEntry entryDebug : conditionDebugs)
			DebugXmlUtil.appendCondition(currentElement, entryDebug.getNode(), entryDebug
					.getCond(), entryDebug.getElementName());
		for (ExternalOptimizerDebug debug : externalOptimizerDebugs) {
			ExternalOptimizerDebugIf.EOElementIf topElement = debug.getTopElement();
			if (topElement != null)
				FindMatchingValueIndexDebug.appendEOElement(document, currentElement, topElement);
		}
		// Only a step set through setWalkRoot produces this element. Its subtype comes from
		// PathExprStep.describe and its type from the axis name of the step's path step type.
		if (optimizingParentStep != null) {
			newElement = document.createElement("optimizingoutparentstep");
			currentElement.appendChild(newElement);
			currentElement = newElement;

			currentElement.setAttribute("subtype", PathExprStep.describe(optimizingParentStep));
			currentElement.setAttribute("type", InodePathStep.axisName(optimizingParentStep.getPathStepType()));
			currentElement = (Element) currentElement.getParentNode();
		}
		// The plan is written as its toString text, appended directly to the top element after all
		// other sections.
		if (plan != null) {
			final Element planNode = document.createElement("plan");
			planOrLookupNode.appendChild(planNode);
			planNode.setTextContent(plan.toString());
		}

		currentElement.getParentNode();
		return planOrLookupNode;
	}

	/**
	 * Records one index's usability check: the usable flag given at creation plus an exclusion
	 * reason that any report method may set. Each report overwrites reasonExcluded, so only the
	 * last reason survives.
	 */
	private static class IndexUsabilityDebug implements IndexDebugListener {

		private final MinetraIndex index;
		private final boolean usable;
		private final PathSpec piSpec;
		private final ValueComparisonStep pnodeComparison;
		/**
		 * Stays null until a report method runs. Once it is non-null, toElement writes usable as
		 * false whatever the flag said.
		 */
		private String reasonExcluded;

		public IndexUsabilityDebug(final MinetraIndex index, final boolean usable, final PathSpec piSpec,
				final ValueComparisonStep pnodeComparison) {
			this.index = index;
			this.usable = usable;
			this.piSpec = piSpec;
			this.pnodeComparison = pnodeComparison;
		}

		String getReasonExcluded() {
			return reasonExcluded;
		}

		@Override
		public void reportGetAllTextUnsupported() {
			reasonExcluded = "cannot use index with FTI_GET_ALL_TEXT on text() condition.";
		}

		/**
		 * A value of 0 gives "cannot use index with FTI_INCLUDE_ATTRIBUTES". Any other value,
		 * positive or negative, gives the "without" wording.
		 */
		@Override
		public void reportAttributesFlagMismatch(final int ftiIncludeAttributesNeeded) {
			StringBuilder sb = new StringBuilder();
			sb.append("cannot use index ");
			if (ftiIncludeAttributesNeeded == 0)
				sb.append("with");
			else
				sb.append("without");
			sb.append(" FTI_INCLUDE_ATTRIBUTES");
			reasonExcluded = sb.toString();
		}

		/**
		 * AtomicValue2 and MinetraIndex turn the numeric type codes into names, so the reason
		 * compares the lookup value type with the index type by name.
		 */
		@Override
		public void reportValueTypeMismatch(final short valueType, final int indexValueType) {
			StringBuilder sb = new StringBuilder();
			sb.append("type of lookup value (").append(AtomicValue2.nameOfTypeCode(valueType)).append(
					") doesn't match type of index (").append(MinetraIndex.nameFromType(indexValueType))
					.append(")");
			reasonExcluded = sb.toString();
		}

		@Override
		public void reportNonEqualityComparison(final ValueComparisonStep comparison) {
			reasonExcluded = "cannot optimize comparison '" + comparison.toString()
					+ "' because of non-equality comparison";
		}

		@Override
		public void reportTimesOptionComparison(final ValueComparisonStep comparison) {
			reasonExcluded = "cannot optimize comparison '" + comparison.toString()
					+ "' because of times option with max occurs only";
		}

		@Override
		public void reportStartsWithUnsupported() {
			reasonExcluded = "can only use starts-with with string indexes";
		}

		/**
		 * Produces a single indexusability element. The pispec and pnodecomparison children appear
		 * only when their values are non-null, and reasonexcluded only when a reason was reported.
		 */
		@Override
		public Element toElement(final DomDocument document) {
			Element newElement = document.createElement("indexusability");
			Element topElement = newElement;
			Element currentElement = topElement;
			currentElement.setAttribute("indexname", index.getName());
			// a recorded exclusion reason overrides the initial usability
			currentElement.setAttribute("usable", Boolean.toString(reasonExcluded != null ? false
					: usable));

			if (piSpec != null) {
				newElement = document.createElement("pispec");
				currentElement.appendChild(newElement);
				newElement.setTextContent(piSpec.toString());
			}
			if (pnodeComparison != null) {
				newElement = document.createElement("pnodecomparison");
				currentElement.appendChild(newElement);
				newElement.setTextContent(pnodeComparison.toString());
			}
			if (reasonExcluded != null)
				currentElement.setAttribute("reasonexcluded", reasonExcluded);
			return topElement;
		}
	}

	/**
	 * Maps each kind of plan addition to the tag name that DebugXmlUtil.appendCondition writes.
	 * Only onLookupCondition uses INDEX_ANDING.
	 */
	enum IndexPlanAdditionDebugElementName {
		ANDING_CONDITION {
			@Override
			String getElementName() {
				return "andingcondition";
			}
		},
		INDEX_ANDING {
			@Override
			String getElementName() {
				return "indexanding";
			}
		},
		SETTING_CONDITION {
			@Override
			String getElementName() {
				return "settingcondition";
			}
		},
		SETTING_NEXT_ON_LAST {
			@Override
			String getElementName() {
				return "settingnextonlast";
			}
		};
		abstract String getElementName();
	}

	/**
	 * Records one condition-related callback: the step acted on, the condition or step attached to
	 * it, and the kind. cond is typed PathExprStep so it can hold the FilterStep, InodePathStep
	 * and HashIntersect values the callbacks pass.
	 */
	static class IndexPlanAdditionDebugEntry {
		private final AbstractPathStep node;
		private final PathExprStep cond;
		private final IndexPlanAdditionDebugElementName elementName;

		IndexPlanAdditionDebugEntry(final AbstractPathStep node, final PathExprStep cond,
				final IndexPlanAdditionDebugElementName elementName) {
			this.node = node;
			this.cond = cond;
			this.elementName = elementName;
		}

		public AbstractPathStep getNode() {
			return node;
		}

		public PathExprStep getCond() {
			return cond;
		}

		public String getElementName() {
			return elementName.getElementName();
		}
	}

	/**
	 * Records a key list planned for lookup. The lookup count, condition bits and lookup steps
	 * become values at construction, so later changes to the key list do not alter them. The key
	 * list itself is kept so that its index name can be read at render time.
	 */
	static class IndexLookupStepDebug {
		private final IndexKeyList keyList;
		private final PathSpec piSpec;
		private final List<Pnode> conds;
		private final int numValues;
		private final String conditionsString;
		private final String lookupStepsString;

		IndexLookupStepDebug(final IndexKeyList keyList, final PathSpec piSpec, final List<Pnode> conds) {
			this.keyList = keyList;
			this.piSpec = piSpec;
			// This copies the list, not its elements. A null conds makes addAll throw
			// NullPointerException.
			this.conds = new ArrayList<Pnode>();
			this.conds.addAll(conds);
			numValues = keyList.getLookupCount();
			conditionsString = keyList.getConditionBits().toString();
			lookupStepsString = keyList.getLookupSteps().toString();
		}

		public IndexKeyList getKeyList() {
			return keyList;
		}

		public PathSpec getPiSpec() {
			return piSpec;
		}

		public List<Pnode> getConds() {
			return conds;
		}

		public int getNumValues() {
			return numValues;
		}

		public String getConditionsString() {
			return conditionsString;
		}

		public String getLookupStepsString() {
			return lookupStepsString;
		}
	}

	/**
	 * The condition is kept by reference, but the lookup node only as the string it had when the
	 * condition was added.
	 */
	static class AddedConditionDebug {
		private final Pnode cond;
		private final String lookupNodeString;

		AddedConditionDebug(final Pnode cond, final AbstractPathStep lookupNode) {
			this.cond = cond;
			lookupNodeString = lookupNode.toString();
		}

		public Pnode getCond() {
			return cond;
		}

		public String getLookupNodeString() {
			return lookupNodeString;
		}
	}

	/**
	 * Keeps the onStoppingMatch arguments as given, with conds stored by reference rather than
	 * copied. keyList, lookupStep, piSpec and conds may be null because toElement checks each;
	 * match is used without a check.
	 */
	static class StoppingMatchDebug {
		private final IndexMatch match;
		private final IndexKeyList keyList;
		private final Pnode lookupStep;
		private final PathSpec piSpec;
		private final List<Pnode> conds;

		public StoppingMatchDebug(final IndexMatch match, final IndexKeyList keyList,
				final Pnode lookupStep, final PathSpec piSpec, final List<Pnode> conds) {
			this.conds = conds;
			this.keyList = keyList;
			this.lookupStep = lookupStep;
			this.match = match;
			this.piSpec = piSpec;
		}

		IndexMatch getMatch() {
			return match;
		}

		IndexKeyList getKeyList() {
			return keyList;
		}

		Pnode getLookupStep() {
			return lookupStep;
		}

		PathSpec getPiSpec() {
			return piSpec;
		}

		List<Pnode> getConds() {
			return conds;
		}
	}

	/**
	 * Collects everything reported while one matching value index is sought, then renders it as a
	 * findmatchingvalueindexcondition element. Callbacks append to lists or replace single fields.
	 * For getIndexKeyListDebug, only the most recently handed out listener is kept.
	 */
	static class FindMatchingValueIndexDebug implements IndexOptimizerDebug {
		private final List<IndexUsabilityDebug> usabilityDebugs = new ArrayList<IndexUsabilityDebug>();
		private final List<XmlOrderByDebug> orderByDebugs = new ArrayList<XmlOrderByDebug>();
		private IndexComparisonsDebugImpl indexComparisonsDebug;
		private final List<IndexPlanAdditionDebugEntry> conditionDebugs = new ArrayList<IndexPlanAdditionDebugEntry>();
		private final List<IndexLookupStepDebug> lookupDebugs = new ArrayList<IndexLookupStepDebug>();
		List<AddedConditionDebug> addedConditionDebugs = new ArrayList<AddedConditionDebug>();
		List<StoppingMatchDebug> stoppingMatchDebugs = new ArrayList<StoppingMatchDebug>();
		/**
		 * Set by onMatch and read by onMatchWithExternal and toElement, so onMatch must come
		 * before onMatchWithExternal.
		 */
		private ExternalIndexMatch match;
		private List<Pnode> conds;
		private ExternalOptimizerDebugIf externalOptimizerDebug;
		private List<Pnode> pnodeConditions;
		private List<ExternallyOptimizedConditionIf> optimizedConditions;
		private List<ExternallyOptimizedOrderByClauseIf> optimizedOrderByClauses;

		@Override
		public void onAddingConditionToLookupNode(final Pnode cond, final AbstractPathStep lookupNode) {
			addedConditionDebugs.add(new AddedConditionDebug(cond, lookupNode));
		}

		/**
		 * Requires an earlier onMatch, because with match still null the calls on this.match throw
		 * NullPointerException. Copying the condition and order-by lists means items added to the
		 * match later are not reported. The acceptance flags on those items are still read only in
		 * toElement.
		 */
		@Override
		public void onMatchWithExternal(final ExternalIndexMatch match, final ExternalOptimizerDebugIf eodParam,
				final List<Pnode> conds) {

			this.externalOptimizerDebug = eodParam;
			pnodeConditions = conds;

			// snapshot taken from the match recorded by onMatch
			List<ExternallyOptimizedConditionIf> currentOptimizedConditions = this.match
					.getOptimizableConditions();
			optimizedConditions = new ArrayList<ExternallyOptimizedConditionIf>();
			optimizedConditions.addAll(currentOptimizedConditions);

			List<ExternallyOptimizedOrderByClauseIf> currentOptimizedOrderByClauses = this.match
					.getOrderByClauses();
			optimizedOrderByClauses = new ArrayList<ExternallyOptimizedOrderByClauseIf>();
			optimizedOrderByClauses.addAll(currentOptimizedOrderByClauses);
		}

		@Override
		public void onMatch(final ExternalIndexMatch match, final List<Pnode> conds) {
			this.match = match;
			this.conds = conds;
		}

		@Override
		public void onStoppingMatch(final IndexMatch match, final IndexKeyList keyList,
				final Pnode lookupStep, final PathSpec piSpec, final List<Pnode> conds) {
			final StoppingMatchDebug stoppingMatch = new StoppingMatchDebug(match, keyList, lookupStep,
					piSpec, conds);
			stoppingMatchDebugs.add(stoppingMatch);
		}

		/**
		 * Each call replaces the previous listener, so only the last one obtained appears in the
		 * output.
		 */
		@Override
		public IndexComparisonsDebugListener getIndexKeyListDebug() {
			indexComparisonsDebug = new IndexComparisonsDebugImpl();
			return indexComparisonsDebug;
		}

		@Override
		public OrderByDebug startOrderByDebug(final IndexKeyList ikl) {
			XmlOrderByDebug orderByDebug = new XmlOrderByDebug(ikl);
			orderByDebugs.add(orderByDebug);
			return orderByDebug;
		}

		@Override
		public void onIndexKeyListPlan(final IndexKeyList keyList, final PathSpec piSpec,
				final List<Pnode> conds) {
			lookupDebugs.add(new IndexLookupStepDebug(keyList, piSpec, conds));
		}

		@Override
		public void onConditionAnded(final AbstractPathStep node, final FilterStep cond) {
			conditionDebugs.add(new IndexPlanAdditionDebugEntry(node, cond,
					IndexPlanAdditionDebugElementName.ANDING_CONDITION));
		}

		@Override
		public void onConditionAdded(final AbstractPathStep node, final FilterStep cond) {
			conditionDebugs.add(new IndexPlanAdditionDebugEntry(node, cond,
					IndexPlanAdditionDebugElementName.SETTING_CONDITION));
		}

		@Override
		public void onLookupCondition(final AbstractPathStep lookupNode, final HashIntersect cond) {
			conditionDebugs.add(new IndexPlanAdditionDebugEntry(lookupNode, cond,
					IndexPlanAdditionDebugElementName.INDEX_ANDING));
		}

		@Override
		public IndexDebugListener startIndexDebug(final MinetraIndex index, final boolean usable,
				final PathSpec piSpec, final ValueComparisonStep pnodeComparison) {
			final IndexUsabilityDebug usabilityDebug = new IndexUsabilityDebug(index, usable, piSpec,
					pnodeComparison);
			usabilityDebugs.add(usabilityDebug);
			return usabilityDebug;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		/**
		 * Emits, in order: startingimplicitmatch, endingimplicitmatch, addedlookupstep entries,
		 * indexusability, stoppingmatch, condition entries, addedcondition, order-by output, then
		 * index comparisons. currentElement returns to the top after each section, so every
		 * section is a direct child of the top element.
		 */
		public Element toElement(final DomDocument document) {
			Element topElement = document.createElement("findmatchingvalueindexcondition");
			Element currentElement = topElement;
			// startingimplicitmatch appears only after onMatch, and its conditions only when
			// onMatch received a non-null list.
			if (match != null) {
				Element newElement = document.createElement("startingimplicitmatch");
				currentElement.appendChild(newElement);
				currentElement = newElement;
				currentElement.setAttribute("indexname", match.getIndex().getName());
				if (conds != null)
					DebugXmlUtil.appendAllConditions(currentElement, conds);
				currentElement = (Element) currentElement.getParentNode();
			}

			// endingimplicitmatch appears only after onMatchWithExternal, and it reuses the match
			// recorded by onMatch for its index name.
			if (externalOptimizerDebug != null) {

				Element endingImplicitMatchElement = document.createElement("endingimplicitmatch");
				currentElement.appendChild(endingImplicitMatchElement);
				endingImplicitMatchElement.setAttribute("indexname", match.getIndex().getName());

				ExternalOptimizerDebugIf.EOElementIf topLevelElement = externalOptimizerDebug
						.getTopElement();
				appendEOElement(document, endingImplicitMatchElement, topLevelElement);

				Element condsElement = document.createElement("conditions");
				endingImplicitMatchElement.appendChild(condsElement);

				// pnodeConditions and optimizedConditions are read by the same index, pairing the
				// i-th condition with the i-th optimized one, so the optimized list must be at
				// least as long. For example, flags true, false, true give three pnodecondition
				// and externallyoptimizedcondition pairs and numaccepted 2.
				int numAccepted = 0;
				for (int condCtr = 0; condCtr < pnodeConditions.size(); condCtr++) {
					Pnode cond = pnodeConditions.get(condCtr);
					Element pnodeCondElement = document.createElement("pnodecondition");
					condsElement.appendChild(pnodeCondElement);
					pnodeCondElement.setTextContent(cond.toString());

					ExternallyOptimizedConditionIf optimizedCondition = optimizedConditions
							.get(condCtr);
					boolean accepted = optimizedCondition.isConditionAccepted();

					if (accepted)
						numAccepted++;

					Element eoCondElement = document.createElement("externallyoptimizedcondition");
					condsElement.appendChild(eoCondElement);
					eoCondElement.setAttribute("accepted", Boolean.toString(accepted));
					eoCondElement.setTextContent(optimizedCondition.getCondition().toString());
				}
				condsElement.setAttribute("numaccepted", Integer.toString(numAccepted));

				Element orderByClausesElement = document.createElement("orderbyclauses");
				endingImplicitMatchElement.appendChild(orderByClausesElement);
				// The counter is reused for the order-by clauses and must restart at zero here.
				// Otherwise their numaccepted would also include the accepted conditions.
				numAccepted = 0;
				for (ExternallyOptimizedOrderByClauseIf clause : optimizedOrderByClauses) {

					Element orderByClauseElement = document.createElement("orderbyclause");
					orderByClausesElement.appendChild(orderByClauseElement);
					orderByClauseElement.setTextContent(clause.getOrderByClause().getPnodeString());

					boolean accepted = clause.isOrderByClauseAccepted();
					if (accepted)
						numAccepted++;
					orderByClauseElement.setAttribute("accepted", Boolean.toString(accepted));
					orderByClauseElement.setTextContent(clause.getOrderByClause().getPnodeString());

				}
				orderByClausesElement.setAttribute("numaccepted", Integer.toString(numAccepted));
			}

			// Each planned key list becomes one addedlookupstep element built from its recorded
			// count, condition bits and steps. Only the index name is read from the key list at
			// render time.
			for (IndexLookupStepDebug lookupDebug : lookupDebugs) {
				Element newElement = document.createElement("addedlookupstep");
				currentElement.appendChild(newElement);
				currentElement = newElement;

				IndexKeyList keyList = lookupDebug.getKeyList();
				currentElement.setAttribute("numindexvalues", Integer.toString(lookupDebug
						.getNumValues()));
				currentElement.setAttribute("conditions", lookupDebug.getConditionsString());
				newElement = document.createElement("lookupsteps");
				currentElement.appendChild(newElement);
				newElement.setTextContent(lookupDebug.getLookupStepsString());
				currentElement.setAttribute("indexname", keyList.getMatch().getIndex().getName());

				final PathSpec piSpec = lookupDebug.getPiSpec();
				final List<Pnode> conds = lookupDebug.getConds();

				if (piSpec != null)
					DebugXmlUtil.appendPiSpec(currentElement, piSpec);
				DebugXmlUtil.appendAllConditions(currentElement, conds);
				currentElement = (Element) currentElement.getParentNode();
			}
			for (IndexUsabilityDebug usabilityDebug : usabilityDebugs)
				topElement.appendChild(usabilityDebug.toElement(document));
			for (StoppingMatchDebug stoppingMatch : stoppingMatchDebugs) {
				IndexMatch stoppingMatchIndex = stoppingMatch.getMatch();
				Pnode stoppingLookupStep = stoppingMatch.getLookupStep();

				Element newElement = document.createElement("stoppingmatch");
				currentElement.appendChild(newElement);
				currentElement = newElement;
				currentElement.setAttribute("indexname", stoppingMatchIndex.getIndex().getName());
				if (stoppingLookupStep != null)
					currentElement.setAttribute("lookupstep", stoppingLookupStep.toString());

				// the most recent usability check supplies the exclusion reason, if it has one
				IndexUsabilityDebug usabilityDebug = usabilityDebugs.size() > 0 ? usabilityDebugs
						.get(usabilityDebugs.size() - 1) : null;
				String reasonExcluded = usabilityDebug != null ? usabilityDebug.getReasonExcluded()
						: null;
				int numComponentsMatched = 0;

				// Without a key list, numComponentsMatched stays 0 and no lookupsteps child is
				// added.
				if (stoppingMatch.getKeyList() != null) {
					numComponentsMatched = stoppingMatch.getKeyList().getLookupCount();
					currentElement.setAttribute("conditions", stoppingMatch.getKeyList()
							.getConditionBits().toString());
					newElement = document.createElement("lookupsteps");
					currentElement.appendChild(newElement);
					newElement.setTextContent(stoppingMatch.getKeyList().getLookupSteps().toString());
				}
				currentElement.setAttribute("numcomponentsmatched", Integer
						.toString(numComponentsMatched));
				// With no recorded reason and a key list whose lookup count is 2, this gives "only
				// 2 key components matched ". The same last usability check is consulted for every
				// stopping match, so all of them share its reason when it has one.
				if (reasonExcluded == null)
					reasonExcluded = "only " + numComponentsMatched + " key components matched ";
				currentElement.setAttribute("reasonexcluded", reasonExcluded);

				if (stoppingMatch.getPiSpec() != null)
					DebugXmlUtil.appendPiSpec(currentElement, stoppingMatch.getPiSpec());
				if (stoppingMatch.getConds() != null)
					DebugXmlUtil.appendAllConditions(currentElement, stoppingMatch.getConds());
				currentElement = (Element) currentElement.getParentNode();
			}
			// Condition entries are appended under the top element in the order they arrived, each
			// tagged with its kind's element name.
			for (IndexPlanAdditionDebugEntry entryDebug : conditionDebugs)
				DebugXmlUtil.appendCondition(currentElement, entryDebug.getNode(), entryDebug
						.getCond(), entryDebug.getElementName());
			for (AddedConditionDebug addedConditionDebug : addedConditionDebugs) {
				Element newElement = document.createElement("addedcondition");
				currentElement.appendChild(newElement);
				currentElement = newElement;
				Element childElement = document.createElement("condition");
				currentElement.appendChild(childElement);
				childElement.setTextContent(addedConditionDebug.getCond().toString());
				childElement = document.createElement("lookupnodestring");
				currentElement.appendChild(childElement);
				childElement.setTextContent(addedConditionDebug.getLookupNodeString());
				currentElement = (Element) currentElement.getParentNode();
			}
			for (XmlOrderByDebug orderByDebug : orderByDebugs)
				topElement.appendChild(orderByDebug.toElement(document));
			// This section is absent when getIndexKeyListDebug was never called.
			if (indexComparisonsDebug != null) {
				Element icdElement = indexComparisonsDebug.toElement(document);
				topElement.appendChild(icdElement);
			}
			return topElement;
		}

		/**
		 * Copies an external optimizer element tree depth-first. For each element it writes the
		 * name, the text only when hasNodeValue is true, and every attribute pair, then recurses
		 * into each child under it. The outer class calls it too for ExternalOptimizerDebug
		 * output.
		 */
		private static void appendEOElement(final DomDocument document, final Element parent,
				final ExternalOptimizerDebugIf.EOElementIf eoei) {
			Element current = document.createElement(eoei.getName());
			parent.appendChild(current);
			if (eoei.hasNodeValue())
				current.setTextContent(eoei.getTextContent());
			for (ExternalOptimizerDebugIf.NamedAttributeValuePairIf pair : eoei.getNamedAttributeValuePairs()) {
				current.setAttribute(pair.getName(), pair.getValue());
			}

			for (ExternalOptimizerDebugIf.EOElementIf childEOEI : eoei.getChildElements()) {
				appendEOElement(document, current, childEOEI);
			}
		}
	}

	/**
	 * Captures the or-node and each child's string at construction, while the children list itself
	 * is kept by reference. Rendering uses only the captured strings.
	 */
	static class IndexOringDebug {
		private final List<AbstractPathStep> children;
		private final List<String> childStrings;
		private final OrPathNode orNode;

		IndexOringDebug(final List<AbstractPathStep> inodeWithPlans, final OrPathNode pnodeOr) {
			children = inodeWithPlans;
			orNode = pnodeOr;
			childStrings = new ArrayList<String>();
			for (AbstractPathStep inodeWithPlan : inodeWithPlans) {
				childStrings.add(inodeWithPlan.toString());
			}
		}

		public List<AbstractPathStep> getChildren() {
			return children;
		}

		public List<String> getChildStrings() {
			return childStrings;
		}

		public OrPathNode getOrNode() {
			return orNode;
		}
	}
}
