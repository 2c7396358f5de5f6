/*
 * Computes an XUpdate query that turns the old document into a new one. For each source/target
 * pair, getUnmatchedCodedNodes compares the two nodes shallowly, then pairs up their children with
 * a longest-common-subsequence search and recurses into the matched pairs. Nodes left over are
 * collected as unmatched. executeDiff then reports them to an XUpdateDiffHandler: it reports
 * removals first, walking them last to first, and then reports insertions in the order they were
 * found. Each query gets a fresh handler built on the old document.
 */
package com.minetra.versioning;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.xupdate.MinetraXUpdateQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Node;

public class Diff {
	/**
	 * Cap on the LCS search used for every non-document node's children.
	 */
	private static final int DEFAULT_LIMIT = 10;

	private final DomDocument oldDocument;
	/**
	 * One comparator is shared by the shallow checks and the LCS search, through all levels of the
	 * recursion.
	 */
	private final MinetraComparator comparator = new MinetraComparator();
	
	
	public Diff(final DomDocument oldDocument) {
		this.oldDocument = oldDocument;
	}
	
	/**
	 * The two unmatched lists are allocated once and cleared for each map entry, so results never
	 * carry over between pairs.
	 */
	private void executeDiff(final XUpdateDiffHandler diffHandler, final Map<? extends DomNode, ? extends DomNode> nodes) {
	
		final ArrayList<DomNode> unmatchedSourceNodes = new ArrayList<DomNode>();
		final ArrayList<DomNode> unmatchedTargetNodes = new ArrayList<DomNode>();
		
		for (Map.Entry<? extends DomNode, ? extends DomNode> entry : nodes.entrySet() ) {
			final DomNode sourceNode = entry.getKey();
			final DomNode targetNode = entry.getValue();
			
			unmatchedSourceNodes.clear();
			unmatchedTargetNodes.clear();
			
			getUnmatchedCodedNodes(sourceNode, targetNode, unmatchedSourceNodes, unmatchedTargetNodes);
			// The source node's position (previous sibling and parent) is captured so the handler
			// can locate each inserted target node.
			final DomNode sourcePrev = sourceNode.getPreviousSibling();
			final DomNode sourceParent = sourceNode.getParentNode();
			
			// Removals are reported from the last collected node back to the first.
			for (int i = unmatchedSourceNodes.size() - 1; i >= 0; i--) {
				diffHandler.nodeRemoved(unmatchedSourceNodes.get(i));
			}
			
			for (int i = 0; i < unmatchedTargetNodes.size(); i++) {
				diffHandler.nodeInserted(unmatchedTargetNodes.get(i), sourceNode, sourcePrev, sourceParent, targetNode);
			}
		}

	}
	
	
	/**
	 * Diffs the whole documents as a single pair, with the old document as source and the given
	 * one as target.
	 */
	public MinetraXUpdateQuery createMinetraXUpdateQuery(final DomDocument newDocument) {
		final Map<? extends DomNode,? extends DomNode> nodes = Collections.singletonMap(oldDocument, newDocument);
		
		return createMinetraXUpdateQuery(nodes);
	}
	
	/**
	 * Package-private overload that accepts several node pairs; a new handler per call keeps
	 * queries from separate calls apart.
	 */
	MinetraXUpdateQuery createMinetraXUpdateQuery(final Map<? extends DomNode, ? extends DomNode> nodes) {
		final XUpdateDiffHandler xupdateDiffHandler = new XUpdateDiffHandler(oldDocument);
		
		executeDiff(xupdateDiffHandler, nodes);
		
		return xupdateDiffHandler.getUpdateQuery();
	}
	
	/**
	 * If the shallow comparison fails, both nodes are recorded as unmatched and their children are
	 * never examined.
	 */
	private void getUnmatchedCodedNodes(final DomNode sourceNode, final DomNode targetNode, final ArrayList<DomNode> unmatchedSourceNodes, final ArrayList<DomNode> unmatchedTargetNodes) {
	
		if (!comparator.compareShallow(sourceNode, targetNode)) {
			unmatchedSourceNodes.add(sourceNode);
			unmatchedTargetNodes.add(targetNode);
		}
		else {
			final ArrayList<DomNode> sourceLCSList = new ArrayList<DomNode>();
			final ArrayList<DomNode> targetLCSList = new ArrayList<DomNode>();
			final ArrayList<DomNode> sourceChildren = createListContainingChildNodes(sourceNode);
			final ArrayList<DomNode> targetChildren = createListContainingChildNodes(targetNode);

			// a document node's children are compared without limit
			final int lcsLimit = sourceNode.getNodeType() == Node.DOCUMENT_NODE ? Integer.MAX_VALUE : DEFAULT_LIMIT;
			// When findLcs returns false, the whole pair is recorded as unmatched instead of being
			// diffed child by child.
			if (LcsFinder.findLcs(sourceChildren, targetChildren, sourceLCSList, targetLCSList, comparator, lcsLimit)) {
				DomNode sourceNodeIterator = sourceNode.getFirstChild();
				DomNode targetNodeIterator = targetNode.getFirstChild();
		
				// Each branch advances only the iterators it names; when both current children are
				// on the LCS lists, the branch recurses into that pair.
				while (sourceNodeIterator != null || targetNodeIterator != null) {
					boolean sourceNodeChange = sourceLCSList.contains(sourceNodeIterator);
					boolean targetNodeChange = targetLCSList.contains(targetNodeIterator);

					if (!sourceNodeChange && !targetNodeChange) {
						sourceNodeIterator = sourceNodeIterator.getNextSibling();
						targetNodeIterator = targetNodeIterator.getNextSibling();
					}
					else if (!sourceNodeChange && targetNodeChange) {
						unmatchedTargetNodes.add(targetNodeIterator);
						targetNodeIterator = targetNodeIterator.getNextSibling();	
					}
					else if (sourceNodeChange && !targetNodeChange) {
						unmatchedSourceNodes.add(sourceNodeIterator);
						sourceNodeIterator = sourceNodeIterator.getNextSibling();
					}
					else {
						getUnmatchedCodedNodes(sourceNodeIterator, targetNodeIterator, unmatchedSourceNodes, unmatchedTargetNodes);
						sourceNodeIterator = sourceNodeIterator.getNextSibling();
						targetNodeIterator = targetNodeIterator.getNextSibling();
					}
				}
			}
			else {
				unmatchedSourceNodes.add(sourceNode);
				unmatchedTargetNodes.add(targetNode);
			}
		}
	}


	/**
	 * Collects the children in document order; a node without children yields an empty list.
	 */
	private ArrayList<DomNode> createListContainingChildNodes(final DomNode node) {
		final ArrayList<DomNode> list = new ArrayList<DomNode>();
		
		DomNode pointer = node.getFirstChild();
		while (pointer != null) {
			list.add(pointer);
			pointer = pointer.getNextSibling();
		}
		
		return list;
	}
	


}
