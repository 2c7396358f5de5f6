/*
 * Describes one segment: its database page, id, usage and state flags, file ids, and the set of
 * nodes it is bound to, with one of them selected. Equality and hashing use only segmentId and
 * dbpage, so flags and bindings can change while the object sits in a hash-based collection. The
 * binding methods keep the binding set non-empty (asserted) and move the selection to the first
 * remaining node when the selected one disappears. The collections passed in are kept and changed
 * in place.
 */
package com.minetra.kernel;

import com.google.common.base.Objects;
import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;

/** Contains information about a segment. */
class SegmentAccessInfo {
    private final long dbpage;
    private final String segmentId;
    private boolean detachable;
    private boolean readonly;
    /**
     * The caller's collection itself, which changeBinding, addBinding, removeBinding and
     * refreshBindings modify.
     */
    private final Collection<String> bindingNodes;
    private String selectedNode;
    private boolean isDetachableRoot;
    private final boolean temporary;
    private final int defaultFileid;
    private final Collection<Integer> fileids;

    SegmentAccessInfo(long dbpage, String segmentId, boolean detachable, boolean readonly, Collection<String> bindingNodes,
                      String selectedNode, boolean isDetachableRoot, boolean isTemporary, int fileid, Collection<Integer> fileids) {
        // A segment must be bound to at least one node.
        assert bindingNodes.size() > 0;

        this.dbpage = dbpage;
        this.segmentId = segmentId;
        this.detachable = detachable;
        this.readonly = readonly;
        this.bindingNodes = bindingNodes;
        this.selectedNode = selectedNode;
        this.isDetachableRoot = isDetachableRoot;
        this.temporary = isTemporary;
        this.defaultFileid = fileid;
        this.fileids = fileids;
    }

    long getDatabasePage() {
        return dbpage;
    }

    boolean isDetachable() {
        return detachable;
    }

    boolean isReadOnly() {
        return readonly;
    }

    boolean isTemporary() {
        return temporary;
    }

    Collection<String> getBindingNodes() {
        return bindingNodes;
    }

    String getSelectedNode() {
        return selectedNode;
    }

    String getSegmentId() {
        return segmentId;
    }

    void setSelectedNode(String selectedNode) {
        this.selectedNode = selectedNode;
    }

    boolean isDetachableRoot() {
        return isDetachableRoot;
    }

    int getDefaultFileid() {
        return defaultFileid;
    }

    Collection<Integer> getFileids() {
        return fileids;
    }

    /**
     * Replaces all bindings with the one node and selects it.
     */
    void changeBinding(String node) {
        bindingNodes.clear();
        bindingNodes.add(node);
        selectedNode = node;
    }

    void addBinding(String node) {
        bindingNodes.add(node);
    }

    /**
     * The last binding may not be removed; if the removed node was selected, the first remaining
     * node in iteration order becomes the selection.
     */
    void removeBinding(String node) {
        assert bindingNodes.size() > 1;
        bindingNodes.remove(node);
        if (node.equals(selectedNode)) {
            selectedNode = bindingNodes.iterator().next();
        }
    }

    /**
     * The current selection is kept if it is still bound; otherwise the first node of the new set
     * in iteration order is chosen.
     */
    void refreshBindings(Collection<String> bindings) {
        assert bindings.size() > 0;
        bindingNodes.clear();
        bindingNodes.addAll(bindings);
        if (!bindingNodes.contains(selectedNode)) {
            selectedNode = bindingNodes.iterator().next();
        }
    }

    void addDatafile(int fileid) {
        fileids.add(fileid);
    }

    void setState(MinetraSegmentIf.SegmentState state) {
        // Any state other than READ_ONLY clears the flag.
        readonly = (state == MinetraSegmentIf.SegmentState.READ_ONLY);
    }

    void setUsage(MinetraSegmentIf.SegmentUsage usage) {
        // DETACHABLE_ROOT sets both flags, DETACHABLE sets only detachable, and any other usage
        // clears both.
        detachable = (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
        isDetachableRoot = (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, with dbpage boxed for the varargs call.
        return Objects.hashCode(segmentId, Long.valueOf(dbpage));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SegmentAccessInfo) {
            SegmentAccessInfo info = (SegmentAccessInfo) o;
            if (Objects.equal(segmentId, info.getSegmentId()) && Objects.equal(dbpage, info.getDatabasePage())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
