/*
 * Manages a library's live indexes as a persistent linked list whose head is stored on the context
 * library child, and answers lookups by name or by type number. Every add method hands its
 * arguments to the context's index adder, runs doAddIndexes, and then looks the result up again by
 * name in this list. So it returns null if nothing with that name ends up linked. Removal checks
 * with the context first, then unlinks and deletes. Other members walk the list to delete all
 * indexes, mark or check page ownership, select indexes usable in XQuery, and export the
 * definitions as an XML document.
 */
package com.minetra.core.index;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.minetra.core.index.external.MinetraMultiPathConfiguration;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.util.BasicPagesList;
import com.minetra.core.util.ListNode;
import com.minetra.core.util.PersistentList;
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

import org.w3c.dom.Comment;

/**
 * List state lives on the context through getListHead and setListHead, so this class keeps only
 * the context reference.
 */
public final class MinetraIndexList extends PersistentList<BaseIndex2> implements IndexListIf, IndexListView {
	private final DomLibraryChild context;

	public MinetraIndexList(DomLibraryChild context) {
		this.context=context;
	}

	@Override
	public MinetraSessionIf getSession() {
		return context.getSession();
	}
	
	@Override
	public BaseIndex2 getIndex(String name) {
		// The first name match wins; equals is case-sensitive and a null name finds nothing.
		for (IndexListNode head=context.getIndexListHead(); head!=null; head=head.getNext()) {
			BaseIndex2 index = head.getIndex();
			String indexName = index.getName();
			if(indexName.equals(name)) {
				return index;
			}				
		}
		return null;
	}
	
	/**
	 * Package-private: MinetraIndexInConstructionList.moveToIndexList uses it to link an already
	 * built index, with no adder and no name check on this path.
	 */
	void addIndex(BaseIndex2 index) {
		IndexListNode node = IndexListNode.createIndexListNode(context);
		node.setIndex(index);
		addListItem(node);
	}

	/**
	 * <p>
	 * Removes the index indicated by <code>index</code> from the database.
	 * </p>
	 * <p>
	 * After this call you will no longer be able to find pieces of data using the most efficient retrieval method for this index.
	 * The index can no longer be used during searches or as a range constraint.
	 * </p>
	 *
	 * @param index
	 *            The index to remove from the database
	 */
	@Override
	public void removeIndex(MinetraIndexIf index) {
		// The context check comes before anything is cast or unlinked.
		context.checkIndexRemovalAllowed(index);
		BaseIndex2 obj = (BaseIndex2) index;		
		// deleteIndex runs only when removeListItem reports that the index was in the list.
		if(removeListItem(obj)) {
			obj.deleteIndex();
		}
	}

	/**
	 * Returns the first index of the given type, or null; the accessors below use 3 for the id
	 * attribute index, 1 for the library id index and 2 for the library name index.
	 */
	public BaseIndex2 getIndex(int type) {
		for (IndexListNode head=context.getIndexListHead(); head!=null; head=head.getNext()) {
			BaseIndex2 index = head.getIndex();
			if(index.getType()==type) {
				return index;
			}				
		}
		return null;
	}
	
	public BaseIndex2 getIdAttributeIndex() {
		return getIndex(3);
	}
	
	/**
	 * MinetraLibraryIdIndex.getType returns 1, which is what makes this cast hold.
	 */
	public LibraryIdIndex getLibraryIdIndex() {
		return (LibraryIdIndex)getIndex(1);
	}
	
	public LibraryNameIndex getLibraryNameIndex() {
		// The cast relies on type 2 being reported only by a LibraryNameIndex; a null lookup casts
		// to null.
		return (LibraryNameIndex)getIndex(2);
	}
	
	public ElementNameIndex getElementNameIndex() {
		// Uses the inherited iterator and accepts type 5 or 6; the cast needs both kinds to be
		// ElementNameIndex instances.
		for (Iterator<? extends MinetraIndexIf> i = iterator(); i.hasNext();) {
			MinetraIndexIf index = i.next();
			int indextype = index.getType();
			if(indextype == 5
			|| indextype == 6) {
				return (ElementNameIndex)index; // regular or remote element name index
			}
		}
		return null;
	}
	
	void checkMultipleIndex(int type) {
		// With no index of that type, nothing is thrown; when one exists, the list is walked a
		// second time to build the message.
		if(getIndex(type)!=null) {
			throw new MinetraException(MinetraException.INDEX_ALREADY_EXISTS, getIndex(type).toString());
		}
	}

