/*
 * Records how the optimizer decided between pairs of index key lists and renders the record as one
 * XML element. Each record method looks up a single IndexComparison per unordered pair through
 * getComparison, then stores either a hard choice or a soft preference plus the criterion that
 * decided it. A later record for the same pair overwrites the earlier one. Separately,
 * reportCombined collects the key lists before and after filtering, and recordEliminatedKeyList
 * collects lists dropped along the way. toElement reads all of this state, so it should be called
 * after recording is finished.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraIndex;
import com.minetra.xquery.pathexpr.IndexKeyList;
import com.minetra.xquery.pathexpr.IndexMatch;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>{@link IndexComparisonsDebugImpl} is an implementation of the
 * {@link Request} interface. It records how index key lists were compared
 * and renders the recorded information as XML.
 */
public class IndexComparisonsDebugImpl implements IndexComparisonsDebugListener {
	/**
	 * Keyed by a two-element set so that the pairs (a, b) and (b, a) compare equal under
	 * Set.equals and map to the same IndexComparison. The key sets are never changed after
	 * insertion, so their hash codes stay valid.
	 */
	private final Map<Set<IndexKeyList>,IndexComparison> comparisonsByPair = new HashMap<Set<IndexKeyList>,IndexComparison>();

	/**
	 * Filled by reportCombined. Repeated calls append, so a key list reported twice appears twice
	 * in the output.
	 */
	private final List<IndexKeyList> unfilteredKeyLists = new ArrayList<IndexKeyList>();
	private final List<IndexKeyList> filteredKeyLists = new ArrayList<IndexKeyList>();
	/**
	 * Rendered in recording order under listbasedeliminatedkeylists. These entries never enter
	 * comparisonsByPair.
	 */
	private final List<EliminatedIndexKeyList> eliminatedKeyLists = new ArrayList<EliminatedIndexKeyList>();

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordEliminatedKeyList(int, IndexKeyList)
	 */
	@Override
	public void recordEliminatedKeyList(int numCummulativeConditions, IndexKeyList eliminatedIKL) {
		// Keeps the cumulative condition count as it was at elimination time, because the caller's
		// count can change afterwards.
		eliminatedKeyLists.add( new EliminatedIndexKeyList(numCummulativeConditions, eliminatedIKL));
	}

	/**
	 * Returns the existing comparison for the unordered pair or creates and registers one. The
	 * first caller's argument order becomes the comparison's index1/index2 order. If ikl1 and ikl2
	 * are equal, the set holds one element and gets its own entry.
	 */
	private IndexComparison getComparison(IndexKeyList ikl1, IndexKeyList ikl2) {
		Set<IndexKeyList> keyLists = new HashSet<IndexKeyList>();

		keyLists.add( ikl1);
		keyLists.add( ikl2);

		IndexComparison ic = comparisonsByPair.get( keyLists);

		if ( ic == null) {
			ic = new IndexComparison( ikl1, ikl2);
			comparisonsByPair.put( keyLists, ic);
		}
		return ic;
	}

	/**
	 * The filtered flag only selects the target list: false feeds the initialconsideredindexes
	 * group and true feeds finalfilteredindexes.
	 */
	@Override
	public void reportCombined(List<IndexKeyList> keyLists, boolean filtered) {
		if ( ! filtered) {
			unfilteredKeyLists.addAll( keyLists);
		} else {
			filteredKeyLists.addAll( keyLists);
		}
	}

