package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ListIterator;

/**
 * The mechanism for maintaining indexes for databases and libraries.
 *
 * @see com.minetra.index.interfaces.MinetraIndexKeyIteratorIf
 */
public interface MinetraIndexListIf extends MinetraObjectIf {
	/**
	 * <p>Returns the index with the specified name if it exists, may return null if the index does not exist.
	 *
	 * @param indexName
	 * @return Return an index with this name
	 */
	MinetraIndexIf getIndex(String indexName);

	/**
	 * Returns an iterator over the collection.
	 *
	 * @return an iterator over the collection.
	 */
	IterableIterator<? extends MinetraIndexIf> iterator();

	/**
	 * <p>Returns a list iterator of the actual indexes within this index list.
	 *
	 * @return a list iterator of the actual indexes within this index list.
	 */
	ListIterator<? extends MinetraIndexIf> listIterator();

	/**
	 * <p>Add an index that is based on a Java class implementing the NodeFilter interface.
	 *
	 * @param indexName         the unique name for this index
	 * @param nodeFilterClassName the name of the class implementing the NodeFilter interface
	 * @return the newly created index
	 * @deprecated
	 */
	@Deprecated
	MinetraCCIndexIf addNodeFilterIndex(String indexName, String nodeFilterClassName);

	/**
	 * <p>Add an index that is based on a Java class implementing the NodeFilter interface.
	 *
	 * @param indexName         the unique name for this index
	 * @param nodeFilterClassName the name of the class implementing the NodeFilter interface
	 * @param indexOptions        the index options
	 * @return the newly created index
	 * @see com.minetra.index.interfaces.MinetraIndexIf
	 * @deprecated
	 */
	@Deprecated
	MinetraCCIndexIf addNodeFilterIndex(String indexName, String nodeFilterClassName, int indexOptions);

	/**
	 * <p>Add an index of ID attribute values.
	 *
	 * @param indexName the unique name for this index
	 * @return the newly created index
	 */
	MinetraIndexIf addIdAttributeIndex(String indexName);

	/**
	 * <p>Add an index of ID attribute values.
	 *
	 * @param indexName the unique name for this index
	 * @param indexOptions the index options
	 * @return the newly created index
	 * @see com.minetra.index.interfaces.MinetraIndexIf
	 */
	MinetraIndexIf addIdAttributeIndex(String indexName, int indexOptions);

	/**
	 * <p>Add an index of attribute or element values.
	 *
	 * @param indexName       the unique name for this index
	 * @param nsUri           the namespace URI of the element, or null if no namespace is used
	 * @param elementName     the name of the element
	 * @param attributeNsUri  the namespace URI of the attribute, or null if no namespace is used
	 * @param attributeName   the name of the attribute
	 * @return the newly created index
	 */
	MinetraIndexIf addValueIndex(String indexName, String nsUri, String elementName, String attributeNsUri, String attributeName);

	/**
	 * <p>Add an index of attribute or element values.
	 *
	 * @param indexName       the unique name for this index
	 * @param nsUri           the namespace URI of the element, or null if no namespace is used
	 * @param elementName     the name of the element
	 * @param attributeNsUri  the namespace URI of the attribute, or null if no namespace is used
	 * @param attributeName   the name of the attribute
	 * @param indexOptions    the index options
	 * @return the newly created index
	 * @see com.minetra.index.interfaces.MinetraIndexIf
	 */
	MinetraIndexIf addValueIndex(String indexName, String nsUri, String elementName, String attributeNsUri, String attributeName, int indexOptions);

	/**
	 * <p>Add a full text index.
	 *
	 * @param indexName      the unique name for this index
	 * @param nsUri   the namespace URI of the element, or null if no namespace is used
	 * @param elementName  the name of the element
	 * @param attributeNsUri  the namespace URI of the attribute, or null if no namespace is used
	 * @param attributeName  the name of the attribute
	 * @param analyzerClassName  the name of the analyzer class
	 * @param indexOptions  the options to be used when building index
	 * @return the newly created index
	 * @see com.minetra.index.interfaces.MinetraIndexIf
	 */
	MinetraIndexIf addFullTextIndex(String indexName, String nsUri, String elementName, String attributeNsUri, String attributeName, String analyzerClassName, int indexOptions);

	/**
	 * <p>Add an index of element names.
	 *
	 * @param indexName the unique name for this index
	 * @return the newly created index
	 */
	MinetraIndexIf addElementNameIndex(String indexName);

