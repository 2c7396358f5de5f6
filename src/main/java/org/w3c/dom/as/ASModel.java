package org.w3c.dom.as;

import com.minetra.util.interfaces.IterableIterator;

import org.apache.xerces.xs.XSModel;

public interface ASModel extends ASObject
{
    /**
     * Values returned by getUsage for internal subset, external subset, or not used.
     */
    public static final short INTERNAL_SUBSET = 1;
    public static final short EXTERNAL_SUBSET = 2;
    public static final short NOT_USED = 3;

    public boolean getNamespaceAware();

    // Is this ASModel a XMLSchema schema?
    public boolean representsXMLSchema();

    // target namespace of the schema (null if it has none)
    public String getNamespaceURI();

    // How the AS is used (one of the subset constants above)
    public short getUsage();

    // uri of schema location
    public String getLocation();
    public void setLocation(String location);

    public String getHint();
    public void setHint(String hint);

    public boolean getContainer();

    /**
     * These maps look items up by name alone. To match a namespace as well, use getElementDecl or
     * getAttributeDecl.
     */
    public ASNamedObjectMap getElementDecls();
    public ASNamedObjectMap getAttributeDecls();

    public ASNamedObjectMap getNotationDecls();
    public ASNamedObjectMap getEntityDecls();
    public ASNamedObjectMap getContentModelDecls();

    // Add and remove nested ASModels of this AS.
    public void addASModel(ASModel schema);
    public ASObjectList getASModels();
    public void removeAS(ASModel schema);

    // Test if this AS is valid.
    public boolean validate();

    public void importASObject(ASObject objToImport);
    public void insertASObject(ASObject obj);

    // Factory methods 
    public ASElementDecl createASElementDecl(String namespace,
                                         String name);

    public ASAttributeDecl createASAttributeDecl(String namespace,
                                          String name);

    /**
     * A notation declaration takes no namespace, only a name and its public and system
     * identifiers.
     */
    public ASNotationDecl createASNotationDecl(String name,
                                               String publicId,
                                               String systemId,
                                               String notationName);

    /**
     * Entity declarations are created from a name alone, without a namespace.
     */
    public ASEntityDecl createASEntityDecl(String name);

    /**
     * repetitionMin and repetitionMax bound how often the content model may occur.
     */
    public ASContentModel createASContentModel(String namespace, 
                                               String type,
                                               int repetitionMin,
                                               int repetitionMax,
                                               short model);

    public ASDataType createASDataType(short type);

    // Lookup methods for declarations.
    public ASElementDecl getElementDecl(String namespace, String name);
    public ASAttributeDecl getAttributeDecl(String namespace, String name);
    public ASEntityDecl getEntityDecl(String name);
    public ASNotationDecl getNotationDecl(String namespace, String name);

    public long getCatalogId();

    // Methods dealing with associated Apache XSModel
    public XSModel getXSModel();

    // Returns an iterator over the AS objects of this AS
    public IterableIterator<ASObject> getASObjects();
}
