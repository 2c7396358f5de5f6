package org.w3c.dom.as;

import org.apache.xerces.xs.XSModel;

/**
 *  The ASModel interface represents the hierarchical model that specifies a 
 * schema definition.
 */
public interface ASModel extends ASObject {
    /** 
     * An internal model is a schema model whose definitions are contained in 
     * the model itself, e.g. a Document data object or an InternalSubset 
     * data object.
     */
    public static final short INTERNAL_SUBSET         = 1;

    /** 
     * An external subset is a schema model whose definitions are referenced 
     * by the model but not on the same entity level, i.e. a DTD or an XML 
     * schema.
     */
    public static final short EXTERNAL_SUBSET         = 2;

    /** 
     * It is possible for a schema to not be used e.g. a lazily populated data 
     * type model.
     */
    public static final short NOT_USED                = 3;

    /**
     *  Whether the underlying model knows if it is associated to a namespace 
     * aware or non-namespace aware object.
     */
    public boolean getNamespaceAware();

    /**
     *  Whether this particular model represents an XML schema.
     */
    public boolean representsXMLSchema();

    /**
     *  The usage for the ASModel: INTERNAL_SUBSET, EXTERNAL_SUBSET or 
     * NOT_USED.
     */
    public short getUsage();

    /**
     *  The location of the model, which may be an actual location or a pointer 
     * to the location.
     */
    public String getLocation();
    /**
     * Counterpart of getLocation. The value may be an actual location or a pointer to one.
     */
    public void setLocation(String location);
    /**
     *  Information relating to the actual schema that may be useful for tools 
     * when reading the model and for caching purposes.
     */
    public String getHint();
    /**
     * Counterpart of getHint. The hint is information for tools reading the model and for caching.
     */
    public void setHint(String hint);

    /**
     *  Whether this model is a container holding other models.
     */
    public boolean getContainer();

    /**
     *  A readonly ASNamedObjectMap of the element declarations.
     */
    public ASNamedObjectMap getElementDecls();

    /**
     *  A readonly ASNamedObjectMap of the attribute declarations.
     */
    public ASNamedObjectMap getAttributeDecls();

    /**
     *  A readonly ASNamedObjectMap of the notation declarations.
     */
    public ASNamedObjectMap getNotationDecls();

    /**
     *  A readonly ASNamedObjectMap of the entity declarations.
     */
    public ASNamedObjectMap getEntityDecls();

    /**
     *  A readonly ASNamedObjectMap of the content model declarations.
     */
    public ASNamedObjectMap getContentModelDecls();

    /**
     *  Adds a model to this model.
     * @param value The model to add.
     */
    public void addASModel(ASModel value);

    /**
     * An ASObjectList that contains the models of this model.
     */
    public ASObjectList getASModels();

    /**
     *  Removes the supplied model from this model.
     * @param targetObject The model to remove.
     */
    public void removeAS(ASModel targetObject);

    /**
     *  Validates the content of the objects contained in this model.
     * @return True if the model is valid; otherwise false.
     */
    public boolean validate();

    /**
     *  Imports an ASObject into this model.
     * @param sourceObject The ASObject object to import.
     */
    public void importASObject(ASObject sourceObject);

    /**
     *  Inserts the <code>value</code> into the model.
     * @param value The data object to insert in this model.
     */
    public void insertASObject(ASObject value);

    /**
     *  Creates an ASElementDecl.
     * @param namespace The namespace URI of the ASElementDecl
     * @param localName The local name of the ASElementDecl
     * @return The new <code>ASElementDecl</code> object.
     */
    public ASElementDecl createASElementDecl(String namespace, 
                                             String localName);

    /**
     *  Creates an ASAttributeDecl.
     * @param namespace The namespace URI of the ASAttributeDecl
     * @param localName The local name of the ASAttributeDecl
     * @return The new <code>ASAttributeDecl</code> object.
     */
    public ASAttributeDecl createASAttributeDecl(String namespace, 
                                                 String localName);

    /**
     *  Creates an ASNotationDecl.
     * @param namespace The namespace URI of the ASNotationDecl
     * @param localName The local name of the ASNotationDecl
     * @param systemId The system identifier
     * @param publicId The public identifier
     * @return The new <code>ASNotationDecl</code> object.
     */
    public ASNotationDecl createASNotationDecl(String namespace, 
                                               String localName, String systemId, String publicId);

    /**
     *  Creates an ASEntityDecl.
     * @param name The name of the ASEntityDecl
     * @return The new <code>ASEntityDecl</code> object.
     */
    public ASEntityDecl createASEntityDecl(String name);

    /**
     *  Creates an ASContentModel.
     * @param namespace The namespace URI of the ASContentModel
     * @param localName The local name of the ASContentModel
     * @param minOccurs The minimum number of occurrences
     * @param maxOccurs The maximum number of occurrences
     * @param contentType The content type
     * @return The new <code>ASContentModel</code> object.
     */
    public ASContentModel createASContentModel(String namespace, 
                                               String localName, int minOccurs, int maxOccurs, short contentType);

    /**
     *  Creates an ASDataType.
     * @param DataType The ASDataType.TYPE data type
     * @return The new <code>ASDataType</code> object.
     */
    public ASDataType createASDataType(short DataType);

    /**
     *  Retrieve an ASElementDecl by uri and name.
     * @param namespace The namespace URI of the ASElementDecl
     * @param localName The local name of the ASElementDecl
     * @return The ASElementDecl or null
     */
    public ASElementDecl getElementDecl(String namespace, String localName);

    /**
     *  Retrieves the ASAttributeDecl by uri and name.
     * @param namespace The namespace URI of the ASAttributeDecl
     * @param localName The local name of the ASAttributeDecl
     * @return The ASAttributeDecl or null
     */
    public ASAttributeDecl getAttributeDecl(String namespace, String localName);

    /**
     *  Retrieves the ASEntityDecl by name.
     * @param name The name of the ASEntityDecl
     * @return The ASEntityDecl or null
     */
    public ASEntityDecl getEntityDecl(String name);

    /**
     *  Retrieves the ASNotationDecl by uri and name.
     * @param namespace The namespace URI of the ASNotationDecl
     * @param localName The local name of the ASNotationDecl
     * @return The ASNotationDecl or null
     */
    public ASNotationDecl getNotationDecl(String namespace, String localName);

    /**
     *  The catalog id of this model.
     */
    public long getCatalogId();

    /**
     *  Gives access to the Xerces XSModel of this model.
     */
    public XSModel getXSModel();

}