	/**
	 * <p>Add an index of element names.
	 *
	 * @param indexName the unique name for this index
	 * @param indexOptions the options to be used when building index
	 * @return the newly created index
	 */
	MinetraIndexIf addElementNameIndex(String indexName, int indexOptions);

	/**
	 * <p>Add an index of the selected element names.
	 *
	 * @param indexName the unique name for this index
	 * @param selectedElementNames the names of the elements
	 * @return the newly created index
	 */
	MinetraIndexIf addElementNameIndex(String indexName, String[] selectedElementNames);

	/**
	 * <p>Add an index of the selected element names.
	 *
	 * @param indexName the unique name for this index
	 * @param selectedElementNames the names of the elements
	 * @param indexOptions the options to be used when building index
	 * @return the newly created index
	 */
	MinetraIndexIf addElementNameIndex(String indexName, String[] selectedElementNames, int indexOptions);

	/**
	 * <p>Add an index of library names.
	 *
	 * @param indexName the unique name for this index
	 * @return the newly created index
	 */
	MinetraIndexIf addLibraryNameIndex(String indexName);

	/**
	 * <p>Add an index of library names.
	 *
	 * @param indexName the unique name for this index
	 * @param indexOptions the options to be used when building index
	 * @return the newly created index
	 */
	MinetraIndexIf addLibraryNameIndex(String indexName, int indexOptions);

	/**
	 * <p>Add an index of library ids.
	 *
	 * @param indexName the unique name for this index
	 * @return the newly created index
	 */
	MinetraIndexIf addLibraryIdIndex(String indexName);

	/**
	 * <p>Add an index of library ids.
	 *
	 * @param indexName the unique name for this index
	 * @param indexOptions the options to be used when building index
	 * @return the newly created index
	 */
	MinetraIndexIf addLibraryIdIndex(String indexName, int indexOptions);
	
	/**
	 * <p>Add an index of the values of a metadata key.
     *
	 * @param indexName the unique name for this index
	 * @param metadataKeyName the metadata key to be used for this index
	 * @param indexOptions the options to be used when building index
	 * @return the newly created index
	 */
	MinetraIndexIf addMetadataValueIndex(String indexName, String metadataKeyName, int indexOptions);

	/**
	 * <p>Add a full text index of the values of a metadata key.
     *
	 * @param indexName the unique name for this index
	 * @param metadataKeyName the metadata key to be used for this index
	 * @param analyzerClassName the name of the analyzer class
	 * @param indexOptions the options to be used when building index
	 * @return the newly created index
	 */
	MinetraIndexIf addMetadataFullTextIndex(String indexName, String metadataKeyName, String analyzerClassName, int indexOptions);
	
	/**
	 * <p>Add a Path Value index over a collection of XML documents.</p>
	 *
	 * @param indexName the unique name for this index
	 * @param path the path that should be indexed
	 * @param indexOptions the options to be used when building index
	 * @return the newly created index
	 */
	public MinetraIndexIf addPathValueIndex(String indexName, String path, int indexOptions);

	/**
	 * <p>This method adds a multi path index to the shared library or database.
	 *
	 * @param indexName The name of the index to be created.
	 * @param multiPathRootPath The path of the root node under which all the nodes should be indexed.
	 * @param parameters The index configuration.
	 * @return the newly created index
	 */
	MinetraIndexIf addMultiPathIndex(String indexName, String multiPathRootPath, MinetraMultiPathIndexConfigurationIf parameters);

	/**
	 * <p>Creates an instance of configuration for external indexes.
	 * @return a new MinetraExternalIndexConfigurationIf instance
	 */
	MinetraExternalIndexConfigurationIf createExternalIndexConfiguration();

	/**
	 * <p>Remove the specified index from the list of indexes.</p>
	 *
	 * @param indexName
	 * @see com.minetra.index.interfaces.MinetraIndexIf
	 */
	void removeIndex(MinetraIndexIf indexName);

	/**
	 * <p>Returns the number of indexes.</p>
	 *
	 * @return number of indexes
	 */
	int size();

	/**
	 * <p>Add indexes from an minetra:index-definitions XML document.</p>
	 *
	 * @param xml The XML structure holding the index configuration.
	 */
	void addFromXml(MinetraDocumentIf xml);

	/**
	 * <p>Return definitions of all indexes in an minetra:index-definitions XML document.
	 *
	 * @return minetra:index-definitions XML document
	 */
	MinetraDocumentIf definitionsToXml();

}
