package com.minetra.core.index.external;

import com.minetra.lucene.interfaces.CompositePostingNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A node of a composite posting. Leaf postings hold the indexed values, other postings hold child postings,
 * which may be chained through their siblings.
 */
public class CompositePostingImpl implements CompositePostingInternal {

    private static final long serialVersionUID = 8784867849105154244L;

    /** The parent posting. */
    private final CompositePostingNode parent;

    /** The sibling posting. */
    private CompositePostingImpl sibling;

    /** The child postings. */
    private List<CompositePostingImpl> children;

    /**
     * Non-null only for leaf postings, and isLeaf depends on that. addValue and addValues must
     * only be called on leaves, because values is null otherwise.
     */
    private final List<Object> values;

    /** The value posting position. */
    private final int valueIndex;
    private final int ftIndex;
    private final int nComponents;
    private final int childPosition;

    /**
     * Creates a posting node.
     * 
     * @param parentPosting the parent posting.
     * @param isLeaf whether this posting holds values.
     * @param componentPosition the position of the value in a compound key.
     * @param ftIndex the ft index, at most <code>nComponents - 1</code>.
     * @param nComponents the number of components.
     * @param childPosition the child number of this posting.
     */
    public CompositePostingImpl(CompositePostingInternal parentPosting, boolean isLeaf, int componentPosition,
            int ftIndex, int nComponents, int childPosition) {
        // Checked only when assertions are enabled. Otherwise an ftIndex of nComponents or more is
        // stored as given.
        assert ftIndex <= nComponents - 1;
        parent = parentPosting;
        this.nComponents = nComponents;
        this.ftIndex = ftIndex;
        if (isLeaf) {
            this.values = new ArrayList<Object>();
        } else {
            values = null;
        }
        valueIndex = componentPosition;
        this.childPosition = childPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompositePostingNode getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompositePostingNode getNextSibling() {
        return sibling;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CompositePostingImpl> getChildren() {
        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getComponentIndex() {
        return valueIndex;
    }

    @Override
    public List<Object> getValues() {
        return values;
    }

    /**
     * Replaces the child at i when the list already reaches that index, otherwise appends at the
     * end. For example, with two children and i = 5, the posting lands at index 2, not 5.
     */
    public void addChild(CompositePostingImpl composite, int i) {
        if (children == null) {
            children = new ArrayList<CompositePostingImpl>();
        }
        if (children.size() >= i + 1) {
            children.set(i, composite);
        } else {
            children.add(composite);
        }

    }

    /**
     * Replaces any existing chain link, so postings chained after the old sibling are no longer
     * reachable from this one.
     */
    public void setNextSibling(CompositePostingImpl composite) {
        sibling = composite;
    }

    @Override
    public String toString() {
        if (values != null) {
            return "leaf:" + values.toString() + "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (children != null) {
            // Siblings are printed right after their chain head, inside the same bracket pair. A
            // non-leaf child with two siblings prints as "[child,s1,s2,]".
            for (CompositePostingNode child : children) {
                if (!child.isLeaf()) {
                    sb.append("[");
                }
                sb.append(child.toString());
                sb.append(",");
                for (CompositePostingNode sibling = child.getNextSibling(); sibling != null; sibling = sibling
                        .getNextSibling()) {
                    sb.append(sibling.toString());
                    sb.append(",");
                }
                if (!child.isLeaf()) {
                    sb.append("]");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Null values are ignored rather than stored.
     */
    public void addValue(Object v) {
        if (v != null) {
            values.add(v);
        }
    }

    public void addValues(Collection<?> v) {
        if (v != null) {
            values.addAll(v);
        }
    }

    @Override
    public boolean isLeaf() {
        return values != null;
    }

    /**
     * Removes a posting from the last child or from its sibling chain.
     *
     * @return <code>null</code> if the child itself was removed, otherwise the posting that preceded the removed one.
     */
    public CompositePostingImpl removeChild(CompositePostingImpl toRemove, int childNumber) {
        // Only the last child may be searched, and only assertions check this. The chain is walked
        // from that child until the posting just before toRemove.
        assert childNumber == children.size() - 1;
        CompositePostingImpl next = children.get(childNumber);
        if (next == toRemove) {
            children.remove(children.indexOf(toRemove));
            return null;
        } else {
            while (next.sibling != null && next.sibling != toRemove) {
                next = next.sibling;
            }
            assert next.sibling == toRemove;
            // Cutting the link here also detaches any postings chained after toRemove.
            next.sibling = null;
        }
        return next;
    }

    @Override
    public int getFtIndex() {
        return ftIndex;
    }

    @Override
    public int getNComponents() {
        return nComponents;
    }

    @Override
    public int getChildNumber() {
        return childPosition;
    }

}
