/*
 * Propagates changes of library children, and of nodes inside their documents, to the element,
 * metadata and library indexes that cover them. The public entry points collect modifiers from
 * every index on the changed node and its library ancestors. For a change at library-child level,
 * dispatchModifiers runs the metadata modifiers and may merge element modifiers into unique
 * indexes of the target. It then recurses through library children down to each document element.
 * For a change inside a document, the element modifiers walk the changed node, and as far as they
 * ask, its ancestors, attributes and descendants, between startDocument and endDocument calls.
 */
package com.minetra.core.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.index.ElementIndexModifier.DirectionOfModification;
import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.error.MinetraException;
import com.minetra.xDB_10_3_0.MetadataEntry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Propagates changes of library children and their documents to the element, metadata and library indexes that cover them.
 */
public final class LibraryIndexUpdater {

    private LibraryIndexUpdater() {
    }

    /**
     * Applies a non-metadata change to the indexes of a library child, including indexes on this library child itself and indexes on
     * its ancestors.
     * 
     * @param libraryChild The library child document.
     * @param top The top of the subtree being changed.
     * @param change The change being applied.
     */
    public static void applyChange(SegmentBackedNode libraryChild, DomNode top, MinetraIndex.ChangeType change) {
        // Modifiers are gathered across all levels of the library chain and then applied in one
        // pass, not level by level.
        List<ElementIndexModifier> elementIndexes = Lists.newArrayList();
        // Only a DomBasicLibraryChild top gets metadata modifiers; a change inside a document leaves the
        // metadata list null, and isLibraryChild guards every use of it.
        boolean isLibraryChild = top instanceof DomBasicLibraryChild;
        List<MetadataIndexModifier> metadataIndexes = isLibraryChild ? new ArrayList<MetadataIndexModifier>() : null;
        // Visits the changed library child first and then each parent library node up to the root.
        for (SegmentBackedNode lc = libraryChild; lc != null; lc = lc.getParentLibraryNode()) {
            IndexCollection indexList = lc.openIndexList();
            if (indexList != null) {
                for (AbstractIndex index : indexList) {
                    if (index instanceof AbstractElementIndex)
                        elementIndexes.add(((AbstractElementIndex)index).createModifier(top, change));
                    else if (isLibraryChild && index instanceof MetadataKeyIndex)
                        metadataIndexes.add(((MetadataKeyIndex)index).createChangeModifier(change));
                }
            }
            // Indexes still under construction are kept per node, and only DomLibrary nodes carry
            // them.
            if (lc instanceof DomLibrary)
                applyConstructionChanges(lc, elementIndexes, top, change);
        }
        // Merging is asked for here, but applyModifiers still allows it only for an ADD at
        // library-child level.
        applyModifiers(libraryChild, top, change, elementIndexes, metadataIndexes, isLibraryChild, true);
    }

    /**
     * Registers a change with the {@link IndexInConstruction} objects of this node. For a {@link MinetraIndex.ChangeType#REMOVE}, also
     * adds their modifiers to the element index modifiers.
     */
    private static void applyConstructionChanges(SegmentBackedNode lc, List<ElementIndexModifier> elementIndexes, DomNode top,
                                                 ChangeType change) {
        // The cast relies on the caller's DomLibrary check.
        IndexInConstructionList constructionList = ((DomLibrary)lc).getIndexesInConstruction();
        if (constructionList == null || constructionList.isEmpty())
            return;

        // Construction lists only record changes to whole library children, not to nodes inside a
        // document.
        if (top instanceof DomBasicLibraryChild) {
            DomBasicLibraryChild libChild = (DomBasicLibraryChild)top;
            for (IndexInConstruction ic : constructionList)
                ic.recordChange(libChild, change);
        }
        // On REMOVE the entries must also be removed from the index still being built, so its
        // modifier joins the regular ones.
        if (change == ChangeType.REMOVE) {
            for (IndexInConstruction ic : constructionList)
                elementIndexes.add(ic.createModifier(top, change));
        }
    }