	static void checkName(String name, MinetraIndexListIf indexList, MinetraIndexInConstructionListIf listConstr) {
		// Null and empty names are rejected before any lookup.
		Assert.paramNotNull(name, "name");
		Assert.paramNotEmpty(name, "name");
		// A name taken in the live list, or in the construction list when one is given, is
		// refused, so names stay unique across both lists.
		if (indexList.getIndex(name) != null) {
			throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
		}
		if (listConstr != null && listConstr.getIndex(name) != null) {
			throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, "Name already exists in the MinetraIndexInConstructionListIf: " + name);
		}
	}

	
	//Docs in MinetraIndexListIf
	@Override
	@Deprecated
	public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name) {
		// Delegates with options 0.
		return addNodeFilterIndex(nodeFilter, name, 0);
	}
	
	//Docs in MinetraIndexListIf
	@Override
	@Deprecated
	public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name, int options) {
		// The adder call comes before doAddIndexes and the name lookup after it; the cast assumes
		// the created index implements MinetraCCIndexIf, and a null lookup casts to null.
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addNodeFilterIndex(nodeFilter, name, options);
		adder.doAddIndexes();
		return (MinetraCCIndexIf)getIndex(name);
	}

	//Docs in MinetraIndexListIf
	@Override
	public MinetraIndexIf addIdAttributeIndex(String name) {
		return addIdAttributeIndex(name, 0);
	}

	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addIdAttributeIndex(String name, int options) {
		// Same sequence as every add below: adder call, then doAddIndexes, then a lookup by name
		// that returns null if no index of that name is in the list by then.
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addIdAttributeIndex(name, options);
		adder.doAddIndexes();
		return getIndex(name);
	}
	
	//Docs in MinetraIndexListIf
	@Override
	public MinetraIndexIf addLibraryIdIndex(String name) {
		return addLibraryIdIndex(name, 0);
	}

	//Docs in MinetraIndexListIf
	@Override
	public MinetraIndexIf addLibraryIdIndex(String name, int options) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addLibraryIdIndex(name, options);
		adder.doAddIndexes();
		return getIndex(name);
	}

	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addLibraryNameIndex(String name) {
		return addLibraryNameIndex(name, 0);
	}
	
	@Override
	public MinetraIndexIf addLibraryNameIndex(String name, int options) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addLibraryNameIndex(name, options);
		adder.doAddIndexes();
		return getIndex(name);
	}

	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addValueIndex(final String name, final String elementURI, final String elementName, String attributeURI, String attributeName) {
		return addValueIndex(name, elementURI, elementName, attributeURI, attributeName, 0);
	}

	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addValueIndex(final String name, final String elementURI, final String elementName, String attributeURI, String attributeName, int options) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addValueIndex(name, elementURI, elementName, attributeURI, attributeName, options);
		adder.doAddIndexes();
		return getIndex(name);
	}

	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addElementNameIndex(String name) {
		// Passes null names and options 0 to the four-argument form.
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

	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addElementNameIndex(String name, String[] names, int options) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addElementNameIndex(name, names, options);
		adder.doAddIndexes();
		return getIndex(name);
	}
	
	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addFullTextIndex(final String name, final String elementURI, final String elementName, String attributeURI, String attributeName, String analyzerClassName, int options) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addFullTextIndex(name, elementURI, elementName, attributeURI, attributeName, analyzerClassName, options);
		adder.doAddIndexes();
		return getIndex(name);
	}
	
	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addMetadataValueIndex(final String name, final String keyName, int options) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addMetadataValueIndex(name, keyName, options);
		adder.doAddIndexes();
		return getIndex(name);
	}
	
	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addMetadataFullTextIndex(String name, String keyName, String analyzerClassName, int options) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addMetadataFullTextIndex(name, keyName, analyzerClassName, options);
		adder.doAddIndexes();
		return getIndex(name);
	}
	
	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addPathValueIndex(final String name, final String path, final int options) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addPathValueIndex(name, path, options);
		adder.doAddIndexes();
		return getIndex(name);
	}

	public void deleteIndexList() {
		// Reads next before deleting each node, then deletes the node and its index.
		for (IndexListNode head=context.getIndexListHead(); head!=null; ) {
			IndexListNode next = head.getNext();
			BaseIndex2 index = head.getIndex();
			head.deletePersistentObject();
			index.deleteIndex();
			head=next;
		}		
	}
	
	public void markIndexListPagesList(BasicPagesList dbPagesList) {
		// Each index adds its pages to dbPagesList; nothing is unlinked during this walk.
		for (IndexListNode head=context.getIndexListHead(); head!=null; ) {
			IndexListNode next = head.getNext();
			BaseIndex2 index = head.getIndex();
			index.markIndexPagesList(dbPagesList);
			head=next;
		}				
	}
	
	public boolean checkIndexListPagesOwner(ReportPrinter pw) {
		boolean result = true;
		for (IndexListNode head=context.getIndexListHead(); head!=null; ) {
			IndexListNode next = head.getNext();
			BaseIndex2 index = head.getIndex();
			// Every index is checked even after a failure, so all of them report to pw; result
			// turns false on the first failure and stays false. Example: checks giving true,
			// false, true return false.
			result = index.checkIndexPagesOwner(pw) ? result : false;
			head=next;
		}				
		return result;
	}

	@Override
	protected ListNode<BaseIndex2> getListHead() {
		return context.getIndexListHead();
	}
	
	@Override
	protected void setListHead(ListNode<BaseIndex2> node) {
		// The cast holds because this class creates its nodes in addIndex as IndexListNode.
		context.setIndexListHead( (IndexListNode) node);
	}

	@Override
	protected void removeListObject(BaseIndex2 index) {
		// Removal requested by the inherited list code goes through removeIndex, so the context
		// check and deleteIndex apply.
		removeIndex(index);		
	}
	
	//Docs in MinetraIndexListIf	
	@Override
	public MinetraIndexIf addMultiPathIndex(String name, String path, MinetraMultiPathIndexConfigurationIf config) {
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addMultiPathIndex(name, path, config);
		adder.doAddIndexes();
		return getIndex(name);
	}

	//Docs in MinetraIndexListIf
	@Override
	public MinetraExternalIndexConfigurationIf createExternalIndexConfiguration() {
		// Each call returns a new configuration object that this list does not keep.
		return new MinetraMultiPathConfiguration();
	}
	
	public Iterator<BaseIndex2> entryIterator() {
		// Guava's filter is lazy: each index is tested as the iterator advances, and those
		// rejected by isIndexUsableInXQuery are skipped.
		return Iterators.filter(iterator(), new Predicate<BaseIndex2>() {
			@Override
			public boolean apply(BaseIndex2 input) {
				return isIndexUsableInXQuery(input);
			}
		});
	}

    public boolean hasXQueryUsableIndexes() {
        // Stops at the first usable index; an empty list returns false.
        for (BaseIndex2 index : this) {
            if (isIndexUsableInXQuery(index)) {
                return true;
            }
        }
        return false;
    }

	static boolean isIndexUsableInXQuery(MinetraIndexIf index) {
		// The four listed special types return false; any type not listed returns true.
		switch(index.getType()) {
         case MinetraIndexIf.NODE_FILTER_INDEX:
         case MinetraIndexIf.LIBRARY_ID_INDEX:
         case MinetraIndexIf.LIBRARY_NAME_INDEX:
         case MinetraIndexIf.ID_ATTRIBUTE_INDEX: // special index types, excluded from xquery options
            return false;
         default: // all other index types can be used in XQuery
            return true;
         }
	}

	@Override
	public void addFromXml(MinetraDocumentIf definitions) {
		// The adder reads the definitions document, and one doAddIndexes call applies them.
		MinetraIndexAdderIf adder = context.getIndexAdder();
		adder.addFromXml(definitions);
		adder.doAddIndexes();
	}

	@Override
	public MinetraDocumentIf definitionsToXml() {
		MinetraDocumentIf doc = getSession().createTemporaryDocument();
		// Double hyphens in the library path and the database name become "- -" because XML
		// comments may not contain "--"; for example, a path a--b is written as a- -b.
		Comment comment = doc.createComment("Indexes of library '"+ context.getFullPath().replace("--", "- -")+"' of database '"+context.getSession().getDatabase().getName().replace("--", "- -")+"'");
		doc.appendChild(comment);
		// The root element "indexes" comes after the comment, and each exported index adds one
		// child element.
		MinetraElementIf root = doc.createElement("indexes");
		doc.appendChild(root);
		for (MinetraIndexIf index : this) {
			// Every entry is cast to MinetraIndex to get its ElementResolver; an index whose
			// resolver returns null is left out of the document.
			ElementResolver info = ((MinetraIndex)index).getElementResolver();
			MinetraElementIf elem = info.toElement(doc);
			if(elem!=null)
				root.appendChild(elem);
		}
		return doc;
	}

}
