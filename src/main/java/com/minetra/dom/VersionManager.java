/*
 * Manages one version of a stored DOM document through a DeletedVersion root built from the given
 * version object and id. initialize links a new root to the document's top-level children and
 * registers it in the document's VersionRootList. deleteVersion takes all roots away: it gathers
 * every node id reachable from them, reattaches the document's own child chain, rebuilds
 * previous-sibling and last-child links, deletes each node no longer reachable from that chain and
 * finally drops the VersionRootList. removeAllChildren and detachSubtree are static helpers that
 * act on a given root or subtree without a manager.
 */
package com.minetra.dom;

import com.minetra.core.index.IndexMaintenance;
import com.minetra.dom.interfaces.MinetraFunctionIf;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.Version2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

public class VersionManager {
	
	/**
	 * Version id given to the root and to each top-level node in initialize.
	 */
	private final int versionId;
	private final DomDocument document;
	private final Version2 version;

	public VersionManager(final DomDocument document, final int versionId, final Version2 version){
		this.document = document;
		this.versionId = versionId;
		this.version = version;
	}
	
    /**
     * Builds a root for this manager's version object and id; the caller registers it in a list.
     */
    private DeletedVersion createVersionRoot(final DomDocument owner) {
        final DeletedVersion versionRoot = DeletedVersion.create(owner, version, versionId);
        return versionRoot;
    } 
	
	 /**
	  * Reindexes the managed document as a whole.
	  */
	 public void updateIndex(){
	     IndexMaintenance.updateDocument(document);
	 }
	 
	public void initialize(){
		DomNode firstChild = document.getFirstChild();
		DeletedVersion versionRoot = createVersionRoot(document);
		versionRoot.setFirstChildNode(firstChild);
		VersionRootList list = document.getVersionRootList();
		list.addVersionRoot(versionRoot);
		// The first child is tagged here because the loop below moves to the next sibling before
		// tagging, so it starts at the second sibling.
		if (firstChild != null) firstChild.setVersionRoot(versionRoot, versionId, false);

		// update versionsroot information
		DomNode n = firstChild;
		// The assignment inside the condition advances before each tag: with top-level children A,
		// B, C the loop tags B, then C, and stops when C has no next sibling.
		while (n != null && (n = n.getNextSibling()) != null) {
			n.setVersionRoot(versionRoot, versionId, false);
		}
	}

	/**
	 * Removes the version document from the index, then releases every top-level node under the
	 * root.
	 */
	public static void removeAllChildren(final DeletedVersion root) {
		IndexMaintenance.removeDocument(root.getVersionDocument());
		
		List<DomNode> children = new ArrayList<DomNode>();
		// first collect the children
		DomNode node = root.getFirstChildNode();
		// All siblings are collected before any release, so the walk follows the chain as it stood
		// on entry.
		while (node != null) {
			children.add(node);
			node = node.getNextSibling();
		}
		
		// now release them
		Set<VersionEntryList> listsWithPendingDeletes = 
			new HashSet<VersionEntryList>();
		// A release may queue deletes on VersionEntryLists; the set holds each list once, so each
		// list is flushed once, after all releases.
		for(DomNode child: children) {
		    child.release(listsWithPendingDeletes);
		}
		for(VersionEntryList list: listsWithPendingDeletes) {
		    list.flushPendingDeletes();
		}
	}
	
	
	/**
	 * Requires a first child: its page-slot is read unguarded here, and in collectNodeIds when no
	 * roots exist. The modified flag stays set for the whole run and is cleared only at the end,
	 * so an exception leaves it set.
	 */
	public void deleteVersion() {

	    document.getDocumentInfo().setModified(true);
	    // complete list of nodes in delete version 
		final Set<Long> allNodeIds = new HashSet<Long>();
        final Deque<Long> stack = new ArrayDeque<Long>();
        // Gathers ids from every registered root before the roots are released, so nodes reachable
        // only through a root are known.
        collectNodeIds(document, allNodeIds, stack);
        
        // get head of document order
        final DomNode documentOrderHead = document.getFirstChild();
        document.setFirstChildNode(documentOrderHead);
        // Each top-level node is reparented to the document itself.
        for(DomNode n = documentOrderHead; n != null; n = n.getNextSibling()) {
            n.setParentNode(document);
        }
        
        // now remove any version entries from the VersionRoot list
        final VersionRootList versionRootList = document.getVersionRootList();
        versionRootList.releaseAll(allNodeIds);
        
        // collect ids reachable from the new head entry of the document order chain
        stack.clear();
        // The stack is seeded with the head; collectNodeIds pushes its own start points as well,
        // and the visited set keeps any repeated node from being walked twice.
        stack.add(documentOrderHead.getPageAndSlot());
        final Set<Long> nodesInHead = new HashSet<Long>();
        collectNodeIds(document, nodesInHead, stack);
        
        // Runs after the id walks, which can rewrite next-sibling and parent links, so
        // previous-sibling and last-child links come from the final next chain.
        fixSiblingLinks(document);
        
        final Session session = document.getSession();
        
        // Ids found earlier but not reachable from the head are deleted: with allNodeIds {1,2,3,4}
        // and nodesInHead {1,2}, nodes 3 and 4 are loaded by page-slot and deleted.
        allNodeIds.removeAll(nodesInHead);
        for(long nodeId : allNodeIds) {
            DomNode orphan = DomNode.createNodeByCPS(session, nodeId);
            orphan.deleteNode();
        }
        
        // finally delete VersionRootList box and clear the reference to it
        versionRootList.deletePersistentObject();
        ((StoredNode2)document).setReference((VersionRootList)null);
        document.getDocumentInfo().setModified(false);
    }
	