    /**
     * Applies the given element index modifiers to <code>top</code> without metadata modifiers and without merging the modifiers.
     */
    public static void collectElementChanges(SegmentBackedNode libraryChild, DomNode top,
                                             List<ElementIndexModifier> elementIndexes, ChangeType change) {
        // An empty list makes the metadata array null in applyModifiers. Passing true for
        // isLibraryChild sends top through dispatchModifiers, so top must be of node type 9, 201
        // or 203, or dispatchModifiers throws a MinetraException.
        List<MetadataIndexModifier> metadataIndexes = ImmutableList.of();
        applyModifiers(libraryChild, top, change, elementIndexes, metadataIndexes, true, false);
    }

    private static void applyModifiers(SegmentBackedNode libraryChild, DomNode top, ChangeType change,
                                       List<ElementIndexModifier> elementIndexes, List<MetadataIndexModifier> metadataIndexes,
                                       boolean isLibraryChild, boolean mergingAllowed) {
        // Empty lists become null arrays so later steps can skip whole passes with a null check.
        ElementIndexModifier[] elementMods =
            elementIndexes.isEmpty() ? null : elementIndexes.toArray(new ElementIndexModifier[elementIndexes.size()]);
        if (isLibraryChild) {
            MetadataIndexModifier[] metadataMods =
                metadataIndexes.isEmpty() ? null : metadataIndexes.toArray(new MetadataIndexModifier[metadataIndexes.size()]);
            if (elementMods != null || metadataMods != null) {
                // Example: an ADD from applyChange merges, while a REMOVE or a call from
                // collectElementChanges never merges.
                dispatchModifiers(top, elementMods, metadataMods, null,
                                  mergingAllowed && change == ChangeType.ADD);
            }
        }
        else {
            // A change inside a document has no metadata modifiers, so only element modifiers
            // matter.
            if (elementMods == null)
                return;
            for (ElementIndexModifier mod : elementMods)
                mod.startDocument((DomDocument)libraryChild);
            // The namespace code for namespace-declaration attributes is looked up once, so those
            // attributes can be skipped by code comparison.
            int xmlnsAttrURICode = libraryChild.getNamebase().get("http://www.w3.org/2000/xmlns/");
            // The parent pass runs first. The node's own pass runs only when that pass did not
            // already cover top.
            if (!applyToParent(top, elementMods, xmlnsAttrURICode))
                applyToNode(top, elementMods, false, xmlnsAttrURICode);
            for (ElementIndexModifier mod : elementMods)
                mod.endDocument();
        }
    }

    /**
     * Applies a metadata entry change to the indexes associated with this library child, including its element indexes and its
     * metadata indexes
     */
    public static void applyEntryChange(SegmentBackedNode libraryChild, MetadataEntry entry, ChangeType add) {
        // Only documents have elements, so other library children update their metadata key
        // indexes only.
        boolean hasElements = libraryChild instanceof DomDocument;
        List<ElementIndexModifier> elementIndexes = hasElements ? new ArrayList<ElementIndexModifier>() : null;
        // Metadata key indexes are changed at once while walking the chain, while element
        // modifiers are gathered and applied afterwards.
        for (SegmentBackedNode lc = libraryChild; lc != null; lc = lc.getParentLibraryNode()) {
            IndexCollection indexList = lc.openIndexList();
            if (indexList != null) {
                for (AbstractIndex index : indexList) {
                    if (hasElements && index instanceof AbstractElementIndex) {
                        ElementIndexModifier updateModifier =
                            ((AbstractElementIndex)index).createModifierWithMetadata(libraryChild, add, entry);
                        // A null modifier means the index needs no element update for this entry.
                        if (updateModifier != null)
                            elementIndexes.add(updateModifier);
                    }
                    else if (index instanceof MetadataKeyIndex)
                        ((MetadataKeyIndex)index).applyChangeForKey(entry, add);
                }
            }
        }
        if (hasElements) {
            int numElementIndexes = elementIndexes.size();
            if (numElementIndexes != 0) {
                ElementIndexModifier[] elementMods = elementIndexes.toArray(new ElementIndexModifier[numElementIndexes]);
                DomDocument doc = (DomDocument)libraryChild;
                for (ElementIndexModifier mod : elementIndexes)
                    mod.startDocument(doc);
                int xmlnsAttrURICode = doc.getNameBase().get("http://www.w3.org/2000/xmlns/");
                DomElement docelem = doc.getDocumentElement();
                // The whole document is walked as a side branch, so directionFor never reads the
                // null diff.
                if (docelem != null)
                    applyToSubtree(docelem, null, elementMods, true, false, xmlnsAttrURICode);
            }
        }
    }

