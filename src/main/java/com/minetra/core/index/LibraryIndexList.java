/*
 * Keeps a persistent singly linked chain of index leaf nodes whose head is stored on the owning
 * library child, so the list object holds no nodes of its own. The getHead and setHead overrides
 * connect the NodeList2 base class to that stored head, and the hand-written walks in this file
 * also start from owner.getIndexHead(). Every add method queues a definition on the owner's index
 * adder, runs doAddIndexes, and then finds the result by name in this chain. Removal detaches the
 * index from its owner before unlinking and deleting it. The remaining methods delete, load pages
 * for, verify or export all listed indexes as an XML definitions document.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.minetra.core.StoredObject;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.ListNode;
import com.minetra.core.util.NodeList2;
import com.minetra.dom.DomLibraryChild;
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
import com.minetra.util.ReportPrinter;

import java.util.Iterator;
import java.util.ListIterator;

import org.w3c.dom.Comment;

/**
 * Persistent linked list of the indexes listed on an indexed node; the head is stored on the
 * owner.
 */
public final class LibraryIndexList extends NodeList2<BaseIndex2> implements IndexListView {

    /**
     * All list state lives on the owner, so two instances built on the same owner walk the same
     * chain.
     */
    public LibraryIndexList(DomLibraryChild context) {
        owner = context;
    }

    @Override
    public MinetraSessionIf getSession() {
        return owner.getSession();
    }

    public BaseIndex2 findIndexByName(String name) {
        // The walk starts at the owner's stored head and stops at the first name match, so the
        // earliest of any same-named indexes wins. An empty chain returns null.
        for (IndexLeafNode iNode = owner.getIndexHead(); iNode != null; iNode = iNode.getNext()) {
            BaseIndex2 val = iNode.getIndex();
            String val_name = val.getName();
            if (val_name.equals(name)) {
                return val;
            }
        }
        return null;
    }

    /**
     * No name or type checks are made here; callers such as commitIndex make them before adding.
     */
    void addIndex(BaseIndex2 index) {
        // A new persistent leaf node is created for the owner and linked in through the base
        // class, which reaches the head only through getHead and setHead.
        IndexLeafNode iNode = IndexLeafNode.create(owner);
        iNode.setIndex(index);
        addNode(iNode);
    }

    @Override
    public void removeIndex(MinetraIndexIf index) {
        owner.removeFromOwner(index);
        BaseIndex2 obj = (BaseIndex2) index;
        // The index is detached from its owner first. It is deleted only if it was actually in
        // this list, so a second removal deletes nothing.
        if (removeObject(obj)) {
            obj.deleteIndex();
        }
    }

    public BaseIndex2 findIndexByType(int type) {
        // The first index of the given type in chain order is returned, or null when none is
        // listed.
        for (IndexLeafNode iNode = owner.getIndexHead(); iNode != null; iNode = iNode.getNext()) {
            BaseIndex2 val = iNode.getIndex();
            if (val.getType() == type) {
                return val;
            }
        }
        return null;
    }

    public BaseIndex2 findIdIndex() {
        // Type 3 is looked up, and the result is returned without a cast.
        return findIndexByType(3);
    }

    public LibraryIdIndex findTypeOneIndex() {
        // A null result passes the cast. A type-1 index of another class throws
        // ClassCastException.
        return (LibraryIdIndex) findIndexByType(1);
    }

    public LibraryNameIndex findTypeTwoIndex() {
        // As above for type 2: null passes the cast, and any other class throws
        // ClassCastException.
        return (LibraryNameIndex) findIndexByType(2);
    }

    @Override
    public ElementNameIndex getKeyInfo() {
        // Returns the first index of either element-name type, 5 or 6.
        for (Iterator<? extends MinetraIndexIf> i = iterator(); i.hasNext();) {
            MinetraIndexIf index = i.next();
            int indextype = index.getType();
            if (indextype == 5 || indextype == 6) {
                return (ElementNameIndex) index;
            }

        }
        return null;
    }

    /**
     * Throws MinetraException code 1808 when an index of this type is already listed. The chain is
     * walked a second time to build the message.
     */
    void assertNoIndexOfType(int type) {
        if (findIndexByType(type) != null) {
            // The exception text describes the index that already exists.
            throw new MinetraException(1808, findIndexByType(type).toString());
        }
    }

    static void checkNameAvailable(String name, MinetraIndexListIf indexList, MinetraIndexInConstructionListIf listConstr) {
        // A null or empty name is rejected. A null construction list skips the second lookup.
        Assert.paramNotNull(name, "name");
        Assert.paramNotEmpty(name, "name");
        // Code 106 marks a clash in the stored list. A clash in the construction list uses the
        // same code with a longer message.
        if (indexList.getIndex(name) != null) {
            throw new MinetraException(106, name);
        }

        if (listConstr != null) {
            if (listConstr.getIndex(name) != null) {
                throw new MinetraException(106, "Name already exists in the MinetraIndexInConstructionListIf: " 
                        + name);
            }
        }
    }

