/*
 * Propagates a change in a library's DOM tree to every index that could see it, on the changed
 * child and on each library above it. Each entry point first climbs through getOwnerLibrary,
 * collecting one ElementIndexModifier or IndexChange per index, plus modifiers for indexes still
 * under construction on DomLibrary ancestors. It then pushes them down through applyToTop, which
 * visits metadata modifiers, may merge element modifiers into indexes of the top node, and
 * dispatches on node type. Changes inside a document use applyToParent, walkAncestors and
 * visitNode for the upward part and walkDescendants for the downward part. Element modifiers are
 * bracketed by startDocument and endDocument. No state lives in the class; everything travels in
 * the lists and arrays passed between methods.
 */
package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.index.ElementIndexModifier.DirectionOfModification;
import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.dom.metadata.MetadataEntry;

import org.w3c.dom.Node;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility for updating indexes after changes occurred in the DomModel of a {@link DomLibrary}.
 */
public final class IndexUpdater {
    /**
     * The class has no fields, and every method is static, so the collected modifier lists are the
     * only state and belong to a single call.
     */
    private IndexUpdater() {
        // Prevent instantiation
    }

    /**
     * Index current and previous version.
     */
    public static void indexVersioned(final DomBasicLibraryChild libraryChild) {
        // Only visible children are indexed; an invisible one fails with INTERNAL_ERROR, and the
        // message reports it as not versioned.
        if (libraryChild.isVisible()) {

            // Index current version
            addIndexes(libraryChild);

            // Index last version
            DomBasicLibraryChild previousVersion = libraryChild.getPreviousVersion();
            // A child with no earlier version yields null here, and then only the current version
            // is indexed.
            if (previousVersion != null) {
                // The previous version gets its own full addIndexes pass, which climbs from that
                // version's own position in the tree.
                addIndexes(previousVersion);
            }
        } else {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Library child" + " " +
                libraryChild.getName() + " " + "is not versioned.");
        }
    }

    /**
     * Collects ADD modifiers from the child's own index list and from every ancestor library, then
     * runs them all in one single-instance pass. Nothing is applied until the whole chain has been
     * collected, so one walk of the child serves every index.
     */
    public static void addIndexes(final DomBasicLibraryChild libraryChild) {
        // Create lists in which modifiers will be kept for now
        ArrayList<ElementIndexModifier> elementIndexes = new ArrayList<>();
        // This list is always non-null here, because runModifiers calls toArray on it
        // unconditionally.
        ArrayList<IndexChange> metadataIndexes = new ArrayList<>();

        // Traverse up the tree to libroot, collecting all indexes
        final MinetraIndex.ChangeType change = ChangeType.ADD;
        // For node type 203 the walk starts at the parent library instead of casting the node.
        // Every other node must implement DomLibraryChild or the cast fails.
        DomLibraryChild current =
            libraryChild.getNodeType() == MinetraNodeIf.BLOB_NODE
                ? libraryChild.getOwnerLibrary()
                : (DomLibraryChild) libraryChild;

        // The loop ends once getOwnerLibrary returns null, that is, after the root library has
        // been processed.
        while (current != null) {
            // A null list means no indexes are defined at this level, and the climb simply
            // continues upward.
            final MinetraIndexList indexList = current.getIndexList();
            if (indexList != null) {
                for (final BaseIndex2 index : indexList) {
                    // Indexes that are neither element nor metadata indexes get no modifier in
                    // this pass.
                    if (index instanceof ElementIndexBase) {
                        elementIndexes.add(((ElementIndexBase) index).createRemoveModifier(
                            current, change));
                    } else if (index instanceof MetadataIndex) {
                        metadataIndexes.add(((MetadataIndex) index).createUpdateHandler(change));
                    }
                }
            }

            // Only libraries carry indexes under construction, so only they add extra modifiers.
            // The modifiers for indexes still being built are queued alongside the finished ones,
            // so those indexes also see the change.
            if (current instanceof DomLibrary) {
                collectConstructionModifiers(current, elementIndexes, metadataIndexes, libraryChild,
                    change);
            }
            current = current.getOwnerLibrary();
        }

        // By this point both lists hold every modifier from the child up to the root, in the order
        // they were collected.
        runModifiers(libraryChild, elementIndexes, metadataIndexes, change);
    }

    /**
     * Applies a change of the node top, inside libraryChild, to all indexes of libraryChild and
     * its ancestor libraries. Metadata indexes take part only when top is itself a DomBasicLibraryChild;
     * otherwise the metadata list stays null.
     */
    public static void modifyIndexes(
        DomLibraryChild libraryChild,
        final DomNode top,
        final ChangeType change) {
        // Element modifiers are always collected. Metadata modifiers are collected only when top
        // is a whole library child.
        final List<ElementIndexModifier> elementIndexes = Lists.newArrayList();
        // When top is a node inside a document, the metadata list stays null. collectModifiers
        // skips metadata indexes via isLibraryChild, and collectConstructionModifiers checks for
        // null itself.
        final boolean isLibraryChild = top instanceof DomBasicLibraryChild;
        final List<IndexChange> metadataIndexes = isLibraryChild ? new ArrayList<IndexChange>()
                : null;

        // The first phase only collects; no index is touched until dispatchModifiers runs.
        collectModifiers(libraryChild, top, change, elementIndexes, metadataIndexes, isLibraryChild);

        // Passing true lets dispatchModifiers allow merging, but only when the change is an ADD.
        dispatchModifiers(libraryChild, top, change, elementIndexes, metadataIndexes,
            isLibraryChild, true);
    }

    /**
     * Climbs from libraryChild to the root and appends a modifier for each index, built against
     * top. Unlike addIndexes, it uses createModifier and createChangeHandler. Metadata indexes are
     * skipped unless isLibraryChild is set.
     */
    private static void collectModifiers(
        DomLibraryChild libraryChild,
        final DomNode top,
        final ChangeType change,
        final List<ElementIndexModifier> elementIndexes,
        final List<IndexChange> metadataIndexes,
        final boolean isLibraryChild) {

        // Traverse up the tree to libroot, collecting all indexes
        while (libraryChild != null) {
            final MinetraIndexList indexList = libraryChild.getIndexList();
            if (indexList != null) {
                for (final BaseIndex2 index : indexList) {
                    if (index instanceof ElementIndexBase) {
                        // Every element index gets a modifier, even when top is only an attribute
                        // or element inside a document.
                        elementIndexes.add(((ElementIndexBase) index).createModifier(top, change));
                    } else if (isLibraryChild && index instanceof MetadataIndex) {
                        metadataIndexes.add(((MetadataIndex) index).createChangeHandler(change));
                    }
                }
            }

            // Indexes still under construction live only on DomLibrary levels, so they are added
            // only when the climb passes through a library.
            if (libraryChild instanceof DomLibrary) {
                collectConstructionModifiers(
                    libraryChild, elementIndexes, metadataIndexes, top, change);
            }
            // Moving to the owner library after each level keeps the order of modifiers from
            // nearest to root.
            libraryChild = libraryChild.getOwnerLibrary();
        }
    }

    /**
     * Adds the modifiers of the indexes that are still in construction on the library.
     */
    private static void collectConstructionModifiers(
        final DomLibraryChild child,
        final List<ElementIndexModifier> elementIndexes,
        final List<IndexChange> metadataIndexes,
        final DomNode top,
        final ChangeType change) {
        // Both callers check instanceof DomLibrary before calling, so this assertion only restates
        // that precondition.
        assert child instanceof DomLibrary;
        final MinetraIndexInConstructionList constructionList = ((DomLibrary) child).getIndexInConstructionListInternal();
        // A null or empty construction list adds nothing.
        if (constructionList != null && !constructionList.isEmpty()) {
            for (final MinetraIndexInConstruction ic : constructionList) {
                // The index object alone decides the kind of modifier. A metadata one is dropped
                // when the caller passed a null metadata list, which happens when top is a node
                // inside a document.
                if (MinetraIndexInConstruction.isMetadataIndex(ic.getIndexObject())) {
                    if (metadataIndexes != null) {
                        metadataIndexes.add(ic.getMetadataModifier(change));
                    }
                } else {
                    // Element modifiers are always built against top, whatever top is.
                    elementIndexes.add(ic.getElementModifier(top, change));
                }
            }
        }
    }

    /**
     * Applies already collected modifiers without merging. Here top counts as a library child when
     * it is an DomLibraryChild, and metadataIndexes must then be non-null because dispatchModifiers
     * calls isEmpty on it.
     */
    public static void applyModifiers(
        final DomLibraryChild libraryChild,
        final DomNode top,
        final List<ElementIndexModifier> elementIndexes,
        final List<IndexChange> metadataIndexes,
        final ChangeType change) {
        // Passing false for iterateComplete means merging is never attempted on this path, so the
        // given modifiers run exactly as supplied.
        final boolean isLibraryChild = top instanceof DomLibraryChild;
        dispatchModifiers(libraryChild, top, change, elementIndexes, metadataIndexes,
            isLibraryChild, false);
    }

    /**
     * Turns the collected lists into arrays and runs them in single-instance mode. An empty
     * element list becomes null, so the document walk is skipped, while the metadata array stays
     * non-null even when empty.
     */
    private static void runModifiers(
        final DomNode libraryChild,
        final ArrayList<ElementIndexModifier> elementIndexes,
        final ArrayList<IndexChange> metadataIndexes,
        final ChangeType change) {
        final int numElementIndexes = elementIndexes.size();
        final ElementIndexModifier[] elementMods =
            numElementIndexes == 0 ? null : elementIndexes
                .toArray(new ElementIndexModifier[numElementIndexes]);
        final IndexChange[] metadataMods =
            metadataIndexes.toArray(new IndexChange[metadataIndexes.size()]);

        // If no work to be done, finish up here
        if (elementMods != null || metadataMods.length != 0) {
            // Single-instance mode applies the modifiers to this node only, never to its document
            // instances. Merging is off, and top must be a document or blob or applyToTop throws.
            applyToTop(
                libraryChild,
                elementMods,
                metadataMods,
                null,
                null,
                false,
                change,
                true);
        }
    }

    /**
     * Routes the collected modifiers one of two ways. A whole library child goes through
     * applyToTop. A node inside a document gets a bottom-up and top-down walk between
     * startDocument and endDocument.
     */
    private static void dispatchModifiers(
        final DomLibraryChild libraryChild,
        final DomNode top,
        final ChangeType change,
        final List<ElementIndexModifier> elementIndexes,
        final List<IndexChange> metadataIndexes,
        final boolean isLibraryChild,
        final boolean iterateComplete) {
        // An empty element list becomes null, so later null checks can skip element work entirely.
        final ElementIndexModifier[] elementMods =
            elementIndexes.isEmpty() ? null : elementIndexes
                .toArray(new ElementIndexModifier[elementIndexes.size()]);

        // Traverse down by library child and apply the modifiers
        if (isLibraryChild) {
            // metadataIndexes must be non-null here, because isEmpty is called on it.
            final IndexChange[] metadataMods =
                metadataIndexes.isEmpty() ? null : metadataIndexes.toArray(new IndexChange[metadataIndexes.size()]);
            // With no element and no metadata modifiers, nothing is walked at all.
            if (elementMods != null || metadataMods != null) {
                // Merging is allowed only for a complete ADD. singleInstance is false, so a
                // visible document fans out to each of its instances.
                applyToTop(
                    top,
                    elementMods,
                    metadataMods,
                    null,
                    null,
                    iterateComplete && change == ChangeType.ADD,
                    change,
                    false);
            }
        } else {
            // Metadata indexes play no part for nodes inside a document, so an empty element set
            // means there is no work.
            if (elementMods == null) {
                return;
            }
            for (final ElementIndexModifier mod : elementMods) {
                // On this path libraryChild must be a DomDocument, or this cast fails.
                mod.startDocument((DomDocument) libraryChild);
            }

            // Looks up the name-base code of the XML namespace-declaration URI for this document.
            // Attributes with that code are namespace declarations, and every walk below skips
            // them.
            final int xmlnsAttrURICode = libraryChild.getNameBase().get("http://www.w3.org/2000/xmlns/");

            // Specify node to do bottom up analysis (walk ancestors of top & their
            // siblings)
            if (!applyToParent(top, elementMods, xmlnsAttrURICode)) {
                // applyToParent returns true when the upward pass already walked every child of an
                // ancestor with all the modifiers, which covers top's subtree. Otherwise top's own
                // subtree is walked here, with isLibraryChild false.
                applyToNode(top, elementMods, false, xmlnsAttrURICode);
            }

            // endDocument runs only after both the upward and downward walks have finished, on
            // every modifier that got startDocument.
            for (final ElementIndexModifier mod : elementMods) {
                mod.endDocument();
            }
        }
    }

    /**
     * Update all indexes for a particular metadata entry.
     * 
     * @param entry Metadata entry for which relevant indexes will be updated
     */
    public static void updateIndexesForEntry(
        DomLibraryChild libraryChild,
        final MetadataEntry entry,
        final ChangeType add) {
        // See if we have to get elementIndexes too
        final boolean hasElements = libraryChild instanceof DomDocument;
        // Only documents have elements, so element modifiers are collected only for a DomDocument.
        // For any other child the list stays null.
        final List<ElementIndexModifier> elementIndexes =
            hasElements ? new ArrayList<ElementIndexModifier>() : null;
        // The climb keeps building modifiers against the original libraryChild, not against the
        // library currently being examined.
        DomLibraryChild current = libraryChild;
        while (current != null) {
            final MinetraIndexList indexList = current.getIndexList();
            // Collect the modifiers that are in index construction
            // this is only necessary if it is a DomLibrary
            MinetraIndexInConstructionList iicList = null;
            // Only DomLibrary levels are asked for their indexes under construction. For other
            // levels the construction list stays null and is skipped.
            if (current instanceof DomLibrary) {
                iicList = ((DomLibrary) current).getIndexInConstructionListInternal();
            }
            if (indexList != null) {
                for (final BaseIndex2 index : indexList) {
                    // For a document, element indexes are deferred into modifiers. For any other
                    // child they fall into the else branch, where only metadata indexes act.
                    if (hasElements && index instanceof ElementIndexBase) {
                        final ElementIndexModifier updateModifier =
                            ((ElementIndexBase) index).createModifierWithMetadata(
                                libraryChild, add, entry);
                        // A null modifier means this index is not affected by the entry, so it is
                        // left out.
                        if (updateModifier != null) {
                            elementIndexes.add(updateModifier);
                        }
                    } else {
                        // Metadata indexes are updated at once through onChange rather than
                        // queued, so they are done before any element walk starts.
                        if (index instanceof MetadataIndex) {
                            ((MetadataIndex) index).onChange(entry, add);
                        }
                    }
                }
            }
            if (iicList != null) {
                for (final MinetraIndexInConstruction iic : iicList) {

                    // Indexes under construction follow the same split: element ones are queued
                    // for documents, and metadata ones are applied immediately.
                    if (hasElements && iic.getIndex() instanceof ElementIndexBase) {
                        final ElementIndexModifier elementModifier =
                            iic.getElementModifierForEntry(libraryChild, add, entry);
                        if (elementModifier != null) {
                            elementIndexes.add(elementModifier);
                        }
                    } else {
                        if (iic.getIndex() instanceof MetadataIndex) {
                            // A null metadata modifier is skipped. Otherwise it visits the
                            // original libraryChild right away.
                            final IndexChange metadataModifier = iic.getMetadataModifier(add);
                            if (metadataModifier != null) {
                                metadataModifier.visit(libraryChild);
                            }
                        }
                    }
                }
            }
            // The climb ends after the root library, once getOwnerLibrary returns null.
            current = current.getOwnerLibrary();
        }

        // Non-document children have no element tree, and their metadata indexes were already
        // handled during the climb.
        if (!hasElements) {
            return;
        }
        final int numElementIndexes = elementIndexes.size();

        // Finish up here if there are no indexes
        if (numElementIndexes == 0) {
            return;
        }
        final ElementIndexModifier[] elementMods =
            elementIndexes.toArray(new ElementIndexModifier[numElementIndexes]);

        final DomDocument doc = (DomDocument) libraryChild;

        // Modifiers are used exactly as collected here; no merging is attempted.
        for (final ElementIndexModifier mod : elementIndexes) {
            mod.startDocument(doc);
        }
        // This is the namespace-declaration code used to skip xmlns attributes during the walk.
        final int xmlnsAttrURICode = doc.getNameBase().get("http://www.w3.org/2000/xmlns/");

        final DomElement docelem = doc.getDocumentElement();

        if (docelem != null) {
            // With sidebranch true, computeDirection returns SIDEBRANCH without reading diff or
            // the stack, so the null diff is never touched. Every element is visited as a side
            // branch.
            walkDescendants(docelem, null, elementMods, true, false, xmlnsAttrURICode);
        }
    }

    /**
     * Traverses down the tree only once to apply all the given modifiers, starting at the
     * library child.
     */
    static void applyAllModifiers(
        final DomLibraryChild libraryChild,
        final List<ElementIndexModifier> elementIndexes,
        final List<IndexChange> metadataIndexes,
        final List<DomVisitorBase> libraryIndexes,
        final List<BaseIndex2> disableMergingIndexes) {
        // Empty lists become null, so applyToTop skips those kinds of work, while the lists
        // themselves must be non-null. Merging is allowed, the change is ADD, and instance fan-out
        // is on, so one downward pass applies everything.
        applyToTop(
            libraryChild,
            elementIndexes.size() == 0 ? null : elementIndexes
                .toArray(new ElementIndexModifier[elementIndexes.size()]),
            metadataIndexes.size() == 0 ? null : metadataIndexes
                .toArray(new IndexChange[metadataIndexes.size()]),
            libraryIndexes.size() == 0 ? null : libraryIndexes
                .toArray(new DomVisitorBase[libraryIndexes.size()]),
            disableMergingIndexes.size() == 0 ? null : disableMergingIndexes
                .toArray(new BaseIndex2[disableMergingIndexes.size()]),
            true,
            ChangeType.ADD,
            false);

    }

    /**
     * Walks down the tree (all children down to the lowest leaf) and applies the indexes that
     * are modified.
     * 
     * @param top The top node where the indexes are started walking down from
     * @param elementIndexes IndexModifiers that describe the element indexes
     * @param metadataIndexes IndexModifiers that describe the metadata indexes
     */
    private static void applyToTop(
        /* @NonNull no check */final DomNode top,
        final ElementIndexModifier[] elementIndexes,
        final IndexChange[] metadataIndexes,
        final DomVisitorBase[] libraryIndexes,
        final BaseIndex2[] disableMergingIndexes,
        final boolean mergingAllowed,
        final ChangeType change,
        final boolean singleInstance) {
        // In single-instance mode only documents and blobs are accepted; a library here raises
        // INTERNAL_ERROR.
        if (singleInstance && !(top instanceof DomDocument) && !(top instanceof DomBlobNode)) {
            throw new MinetraException(
                MinetraException.INTERNAL_ERROR, "When doing a single instance scan, top has to be a document or blob");
        }
        // Apply the metadata indexes
        if (metadataIndexes != null) {
            // With metadata modifiers present, top must be a DomBasicLibraryChild or the cast fails.
            final DomBasicLibraryChild libraryChild = (DomBasicLibraryChild) top;
            // Each metadata modifier visits every document instance of a visible top, unless
            // singleInstance is set, in which case it visits top alone. This runs before the
            // element work.
            for (final IndexChange mod : metadataIndexes) {
                if (libraryChild.isVisible() && !singleInstance) {
                    for (final DomBasicLibraryChild documentInstance : libraryChild.getDocumentInstances()) {
                        mod.visit(documentInstance);
                    }
                } else {
                    mod.visit((DomBasicLibraryChild) top);
                }
            }
        }

        // Maybe there are some ElementIndexModifier's that may be merged
        // together in one step, if so, we'll merge them now
        final ElementIndexModifier[] elementIndexesAfterMerging =
            mergingAllowed ? mergeIndexes(top, elementIndexes, disableMergingIndexes) : elementIndexes;

        // By here, any modifier that merged into an index of top has been dropped from
        // elementIndexesAfterMerging. The switch then decides how the rest reach the tree.
        switch (top.getNodeType()) {

            case Node.DOCUMENT_NODE:
                final DomDocument document = (DomDocument) top;
                // A visible document outside single-instance mode fans the element walk out to
                // every document instance.
                if (document.isVisible() && !singleInstance) {
                    for (final DomBasicLibraryChild documentInstance : document.getDocumentInstances()) {
                        applyToDocument(documentInstance, elementIndexesAfterMerging, change);
                    }
                } else {
                    // An invisible document, or single-instance mode, walks only this document.
                    applyToDocument(top, elementIndexesAfterMerging, change);
                }
                break;
            // A library has no elements of its own. Each child is first shown to the library
            // indexes, then gets a recursive applyToTop with the modifiers left after this level's
            // merging.
            case MinetraNodeIf.LIBRARY_NODE:
                // Traverse down by library child and apply the modifiers (and the library indexes)
                if (libraryIndexes != null || elementIndexesAfterMerging != null
                    || metadataIndexes != null) {
                    for (DomNode child = top.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (libraryIndexes != null) {
                            for (final DomVisitorBase mod : libraryIndexes) {
                                // Every child of a library is treated as a DomBasicLibraryChild
                                // here.
                                mod.visit((DomBasicLibraryChild) child);
                            }
                        }
                        if (elementIndexesAfterMerging != null || metadataIndexes != null) {
                            // The recursive call passes null for libraryIndexes and
                            // disableMergingIndexes, so those reach only the immediate children.
                            // It keeps mergingAllowed, so each child can merge again against its
                            // own indexes.
                            applyToTop(
                                child,
                                elementIndexesAfterMerging,
                                metadataIndexes,
                                null,
                                null,
                                mergingAllowed,
                                change,
                                false);
                        }
                    }
                }
                break;
            // A blob has no element tree; its metadata modifiers were already visited above, so
            // nothing more happens.
            case MinetraNodeIf.BLOB_NODE:
                break;
            // Any node type other than document, library or blob raises INTERNAL_ERROR.
            default:
                throw new MinetraException(
                    MinetraException.INTERNAL_ERROR, "Unknown library child type " + top.getNodeType());
        }
    }

    /**
     * Tries to hand work to indexes defined on top itself. Enabled indexes of top are grouped by
     * ElementResolver, excluding any matched in disableMergingIndexes. Each mergeable modifier
     * whose resolver has a group takes on the first index it canMerge with. Those modifiers are
     * removed from the returned array, so the walks below skip them. Example: four modifiers with
     * one merged give back an array of three.
     */
    private static ElementIndexModifier[] mergeIndexes(
        final DomNode top,
        final ElementIndexModifier[] elementIndexes,
        final BaseIndex2[] disableMergingIndexes) {
        // A null or empty array is returned unchanged, so a null keeps meaning no element work.
        if (elementIndexes == null || elementIndexes.length == 0) {
            return elementIndexes;
        }
        // Only library children carry index lists, so any other kind of top is returned unmerged.
        if (top instanceof DomLibraryChild) {
            final DomLibraryChild libChild = (DomLibraryChild) top;
            final MinetraIndexList ilist = libChild.getIndexList();

            // Group by element info
            final Map<ElementResolver, List<BaseIndex2>> mergeableIndexes = Maps.newHashMap();
            for (final BaseIndex2 index : ilist) {
                if (index.isEnabled() && isMergeAllowed(index, disableMergingIndexes)) {
                    final ElementResolver info = index.getElementResolver();
                    List<BaseIndex2> list = mergeableIndexes.get(info);
                    if (list == null) {
                        list = Lists.newArrayList();
                        mergeableIndexes.put(info, list);
                    }
                    list.add(index);
                }
            }
            // If top has no enabled, mergeable indexes, the original array is returned as is.
            if (mergeableIndexes.isEmpty()) {
                return elementIndexes;
            }
            final List<ElementIndexModifier> usedMiList = Lists.newArrayList();
            // See if the modifiers can be merged with an index of top
            nextMod: for (final ElementIndexModifier mod : elementIndexes) {
                final ElementResolver info = mod.getInfo();
                final List<BaseIndex2> list = mergeableIndexes.get(info);
                if (list != null && mod.isMergeable()) {
                    for (final BaseIndex2 topIndex : list) {
                        if (mod.canMerge(topIndex)) {
                            mod.addIndex(topIndex);
                            usedMiList.add(mod);
                            continue nextMod;
                        }
                    }
                }
            }
            // When nothing merged, the original array is returned without copying.
            if (usedMiList.isEmpty()) {
                return elementIndexes;
            }
            // Builds a new, shorter array of the modifiers that still need the walk.
            return removeAlreadyUpdated(elementIndexes, usedMiList);
        }
        return elementIndexes;

    }

    /**
     * With a null disable list every index may merge. Otherwise one isSameIndex match is enough to
     * refuse.
     */
    private static boolean isMergeAllowed(
        final BaseIndex2 index,
        final BaseIndex2[] disableMergingIndexes) {
        if (disableMergingIndexes != null) {
            for (final BaseIndex2 disabled : disableMergingIndexes) {
                if (index.isSameIndex(disabled)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps the modifiers not present in alreadyUpdated, comparing by reference and preserving
     * their order. The result size is computed by subtraction, so alreadyUpdated must hold only
     * distinct members of elementIndexes. mergeIndexes guarantees this.
     */
    private static ElementIndexModifier[] removeAlreadyUpdated(
        final ElementIndexModifier[] elementIndexes,
        final List<ElementIndexModifier> alreadyUpdated) {
        if (elementIndexes == null) {
            return null;
        }
        final int size = elementIndexes.length - alreadyUpdated.size();
        // When every modifier was merged, for example 3 - 3 = 0, null is returned rather than an
        // empty array, so callers' null checks skip the walk.
        if (size < 1) {
            return null;
        }

        final ElementIndexModifier[] elementIndexesFiltered = new ElementIndexModifier[size];
        int first = 0;
        for (final ElementIndexModifier elemIndex : elementIndexes) {
            boolean needsUpdate = true;
            for (final ElementIndexModifier updated : alreadyUpdated) {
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
     * This method is only called by applyToTop(aTop, ...) to apply the previous set of modifiers to
     * other document children (document instances).
     * 
     * @param top The document node to apply the modifiers to
     * @param elementIndexes IndexModifiers that describe the element indexes
     */
    private static void applyToDocument(
        /* @NonNull no check */final DomNode top,
        final ElementIndexModifier[] elementIndexes,
        final ChangeType change) {
        // Callers reach this only from the DOCUMENT_NODE case, so the cast holds.
        final DomDocument doc = (DomDocument) top;

        // With no element modifiers, a document needs no work here.
        if (elementIndexes != null) {
            for (final ElementIndexModifier mod : elementIndexes) {
                mod.startDocument(doc);
            }

            // On REMOVE, each modifier that belongs to an index under construction first records
            // the change on that index, before any element is visited.
            if (change == ChangeType.REMOVE) {
                for (final ElementIndexModifier mod : elementIndexes) {
                    if (mod.isInConstruction()) {
                        mod.getIndexInConstruction().recordChange(top, change);
                    }
                }
            }
            // This is the namespace-declaration code that the walk uses to skip xmlns attributes.
            final int xmlnsAttrURICode = doc.getNameBase().get("http://www.w3.org/2000/xmlns/");
            final DomElement docelem = doc.getDocumentElement();
            // A document without a document element gets only the startDocument calls.
            if (docelem != null) {
                // The whole tree below the document element is walked with isLibraryChild true,
                // which is passed on to visitDirectedElement.
                applyToNode(docelem, elementIndexes, true, xmlnsAttrURICode);
            }
        }
    }

    /**
     * Apply the indexes to the node and walk down to the lowest leaf of the tree.
     * 
     * @param top Node to start walking down from
     * @param elementIndexes IndexModifiers
     */
    private static void applyToNode(
        final DomNode top,
        final ElementIndexModifier[] elementIndexes,
        final boolean isLibraryChild,
        final int xmlnsAttrURICode) {
        assert elementIndexes != null;
        // Only attribute and element nodes are handled. Any other node type falls through the
        // switch and is ignored.
        switch (top.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
                final DomAttr attr = (DomAttr) top;

                final int attruricode = attr.getNameBaseNamespaceURICode();

                // Namespace declarations never reach the modifiers.
                if (attruricode == xmlnsAttrURICode) { // skip xmlns:*
                    break;
                }
                // The changed attribute is reported together with its owner element's codes, in
                // the ANCESTOR direction.
                final int attrlocalcode = attr.getNameBasePostfixCode();

                final DomElement elem = attr.getOwnerElement();
                final int elemuricode = elem.getNameBaseNamespaceURICode();
                final int elemlocalcode = elem.getNameBasePostfixCode();

                for (final ElementIndexModifier mod : elementIndexes) {
                    mod.visitAttribute(
                        elem,
                        elemuricode,
                        elemlocalcode,
                        attr,
                        attruricode,
                        attrlocalcode,
                        DirectionOfModification.ANCESTOR);
                }

                break;
            case Node.ELEMENT_NODE:
                // An element walks its full subtree with itself as diff and sidebranch false.
                // computeDirection then gives it DESCENDANT and gives its children the same.
                walkDescendants(top, top, elementIndexes, false, isLibraryChild, xmlnsAttrURICode);
        }
    }

    /**
     * Asks each modifier how far above the change it must look, through getAttributeCode, and
     * keeps the largest answer. 0 means no upward work and a false result. 1 means only the parent
     * is visited. Anything larger walks the whole ancestor chain. Example: codes {0, 1, 2} give
     * max 2, so walkAncestors runs. The boolean result tells dispatchModifiers whether top's
     * subtree was already covered.
     */
    private static boolean applyToParent(
        final DomNode top,
        final ElementIndexModifier[] elementIndexes,
        final int xmlnsAttrURICode) {
        assert elementIndexes != null;
        final boolean attribute = top.getNodeType() == Node.ATTRIBUTE_NODE;
        int max = 0;
        for (final ElementIndexModifier mod : elementIndexes) {
            final int check = mod.getAttributeCode(attribute);
            max = Math.max(max, check);
        }
        // Only walk up if some modifier is affected by the change
        if (max > 0) {
            // An attribute's parent is its owner element; for other nodes it is the DOM parent.
            final DomNode parent = attribute ? ((DomAttr) top).getOwnerElement() : top.getParentNode();
            // A detached node has no parent, so false is returned and dispatchModifiers walks top
            // itself.
            if (parent == null) {
                return false;
            }
            if (max == 1) {
                // No element descendants are affected by changes
                return visitNode(parent, top, top, elementIndexes, true, false, xmlnsAttrURICode);
            }
            return walkAncestors(parent, top, top, elementIndexes, true, xmlnsAttrURICode);
        }
        return false;
    }

    /**
     * Recurses up to the root element first, then visits nodes on the way back down toward node.
     * If a higher level reports that it already walked its descendants, lower levels are not
     * visited and true is passed down. isParent is true only for the first node, the direct parent
     * of the change.
     */
    private static boolean walkAncestors(
        final DomNode node,
        final DomNode child,
        final DomNode diff,
        final ElementIndexModifier[] elementIndexes,
        final boolean isParent,
        final int xmlnsAttrURICode) {

        boolean checkParentDescendants;

        // The chain stops at an element whose parent is missing or is the document node, so the
        // document itself is never visited.
        final DomNode parent = node.getParentNode();
        // Root element
        if (parent == null || parent.getNodeType() == Node.DOCUMENT_NODE) {
            checkParentDescendants = false;
        } else {

            // Not root element, walk ancestors and gather information about
            // element
            checkParentDescendants =
                walkAncestors(parent, node, diff, elementIndexes, false, xmlnsAttrURICode);
        }

        // Check if subtree of current node is dirty
        if (checkParentDescendants) {
            return true;
        }
        // Reaching this line means checkParentDescendants is false, so a non-element node here
        // reports no descendant walk.
        return visitNode(
            node, child, diff, elementIndexes, isParent, checkParentDescendants, xmlnsAttrURICode);
    }

    /**
     * Visits one ancestor of a change. For an element, every modifier gets visitElement. The
     * attributes are visited if any modifier isSkippable. If any isUpdatable, the
     * PathValueIndexModifier subset walks the children. A non-element inherits
     * checkParentDescendants. The result is true only if the node has children and every modifier
     * is a path modifier, since only then was each subtree fully walked.
     */
    private static boolean visitNode(
        final DomNode node,
        final DomNode child,
        final DomNode diff,
        final ElementIndexModifier[] elementIndexes,
        final boolean isParent,
        final boolean checkParentDescendants,
        final int xmlnsAttrURICode) {
        assert elementIndexes != null;
        boolean checkDescendants;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            final DomElement elem = (DomElement) node;
            final int elemuricode = elem.getNameBaseNamespaceURICode();
            final int elemlocalcode = elem.getNameBasePostfixCode();
            boolean checkAttributes = false;
            checkDescendants = false;
            for (final ElementIndexModifier mod : elementIndexes) {
                mod.visitElement(elem, elemuricode, elemlocalcode, isParent);
                // Each flag keeps the first true answer, making it an OR across the modifiers,
                // while visitElement is still called on every one.
                if (!checkAttributes) {
                    checkAttributes = mod.isSkippable();
                }
                if (!checkDescendants) {
                    checkDescendants = mod.isUpdatable();
                }
            }
            // Visit the attributes if any modifier needs them
            if (checkAttributes) {
                for (DomAttr attr = elem.getFirstAttr(); attr != null; attr = attr.getNextAttr()) {

                    final int attruricode = attr.getNameBaseNamespaceURICode();
                    // Namespace declarations are skipped. The changed attribute itself is skipped
                    // unless descendants are being checked.
                    if (attruricode != xmlnsAttrURICode && (!attr.equals(diff) || checkDescendants)) {
                        final int attrlocalcode = attr.getNameBasePostfixCode();
                        DirectionOfModification dm;
                        // The attribute on the path to the change is reported as ANCESTOR; the
                        // other attributes are SIDEBRANCH.
                        if (!child.equals(attr)) {
                            dm = DirectionOfModification.SIDEBRANCH;
                        } else {
                            dm = DirectionOfModification.ANCESTOR;
                        }
                        for (final ElementIndexModifier mod : elementIndexes) {
                            mod.visitAttribute(
                                elem,
                                elemuricode,
                                elemlocalcode,
                                attr,
                                attruricode,
                                attrlocalcode,
                                dm);
                        }
                    }

                }
            }
        } else {
            checkDescendants = checkParentDescendants;
        }
        if (checkDescendants) {
            final List<ElementIndexModifier> pathIndexesList = Lists.newArrayList();

            for (final ElementIndexModifier mod : elementIndexes) {
                if (mod instanceof PathValueIndexModifier) {
                    pathIndexesList.add(mod);
                }
            }
            final int pathIndexesSize = pathIndexesList.size();
            if (pathIndexesSize > 0) {
                final ElementIndexModifier[] pathIndexes =
                    pathIndexesList.toArray(new ElementIndexModifier[pathIndexesSize]);
                for (DomNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                    // The child on the path to the change is walked with sidebranch false, so
                    // directions are worked out against diff. Its siblings are plain side
                    // branches.
                    walkDescendants(c, diff, pathIndexes, !child.equals(c), false, xmlnsAttrURICode);
                }
            }
            // A childless node walked nothing, so it reports false.
            if (node.getFirstChild() == null) {
                checkDescendants = false;
            } else if (pathIndexesSize < elementIndexes.length) {
                checkDescendants = false;
            }
        }
        return checkDescendants;
    }

    /**
     * Walks the subtree rooted at top in preorder without recursion. dmStack holds the direction
     * of each open ancestor: it is pushed on each step down and popped on each step up, so its
     * depth follows the walk. The walk stops on returning to top, so top's siblings are never
     * visited.
     */
    private static void walkDescendants(
        final DomNode top,
        final DomNode diff,
        final ElementIndexModifier[] elementIndexes,
        final boolean sidebranch,
        final boolean isLibraryChild,
        final int xmlnsAttrURICode) {
        DomNode walk = top;
        boolean checkDescendants;
        DirectionOfModification dm =
            sidebranch ? DirectionOfModification.SIDEBRANCH : DirectionOfModification.ANCESTOR;

        final Deque<DirectionOfModification> dmStack = new ArrayDeque<>();

        if (!sidebranch) {
            // A non-sidebranch walk seeds the stack with ANCESTOR, so computeDirection has a
            // parent direction for top itself.
            dmStack.add(DirectionOfModification.ANCESTOR);
        }
        while (true) {
            if (walk.getNodeType() == Node.ELEMENT_NODE) {
                final DomElement elem = (DomElement) walk;

                // Each element gets its direction from its parent's stack entry and its relation
                // to diff.
                dm = computeDirection(diff, elem, sidebranch, dmStack);

                final int elemuricode = elem.getNameBaseNamespaceURICode();
                final int elemlocalcode = elem.getNameBasePostfixCode();

                boolean checkAttributes = false;
                checkDescendants = false;

                // checkAttributes becomes true if any modifier isBranchUpdatable, and
                // checkDescendants if any isSubtreeVisible. Every modifier is still visited.
                for (final ElementIndexModifier mod : elementIndexes) {
                    mod.visitDirectedElement(elem, elemuricode, elemlocalcode, dm, isLibraryChild);
                    if (!checkAttributes) {
                        checkAttributes = mod.isBranchUpdatable();
                    }
                    if (!checkDescendants) {
                        checkDescendants = mod.isSubtreeVisible();
                    }
                }

                // Visit the attributes if any modifier needs them
                if (checkAttributes) {
                    for (DomAttr attr = elem.getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
                        final int attruricode = attr.getNameBaseNamespaceURICode();
                        // Namespace declarations are never passed to visitAttribute.
                        if (attruricode != xmlnsAttrURICode) {
                            final int attrlocalcode = attr.getNameBasePostfixCode();
                            for (final ElementIndexModifier mod : elementIndexes) {
                                mod.visitAttribute(
                                    elem,
                                    elemuricode,
                                    elemlocalcode,
                                    attr,
                                    attruricode,
                                    attrlocalcode,
                                    dm);
                            }
                        }
                    }
                }
            } else {
                // Non-element nodes never prune the walk; their children, if any, are visited.
                checkDescendants = true;
            }
            // Go to first child if it exists and descendants have to be checked
            DomNode child;
            // Descending pushes the current element's direction, which becomes the parent
            // direction for the child.
            if (checkDescendants && (child = walk.getFirstChild()) != null) {
                walk = child;
                DirectionOfModification parentDM = dm;
                dmStack.add(parentDM);
                // Siblings/up cases
            } else {
                // Climbs out of finished nodes. endElement fires for each element as it closes,
                // and the walk moves to the next sibling if there is one, otherwise to the parent,
                // popping its stack entry.
                for (;;) {
                    if (walk.getNodeType() == Node.ELEMENT_NODE) {
                        for (final ElementIndexModifier mod : elementIndexes) {
                            mod.endElement();
                        }
                    }
                    // The top check comes after endElement, so top's own endElement fires before
                    // the walk returns.
                    if (walk.equals(top)) {
                        return;
                    }
                    final DomNode next = walk.getNextSibling();
                    if (next != null) {
                        walk = next;
                        break;
                    }
                    walk = walk.getParentNode();
                    dmStack.removeLast();
                }
            }
        }
    }

    /**
     * Works out an element's direction relative to the changed node diff. While the parent is
     * ANCESTOR, an element that shares diff's parent is DESCENDANT if it is diff and SIDEBRANCH
     * otherwise, and any other element stays ANCESTOR. Once the parent is DESCENDANT or
     * SIDEBRANCH, the child inherits that. Example: in a walk that starts at diff with stack
     * [ANCESTOR], diff gets DESCENDANT and all its descendants inherit it.
     */
    private static DirectionOfModification computeDirection(
        final DomNode diff,
        final DomElement elem,
        final boolean sidebranch,
        final Deque<DirectionOfModification> dmStack) {
        DirectionOfModification dm = DirectionOfModification.SIDEBRANCH;
        if (!sidebranch) {
            final DirectionOfModification parentDirection = dmStack.getLast();
            if (parentDirection == DirectionOfModification.ANCESTOR) {
                // The null check keeps a parentless element out of the sibling test, so it stays
                // ANCESTOR.
                if (elem.getParentNode() != null && elem.getParentNode().equals(diff.getParentNode())) {
                    if (elem.equals(diff)) {
                        dm = DirectionOfModification.DESCENDANT;
                    } else {
                        dm = DirectionOfModification.SIDEBRANCH;
                    }
                } else {
                    dm = DirectionOfModification.ANCESTOR;
                }
            } else {
                dm = parentDirection;
            }
        }
        return dm;
    }

    /**
     * Only visible children are unindexed. The previous version is removed first, then the current
     * version, and an invisible child is left untouched.
     */
    public static void removeIndexes(final DomBasicLibraryChild libChild) {
        if (libChild.isVisible()) {
            removePreviousVersion(libChild);
            removeAllVersions(libChild);
        }
    }

    /**
     * Removes versioned index entries for the previous version. The modifiers are built against
     * prev but carry the current version number from doc. They are applied in single-instance
     * REMOVE mode to prev alone.
     */
    private static void removePreviousVersion(final DomBasicLibraryChild doc) {
        final DomBasicLibraryChild prev = doc.getPreviousVersion();
        // Remove previous version (if it exists) using removal
        if (prev != null) {
            DomLibraryChild current =
                prev.getNodeType() == MinetraNodeIf.BLOB_NODE
                    ? prev.getOwnerLibrary()
                    : (DomLibraryChild) prev;

            final ArrayList<ElementIndexModifier> elementIndexes = new ArrayList<>();
            final ArrayList<IndexChange> metadataIndexes = new ArrayList<>();

            // Traverse up the tree to libroot, collecting all indexes
            while (current != null) {
                final MinetraIndexList indexList = current.getIndexList();
                if (indexList != null) {
                    for (final Iterator<BaseIndex2> itr = indexList.iterator(); itr.hasNext();) {
                        final BaseIndex2 index = itr.next();
                        // Indexes without version info are skipped entirely by this removal.
                        if (index.hasVersionInfo()) {
                            if (index instanceof ElementIndexBase) {
                                elementIndexes.add(((ElementIndexBase) index).createPreviousVersionModifier(
                                    prev,
                                    doc.getVersion()));
                            } else if (index instanceof MetadataIndex) {
                                metadataIndexes.add(((MetadataIndex) index).createRemoveHandler(doc.getVersion()));
                            }
                        }
                    }
                }
                current = current.getOwnerLibrary();
            }

            final int numElementIndexes = elementIndexes.size();
            // An empty element list becomes null, so the document walk is skipped, while
            // metadataMods stays a non-null array.
            final ElementIndexModifier[] elementMods =
                numElementIndexes == 0 ? null : elementIndexes
                    .toArray(new ElementIndexModifier[numElementIndexes]);
            final IndexChange[] metadataMods =
                metadataIndexes.toArray(new IndexChange[metadataIndexes.size()]);

            // If no work to be done, finish up here
            if (elementMods != null || metadataMods.length != 0) {

                // Merging is off, and prev must be a document or blob for the single-instance
                // check in applyToTop.
                applyToTop(
                    prev,
                    elementMods,
                    metadataMods,
                    null,
                    null,
                    false,
                    ChangeType.REMOVE,
                    true);
            }
        }
    }

    /**
     * Same climb as removePreviousVersion, but the modifiers are built for doc itself through
     * createCurrentVersionModifier and createDeleteHandler. A blob starts the climb at its owner
     * library.
     */
    private static void removeAllVersions(final DomBasicLibraryChild doc) {
        DomLibraryChild current =
            doc.getNodeType() == MinetraNodeIf.BLOB_NODE
                ? doc.getOwnerLibrary()
                : (DomLibraryChild) doc;

        final ArrayList<ElementIndexModifier> elementIndexes = new ArrayList<>();
        final ArrayList<IndexChange> metadataIndexes = new ArrayList<>();

        // Traverse up the tree to libroot, collecting all indexes
        while (current != null) {
            final MinetraIndexList indexList = current.getIndexList();
            if (indexList != null) {
                for (final Iterator<BaseIndex2> itr = indexList.iterator(); itr.hasNext();) {
                    final BaseIndex2 index = itr.next();
                    // As before, only indexes with version info take part in the removal.
                    if (index.hasVersionInfo()) {
                        if (index instanceof ElementIndexBase) {
                            elementIndexes.add(((ElementIndexBase) index).createCurrentVersionModifier(
                                doc,
                                doc.getVersion()));
                        } else if (index instanceof MetadataIndex) {
                            metadataIndexes.add(((MetadataIndex) index).createDeleteHandler(doc.getVersion()));
                        }
                    }
                }
            }
            current = current.getOwnerLibrary();
        }

        final int numElementIndexes = elementIndexes.size();
        final ElementIndexModifier[] elementMods =
            numElementIndexes == 0 ? null : elementIndexes
                .toArray(new ElementIndexModifier[numElementIndexes]);
        final IndexChange[] metadataMods =
            metadataIndexes.toArray(new IndexChange[metadataIndexes.size()]);

        // If no work to be done, finish up here
        if (elementMods != null || metadataMods.length != 0) {
            // Applies the removal to doc alone. Its document instances are not visited because
            // singleInstance is true.
            applyToTop(
                doc,
                elementMods,
                metadataMods,
                null,
                null,
                false,
                ChangeType.REMOVE,
                true);
        }
    }
}
