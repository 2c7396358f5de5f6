package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * Accesses a catalog of abstract schema models (DTDs and XML Schemas).
 *
 * Catalogs exist at the database level and on the level of individual
 * libraries. This interface supports methods to perform the following
 * operations:
 * <ul>
 *   <li>Add models to the catalog and remove them from it</li>
 *   <li>Test a catalog for the existence of particular models,
 *   and obtain lists of the IDs of models contained within a
 *   catalog</li>
 *   <li>Fetch particular models from the catalog</li>
 * </ul>
 */
public interface MinetraCatalogIf extends MinetraObjectIf, DOMImplementationLS {

    /**
     * Sets a public ID for the specified ASModel.
     * @param publicId The public ID of the ASModel.
     * @param model The ASModel for which the public ID is specified.
     */
    void setPublicId( String publicId, ASModel model );

    /**
     * Sets a system ID for the specified ASModel.
     * @param systemId The system ID of the ASModel.
     * @param model The ASModel for which the system ID is specified.
     */
    void setSystemId( String systemId, ASModel model );

    /**
     * Sets a schema ID for the specified ASModel.
     * @param schemaId The schema ID of the ASModel.
     * @param model The ASModel for which the schema ID is specified.
     */
    void setSchemaId( String schemaId, ASModel model );

    /**
     * Tests whether the public ID exists in this catalog.
     * @param publicId The public ID to check.
     * @return <code>true</code> if the public ID exists in this catalog.
     * @deprecated use idExists(id,..);
     */
    @Deprecated
    boolean publicIdExists( String publicId );

    /**
     * Tests whether the public ID exists in this catalog
     * and optionally in the local catalogs.
     * @param publicId The public ID to check.
     * @param considerLocal Whether the local catalogs are to be considered as well.
     * @return <code>true</code> if the public ID exists in this catalog.
     * @deprecated use idExists(id,..);
     */
    @Deprecated
    boolean publicIdExists( String publicId, boolean considerLocal );

    /**
     * Tests whether the ID exists in this catalog
     * and optionally in the local catalogs.
     * @param id The ID (public ID/system ID/schema ID) to check.
     * @param considerLocal Whether the local catalogs are to be considered as well.
     * @return <code>true</code> if the ID exists in this catalog.
     */
    boolean idExists( String id, boolean considerLocal );

    /**
     * Returns the public IDs of the models in this catalog.
     * @param includeLocal Whether the local catalogs must be searched too.
     * @return The public IDs of the models in the catalog
     * @deprecated use getIds
     */
    @Deprecated
    IterableIterator<String> getPublicIds( boolean includeLocal );

    /**
     * Returns the public IDs of the models in this catalog.
     * @return The public IDs of the models in the catalog
     * @deprecated use getIds
     */
    @Deprecated
    IterableIterator<String> getPublicIds();

    /**
     * Returns the IDs of the models in the catalog of the given type
     * and optionally of the models in the local catalogs as well.
     * @param modelType The type of models for which the IDs are collected.
     * @param includeLocal Whether the local catalogs must be searched too.
     * @return The IDs of the models of the given type.
     */
    IterableIterator<String> getIds( String modelType, boolean includeLocal );

    /**
     * Overload of getIds(String, boolean) that takes no model type. The deprecated getPublicIds
     * methods point callers to getIds. includeLocal has the same meaning as in the other overload:
     * whether the local catalogs are searched as well as this one.
     */
    IterableIterator<String> getIds( boolean includeLocal );

    /**
     * Returns all ASModels in this catalog.
     * @return All ASModels found in the catalog.
     * @deprecated use getASModels(boolean)
     */
    @Deprecated
    IterableIterator<ASModel> getASModels();

    /**
     * Returns all ASModels in this catalog
     * and optionally the models in the local catalogs as well.
     * @return All ASModels found.
     */
    IterableIterator<ASModel> getASModels( boolean includeLocal );

    /**
     * Returns the ASModel with this public ID.
     * @param publicId The public ID by which to find the model.
     * @return The ASModel in this catalog for this public ID.
     */
    @Deprecated
    ASModel getASModelByPublicId( String publicId );

    /**
     * Returns the ASModel with this public ID
     * and optionally looks in the local catalogs for this model.
     * @param publicId The public ID by which to find this model.
     * @param considerLocal Whether the local catalogs are to be considered as well.
     * @return The ASModel for this public ID.
     * @deprecated use getASModelById
     */
    @Deprecated
    ASModel getASModelByPublicId( String publicId, boolean considerLocal );

    /**
     * Returns the ASModel with this ID
     * and optionally looks in the local catalogs for this model.
     * @param id The ID (public ID/system ID/schema ID) by which to find this model.
     * @param considerLocal Whether the local catalogs are to be considered as well.
     * @return The ASModel for this ID.
     */
    ASModel getASModelById( String id, boolean considerLocal );

    /**
     * Adds the given ASModel to the catalog.
     * @param model the ASModel to add
     */
    void addASModel( ASModel model );

    /**
     * Removes the given ASModel from the catalog.
     * @param model to delete
     */
    void removeASModel( ASModel model );

    /**
     * Sets the default ASModel of this catalog.
     * @param model The ASModel that will be the default.
     */
    void setDefaultASModel( ASModel model );

    /**
     * Returns the default ASModel of this catalog.
     * @return The default ASModel.
     */
    ASModel getDefaultASModel();

    /**
     * Returns the model with the specified catalog ID.
     * @param catalogId The catalog ID of the model to return
     * @return The requested model.
     */
    ASModel getASModelByCatalogId( long catalogId );

    /**
     * Creates a new ASDOMBuilder that can be used to parse models.
     * @return A new ASDOMBuilder.
     */
    ASDOMBuilder createASDOMBuilder();

    /**
     * Creates a new DOMASWriter for this catalog.
     * @return A DOMASWriter for serializing models.
     */
    public DOMASWriter createDOMASWriter();

    /**
     * Returns the grammar pool of this catalog.
     */
    public MinetraGrammarPoolIf getGrammarPool();

    /**
     * Returns the documents that use the given model.
     * @param minetraModel the model
     * @return the documents using the model
     */
    public IterableIterator<? extends MinetraDocumentIf> getDocumentsUsingASModel( ASModel minetraModel );

}
