package com.minetra.core.index;

import com.minetra.core.index.external.CompositePostingInternal;
import com.minetra.lucene.interfaces.CompositePostingNode;
import com.minetra.util.ComparableRange;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Walks a composite posting tree and adds or removes, for one node ID, every key built from one
 * value per component.
 */
public final class CompositePostingWalker {


    private boolean adding, modified;
    private long nodeID;

    /**
     * We keep track of the direction in which search is coming.
     * We only do the actions corresponding to this direction.
     * = if Direction is CHILD(...) we start over in a new list of children.
     * = if Direction is SIBLING(...) we break out of internal loop to search other subtree.
     * This way we avoid refinding the same paths:
     * ^ otherwise we would continue looping in lists we already pursued, making "add/remove" at higher level twice.
     */
    private  static enum DirectionOfInspection {
        CHILD,SIBLING
    };

    /**
     * Returns false without touching the modifier when the tree is null or has no components.
     * Otherwise it returns whether any add or remove marked a change. The array has one slot per
     * component, filled leaf by leaf during the walk.
     */
    boolean applyPostings(IndexEntryUpdater modifier, CompositePostingInternal tree, long nodeID, boolean unique, int textlength, boolean add, ComparableRange<Date> dateRange) {
        if(tree == null||tree.getNComponents() == 0)return false;
        this.adding = add;
        this.nodeID = nodeID;
        List<?>[] listcomponent = new List<?>[tree.getNComponents()];

        walkNode(modifier, tree, listcomponent, unique, 0,textlength, add, DirectionOfInspection.CHILD, dateRange);
        return modified;
    }

    /**
     * NB:
     * - currentPosition>0 only when direction is SIBLING
     */
    private void walkNode(IndexEntryUpdater modifier, CompositePostingInternal node, Collection<?>[] arrayList, boolean unique, int currentPosition, int textlength, boolean add, DirectionOfInspection direction, ComparableRange<Date> dateRange){
        while(node != null){

            if(node.isLeaf()){

                // The slot is overwritten on each leaf visit, so the array holds the values along
                // the path currently being walked.
                arrayList[node.getComponentIndex()] = node.getValues();

                // Only the leaf of the last component triggers key application; leaves of earlier
                // components just fill their slots.
                if(node.getComponentIndex() + 1 == arrayList.length)
                    applyKeys(modifier, arrayList, new Object[arrayList.length], unique, 0, node.getFtIndex(),textlength,dateRange);

                break;
            }

            List<? extends CompositePostingNode> children = node.getChildren();
            if(children != null)
                for(int childPos = currentPosition; childPos < children.size(); childPos++){
                    CompositePostingInternal child = (CompositePostingInternal) children.get(childPos);
                    walkNode(modifier, child, arrayList, unique, 0,  textlength,add, DirectionOfInspection.CHILD,dateRange);
                }
            //now shift to other branch(es) if necessary:
            if(node.getNextSibling() != null)
                walkNode(modifier, (CompositePostingInternal)node.getParent(), arrayList, unique, node.getChildNumber() + 1, textlength,add, DirectionOfInspection.SIBLING,dateRange);
            //we may have switched above and we keep the top one in the call-stack to search other subtrees as well:
            else if(direction == DirectionOfInspection.SIBLING)
                walkNode(modifier, (CompositePostingInternal)node.getParent(), arrayList, unique, node.getChildNumber() + 1, textlength,add, direction,dateRange);
            node = (CompositePostingInternal) node.getNextSibling();


        }
    }


    private void applyKeys(IndexEntryUpdater modifier, Collection<?>[] arrayList, Object[] key, boolean unique, int keyComponentIndex, int ftiIndex, int textLength, ComparableRange<Date> dateRange){
        int keySize = arrayList.length;
        // Builds the cartesian product of the component collections. For example, [a,b] and [x]
        // give the keys [a,x] and [b,x]. An empty collection at any component yields no keys at
        // all.
        for(Object sk : arrayList[keyComponentIndex]){
            key[keyComponentIndex] = sk;
            if(keyComponentIndex == keySize - 1){
                int position = 0;
                if(keySize == 1){
                    Object singlekey = sk;
                    // The full-text component carries its own position. Only its token goes into
                    // the key, and the position is passed separately.
                    if(ftiIndex != -1){
                        assert ftiIndex == 0;
                        TermWithPosition term = (TermWithPosition) sk;
                        position = term.getPosition();
                        singlekey = term.getToken();
                    }
                    // An add always counts as a change, while a remove counts only when the
                    // modifier reports one. OR-ing keeps an earlier true.
                    if(adding){
                        modifier.add(singlekey, nodeID, textLength, position,dateRange,unique);
                        modified = true;
                    }else{
                        modified |= modifier.remove(singlekey, nodeID,
                                textLength, position,dateRange);
                    }
                } else{//compose above
                    // Arrays.asList wraps the array it is given, and key is overwritten by later
                    // iterations, so it is cloned first.
                    List<Object> actualKey = Arrays.asList(key.clone());
                   
                    if(ftiIndex != -1){
                        TermWithPosition term = (TermWithPosition) key[ftiIndex];
                        position = term.getPosition();
                        actualKey.set(ftiIndex,term.getToken());
                      
                    }
                    if(adding){
                        modifier.add(actualKey, nodeID, textLength,position,dateRange,unique);
                        modified = true;
                    } else{
                        modified |= modifier.remove(actualKey, nodeID,
                                textLength, position,dateRange);
                    }
                }


            }else{
                applyKeys(modifier, arrayList, key, unique, keyComponentIndex + 1, ftiIndex, textLength, dateRange);
            }
        }


    }
}
