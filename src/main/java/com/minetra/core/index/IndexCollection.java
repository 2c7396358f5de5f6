/*
 * Keeps the indexes of one library as a linked chain whose head lives in the library's index
 * store. Each ChildIndexNode gives the next node through getFirst and its index through getSecond.
 * Lookups walk the chain by name or by type code, where 1, 2 and 3 select the library id, name and
 * path indexes. Each add method gets the library's index adder, registers a definition, runs
 * doAddIndexes, and returns whatever getIndex then finds under the given name. The collection can
 * also delete, validate and collect pages for all indexes, and write every definition to an XML
 * document.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.LinkedNode;
import com.minetra.core.util.LinkedNodeList;
import com.minetra.dom.SegmentBackedNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexInConstructionListIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;

import java.util.Iterator;

import org.w3c.dom.Comment;

/**
 * Collection of the indexes defined on a library.
 */
public final class IndexCollection extends LinkedNodeList<AbstractIndex> implements com.minetra.core.index.IndexList {
    /**
     * Owner of the index store: every chain traversal and head change goes through this node.
     */
    private final SegmentBackedNode library;

    public IndexCollection(SegmentBackedNode context) {
        library = context;
    }

    @Override
    public MinetraSessionIf getSession() {
        return library.getSession();
    }

    /**
     * Get an index by name.
     * 
     * @param name Name of the index to get.
     * @return MinetraIndex By name. If not present <code>null</code> is returned.
     */
    @Override
    public AbstractIndex getIndex(String name) {
        // Linear walk from the head. The first index with an equal name wins, and a null name
        // finds nothing because equals(null) is false.
        for (ChildIndexNode head = library.getIndexStore(); head != null; head = head.getFirst()) {
            final AbstractIndex index = head.getSecond();
            final String indexName = index.getName();
            if (indexName.equals(name)) return index;
        }
        return null;
    }

    void addIndex(AbstractIndex index) {
        // The node is allocated for the library and appended at the chain's end through
        // LinkedNodeList.
        final ChildIndexNode node = ChildIndexNode.allocateFor(library);
        node.setSecond(index);
        appendNode(node);
    }

    @Override
    public void removeIndex(MinetraIndexIf index) {
        // The library's check runs before anything is deleted. An index not attached to this
        // collection is not deleted.
        library.checkIndexRemovalAllowed(index);
        
        final AbstractIndex cast = (AbstractIndex) index;
        if (isAttached(cast))
            cast.delete();
    }

    public AbstractIndex findIndexByType(int type) {
        // The first index whose type matches is returned, so later indexes of the same type are
        // never reached.
        for (ChildIndexNode head = library.getIndexStore(); head != null; head = head.getFirst()) {
            final AbstractIndex index = head.getSecond();
            if (index.getType() == type) return index;
        }
        return null;
    }

    public AbstractIndex getLibraryPathIndex() {
        return findIndexByType(3);
    }

    public LibraryIdIndex getLibraryIdIndex() {
        // Type 1 is the code LibraryIdIndex.getType returns.
        return (LibraryIdIndex) findIndexByType(1);
    }

    public LibraryNameIndex getLibraryNameIndex() {
        return (LibraryNameIndex) findIndexByType(2);
    }

    /**
     * @return The first index of type 5 or 6 found in this collection. Returns <code>null</code> if
     *         it is not found;
     */
    public ElementNameIndex getValueIndex() {
        for (final MinetraIndexIf index : this) {
            final int indextype = index.getType();
            if (indextype == 5 || indextype == 6)
                return (ElementNameIndex) index;
        }
        return null;
    }

    void assertNoIndexOfType(int type) {
        // The index is looked up a second time only to put its toString text into the code 1808
        // exception.
        if (findIndexByType(type) != null)
            throw new MinetraException(1808, findIndexByType(type).toString());
    }

    static void checkNameAvailable(String name, MinetraIndexListIf indexList, MinetraIndexInConstructionListIf listConstr) {
        // Null and empty names are rejected first. The name is then checked against the existing
        // list and, when one is given, the list under construction, and a clash with either throws
        // code 106.
        Assert.paramNotNull(name, "name");
        Assert.paramNotEmpty(name, "name");

        if (indexList.getIndex(name) != null) { throw new MinetraException(106, name); }
        if (listConstr != null && listConstr.getIndex(name) != null) { throw new MinetraException(
                106, "Name already exists in the MinetraIndexInConstructionListIf: " + name); }
    }

