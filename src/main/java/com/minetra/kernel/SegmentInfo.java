/*
 * Holds a segment's placement and usage details: its database page, id, file ids, flags for
 * read-only, temporary and detachable use, and the nodes it is bound to along with the one
 * currently selected. Identity rests on segment id and database page alone, so changing bindings,
 * flags or file ids leaves equals and hashCode unchanged. When the removed or replaced node was
 * the selected one, the binding methods move selectedNode to a node that is still bound.
 */
package com.minetra.kernel;

import com.google.common.base.Objects;
import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;

class SegmentInfo {
    private final long dbpage;
    private final String segmentId;
    private boolean detachable;
    private boolean readonly;
    private final Collection<String> bindingNodes;
    private String selectedNode;
    private boolean detachableRoot;
    private final boolean temporary;
    private final int fileid;
    private final Collection<Integer> fileids;

    SegmentInfo(long dbpage, String segmentId, boolean detachable, boolean readonly,
                Collection<String> bindingNodes, String selectedNode, boolean isDetachableRoot, boolean isTemporary,
                int fileid, Collection<Integer> fileids) {
        // The collection passed in is stored as given, so the binding methods below change it in
        // place, and getBindingNodes returns that same object.
        assert bindingNodes.size() > 0;
        this.dbpage = dbpage;
        this.segmentId = segmentId;
        this.detachable = detachable;
        this.readonly = readonly;
        this.bindingNodes = bindingNodes;
        this.selectedNode = selectedNode;
        this.detachableRoot = isDetachableRoot;
        this.temporary = isTemporary;
        this.fileid = fileid;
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
        return detachableRoot;
    }

    int getFileid() {
        return fileid;
    }

    Collection<Integer> getFileids() {
        return fileids;
    }

    void changeBinding(String node) {
        bindingNodes.clear();
        bindingNodes.add(node);
        selectedNode = node;
    }

    void addBinding(String node) {
        bindingNodes.add(node);
    }

    void removeBinding(String node) {
        // At least one binding must remain; if the removed node was the selected one, the first
        // node in the collection's iteration order becomes selected.
        assert bindingNodes.size() > 1;
        bindingNodes.remove(node);
        if (node.equals(selectedNode))
            selectedNode = bindingNodes.iterator().next();
    }

    /**
     * The current selection survives if it is still bound: with A selected, setBindings([B, C])
     * selects B, the first in iteration order, while setBindings([A, C]) keeps A.
     */
    void setBindings(Collection<String> bindings) {
        assert bindings.size() > 0;
        bindingNodes.clear();
        bindingNodes.addAll(bindings);
        if (!bindingNodes.contains(selectedNode)) {
            selectedNode = bindingNodes.iterator().next();
        }
    }

    void addFileid(int fileid) {
        fileids.add(fileid);
    }

    void applyState(MinetraSegmentIf.SegmentState state) {
        // Any state other than READ_ONLY clears the flag.
        readonly = state == MinetraSegmentIf.SegmentState.READ_ONLY;
    }

    void applyUsage(MinetraSegmentIf.SegmentUsage usage) {
        // DETACHABLE_ROOT sets both flags, DETACHABLE sets only detachable, and any other usage
        // clears both.
        detachable = (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
        detachableRoot = (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(segmentId, dbpage);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SegmentInfo) {
            SegmentInfo info = (SegmentInfo) o;
            return Objects.equal(segmentId, info.getSegmentId()) && Objects.equal(dbpage, info.getDatabasePage());
        }
        return false;
    }
}