    /**
     * Dispatches the given index update requests to the library child, allowing element index modifiers to be merged.
     * 
     * @param libraryChild the library child
     * @param elementIndexes the element index update requests
     * @param metadataIndexes the metadata index update requests
     * @param libraryIndexes the library index update requests
     */
    static void flushModifiers(SegmentBackedNode libraryChild, List<ElementIndexModifier> elementIndexes,
                               List<MetadataIndexModifier> metadataIndexes, List<LibraryIndexModifier> libraryIndexes) {
        // Each empty list becomes null so dispatchModifiers can skip that kind of update. Merging
        // is always allowed here.
        dispatchModifiers(libraryChild, elementIndexes.size() == 0 ? null : elementIndexes.toArray(new ElementIndexModifier[elementIndexes
                                                                                                                               .size()]),
                          metadataIndexes.size() == 0 ? null : metadataIndexes.toArray(new MetadataIndexModifier[metadataIndexes
                                                                                                                                 .size()]),
                          libraryIndexes.size() == 0 ? null : libraryIndexes.toArray(new LibraryIndexModifier[libraryIndexes.size()]),
                          true);
    }

    /**
     * Applies element index updates by calling {@link ElementIndexModifier#updateElement} and
     * {@link ElementIndexModifier#updateAttribute}, metadata updates by calling {@link MetadataIndexModifier#apply}, library index
     * updates by calling {@link LibraryIndexModifier#apply}. The caller determines whether the element index requests may be merged
     * with the indexes of <code>top</code>.
     */
    private static void dispatchModifiers(DomNode top, ElementIndexModifier[] elementIndexes,
                                          MetadataIndexModifier[] metadataIndexes, LibraryIndexModifier[] libraryIndexes,
                                          boolean mergingAllowed) {
        // Metadata modifiers run before element merging, and top must be a DomBasicLibraryChild whenever they
        // are given.
        if (metadataIndexes != null) {
            DomBasicLibraryChild libraryChild = (DomBasicLibraryChild)top;
            for (MetadataIndexModifier mod : metadataIndexes)
                mod.apply(libraryChild);
        }
        // Merging runs again at every library child reached by the recursion below. So a modifier
        // absorbed by a unique index on one node is not passed on to that node's documents.
        ElementIndexModifier[] elementIndexesAfterMerging = mergingAllowed ? mergeIndexes(top, elementIndexes) : elementIndexes;
        // 9 is a document; the children of a 201 node are library children
        switch (top.getNodeType()) {
            // For a document, the changed subtree starts at its document element, and the element
            // modifiers are told they work at library-child level.
            case 9:
                DomDocument doc = (DomDocument)top;
                if (elementIndexesAfterMerging != null) {
                    for (ElementIndexModifier mod : elementIndexesAfterMerging)
                        mod.startDocument(doc);
                    int xmlnsAttrURICode = doc.getNameBase().get("http://www.w3.org/2000/xmlns/");
                    DomElement docelem = doc.getDocumentElement();
                    if (docelem != null)
                        applyToNode(docelem, elementIndexesAfterMerging, true, xmlnsAttrURICode);
                }
                break;
            // Library modifiers apply to the direct children only and are not passed down. Element
            // and metadata modifiers recurse into each child, so metadata modifiers run on every
            // library child below top as well as on top.
            case 201:
                if (libraryIndexes != null || elementIndexesAfterMerging != null || metadataIndexes != null) {
                    for (DomNode child = top.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (libraryIndexes != null) {
                            DomBasicLibraryChild libraryChild = (DomBasicLibraryChild)child;
                            for (LibraryIndexModifier mod : libraryIndexes)
                                mod.apply(libraryChild);
                        }
                        if (elementIndexesAfterMerging != null || metadataIndexes != null)
                            dispatchModifiers(child, elementIndexesAfterMerging, metadataIndexes, null, mergingAllowed);
                    }
                }
                break;
            // Library children of type 203 carry no element or child updates.
            case 203:
                // Do nothing
                break;
            default:
                throw new MinetraException(2, "Unknown library child type " + top.getNodeType());
        }
    }

