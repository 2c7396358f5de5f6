/*
 * Propagates node and metadata changes to the element, metadata and library indexes held by a
 * library child and by each library above it. The entry points climb the parent chain to collect
 * modifiers, then run them in one of two ways. For a whole library child, the walk recurses
 * through the library children below it and may first merge element modifiers into mergeable
 * indexes already present. For a node inside a document, the walk visits its ancestors and then
 * the changed subtree. During a document walk each element modifier gets initDocument, then
 * element and attribute callbacks tagged with the element's direction relative to the changed
 * node, then endElement as each element is left; namespace declaration attributes are skipped.
 */
package com.minetra.core.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.DomNode;
import com.minetra.dom.metadata.MetadataEntry;
import com.minetra.error.MinetraException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public final class IndexUpdater {

    /**
     * Only static helpers; the private constructor means no instance is ever made.
     */
    private IndexUpdater() {
    }

    /**
     * Collects one modifier per applicable index from the given library child and from each parent
     * returned by getParentNodeInternal, then runs them with merging allowed. Element indexes
     * always contribute, while metadata indexes contribute only when top itself is a
     * DomBasicLibraryChild.
     */
    public static void updateNodeIndexes(DomLibraryChild libraryChild, DomNode top, MinetraIndex.ChangeType change) {
        List<ElementIndexModifier> elementIndexes = Lists.newArrayList();
        boolean isLibraryChild = top instanceof DomBasicLibraryChild;
        // Left null when top is not a library child; the private overload reads this list only
        // when isLibraryChild is true.
        List<MetadataIndexModifier> metadataIndexes = isLibraryChild ? new ArrayList<MetadataIndexModifier>() : null;

        // Climbing to the root lets indexes on every enclosing library see the change, starting
        // with the nearest library child.
        for (DomLibraryChild lc = libraryChild; lc != null; lc = lc.getParentNodeInternal()) {
            MinetraIndexList indexList = lc.getIndexListInternal();
            if (indexList != null) {
                // Update all indexes.
                for (MinetraIndexBase index : indexList) {
                    if (index instanceof MinetraElementIndex) {
                        elementIndexes.add(((MinetraElementIndex) index).getUpdateModifier(top, change));
                    } else if (isLibraryChild && index instanceof MinetraMetadataIndex) {
                        metadataIndexes.add(((MinetraMetadataIndex) index).getUpdateModifier(change));
                    }
                }
            }

            // Libraries can also hold indexes still under construction, and those must hear about
            // the change too.
            if (lc instanceof DomLibrary) {
                updateConstructionList(lc, elementIndexes, top, change);
            }
        }

        updateNodeIndexes(libraryChild, top, change, elementIndexes, metadataIndexes, isLibraryChild, true);
    }

    /**
     * When top is a library child, each index in construction records the change in its backlog.
     * On REMOVE only, each also adds a modifier, so the removal is applied in the walk that
     * follows; for an ADD of a plain node nothing is added here.
     */
    private static void updateConstructionList(DomLibraryChild lc, List<ElementIndexModifier> elementIndexes,
                                               DomNode top, MinetraIndex.ChangeType change) {
        MinetraIndexInConstructionList constructionList = ((DomLibrary) lc).getIndexInConstructionListInternal();
        // A null list and an empty list both mean there is nothing to update.
        if (constructionList == null || constructionList.isEmpty()) {
            return;
        }

        if (top instanceof DomBasicLibraryChild) {
            DomBasicLibraryChild libChild = (DomBasicLibraryChild) top;
            for (MinetraIndexInConstruction ic : constructionList) {
                ic.updateToBackLog(libChild, change);
            }
        }
        if (change == MinetraIndex.ChangeType.REMOVE) {
            for (MinetraIndexInConstruction ic : constructionList) {
                elementIndexes.add(ic.getUpdateModifier(top, change));
            }
        }
    }

    /**
     * Runs caller-built element modifiers with no metadata modifiers, treats top as a library
     * child and never merges. Top must therefore be a node type that walkDescendantLibraryChildren
     * accepts, or it throws.
     */
    public static void updateIndexesInConstruction(DomLibraryChild libraryChild, DomNode top,
                                                   List<ElementIndexModifier> elementIndexes,
                                                   MinetraIndex.ChangeType change) {
        List<MetadataIndexModifier> metadataIndexes = ImmutableList.of();
        updateNodeIndexes(libraryChild, top, change, elementIndexes, metadataIndexes, true, false);
    }

    /**
     * Turns the lists into arrays, using null for an empty list so the walks can test for no work.
     * Library child tops then recurse through the library children below them, and any other node
     * is handled inside the document libraryChild.
     */
    private static void updateNodeIndexes(DomLibraryChild libraryChild, DomNode top, MinetraIndex.ChangeType change,
                                          List<ElementIndexModifier> elementIndexes,
                                          List<MetadataIndexModifier> metadataIndexes,
                                          boolean isLibraryChild, boolean mergingAllowed) {
        ElementIndexModifier[] elementMods = elementIndexes.isEmpty() ? null :
                elementIndexes.toArray(new ElementIndexModifier[elementIndexes.size()]);
        if (isLibraryChild) {
            MetadataIndexModifier[] metadataMods = metadataIndexes.isEmpty() ? null :
                    metadataIndexes.toArray(new MetadataIndexModifier[metadataIndexes.size()]);
            if (elementMods != null || metadataMods != null) {
                // Merging into existing indexes is tried only on ADD, and only when the caller
                // allows it.
                walkDescendantLibraryChildren(top, elementMods, metadataMods, null, null,
                        mergingAllowed && change == MinetraIndex.ChangeType.ADD);
            }
        } else {
            // Without element modifiers there is nothing to do for a node inside a document,
            // because metadata modifiers are not gathered in this case.
            if (elementMods == null) {
                return;
            }
            for (ElementIndexModifier mod : elementMods) {
                // This branch casts libraryChild to DomDocument, so it must be the document that
                // holds top.
                mod.initDocument((DomDocument) libraryChild);
            }

            // Namespace URI code of xmlns declarations; every walk skips attributes that carry it.
            int xmlnsAttrURICode = libraryChild.getNameBase().get("http://www.w3.org/2000/xmlns/");
            // A true result means the ancestor step already walked an ancestor's children with
            // every modifier, so the walk of top itself is skipped.
            if (!walkAncestors(top, elementMods, xmlnsAttrURICode)) {
                walkDocumentPart(top, elementMods, false, xmlnsAttrURICode);
            }

            // Closes each modifier that initDocument opened above.
            for (ElementIndexModifier mod : elementMods) {
                mod.endDocument();
            }
        }
    }

    /**
     * Applies one metadata entry change. Metadata indexes on the library child and its parents
     * update at once through updateIfApplies. Element indexes are gathered only when the library
     * child is a document and getUpdateModifier returns non-null; they are then run over the whole
     * document.
     */
    public static void updateMetadataIndexes(DomLibraryChild libraryChild,
                                             MetadataEntry entry,
                                             MinetraIndex.ChangeType add) {
        boolean hasElements = libraryChild instanceof DomDocument;
        List<ElementIndexModifier> elementIndexes = hasElements ? new ArrayList<ElementIndexModifier>() : null;

        for (DomLibraryChild lc = libraryChild; lc != null; lc = lc.getParentNodeInternal()) {
            MinetraIndexList indexList = lc.getIndexListInternal();
            if (indexList == null) {
                // No Indexes.
                continue;
            }

            for (MinetraIndexBase index : indexList) {
                if (hasElements && index instanceof MinetraElementIndex) {
                    MinetraElementIndex elementIndex = (MinetraElementIndex) index;
                    ElementIndexModifier updateModifier = elementIndex.getUpdateModifier(libraryChild, add, entry);
                    if (updateModifier != null) {
                        elementIndexes.add(updateModifier);
                    }
                } else if (index instanceof MinetraMetadataIndex) {
                    MinetraMetadataIndex modIndex = (MinetraMetadataIndex) index;
                    modIndex.updateIfApplies(entry, add);
                }
            }
        }

        if (hasElements) {
            int numElementIndexes = elementIndexes.size();
            if (numElementIndexes == 0) {
                // No indexes to update.
                return;
            }
            ElementIndexModifier[] elementMods =
                    elementIndexes.toArray(new ElementIndexModifier[numElementIndexes]);
            DomDocument doc = (DomDocument) libraryChild;
            for (ElementIndexModifier mod : elementIndexes) {
                mod.initDocument(doc);
            }

            int xmlnsAttrURICode = doc.getNameBase().get("http://www.w3.org/2000/xmlns/");
            DomElement docelem = doc.getDocumentElement();
            if (docelem != null) {
                // Walks from the document element as a side branch, so every element is tagged
                // SIDEBRANCH and the null diff is never read. A document without an element is
                // skipped.
                walkDescendantNodes(docelem, null, elementMods, true, false, xmlnsAttrURICode);
            }
        }
    }

    /**
     * Starts an index build over libraryChild and everything below it. Each list becomes an array,
     * or null when empty, and merging is allowed. disableMergingIndexes names existing indexes
     * that must not serve as merge targets.
     */
    static void createIndexes(DomLibraryChild libraryChild,
                              List<ElementIndexModifier> elementIndexes,
                              List<MetadataIndexModifier> metadataIndexes,
                              List<LibraryIndexModifier> libraryIndexes,
                              List<MinetraIndexBase> disableMergingIndexes) {
        walkDescendantLibraryChildren(libraryChild,
                elementIndexes.size() == 0 ? null : elementIndexes.toArray(new ElementIndexModifier[elementIndexes.size()]),
                metadataIndexes.size() == 0 ? null : metadataIndexes.toArray(new MetadataIndexModifier[metadataIndexes.size()]),
                libraryIndexes.size() == 0 ? null : libraryIndexes.toArray(new LibraryIndexModifier[libraryIndexes.size()]),
                disableMergingIndexes.size() == 0 ? null : disableMergingIndexes.toArray(new MinetraIndexBase[disableMergingIndexes.size()]),
                true);
    }

    /**
     * Recursively applies modifiers to top and to the library children below it. Metadata
     * modifiers run on top itself, which must then be a DomBasicLibraryChild. Element modifiers
     * that merge into an index already on top are dropped from the set used for top and for
     * everything below it.
     */
    private static void walkDescendantLibraryChildren(DomNode top,
                                                      ElementIndexModifier[] elementIndexes,
                                                      MetadataIndexModifier[] metadataIndexes,
                                                      LibraryIndexModifier[] libraryIndexes,
                                                      MinetraIndexBase[] disableMergingIndexes, boolean mergingAllowed) {
        if (metadataIndexes != null) {
            DomBasicLibraryChild libraryChild = (DomBasicLibraryChild) top;
            for (MetadataIndexModifier mod : metadataIndexes) {
                mod.updateLibraryChild(libraryChild);
            }
        }
        ElementIndexModifier[] elementIndexesAfterMerging = mergingAllowed ?
                checkIndexesForMerging(top, elementIndexes, disableMergingIndexes) : elementIndexes;
        DomNode child;

        // A document runs element modifiers over its content, a library recurses into its
        // children, type 203 is skipped, and any other type raises MinetraException.
        switch (top.getNodeType()) {
            case DomNode.DOCUMENT_NODE: {
                DomDocument doc = (DomDocument) top;
                if (elementIndexesAfterMerging != null) {
                    for (ElementIndexModifier mod : elementIndexesAfterMerging) {
                        // initDocument must reach every modifier before the element walk starts.
                        mod.initDocument(doc);
                    }
                    int xmlnsAttrURICode = doc.getNameBase().get("http://www.w3.org/2000/xmlns/");
                    DomElement docelem = doc.getDocumentElement();
                    if (docelem != null) {
                        // Walks the whole document element subtree with isLibraryChild set to
                        // true, unlike the document-part path, which passes false.
                        walkDocumentPart(docelem, elementIndexesAfterMerging, true, xmlnsAttrURICode);
                    }
                }
            }
            break;
            case 201: {
                // library: visit its children
                if (libraryIndexes != null || elementIndexesAfterMerging != null || metadataIndexes != null) {
                    for (child = top.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (libraryIndexes != null) {
                            // Each child is cast to DomBasicLibraryChild, so a library must hold
                            // only such children whenever library modifiers are given.
                            DomBasicLibraryChild libraryChild = (DomBasicLibraryChild) child;
                            for (LibraryIndexModifier mod : libraryIndexes) {
                                mod.updateLibraryChild(libraryChild);
                            }
                        }
                        if (elementIndexesAfterMerging != null || metadataIndexes != null) {
                            // Library modifiers and the disabled list are not passed down, so they
                            // act only on the direct children and on the first merge check.
                            // Modifiers merged away at this level are not passed down either.
                            walkDescendantLibraryChildren(child, elementIndexesAfterMerging, metadataIndexes,
                                    null, null, mergingAllowed);
                        }
                    }
                }
            }
            break;
            case 203:
                // ignore
                break;
            default:
                throw new MinetraException(2, "Unknown library child type " + top.getNodeType());
        }
    }

    /**
     * Groups top's mergeable indexes that are not disabled by their definition info. Each
     * mergeable modifier then joins the first index in the matching group that canAdd accepts, and
     * joined modifiers are removed from the returned array. Example: of modifiers A, B and C, only
     * A joins, so B and C come back; if all three join, null comes back.
     */
    private static ElementIndexModifier[] checkIndexesForMerging(DomNode top,
                                                                 ElementIndexModifier[] elementIndexes,
                                                                 MinetraIndexBase[] disableMergingIndexes) {
        // There is nothing to merge when there are no modifiers or when top is not a library
        // child.
        if (elementIndexes == null || elementIndexes.length == 0 || !(top instanceof DomLibraryChild)) {
            return elementIndexes;
        }
        // Library child
        DomLibraryChild libChild = (DomLibraryChild) top;
        MinetraIndexList ilist = libChild.getIndexList();
        Map<MinetraIndexDefinitionInfo, List<MinetraIndexBase>> mergeableIndexes = Maps.newHashMap();
        for (MinetraIndexBase index : ilist) {
            if (index.isMergeable() && mergingEnabled(index, disableMergingIndexes)) {
                MinetraIndexDefinitionInfo info = index.getIndexDefinitionInfo();
                List<MinetraIndexBase> list = mergeableIndexes.get(info);
                if (list == null) {
                    list = Lists.newArrayList();
                    mergeableIndexes.put(info, list);
                }
                list.add(index);
            }
        }
        if (mergeableIndexes.isEmpty()) {
            return elementIndexes;
        }
        List<ElementIndexModifier> usedMiList = Lists.newArrayList();
        // The labelled continue moves on after one successful addIndex, so each modifier joins at
        // most one index and is listed once.
        mergingLoop:
        for (ElementIndexModifier mod : elementIndexes) {
            MinetraIndexDefinitionInfo info = mod.getIndexDefinitionInfo();
            List<MinetraIndexBase> list = mergeableIndexes.get(info);
            if (list == null || !mod.isMergeable()) {
                continue;
            }
            for (MinetraIndexBase topIndex : list) {
                if (mod.canAdd(topIndex)) {
                    mod.addIndex(topIndex);
                    usedMiList.add(mod);
                    continue mergingLoop;
                }
            }
        }
        // The original array is returned when no modifier joined an index.
        return usedMiList.isEmpty() ? elementIndexes : filterArray(elementIndexes, usedMiList);
    }

    /**
     * An index is excluded when isSelfIndex matches any entry of the disabled array; a null array
     * excludes none.
     */
    private static boolean mergingEnabled(MinetraIndexBase index, MinetraIndexBase[] disableMergingIndexes) {
        if (disableMergingIndexes != null) {
            for (MinetraIndexBase disabled : disableMergingIndexes) {
                if (index.isSelfIndex(disabled)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes entries by reference identity and keeps the original order. The result size comes
     * from subtraction, so it relies on each entry of alreadyUpdated being a distinct member of
     * the array. Example: four modifiers with one updated give an array of three, and zero or
     * fewer remaining gives null.
     */
    private static ElementIndexModifier[] filterArray(ElementIndexModifier[] elementIndexes,
                                                      List<ElementIndexModifier> alreadyUpdated) {
        if (elementIndexes == null) {
            return null;
        }
        int size = elementIndexes.length - alreadyUpdated.size();
        if (size < 1) {
            return null;
        }
        ElementIndexModifier[] elementIndexesFiltered = new ElementIndexModifier[size];
        int first = 0;
        for (ElementIndexModifier elemIndex : elementIndexes) {
            boolean needsUpdate = true;
            for (ElementIndexModifier updated : alreadyUpdated) {
                if (updated == elemIndex) {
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
     * Handles the changed node itself. An element has its subtree walked with diff set to itself,
     * a non-namespace attribute is reported once against its owner element as ANCESTOR, and any
     * other node type is ignored.
     */
    private static void walkDocumentPart(DomNode top, ElementIndexModifier[] elementIndexes,
                                         boolean isLibraryChild, int xmlnsAttrURICode) {
        assert (elementIndexes != null);

        switch (top.getNodeType()) {
            case DomNode.ELEMENT_NODE:
                walkDescendantNodes(top, top, elementIndexes, false, isLibraryChild, xmlnsAttrURICode);
                break;

            case DomNode.ATTRIBUTE_NODE: {
                DomAttr attr = (DomAttr) top;
                int attruricode = attr.getNameBaseNamespaceURICode();
                if (attruricode == xmlnsAttrURICode) {
                    return;
                }
                int attrlocalcode = attr.getNameBasePostfixCode();
                DomElement elem = attr.getOwnerElement();
                int elemuricode = elem.getNameBaseNamespaceURICode();
                int elemlocalcode = elem.getNameBasePostfixCode();
                for (ElementIndexModifier mod : elementIndexes) {
                    mod.updateAttribute(elem, elemuricode, elemlocalcode, attr,
                            attruricode, attrlocalcode, ElementIndexModifier.DirectionOfModification.ANCESTOR);
                }
            }
            break;

            default:
                // nothing.
                break;
        }
    }

    /**
     * Update ancestors. Return true if also otherwise unnecessary update of descendants is needed.
     **/
    private static boolean walkAncestors(DomNode top, ElementIndexModifier[] elementIndexes, int xmlnsAttrURICode) {
        assert (elementIndexes != null);

        // Each modifier states how far up it must look: 0 means not at all, 1 means only the
        // immediate parent, and a larger value means every ancestor below the document. The
        // largest request wins.
        boolean attribute = top.getNodeType() == DomNode.ATTRIBUTE_NODE;
        int max = 0;
        for (ElementIndexModifier mod : elementIndexes) {
            int check = mod.checkAncestors(attribute);
            max = Math.max(max, check);
        }
        if (max > 0) {
            // An attribute is tied to its owner element, which serves as its parent here.
            DomNode parent = attribute ?
                    ((DomAttr) top).getOwnerElement() : top.getParentNode();
            if (parent != null) {
                if (max == 1) {
                    // isParent is true because this node is the immediate parent of top.
                    return updateAncestor(parent, top, top, elementIndexes, true, false, xmlnsAttrURICode);
                } else {
                    return doWalkAncestors(parent, top, top, elementIndexes, true, xmlnsAttrURICode);
                }
            }
        }
        return false;
    }

    /**
     * Recurses up to the highest ancestor below the document first, so ancestors are updated from
     * the top down and the immediate parent comes last. child is the next node down on the path,
     * and diff stays the changed node. Once a higher ancestor returns true, lower ones are not
     * updated and true is passed straight up.
     */
    private static boolean doWalkAncestors(DomNode node, DomNode child, DomNode diff,
                                           ElementIndexModifier[] elementIndexes, boolean isParent,
                                           int xmlnsAttrURICode) {
        DomNode parent = node.getParentNode();

        boolean checkParentDescendants = false;
        if (parent != null && parent.getNodeType() != DomNode.DOCUMENT_NODE) {
            checkParentDescendants = doWalkAncestors(parent, node, diff, elementIndexes, false, xmlnsAttrURICode);
        }

        if (checkParentDescendants) {
            return true;
        }

        // checkParentDescendants is always false at this point.
        return updateAncestor(node, child, diff, elementIndexes, isParent, checkParentDescendants, xmlnsAttrURICode);
    }

    /**
     * Reports one ancestor to every modifier. For an element, its attributes are visited when any
     * modifier asks, and its children are walked with the path value modifiers when any modifier
     * asks for descendants. A non-element ancestor passes checkParentDescendants through
     * unchanged.
     */
    private static boolean updateAncestor(DomNode node, DomNode child, DomNode diff, ElementIndexModifier[] elementIndexes,
                                          boolean isParent, boolean checkParentDescendants, int xmlnsAttrURICode) {
        assert (elementIndexes != null);

        boolean checkDescendants = checkParentDescendants;
        if (node.getNodeType() == DomNode.ELEMENT_NODE) {
            DomElement elem = (DomElement) node;
            int elemuricode = elem.getNameBaseNamespaceURICode();
            int elemlocalcode = elem.getNameBasePostfixCode();
            checkDescendants = false;
            boolean checkAttributes = false;
            for (ElementIndexModifier mod : elementIndexes) {
                mod.updateAncestor(elem, elemuricode, elemlocalcode, isParent);
                if (!checkAttributes) {
                    checkAttributes = mod.checkAncestorAttributes();
                }
                if (!checkDescendants) {
                    checkDescendants = mod.checkAncestorDescendants();
                }
            }

            if (checkAttributes) {
                for (DomAttr attr = elem.getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
                    int attruricode = attr.getNameBaseNamespaceURICode();
                    if (attruricode != xmlnsAttrURICode) {
                        int attrlocalcode = attr.getNameBasePostfixCode();
                        ElementIndexModifier.DirectionOfModification dm = null;
                        // child equals attr only when top is an attribute of this immediate
                        // parent; that attribute lies on the path and is tagged ANCESTOR, and all
                        // others are tagged SIDEBRANCH.
                        if (!child.equals(attr)) {
                            dm = ElementIndexModifier.DirectionOfModification.SIDEBRANCH;
                        } else {
                            dm = ElementIndexModifier.DirectionOfModification.ANCESTOR;
                        }
                        for (ElementIndexModifier mod : elementIndexes) {
                            mod.updateAttribute(elem, elemuricode, elemlocalcode, attr, attruricode,
                                    attrlocalcode, dm);
                        }
                    }
                }
            }
        }

        if (checkDescendants) {
            List<ElementIndexModifier> pathIndexesList = Lists.newArrayList();
            for (ElementIndexModifier mod : elementIndexes) {
                // Only PathValueIndexModifier instances take part in the descendant walk that
                // starts from an ancestor.
                if (mod instanceof PathValueIndexModifier) {
                    pathIndexesList.add(mod);
                }
            }
            int pathIndexesSize = pathIndexesList.size();
            if (pathIndexesSize > 0) {
                ElementIndexModifier[] pathIndexes = pathIndexesList.toArray(new ElementIndexModifier[pathIndexesSize]);
                for (DomNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                    // The child on the path to diff is walked as a non-side branch, so directions
                    // are worked out against diff; every other child is a side branch.
                    walkDescendantNodes(c, diff, pathIndexes, !child.equals(c), false, xmlnsAttrURICode);
                }
            }
            // True survives only when the node has children and every modifier is a path modifier,
            // because only then did the walk above cover all modifiers. Example: three modifiers
            // with two path ones walk the children with those two and return false, so the callers
            // carry on.
            if (node.getFirstChild() == null || pathIndexesSize < elementIndexes.length) {
                checkDescendants = false;
            }
        }

        return checkDescendants;
    }

    /**
     * Walks top's subtree in document order without recursion. Each element is reported with its
     * direction, followed by its non-namespace attributes when any modifier asks. Its children are
     * entered only when some modifier's checkDescendants returns true. Leaving an element calls
     * endElement, and the walk stops once it climbs back to top. Non-element nodes get no
     * callbacks, but their children are still entered.
     */
    private static void walkDescendantNodes(DomNode top, DomNode diff,
                                            ElementIndexModifier[] elementIndexes,
                                            boolean sidebranch, boolean isLibraryChild,
                                            int xmlnsAttrURICode) {
        // node being processed
        DomNode walk = top;
        ElementIndexModifier.DirectionOfModification dm = sidebranch ? ElementIndexModifier.DirectionOfModification.SIDEBRANCH
                : ElementIndexModifier.DirectionOfModification.ANCESTOR;
        Deque<ElementIndexModifier.DirectionOfModification> dmStack = new ArrayDeque<ElementIndexModifier.DirectionOfModification>();
        // dmStack holds one direction per open ancestor level. This extra ANCESTOR gives top a
        // parent direction when directions are computed against diff; a side-branch walk never
        // reads the stack.
        if (!sidebranch) {
            dmStack.add(ElementIndexModifier.DirectionOfModification.ANCESTOR);
        }
        while (true) {
            boolean checkDescendants = true;
            if (walk.getNodeType() == DomNode.ELEMENT_NODE) {
                DomElement elem = (DomElement) walk;
                dm = determineCurrentDirection(diff, elem, sidebranch, dmStack);
                int elemuricode = elem.getNameBaseNamespaceURICode();
                int elemlocalcode = elem.getNameBasePostfixCode();
                checkDescendants = false;
                boolean checkAttributes = false;
                for (ElementIndexModifier mod : elementIndexes) {
                    mod.updateElement(elem, elemuricode, elemlocalcode, dm, isLibraryChild);
                    if (!checkAttributes) {
                        checkAttributes = mod.checkAttributes();
                    }
                    if (!checkDescendants) {
                        checkDescendants = mod.checkDescendants();
                    }
                }

                if (checkAttributes) {
                    for (DomAttr attr = elem.getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
                        int attruricode = attr.getNameBaseNamespaceURICode();
                        if (attruricode != xmlnsAttrURICode) {
                            int attrlocalcode = attr.getNameBasePostfixCode();
                            for (ElementIndexModifier mod : elementIndexes) {
                                mod.updateAttribute(elem, elemuricode, elemlocalcode, attr,
                                        attruricode, attrlocalcode, dm);
                            }
                        }
                    }
                }
            }
            DomNode child;
            if (checkDescendants && (child = walk.getFirstChild()) != null) {
                walk = child;
                // The direction of the element just left becomes the parent direction for its
                // children.
                ElementIndexModifier.DirectionOfModification parentDM = dm;
                dmStack.add(parentDM);
            } else {
                // Climb up until a next sibling is found or top is reached.
                do {
                    if (walk.getNodeType() == DomNode.ELEMENT_NODE) {
                        for (ElementIndexModifier mod : elementIndexes) {
                            mod.endElement();
                        }
                    }
                    // Checking top before any sibling keeps the walk inside top's subtree, and
                    // endElement has already run for top by this point.
                    if (walk.equals(top)) {
                        return;
                    }
                    DomNode next = walk.getNextSibling();
                    if (next != null) {
                        walk = next;
                        break;
                    } else {
                        walk = walk.getParentNode();
                        // This pop undoes the push made when the parent was entered, keeping the
                        // stack level with the walk.
                        dmStack.removeLast();
                    }
                } while (true);
            }
        }
    }

    /**
     * In a side-branch walk every element is tagged SIDEBRANCH. Otherwise an element inherits its
     * parent's direction unless that direction is ANCESTOR. In that case diff is DESCENDANT, other
     * elements sharing diff's parent are SIDEBRANCH, and any remaining element stays ANCESTOR.
     * Example: diff D sits under P, which sits under N, and the walk starts at P. P is ANCESTOR, D
     * is DESCENDANT, D's siblings are SIDEBRANCH, and their children inherit these values.
     */
    private static ElementIndexModifier.DirectionOfModification determineCurrentDirection(DomNode diff,
                                                                                          DomElement elem, boolean sidebranch, Deque<ElementIndexModifier.DirectionOfModification> dmStack) {
        ElementIndexModifier.DirectionOfModification dm = ElementIndexModifier.DirectionOfModification.SIDEBRANCH;
        if (sidebranch) {
            return dm;
        }

        ElementIndexModifier.DirectionOfModification parentDirection = dmStack.getLast();
        if (parentDirection == ElementIndexModifier.DirectionOfModification.ANCESTOR) {

            if (elem.getParentNode() != null
                    && elem.getParentNode().equals(diff.getParentNode())) {
                if (elem.equals(diff)) {
                    dm = ElementIndexModifier.DirectionOfModification.DESCENDANT;
                } else {
                    dm = ElementIndexModifier.DirectionOfModification.SIDEBRANCH;
                }
            } else {
                dm = ElementIndexModifier.DirectionOfModification.ANCESTOR;
            }
        } else {
            dm = parentDirection;
        }
        return dm;
    }


}
