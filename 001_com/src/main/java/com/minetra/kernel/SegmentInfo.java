/*
 * Holds a segment's metadata: the database page, segment id, temporary flag and file id are fixed
 * at construction, while the readonly and detachable flags and the node bindings change through
 * setters. The binding collection and the selected node are updated together, so after
 * removeBinding or replaceBindings the selected node is again one of the bound nodes. Equality and
 * hash code use only the segment id and the database page, so two instances with different flags
 * or bindings compare equal. The collections passed in are stored by reference, so binding and
 * file-id changes also show in the caller's collections.
 */
package com.minetra.kernel;

import com.google.common.base.Objects;
import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;

/**
 * Dynamically changeable segment information.
 */
class SegmentInfo {
  private final long dbpage; // the database page of the segment info object
  private final String segmentId;
  private boolean detachable; // true if the segment usage is detachable or detachable root
  private boolean readonly; // true if the segment is readonly
  private final Collection<String> bindingNodes; // list of nodes to which the
                                                 // segment is bound
  private String selectedNode; // one of the nodes in the list above
  private boolean detachableRoot; // true > segment is detachable root
  private final boolean temporary;
  private final int fileId;
  private final Collection<Integer> fileIds;

  SegmentInfo(final long dbpage, final String segmentId, final boolean detachable, final boolean readonly,
      final Collection<String> bindingNodes, final String selectedNode, final boolean isDetachableRoot,
      boolean isTemporary, int fileid, Collection<Integer> fileids) {
    // At least one binding node is required, because removeBinding and replaceBindings take the
    // first remaining node as the new selected node.
    assert bindingNodes.size() > 0;
    this.dbpage = dbpage;
    this.segmentId = segmentId;
    this.detachable = detachable;
    this.readonly = readonly;
    this.bindingNodes = bindingNodes;
    this.selectedNode = selectedNode;
    this.detachableRoot = isDetachableRoot;
    this.temporary = isTemporary;
    this.fileId = fileid;
    this.fileIds = fileids;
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

  void setSelectedNode(final String selectedNode) {
    this.selectedNode = selectedNode;
  }

  boolean isDetachableRoot() {
    return detachableRoot;
  }

  int getFileId() {
    return fileId;
  }

  Collection<Integer> getFileIds() {
    return fileIds;
  }

  /**
   * Collapses the bindings to exactly one node and selects it; the collection given to the
   * constructor must allow clear and add.
   */
  void changeBinding(final String node) {
    bindingNodes.clear();
    bindingNodes.add(node);
    selectedNode = node;
  }

  void addBinding(final String node) {
    bindingNodes.add(node);
  }

  void removeBinding(final String node) {
    // Removing must leave at least one node; otherwise, when the removed node was selected,
    // iterator().next() below has nothing to return. For example, with bindings {A, B} and A
    // selected, removing A leaves {B} and B becomes selected.
    assert (bindingNodes.size() > 1);
    bindingNodes.remove(node);
    if (node.equals(selectedNode))
      selectedNode = bindingNodes.iterator().next();
  }

  void replaceBindings(Collection<String> bindings) {
    assert (bindings.size() > 0);
    bindingNodes.clear();
    bindingNodes.addAll(bindings);
    // If the old selected node is not in the new bindings, the first node in the collection's
    // iteration order becomes selected.
    if (!bindingNodes.contains(selectedNode))
      selectedNode = bindingNodes.iterator().next();
  }

  void addFileId(int fileid) {
    fileIds.add(fileid);
  }

  void setState(final MinetraSegmentIf.SegmentState state) {
    // Any state other than READ_ONLY clears the flag, so it reflects only the most recent state
    // set.
    readonly = (state == MinetraSegmentIf.SegmentState.READ_ONLY);
  }

  void setUsage(final MinetraSegmentIf.SegmentUsage usage) {
    // DETACHABLE_ROOT sets both flags, DETACHABLE sets only detachable, and any other usage clears
    // both.
    detachable = (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE
        || usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
    detachableRoot = (usage == MinetraSegmentIf.SegmentUsage.DETACHABLE_ROOT);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, which keeps equal objects in the same hash
    // bucket.
    return Objects.hashCode(segmentId, dbpage);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof SegmentInfo) {
      SegmentInfo info = (SegmentInfo) o;
      if (Objects.equal(this.segmentId, info.getSegmentId()) && Objects.equal(this.dbpage, info.getDatabasePage())) {
        return true;
      }
    }
    return false;
  }
}