    @Deprecated
    @Override
    public MinetraCCIndexIf addNodeFilterIndex(String nodeTest, String name) {
        // Delegates with flags 0.
        return addNodeFilterIndex(nodeTest, name, 0);
    }

    @Deprecated
    @Override
    public MinetraCCIndexIf addNodeFilterIndex(String nodeTest, String name, int flags) {
        // Same queue, run and look-up sequence as addIdAttributeIndex. The result is cast to
        // MinetraCCIndexIf, and a null lookup passes the cast.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addNodeFilterIndex(nodeTest, name, flags);
        adder.doAddIndexes();

        return (MinetraCCIndexIf) findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addIdAttributeIndex(String name) {
        return addIdAttributeIndex(name, 0);
    }

    @Override
    public MinetraIndexIf addIdAttributeIndex(String name, int flags) {
        // The adder builds and stores the index, and the result is then looked up by name in this
        // list.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addIdAttributeIndex(name, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(String name) {
        return addLibraryIdIndex(name, 0);
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(String name, int flags) {
        // Same sequence as addIdAttributeIndex. If nothing is stored under this name, the lookup
        // yields null.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addLibraryIdIndex(name, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addLibraryNameIndex(String name) {
        return addLibraryNameIndex(name, 0);
    }

    @Override
    public MinetraIndexIf addLibraryNameIndex(String name, int flags) {
        // Same sequence as addIdAttributeIndex, ending in a first-match lookup by name.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addLibraryNameIndex(name, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addValueIndex(String name, String namespace, String element, String attrNS, String attrib) {
        return addValueIndex(name, namespace, element, attrNS, attrib, 0);
    }

    @Override
    public MinetraIndexIf addValueIndex(String name, String namespace, String element, String attrNS, String attrib, int flags) {
        // Both namespace arguments and both local names are passed to the adder unchanged, with
        // the given flags.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addValueIndex(name, namespace, element, attrNS, attrib, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addElementNameIndex(String name) {
        // Delegates with a null element-name array and flags 0.
        return addElementNameIndex(name, null, 0);
    }

    @Override
    public MinetraIndexIf addElementNameIndex(String name, int flags) {
        return addElementNameIndex(name, null, flags);
    }

    @Override
    public MinetraIndexIf addElementNameIndex(String name, String[] elementNames) {
        return addElementNameIndex(name, elementNames, 0);
    }

    @Override
    public MinetraIndexIf addElementNameIndex(String name, String[] elementNames, int flags) {
        // Every element-name overload ends here. The array, possibly null, goes to the adder as
        // given.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addElementNameIndex(name, elementNames, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addFullTextIndex(String name, String ns, String elementname, String attrns, String attrname, String analyzerclass, int flags) {
        // Same sequence as addIdAttributeIndex. The analyzer class name is passed through
        // unchanged.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addFullTextIndex(name, ns, elementname, attrns, attrname, analyzerclass, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addMetadataValueIndex(String name, String key, int flags) {
        // Same sequence as addIdAttributeIndex, keyed by the metadata key.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addMetadataValueIndex(name, key, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addMetadataFullTextIndex(String name, String key, String analyzerClass, int flags) {
        // Same sequence as addIdAttributeIndex, with a metadata key and an analyzer class.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addMetadataFullTextIndex(name, key, analyzerClass, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraIndexIf addPathValueIndex(String name, String path, int flags) {
        // Same sequence as addIdAttributeIndex, with the path string passed through unchanged.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addPathValueIndex(name, path, flags);
        adder.doAddIndexes();
        return findIndexByName(name);
    }
    
    /**
     * Unlike removeIndex, this neither calls removeFromOwner nor goes through removeObject. Each
     * leaf node is deleted, and then its index, in chain order.
     */
    public void deleteAll() {
        IndexLeafNode iNode = owner.getIndexHead();
        while (iNode != null) {
            // The next link is read before the current node is deleted.
            IndexLeafNode next = iNode.getNext();
            BaseIndex2 val = iNode.getIndex();
            iNode.deletePersistentObject();
            val.deleteIndex();
            iNode = next;
        }
    }

    /**
     * Each index loads its pages from the shared pages list, one after another in chain order.
     */
    public void propagatePages(BasicPagesList dbPagesList) {
        IndexLeafNode iNode = owner.getIndexHead();
        while (iNode != null) {
            IndexLeafNode next = iNode.getNext();
            BaseIndex2 val = iNode.getIndex();
            val.loadPages(dbPagesList);
            iNode = next;
        }
    }

    /**
     * An empty chain returns true, since nothing clears the initial value.
     */
    public boolean verifyAll(ReportPrinter reportPrinter) {
        boolean result = true;
        IndexLeafNode iNode = owner.getIndexHead();
        while (iNode != null) {
            IndexLeafNode next = iNode.getNext();
            BaseIndex2 val = iNode.getIndex();
            // &= keeps visiting after a failure, so every index reports. With three indexes where
            // the second fails, the result is false and the third is still checked.
            result &= val.matches(reportPrinter);
            iNode = next;
        }
        return result;
    }

    @Override
    protected ListNode<BaseIndex2> getHead() {
        return owner.getIndexHead();
    }

    @Override
    protected void setHead(ListNode node) {
        // Class.cast lets null through and throws ClassCastException for any node that is not an
        // IndexLeafNode.
        owner.setHead(IndexLeafNode.class.cast(node));
    }

    protected void removeFromList(BaseIndex2 index) {
        // Removal requested by the base class goes through removeIndex, so the index is also
        // detached from its owner and deleted.
        removeIndex(index);
    }
    
    @Override
    public MinetraIndexIf addMultiPathIndex(String name, String xmlPath, MinetraMultiPathIndexConfigurationIf conf) {
        // The configuration object is passed to the adder as given. The result is then found by
        // name like the other add methods.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addMultiPathIndex(name, xmlPath, conf);
        adder.doAddIndexes();
        return findIndexByName(name);
    }

    @Override
    public MinetraExternalIndexConfigurationIf createExternalIndexConfiguration() {
        // Each call returns a new configuration object. Nothing is added to this list.
        return new MinetraMultiPathConfiguration();
    }

    @Override
    public Iterator<BaseIndex2> entryIterator() {
        // Lazily skips indexes of types 0 to 3.
        return Iterators.filter(this.iterator(), new Predicate<BaseIndex2>() {
            @Override
            public boolean apply(BaseIndex2 input) {
                return LibraryIndexList.isExtendedType(input);
            }
        });
    }

    @Override
    public boolean hasDuplicates() {
        // True as soon as any index of an extended type is listed.
        for (BaseIndex2 index : this) {
            if (isExtendedType(index)) {
                return true;
            }
        }
        // An empty list, or one holding only types 0 to 3, gives false.
        return false;
    }

    public static boolean isExtendedType(MinetraIndexIf index) {
        // Types 0 to 3 are the only non-extended ones. Any other value, negative ones included,
        // counts as extended.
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
        // No name is known here, so nothing is looked up afterwards. The caller has to query the
        // list to see what was added.
        MinetraIndexAdderIf adder = owner.getIndexAdder();
        adder.addFromXml(definitions);
        adder.doAddIndexes();
    }

    @Override
    public MinetraDocumentIf definitionsToXml() {
        // The document comes from the session as a temporary document and is filled from scratch
        // on each call.
        MinetraDocumentIf doc = getSession().createTemporaryDocument();
        // XML comments may not contain "--". For example, "a--b" is written as "a- -b".
        Comment excerpt = doc.createComment("Indexes of library '" + owner.getFullPath().replace("--", "- -") 
                + "' of database '" + owner.getSession().getDatabase().getName().replace("--", "- -") + "'");
        doc.appendChild(excerpt);

        // The root is appended after the comment, so the comment comes before the indexes element
        // in document order.
        MinetraElementIf root = doc.createElement("indexes");
        doc.appendChild(root);
        for (MinetraIndexIf index : this) {
            // Every entry is assumed to be an MinetraIndex. Indexes whose resolver gives no element
            // are left out of the document.
            ElementResolver info = ((MinetraIndex) index).getElementResolver();
            MinetraElementIf elem = info.toElement(doc);
            if (elem != null) {
                root.appendChild(elem);
            }
        }
        return doc;
    }

    /**
     * Final and set once. Every traversal, head read and adder call goes through this owner.
     */
    private final DomLibraryChild owner;

    @Override
    protected void removeNode(StoredObject object) {
        // The stored object is cast to BaseIndex2 and then removed through removeFromList. An
        // object of another class throws ClassCastException.
        removeFromList(BaseIndex2.class.cast(object));
    }

    @Override
    public ListIterator listIterator() {
        // Returns the base class's iterator as a raw ListIterator.
        return super.newIterator();
    }

    @Override
    public MinetraIndexIf getIndex(String name) {
        // Name lookups through the list interface, including the one made by checkNameAvailable
        // when it is given this list, use the same first-match walk.
        return findIndexByName(name);
    }

}