    /**
     * Returns the input unchanged when top has no unique indexes or no modifier could be merged.
     * Otherwise it returns the modifiers that were not absorbed.
     */
    private static ElementIndexModifier[] mergeIndexes(DomNode top, ElementIndexModifier[] elementIndexes) {
        if (elementIndexes == null || elementIndexes.length == 0)
            return elementIndexes;
        if (!(top instanceof SegmentBackedNode))
            return elementIndexes;
        SegmentBackedNode libChild = (SegmentBackedNode)top;
        IndexCollection ilist = libChild.getIndexList();

        // Unique indexes of top are grouped by element provider, so a modifier is only compared
        // with indexes that share its compatibility info.
        Map<ElementProvider, List<AbstractIndex>> mergeableIndexes = Maps.newHashMap();
        for (AbstractIndex index : ilist) {
            if (index.isUnique()) {
                ElementProvider info = index.getElementProvider();
                List<AbstractIndex> list = mergeableIndexes.get(info);
                if (list == null) {
                    list = Lists.newArrayList();
                    mergeableIndexes.put(info, list);
                }
                list.add(index);
            }
        }

        if (mergeableIndexes.isEmpty())
            return elementIndexes;

        List<ElementIndexModifier> usedMiList = Lists.newArrayList();

        // A mergeable modifier is attached to the first matching unique index in its group, and
        // then leaves the array.
        for (ElementIndexModifier mod : elementIndexes) {
            ElementProvider info = mod.getCompatibilityInfo();
            List<AbstractIndex> list = mergeableIndexes.get(info);
            if (list != null && mod.isMergeable()) {
                for (AbstractIndex topIndex : list) {
                    if (mod.matches(topIndex)) {
                        mod.addIndex(topIndex);
                        usedMiList.add(mod);
                        break;
                    }
                }
            }
        }

        // Example: modifiers m1, m2, m3 where only m2 matches a unique index on top yield the
        // array m1, m3.
        return (usedMiList.isEmpty()) ? elementIndexes : excludeUpdated(elementIndexes, usedMiList);
    }

    /**
     * Skip index modifiers that have already been merged
     */
    private static ElementIndexModifier[] excludeUpdated(ElementIndexModifier[] elementIndexes, List<ElementIndexModifier> alreadyUpdated) {
        if (elementIndexes == null)
            return null;
        // Example: 3 modifiers with 1 merged give a 2-slot array. When every modifier was merged
        // the result is null, not an empty array.
        int size = elementIndexes.length - alreadyUpdated.size();
        if (size < 1)
            return null;

        ElementIndexModifier[] elementIndexesFiltered = new ElementIndexModifier[size];
        int first = 0;
        for (ElementIndexModifier elemIndex : elementIndexes) {
            boolean needsUpdate = true;
            for (ElementIndexModifier mod0 : alreadyUpdated) {
                // Modifiers are compared by identity, not by equals.
                if (mod0 == elemIndex) {
                    needsUpdate = false;
                    break;
                }
            }
            if (needsUpdate) {
                elementIndexesFiltered[first] = elemIndex;
                first++;
            }
        }
        return elementIndexesFiltered;
    }