	/**
	 * Sets each child's previous sibling from the order of the next links. The last child is set
	 * only when there is at least one child.
	 */
	private void fixSiblingLinks(final DomNode parent) {
            // Attributes are excluded by test, and isDone never stops the walk. For children A, B,
            // C the loop sets A's previous to null, B's to A, C's to B, then last child to C; a
            // childless node keeps its last-child link unchanged.
            parent.traverseAllNodesDocumentOrder(new MinetraFunctionIf() {
                
                @Override
                public void process(final Node n) {
                    DomNode dn = (DomNode)n;
                    int nkids = 0;
                    DomNode k = dn.getFirstChild();
                    DomNode lkid = null;
                    while(k != null) {
                        nkids++;
                        k.setPreviousSiblingNode(lkid);
                        fixSiblingLinks(k);
                        lkid = k;
                        k = k.getNextSibling();
                    }
                    if(nkids > 0) {
                        dn.setLastChildNode(lkid);
                    }
                }
                
                @Override
                public boolean test(final Node n) {
                    return n.getNodeType() != Node.ATTRIBUTE_NODE;
                }
                
                @Override
                public boolean isDone(final Node n) {
                    return false;
                }
            });
        }
	
	/**
	 * Pushes one start point per registered version root and walks each in turn; with no roots,
	 * the document's first child is the only start. Ids accumulate in nodeIds across all walks.
	 */
	private void collectNodeIds(final DomDocument doc, 
                                final Set<Long> nodeIds, 
                                final Deque<Long> stack) 
	{
        final Session session = doc.getSession();

        if (doc.getVersionRootList().getSize() > 0) {
            for(DeletedVersion versionRoot : doc.getVersionRootList()) {
                stack.push(versionRoot.getPageAndSlot());
                collectNodeIdsFrom(session, stack, nodeIds);
            }
        } else {
            stack.push(doc.getFirstChild().getPageAndSlot());
            collectNodeIdsFrom(session, stack, nodeIds);
        }
    }
    
    /**
     * Iterative depth-first walk over raw links, where nodeIds is also the visited set, so each
     * page-slot is expanded at most once. It also rewrites links: a parent that is a
     * VersionEntryList becomes the node of that list's head entry, and a next link that is a
     * VersionEntryList becomes the node of its last entry.
     */
    private void 
    collectNodeIdsFrom(final Session session, 
		       final Deque<Long> stack, 
		       final Set<Long> nodeIds) {
        while(!stack.isEmpty()) {
            final long pageSlot = stack.pop();
            if (!nodeIds.contains(pageSlot)) {
                nodeIds.add(pageSlot);
                DomNode node = DomNode.createNodeByCPS(session, pageSlot);
                
                DomNode next = null;
                // A DeletedVersion root has no sibling or parent followed here; only its first
                // child is walked.
                if (!(node instanceof DeletedVersion)) {
                    next = node.getNextSiblingLink();
                    final DomNode parent = node.getParentLink();
                    if(parent instanceof VersionEntryList) {
                        // set the parent to the actual node
                        VersionEntryList list = (VersionEntryList)parent;
                        node.setParentNode(list.getHeadEntry().getNode());
                        
                        // The list and each of its entries are recorded too, so deleteVersion
                        // deletes them unless they are reached from the head.
                        nodeIds.add(list.getPageAndSlot());
                
                        // add all entries in list to our set
                        for(int i = 0; i < list.getEntryCount(); i++) {
                            VersionEntry entry = list.getEntry(i);
                            nodeIds.add(entry.getPageAndSlot());
                                    
                        }                   
                    }
                }

                if (node.getFirstChild() != null) {
                    stack.push(node.getFirstChild().getPageAndSlot());
                }

                if (next != null) {
                    // Each entry's node is pushed so every entry is walked; with entries A, B, C
                    // all three are pushed and the next link is set to C. If the last entry has no
                    // node, the link becomes null.
                    if(next instanceof VersionEntryList) {
                        nodeIds.add(next.getPageAndSlot());

                        VersionEntryList list = (VersionEntryList)next;
                        DomNode last = null;
                        for(int i = 0; i < list.getEntryCount(); i++) {
                            VersionEntry entry = list.getEntry(i);
                            DomNode n = entry.getNode();
                            nodeIds.add(entry.getPageAndSlot());
                            if(n != null) {
                                stack.push(n.getPageAndSlot());
                            }
                            last = n;
                        }
                        node.setNextSiblingNode(last);
                    } else {
                        stack.push(next.getPageAndSlot());
                    }
                }
            }
        }
    }	
	
	/* clears the last-child and previous-sibling links in a subtree */

	public static void detachSubtree(final DomNode child) {
		// Last-child is cleared only on nodes that have children, previous-sibling on every
		// non-attribute node including child itself; next links are left as they are.
		child.traverseAllNodesDocumentOrder(new MinetraFunctionIf() {
		    
			@Override
			public void process(final Node n) {
			    final DomNode child = (DomNode)n;
			    if(child.hasChildNodes()) {
			        child.setLastChildNode(null);
			    }
			    child.setPreviousSiblingNode(null);
			}
			
			@Override
			public boolean test(final Node n) {
			    return n.getNodeType() != Node.ATTRIBUTE_NODE;
			}
			
			@Override
			public boolean isDone(final Node n) {
			    return false;
			}
		    });
	}
}