	/**
	 * An empty list still yields a group element, with numindexes "0" and no children.
	 */
	private void appendKeyListGroup( Document document, Element topElement, List<IndexKeyList> keyLists, boolean filtered) {
		Element currentElement = topElement;
		String groupElementName = filtered?"finalfilteredindexes":"initialconsideredindexes";
		String individualElementName = filtered?"finalfilteredindex":"initialconsideredindex";

		Element newElement = document.createElement( groupElementName);
		currentElement.appendChild( newElement);
		currentElement = newElement;

		newElement.setAttribute( "numindexes", Integer.toString(keyLists.size()));

		for ( IndexKeyList keyList:keyLists) {
			newElement = document.createElement( individualElementName);
			currentElement.appendChild( newElement);
			currentElement = newElement;

			IndexMatch indexMatch = keyList.getMatch();

			currentElement.setAttribute( "indexname", indexMatch.getIndex().getName());
			currentElement.setAttribute( "matchescompletepath", Boolean.toString( indexMatch.isMatchesCompletePath()));
			// Counts the set bits of the condition bitmap. For example, bits {0, 2, 5} give "3".
			currentElement.setAttribute( "numberofconditions", Integer.toString( keyList.getConditionBits().cardinality()));
			currentElement.setAttribute( "orderstepsstatisifed", Integer.toString( keyList.getOrderSpecCount()));
			// Both attributes come from isImplicit, so indexalreadyordered and implicitindex
			// always hold opposite values.
			currentElement.setAttribute( "indexalreadyordered", Boolean.toString( ! keyList.getMatch().isImplicit()));
			currentElement.setAttribute( "implicitindex", Boolean.toString( keyList.getMatch().isImplicit()));
			currentElement.setAttribute( "priority", Integer.toString( indexMatch.getPriority()));

			Element conditionsElement = document.createElement( "conditions");
			currentElement.appendChild( conditionsElement);
			// The lookup steps are written as their toString text, not as structured child
			// elements.
			conditionsElement.setTextContent( keyList.getLookupSteps().toString());

			// Moves back up to the group element so that the next index becomes a sibling rather
			// than a nested child.
			currentElement = (Element)currentElement.getParentNode();
		}
		currentElement = (Element)currentElement.getParentNode();
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordMoreConditions(IndexKeyList, IndexKeyList)
	 */
	@Override
	public void recordMoreConditions(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
		// Arguments go to getComparison as (rejected, chosen). Which key list is index1 only
		// matters if the comparison ends up with no choice or preference; the criterion lookup
		// ignores order.
		IndexComparison ic = getComparison( rejectedIKL, chosenIKL);
		ic.setChoice( chosenIKL, rejectedIKL);
		ic.setDecidedBy( IndexComparison.DecidedBy.MORE_CONDITIONS);
	}

	/**
	 * A subsuming key list covers every condition of the subsumed one, so it is recorded like
	 * recordMoreConditions.
	 */
	@Override
	public void reportSubsumed(IndexKeyList subsumingKeyList, IndexKeyList subsumedKeyList) {
		recordMoreConditions(subsumingKeyList, subsumedKeyList);
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordSingleSurvivor(IndexKeyList, IndexKeyList)
	 */
	@Override
	public void recordSingleSurvivor(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
		// Like the other chosen/rejected recorders, this overwrites any earlier choice or
		// preference for the same pair and clears the better/worse fields.
		IndexComparison ic = getComparison( rejectedIKL, chosenIKL);
		ic.setChoice( chosenIKL, rejectedIKL);
		ic.setDecidedBy( IndexComparison.DecidedBy.EQUAL_WITH_SINGLE_SURVIVOR);
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordOrderStepsSatisfied(IndexKeyList, IndexKeyList)
	 */
	@Override
	public void recordOrderStepsSatisfied(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
		IndexComparison ic = getComparison( rejectedIKL, chosenIKL);
		ic.setChoice( chosenIKL, rejectedIKL);
		ic.setDecidedBy( IndexComparison.DecidedBy.ORDER_STEPS_SATISFIED);
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordIndexAlreadyOrdered(IndexKeyList, IndexKeyList)
	 */
	@Override
	public void recordIndexAlreadyOrdered(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
		IndexComparison ic = getComparison( rejectedIKL, chosenIKL);
		ic.setChoice( chosenIKL, rejectedIKL);
		ic.setDecidedBy( IndexComparison.DecidedBy.INDEX_ALREADY_ORDERED);
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordMatchesCompletePath(IndexKeyList, IndexKeyList)
	 */
	@Override
	public void recordMatchesCompletePath(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
		IndexComparison ic = getComparison( rejectedIKL, chosenIKL);
		ic.setChoice( chosenIKL, rejectedIKL);
		ic.setDecidedBy( IndexComparison.DecidedBy.MATCHES_COMPLETE_PATH);
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordQualifyingNodes(IndexKeyList, IndexKeyList, boolean, boolean)
	 */
	@Override
	public void recordQualifyingNodes(IndexKeyList betterIKL, IndexKeyList worseIKL, boolean equivalent, boolean usedForElimination) {
		// The comparison is registered even when the two lists are equivalent. In that case
		// nothing is set, so unless another record decides the pair, it renders as plain
		// index1/index2.
		IndexComparison ic = getComparison( worseIKL, betterIKL);

		if ( ! equivalent) {
			ic.setDecidedBy( IndexComparison.DecidedBy.NUMBER_OF_QUALIFYING_NODES);

			// An eliminating decision is stored as chosen/rejected. A non-eliminating one is
			// stored only as better/worse, which is rendered under different element and attribute
			// names.
			if ( usedForElimination) {
				ic.setChoice( betterIKL, worseIKL);
			} else {
				ic.setPreference( betterIKL, worseIKL);
			}
		}
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordAccessedNodes(IndexKeyList, IndexKeyList, boolean, boolean)
	 */
	@Override
	public void recordAccessedNodes(IndexKeyList betterIKL, IndexKeyList worseIKL, boolean equivalent, boolean usedForElimination) {
		// Same handling as recordQualifyingNodes but tagged NUMBER_OF_ACCESSED_NODES. If both run
		// for a pair, the last non-equivalent call wins.
		IndexComparison ic = getComparison( worseIKL, betterIKL);

		if ( ! equivalent) {
			ic.setDecidedBy( IndexComparison.DecidedBy.NUMBER_OF_ACCESSED_NODES);

			if ( usedForElimination) {
				ic.setChoice( betterIKL, worseIKL);
			} else {
				ic.setPreference( betterIKL, worseIKL);
			}
		}
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordPriority(IndexKeyList, IndexKeyList)
	 */
	@Override
	public void recordPriority(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
		// Records PRIORITY as the criterion that decided between the two lists.
		IndexComparison ic = getComparison( rejectedIKL, chosenIKL);
		ic.setChoice( chosenIKL, rejectedIKL);
		ic.setDecidedBy( IndexComparison.DecidedBy.PRIORITY);
	}

	/**
	 * @see com.minetra.xquery.pathexpr.debug.IndexComparisonsDebugListener#recordPreferImplicit(IndexKeyList, IndexKeyList)
	 */
	@Override
	public void recordPreferImplicit(IndexKeyList chosenIKL, IndexKeyList rejectedIKL) {
		IndexComparison ic = getComparison( rejectedIKL, chosenIKL);
		ic.setChoice( chosenIKL, rejectedIKL);
		ic.setDecidedBy( IndexComparison.DecidedBy.PREFER_IMPLICIT_INDEX);
	}

	/**
	 * HashMap iteration order is not the recording order, so comparisons appear in no guaranteed
	 * sequence.
	 */
	private void appendComparisons( Document document, Element currentElement) {
		for ( IndexComparison indexComparison:comparisonsByPair.values()) {
			currentElement.appendChild( indexComparison.toElement( document));
		}
	}


	/**
	 * Builds the XML element describing all recorded key lists and comparisons.
	 */
	public Element toElement(Document document) {
		// Children are appended in a fixed order: initial indexes, comparisons, the eliminated
		// lists if there are any, then the final filtered indexes.
		Element newElement = document.createElement( "indexcomparisons");
		Element topElement = newElement;
		Element currentElement = topElement;

		appendKeyListGroup( document, topElement, unfilteredKeyLists, false);
		appendComparisons( document, topElement);

		// Append any eliminated key lists.
		if ( eliminatedKeyLists.size() > 0) {
			newElement = document.createElement( "listbasedeliminatedkeylists");
			currentElement.appendChild( newElement);
			currentElement = newElement;

			for ( EliminatedIndexKeyList lbeikl:eliminatedKeyLists) {
				newElement = document.createElement( "eliminatedindexkeylist");
				currentElement.appendChild( newElement);
				newElement.setAttribute( "numcummulativeconditions", Integer.toString(lbeikl.getCumulativeConditions()));

				IndexMatch indexMatch = lbeikl.getEliminatedKeyList().getMatch();

				newElement.setAttribute( "indexname", indexMatch.getIndex().getName());
				Element conditionsElement = document.createElement( "conditions");
				newElement.appendChild( conditionsElement);
				conditionsElement.setTextContent( lbeikl.getEliminatedKeyList().getLookupSteps().toString());
			}
		}
		// Appended last, so the filtered group follows the comparisons and the eliminated lists.
		appendKeyListGroup( document, topElement, filteredKeyLists, true);
		return topElement;
	}

	private static class IndexComparison {
		/**
		 * Each constant supplies the string written to the decidedby attribute through its own
		 * getXmlName body.
		 */
		enum DecidedBy {
			ORDER_STEPS_SATISFIED {
				@Override
				String getXmlName() {
					return "orderstepssatistified";
				}
			},
			INDEX_ALREADY_ORDERED {
				@Override
				String getXmlName() {
					return "indexalreadyordered";
				}
			},
			MATCHES_COMPLETE_PATH {
				@Override
				String getXmlName() {
					return "matchescompletepath";
				}
			},
			NUMBER_OF_QUALIFYING_NODES {
				@Override
				String getXmlName() {
					return "numberofqualifyingnodes";
				}
			},
			NUMBER_OF_ACCESSED_NODES {
				@Override
				String getXmlName() {
					return "numberofaccessednodes";
				}
			},
			PRIORITY {
				@Override
				String getXmlName() {
					return "priority";
				}
			},
			MORE_CONDITIONS {
				@Override
				String getXmlName() {
					return "moreconditions";
				}
			},
			PREFER_IMPLICIT_INDEX {
				@Override
				String getXmlName() {
					return "preferimplicitindex";
				}
			},
			EQUAL_WITH_SINGLE_SURVIVOR {
				@Override
				String getXmlName() {
					return "equalwithsinglesurvivor";
				}
			};

			abstract String getXmlName();
		}

		/**
		 * The pair in the creation order fixed by getComparison. These fields are used directly
		 * only when neither a choice nor a preference has been recorded.
		 */
		private final IndexKeyList firstKeyList;
		private final IndexKeyList secondKeyList;

		/**
		 * The chosen/rejected and better/worse pairs are mutually exclusive: each setter nulls the
		 * other pair, so at most one pair is non-null at any time.
		 */
		private IndexKeyList chosenKeyList;
		private IndexKeyList rejectedKeyList;

		private IndexKeyList betterKeyList;
		private IndexKeyList worseKeyList;
		/**
		 * Each recorder in this class sets this field whenever it sets a choice or preference, so
		 * toElement can dereference it in those two branches.
		 */
		private DecidedBy decidedBy;

		IndexComparison( IndexKeyList ikl1, IndexKeyList ikl2) {
			firstKeyList = ikl1;
			secondKeyList = ikl2;
		}

		void setChoice( IndexKeyList chosenIKLParam, IndexKeyList rejectedIKLParam) {
			// These asserts check by reference that the supplied lists are the same two this
			// comparison was created with. They run only when assertions are enabled.
			assert( firstKeyList == chosenIKLParam || firstKeyList == rejectedIKLParam);
			assert( secondKeyList == chosenIKLParam || secondKeyList == rejectedIKLParam);

			chosenKeyList = chosenIKLParam;
			rejectedKeyList = rejectedIKLParam;

			betterKeyList = null;
			worseKeyList = null;
		}

		/**
		 * The non-eliminating counterpart of setChoice, used only when a node-count criterion
		 * ranks the pair without removing one.
		 */
		void setPreference( IndexKeyList betterIKLParam, IndexKeyList worseIKLParam) {
			assert( firstKeyList == betterIKLParam || firstKeyList == worseIKLParam);
			assert( secondKeyList == betterIKLParam || secondKeyList == worseIKLParam);

			betterKeyList = betterIKLParam;
			worseKeyList = worseIKLParam;

			chosenKeyList = null;
			rejectedKeyList = null;
		}

		void setDecidedBy( DecidedBy decidedBy) {
			this.decidedBy = decidedBy;
		}

		/**
		 * Writes one detail element per key list. Every attribute is recomputed from the key list
		 * and its match at render time.
		 */
		private void appendIndexElement(Document document, Element currentElement, String elementName, IndexKeyList ikl) {
			Element newElement = document.createElement( elementName);

			currentElement.appendChild( newElement);

			MinetraIndex index = ikl.getMatch().getIndex();
			BitSet conditions = ikl.getConditionBits();

			newElement.setAttribute( "indexname", index.getName());
			newElement.setAttribute( "priority", Integer.toString( ikl.getMatch().getPriority()));
			// BitSet.toString lists the set indexes in braces. For example, bits 1 and 3 give "{1,
			// 3}".
			newElement.setAttribute( "conditions", conditions.toString());
			newElement.setAttribute( "numberofconditions", Integer.toString(conditions.cardinality()));
			newElement.setAttribute( "orderstepsstatisifed", Integer.toString(ikl.getOrderSpecCount()));
			newElement.setAttribute( "indexalreadyordered", Boolean.toString( ! ikl.getMatch().isImplicit()));
			newElement.setAttribute( "matchescompletepath", Boolean.toString(ikl.getMatch().isMatchesCompletePath()));
			// Takes the keys-per-node ratio from the index statistics and the selectivity from the
			// key list, both formatted with Double.toString.
			newElement.setAttribute( "estimatednumberofqualifyingnodes", Double.toString( ikl.getMatch().getIndexStatistics().getKeysPerNodeRatio()));
			newElement.setAttribute( "estimatednumberofaccessednodes",Double.toString( ikl.getSelectivity()));
			newElement.setAttribute( "implicitindex", Boolean.toString( ikl.getMatch().isImplicit()));
		}

		Element toElement(Document document) {
			Element currentElement = document.createElement( "indexcomparison");

			// Checks the chosen pair before the better pair. Because each setter clears the other
			// pair, at most one of the first two branches can apply.
			if ( chosenKeyList != null) {
				MinetraIndex chosenIndex = chosenKeyList.getMatch().getIndex();

				currentElement.setAttribute( "chosen", chosenIndex.getName());
				currentElement.setAttribute( "decidedby", decidedBy.getXmlName());

				appendIndexElement( document, currentElement, "chosenindex", chosenKeyList);
				appendIndexElement( document, currentElement, "rejectedindex", rejectedKeyList);
			} else if ( betterKeyList != null) {
				MinetraIndex betterIndex = betterKeyList.getMatch().getIndex();
				currentElement.setAttribute( "better", betterIndex.getName());
				currentElement.setAttribute( "decidedby", decidedBy.getXmlName());

				appendIndexElement( document, currentElement, "betterindex", betterKeyList);
				appendIndexElement( document, currentElement, "worseindex", worseKeyList);
			} else {
				appendIndexElement( document, currentElement, "index1", firstKeyList);
				appendIndexElement( document, currentElement, "index2", secondKeyList);
			}
			return currentElement;
		}
	}

	/**
	 * A value holder pairing an eliminated key list with the cumulative condition count recorded
	 * with it.
	 */
	private static class EliminatedIndexKeyList {
		private final int cumulativeConditions;
		private final IndexKeyList eliminatedKeyList;

		EliminatedIndexKeyList( int numCummulativeConditions,
								IndexKeyList eliminatedIKL) {
			cumulativeConditions = numCummulativeConditions;
			eliminatedKeyList = eliminatedIKL;
		}

		int getCumulativeConditions() {
			return cumulativeConditions;
		}

		IndexKeyList getEliminatedKeyList() {
			return eliminatedKeyList;
		}

	}
}