    @Deprecated
    @Override
    public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name) {
        return addNodeFilterIndex(nodeFilter, name, 0);
    }

    @Deprecated
    @Override
    public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name, int options) {
        // The index is found again by name after doAddIndexes. If nothing was created under that
        // name, the cast receives null and null is returned.
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addNodeFilterIndex(nodeFilter, name, options);
        adder.doAddIndexes();
        return (MinetraCCIndexIf) getIndex(name);
    }

    @Override
    public MinetraIndexIf addIdAttributeIndex(String name) {
        return addIdAttributeIndex(name, 0);
    }

    @Override
    public MinetraIndexIf addIdAttributeIndex(String name, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addIdAttributeIndex(name, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(String name) {
        return addLibraryIdIndex(name, 0);
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(String name, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        // Options go to the adder unchanged, and the one-argument overload above passes 0.
        adder.addLibraryIdIndex(name, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraIndexIf addLibraryNameIndex(String name) {
        return addLibraryNameIndex(name, 0);
    }

    @Override
    public MinetraIndexIf addLibraryNameIndex(String name, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addLibraryNameIndex(name, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI,
            String attributeName) {
        return addValueIndex(name, elementURI, elementName, attributeURI, attributeName, 0);
    }

    @Override
    public MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI,
            String attributeName, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addValueIndex(name, elementURI, elementName, attributeURI, attributeName, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraIndexIf addElementNameIndex(String name) {
        return addElementNameIndex(name, null, 0);
    }

    @Override
    public MinetraIndexIf addElementNameIndex(String name, int options) {
        return addElementNameIndex(name, null, options);
    }

    @Override
    public MinetraIndexIf addElementNameIndex(String name, String[] names) {
        return addElementNameIndex(name, names, 0);
    }

    @Override
    public MinetraIndexIf addElementNameIndex(String name, String[] names, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addElementNameIndex(name, names, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraIndexIf addFullTextIndex(String name, String elementURI, String elementName, String attributeURI,
            String attributeName, String analyzerClassName, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addFullTextIndex(name, elementURI, elementName, attributeURI, attributeName, analyzerClassName, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraIndexIf addMetadataValueIndex(String name, String keyName, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addMetadataValueIndex(name, keyName, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraIndexIf addMetadataFullTextIndex(String name, String keyName, String analyzerClassName, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addMetadataFullTextIndex(name, keyName, analyzerClassName, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraIndexIf addPathValueIndex(String name, String path, int options) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addPathValueIndex(name, path, options);
        adder.doAddIndexes();
        return getIndex(name);
    }

    public void removeAllIndexes() {
        // The next node is read before the current node and its index are deleted, so the walk
        // still advances afterwards.
        for (ChildIndexNode head = library.getIndexStore(); head != null;) {
            final ChildIndexNode next = head.getFirst();
            final AbstractIndex index = head.getSecond();
            head.deletePersistentObject();
            index.delete();
            head = next;
        }
    }

    public void attachPages(BasicPagesList dbPagesList) {
        for (ChildIndexNode head = library.getIndexStore(); head != null;) {
            final ChildIndexNode next = head.getFirst();
            final AbstractIndex index = head.getSecond();
            // Each index adds its own pages to dbPagesList, while the chain itself is only read.
            index.collectPages(dbPagesList);
            head = next;
        }
    }

    public boolean validateAll(com.minetra.util.ReportPrinter pw) {
        ChildIndexNode head = library.getIndexStore();
        // Starts true and becomes false at the first failing index. An empty chain reports true.
        boolean result = true;
        for (; head != null;) {
            final ChildIndexNode next = head.getFirst();
            final AbstractIndex index = head.getSecond();
            // every index is visited, even after a failure
            result = !index.accept(pw) ? false : result;
            head = next;
        }
        return result;
    }

    @Override
    protected LinkedNode<AbstractIndex> getHeadNode() {
        // LinkedNodeList keeps its head in the library's index store, so edits made through the
        // base class are stored on the library.
        return library.getIndexStore();
    }

    @Override
    protected void setHeadNode(LinkedNode<AbstractIndex> node) {
        library.setIndexStore((ChildIndexNode) node);
    }

    @Override
    protected void removeElement(AbstractIndex index) {
        // Removals made through the base list go through removeIndex, so the library's removal
        // check still applies.
        removeIndex(index);
    }

    @Override
    public MinetraIndexIf addMultiPathIndex(String name, String path, MinetraMultiPathIndexConfigurationIf config) {
        MinetraIndexAdderIf adder = library.getIndexAdder();
        adder.addMultiPathIndex(name, path, config);
        adder.doAddIndexes();
        return getIndex(name);
    }

    @Override
    public MinetraExternalIndexConfigurationIf createExternalIndexConfiguration() {
        return new MinetraMultiPathConfiguration();
    }

    public Iterator<AbstractIndex> getFilteredIterator() {
        return Iterators.filter(iterator(), new Predicate<AbstractIndex>() {
            @Override
            public boolean apply(AbstractIndex input) {
                // The filter is applied lazily as the iterator advances, skipping types 0 to 3.
                return isUserIndex(input);
            }
        });
    }

    public boolean hasUserIndexes() {
        for (final AbstractIndex index : this) {
            if (isUserIndex(index))
                return true;
        }
        return false;
    }

    private boolean isUserIndex(AbstractIndex index) {
        // Types 0 to 3, which include library id (1), name (2) and path (3), are not user indexes,
        // and every other type is.
        switch (index.getType()) {
        case 0:
        case 1:
        case 2:
        case 3:
            return false;
        default:
            return true;
        }
    }

    @Override
    public void addFromXml(MinetraDocumentIf definitions) {
        final MinetraIndexAdderIf adder = library.getIndexAdder();
        // All definitions read from the document are built together by one doAddIndexes call.
        adder.addFromXml(definitions);
        adder.doAddIndexes();
    }

    @Override
    public MinetraDocumentIf definitionsToXml() {
        final MinetraDocumentIf doc = getSession().createTemporaryDocument();

        // Add header comment.
        final Comment comment = doc.createComment("Indexes of library '"
                + library.getFullPath().replace("--", "- -")
                + "'" + " of database '"
                + library.getSession().getDatabase().getName().replace("--", "- -")
                + "'");
        // XML comments may not contain "--", so each such pair in the library path and database
        // name is broken up as "- -" above.
        doc.appendChild(comment);

        final MinetraElementIf root = doc.createElement("indexes");
        doc.appendChild(root);

        for (MinetraIndexIf index : this) {
            // Each index supplies its own element through its ElementProvider, and a null element
            // leaves that index out of the output.
            final ElementProvider info = ((MinetraIndex) index).getElementProvider();
            final MinetraElementIf elem = info.elementFor(doc);
            if (elem != null)
                root.appendChild(elem);
        }
        return doc;
    }
}