    /**
     * Dispatches indexModifier request to the indexes of this <code>top</code> node
     * 
     * @param top The <code>DomNode</code> whose indexes are updated
     * @param elementIndexes An array of modifiers that answer queries about the updates required to update indexes on a node
     * @param isLibraryChild This <code>top</code> node is a library child.
     */
    private static void applyToNode(DomNode top, ElementIndexModifier[] elementIndexes, boolean isLibraryChild, int xmlnsAttrURICode) {
        assert elementIndexes != null;
        // Element nodes walk their whole subtree. Attribute nodes update only their owner element.
        // Other node types are ignored.
        switch (top.getNodeType()) {
            case 1:
                applyToSubtree(top, top, elementIndexes, false, isLibraryChild, xmlnsAttrURICode);
                break;
            case 2:
                DomAttr attr = (DomAttr)top;
                int attruricode = attr.getNameBaseNamespaceURICode();
                // Namespace-declaration attributes are never indexed.
                if (attruricode == xmlnsAttrURICode)
                    break;
                int attrlocalcode = attr.getNameBasePostfixCode();
                DomElement elem = attr.getOwnerElement();
                int elemuricode = elem.getNameBaseNamespaceURICode();
                int elemlocalcode = elem.getNameBasePostfixCode();
                // The changed attribute lies on the path of the change, hence the ANCESTOR
                // direction.
                for (ElementIndexModifier mod : elementIndexes)
                    mod.updateAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode,
                                        ElementIndexModifier.DirectionOfModification.ANCESTOR);
                break;
        }
    }

    /**
     * Updates the parent of <code>top</code> if the modifiers require it.
     * 
     * @return <code>true</code> if the update of the parent also covered <code>top</code>.
     */
    private static boolean applyToParent(DomNode top, ElementIndexModifier[] elementIndexes, int xmlnsAttrURICode) {
        assert elementIndexes != null;
        boolean attribute = top.getNodeType() == 2;
        // Each modifier reports how far above the changed node it needs to look: 0 means not at
        // all, 1 means the parent only, and any larger value means every ancestor below the
        // document.
        int max = 0;
        for (ElementIndexModifier mod : elementIndexes) {
            int check = mod.getAttributeCode(attribute);
            max = Math.max(max, check);
        }
        // Example: codes 0, 2 and 1 give a maximum of 2, so the ancestor chain is walked from the
        // parent up.
        if (max > 0) {
            DomNode parent = attribute ? ((DomAttr)top).getOwnerElement() : top.getParentNode();
            // A node with no parent cannot be covered by a parent pass, so false is returned.
            if (parent != null)
                if (max == 1)
                    return applyToNodeAndDescendants(parent, top, top, elementIndexes, true, false, xmlnsAttrURICode);
                else
                    return applyToAncestors(parent, top, top, elementIndexes, true, xmlnsAttrURICode);
        }
        return false;
    }

    /**
     * Updates the ancestors of this node below the document, outermost first, and then this node and, if required, its
     * descendants.
     * 
     * @return <code>true</code> if the descendants have been handled.
     */
    private static boolean applyToAncestors(DomNode node, DomNode child, DomNode diff, ElementIndexModifier[] elementIndexes,
                                            boolean isParent, int xmlnsAttrURICode) {
        // The recursion climbs before this node is updated, so the outermost ancestor below the
        // document is entered first. Only the direct parent is entered with isParent true.
        DomNode parent = node.getParentNode();
        boolean checkParentDescendants = parent != null && parent.getNodeType() != 9 &&
            applyToAncestors(parent, node, diff, elementIndexes, false, xmlnsAttrURICode);
        // Once an ancestor has walked its descendants with every modifier, the changed node is
        // already covered, and lower levels are skipped.
        if (checkParentDescendants) // already handled by an ancestor
            return true;
        // This call is reached only when checkParentDescendants is false.
        return applyToNodeAndDescendants(node, child, diff, elementIndexes, isParent, checkParentDescendants, xmlnsAttrURICode);
    }

    private static boolean applyToNodeAndDescendants(DomNode node, DomNode child, DomNode diff, ElementIndexModifier[] elementIndexes,
                                                     boolean isParent, boolean checkParentDescendants, int xmlnsAttrURICode) {
        assert elementIndexes != null;
        boolean checkDescendants;
        // Update this node, if it is an element.
        if (node.getNodeType() == 1) {
            DomElement elem = (DomElement)node;
            int elemuricode = elem.getNameBaseNamespaceURICode();
            int elemlocalcode = elem.getNameBasePostfixCode();
            // One modifier asking for ancestor attributes, or for descendants, is enough to visit
            // them for all modifiers.
            boolean checkAttributes = false;
            checkDescendants = false;
            for (ElementIndexModifier mod : elementIndexes) {
                mod.enterElement(elem, elemuricode, elemlocalcode, isParent);
                if (!checkAttributes)
                    checkAttributes = mod.updatesAncestors();
                if (!checkDescendants)
                    checkDescendants = mod.updatesDescendants();
            }
            // If the indexes require visiting the attributes of an element,
            // update them here.
            if (checkAttributes)
                for (DomAttr attr = elem.getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
                    int attruricode = attr.getNameBaseNamespaceURICode();
                    if (attruricode == xmlnsAttrURICode)
                        continue;
                    int attrlocalcode = attr.getNameBasePostfixCode();
                    // The attribute that is the changed node lies on the path of the change. Every
                    // other attribute of the ancestor is a side branch.
                    DirectionOfModification dm = null;
                    if (!child.equals(attr))
                        dm = DirectionOfModification.SIDEBRANCH;
                    else
                        dm = DirectionOfModification.ANCESTOR;
                    for (ElementIndexModifier mod : elementIndexes)
                        mod.updateAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, dm);
                }
        }
        else
            checkDescendants = checkParentDescendants;
        // Only path-value modifiers walk descendants from an ancestor. Children other than the one
        // leading to the change are walked as side branches.
        if (checkDescendants) {
            List<ElementIndexModifier> pathIndexesList = Lists.newArrayList();
            for (ElementIndexModifier mod : elementIndexes)
                if (mod instanceof PathValueIndexModifier)
                    pathIndexesList.add(mod);
            int pathIndexesSize = pathIndexesList.size();
            if (pathIndexesSize > 0) {
                ElementIndexModifier[] pathIndexes = pathIndexesList.toArray(new ElementIndexModifier[pathIndexesSize]);
                for (DomNode c = node.getFirstChild(); c != null; c = c.getNextSibling())
                    applyToSubtree(c, diff, pathIndexes, !child.equals(c), false, xmlnsAttrURICode);
            }
            // Descendants count as handled only when the node has children and every modifier is a
            // path-value modifier. Example: 3 modifiers of which 2 are path-value gives false, so
            // the caller still processes top itself.
            if (node.getFirstChild() == null || pathIndexesSize < elementIndexes.length)
                checkDescendants = false;
        }
        return checkDescendants;
    }

    private static void applyToSubtree(DomNode top, DomNode diff, ElementIndexModifier[] elementIndexes, boolean sidebranch,
                                       boolean isLibraryChild, int xmlnsAttrURICode) {
        // An iterative depth-first walk through first-child, next-sibling and parent links.
        // dmStack holds the direction of each open ancestor of the current node.
        DomNode walk = top;
        DirectionOfModification dm = sidebranch ? DirectionOfModification.SIDEBRANCH : DirectionOfModification.ANCESTOR;
        // In ANCESTOR mode, the seed entry gives directionFor a parent direction for top itself.
        // In side-branch mode the stack starts empty, because directionFor never reads it then.
        Deque<DirectionOfModification> dmStack = new ArrayDeque<DirectionOfModification>();
        if (!sidebranch)
            dmStack.add(DirectionOfModification.ANCESTOR);
        for (;;) {
            boolean checkDescendants;
            // Elements descend only if some modifier is structural. Other node types always
            // descend.
            if (walk.getNodeType() == 1) {
                DomElement elem = (DomElement)walk;
                dm = directionFor(diff, elem, sidebranch, dmStack);
                int elemuricode = elem.getNameBaseNamespaceURICode();
                int elemlocalcode = elem.getNameBasePostfixCode();
                boolean checkAttributes = false;
                checkDescendants = false;
                for (ElementIndexModifier mod : elementIndexes) {
                    mod.updateElement(elem, elemuricode, elemlocalcode, dm, isLibraryChild);
                    if (!checkAttributes)
                        checkAttributes = mod.updatesSiblings();
                    if (!checkDescendants)
                        checkDescendants = mod.isStructural();
                }
                if (checkAttributes)
                    for (DomAttr attr = elem.getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
                        int attruricode = attr.getNameBaseNamespaceURICode();
                        if (attruricode == xmlnsAttrURICode)
                            continue;
                        int attrlocalcode = attr.getNameBasePostfixCode();
                        for (ElementIndexModifier mod : elementIndexes)
                            mod.updateAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, dm);
                    }
            }
            else
                checkDescendants = true;
            DomNode child;
            // Descending pushes the current element's direction, which directionFor then reads as
            // the parent direction for the children.
            if (checkDescendants && (child = walk.getFirstChild()) != null) {
                walk = child;
                DirectionOfModification parentDM = dm;
                dmStack.add(parentDM);
                continue;
            }
            // Climbs out of finished nodes, closing each element with endElement after its
            // children. The walk ends on returning to top, so siblings of top are never visited.
            for (;;) {
                if (walk.getNodeType() == 1)
                    for (ElementIndexModifier mod : elementIndexes)
                        mod.endElement();
                if (walk.equals(top))
                    return;
                DomNode next = walk.getNextSibling();
                if (next != null) {
                    walk = next;
                    break;
                }
                walk = walk.getParentNode();
                // Each climb to the parent pops the direction that was pushed when that parent was
                // entered, keeping the stack depth equal to the walk depth.
                dmStack.removeLast();
            }
        }
    }

    /**
     * Computes the direction of one element relative to diff, the changed node. When not in
     * side-branch mode, diff must be non-null, because its parent is read.
     */
    private static DirectionOfModification directionFor(DomNode diff, DomElement elem, boolean sidebranch,
                                                         Deque<DirectionOfModification> dmStack) {
        DirectionOfModification dm;
        dm = DirectionOfModification.SIDEBRANCH;
        if (sidebranch)
            return dm;
        DirectionOfModification parentDirection = dmStack.getLast();
        // Below an ANCESTOR parent, the element that is diff becomes DESCENDANT. Its siblings
        // become SIDEBRANCH, and other elements stay ANCESTOR. Below any other parent the
        // direction is inherited. Example: with top equal to diff, top gets DESCENDANT and so does
        // every element below it.
        if (parentDirection == DirectionOfModification.ANCESTOR)
            if (elem.getParentNode() != null && elem.getParentNode().equals(diff.getParentNode()))
                if (elem.equals(diff))
                    dm = DirectionOfModification.DESCENDANT;
                else
                    dm = DirectionOfModification.SIDEBRANCH;
            else
                dm = DirectionOfModification.ANCESTOR;
        else
            dm = parentDirection;
        return dm;
    }
}
