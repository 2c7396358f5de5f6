/*
 * Adds or removes index keys for one node by walking a tree of composite postings whose leaves
 * each hold the value collection for one key component. walk stores the add/remove choice and the
 * node id in fields, then calls walkNode. walkNode goes depth first through children and siblings,
 * putting each leaf's values into a shared array slot by component index. When the leaf for the
 * last component is reached, enumerateKeys forms every combination of the collected values and
 * passes each key to the IndexStore. Any key sent sets the matched flag, which walk returns.
 */
package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.lucene.interfaces.CompositePostingNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This class walks the tree of the composite posting and invokes the
 * modification on each node in the tree.
 */
public final class CompositePostingWalker {
    /**
     * Set once a key has been passed to the store; walk returns it.
     */
    private boolean matched;
    /**
     * Chooses add or remove for every key in the current walk; enumerateKeys reads this field, not
     * its own parameters.
     */
    private boolean adding;
    private long nodeId;

    /**
     * Tells walkNode whether it was entered going down to a child or coming back to a parent to
     * resume after a finished child.
     */
    private static enum DirectionOfInspection {
        CHILD,
        SIBLING;

    }

    boolean walk(IndexStore modifier, CompositePostingInternal tree, long rootNodeId,
            boolean unique, int textlength, boolean add) {
        // A null tree or one with zero components sends nothing and returns false.
        if (tree == null || tree.getNComponents() == 0) {
            // nothing to walk
            return false;
        }
        adding = add;
        nodeId = rootNodeId;

        // One slot per key component, filled by leaves as the walk reaches them; slots are
        // overwritten, never cleared.
        final List<?>[] componentLists = new List<?>[tree.getNComponents()];
        // Walk the tree starting at the root node
        walkNode(modifier, tree, componentLists, unique, 0, textlength, add, DirectionOfInspection.CHILD);
        return matched;
    }

    @SuppressWarnings("unchecked")
    private void walkNode(IndexStore modifier, CompositePostingInternal node,
            Collection<?>[] componentValues, boolean unique, int currentPosition, int textlength,
            boolean add, DirectionOfInspection direction) {
        CompositePostingInternal currentNode = node;
        while (currentNode != null) {
            if (currentNode.isLeaf()) {
                // Overwrites this component's slot, so the most recently visited leaf for each
                // earlier component supplies its values.
                componentValues[currentNode.getComponentIndex()] = currentNode.getValues();
                // Only the leaf of the last component starts enumeration, using whatever the other
                // slots hold at that moment.
                if (currentNode.getComponentIndex() + 1 == componentValues.length) {
                    enumerateKeys(modifier, componentValues, new Object[componentValues.length],
                            unique, 0, currentNode.getFtIndex(), textlength);
                }
                // A leaf ends this call, so its siblings are not visited by this loop.
                return;
            } else {
                //Go over all the children first
                final List<? extends CompositePostingNode> children = currentNode.getChildren();
                if (children != null) {
                    /**
                     * Iterate over the children in order and continue in
                     * depth-first manner
                     */
                    for (int childPos = currentPosition; childPos < children.size(); ++childPos) {
                        // Only this node's own children start at currentPosition; each child's
                        // subtree is walked from position 0.
                        final CompositePostingInternal child = (CompositePostingInternal) children
                                .get(childPos);
                        walkNode(modifier, child, componentValues, unique, 0, textlength, add,
                                DirectionOfInspection.CHILD);
                    }
                }
                // Continue at the parent with the children after this node
                if (currentNode.getNextSibling() != null) {
                    // Resumes at the parent with the children after this one, since
                    // getChildNumber() + 1 skips this node and the children before it.
                    walkNode(modifier, (CompositePostingInternal) currentNode.getParent(),
                            componentValues, unique, currentNode.getChildNumber() + 1, textlength,
                            add, DirectionOfInspection.SIBLING);
                } else {
                    if (direction == DirectionOfInspection.SIBLING) {
                        // Handling a sibling without further siblings: continue at the parent
                        walkNode(modifier, (CompositePostingInternal) currentNode.getParent(),
                                componentValues, unique, currentNode.getChildNumber() + 1,
                                textlength, add, direction);
                    }
                }
            }
            // Done with the current node, move on to its next sibling
            currentNode = (CompositePostingInternal) currentNode.getNextSibling();
        }

    }

    /**
     * Enumerate all possible keys based on the sets of postings found, and add
     * or remove each key found.
     */
    private void enumerateKeys(IndexStore modifier, Collection<?>[] componentValues, Object[] key,
            boolean unique, int keyComponentIndex, int ftiIndex, int textLength) {
        // Builds the cartesian product of the slots by recursion. For example, slots {a, b} and
        // {x} give the keys [a, x] and [b, x].
        int keySize = componentValues.length;
        for (final Object sk : componentValues[keyComponentIndex]) {
            // The key array is shared by every recursion level; each level overwrites only its own
            // index.
            key[keyComponentIndex] = sk;
            if (keyComponentIndex == keySize - 1) {
                // Convert the key to a List
                int position = 0;
                // A single component is sent as the bare value, not wrapped in a list.
                if (keySize == 1) {
                    //Single key
                    Object singlekey = sk;
                    // ftiIndex marks the component holding a TermWithPosition; its token goes into
                    // the key and its position is passed to the store. Otherwise -1 is given and
                    // the position stays 0.
                    if (ftiIndex != -1) {
                        assert ftiIndex == 0;
                        final TermWithPosition term = (TermWithPosition) sk;
                        position = term.getPosition();
                        singlekey = term.getToken();
                    }
                    if (adding) {
                        modifier.add(singlekey, nodeId, textLength, position, unique);
                    } else {
                        modifier.remove(singlekey, nodeId, textLength, position);
                    }
                    matched = true;
                } else {
                    @SuppressWarnings("unchecked")
                    final List<Object> actualKey = Arrays.asList((Object[]) key.clone());
                    if (ftiIndex != -1) {
                        final TermWithPosition term = (TermWithPosition) key[ftiIndex];
                        position = term.getPosition();
                        actualKey.set(ftiIndex, term.getToken());
                    }
                    if (adding) {
                        modifier.add(actualKey, nodeId, textLength, position, unique);
                    } else {
                        modifier.remove(actualKey, nodeId, textLength, position);
                    }
                    matched = true;
                }
            } else {
                enumerateKeys(modifier, componentValues, key, unique, keyComponentIndex + 1,
                        ftiIndex, textLength);
            }
        }
    }

}
