/*
 * Binds the generic configuration to one DomDocument: the settings int, schema location, catalog
 * and schema ids are all read from and written to that document. Two configuration objects for the
 * same document therefore share their boolean parameters but not their values maps.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableMap;
import com.minetra.dom.xs.MinetraXSSchemaLocator;

import java.util.Map;

/**
 * The configuration of one document (Document.getDomConfig). Its boolean parameters are kept in
 * the configuration settings stored with the document, its schema location is the document's;
 * the other parameters (error handler, resource resolver...) live in this object.
 */
public final class DomDocumentConfiguration extends DomConfiguration {

    /**
     * Built once and shared by every document configuration.
     */
    static final Map<String, DomConfiguration.Feature> FEATURE_MAP = createDocumentFeatureMap().build();

    private static ImmutableMap.Builder<String, DomConfiguration.Feature> createDocumentFeatureMap() {
        ImmutableMap.Builder<String, DomConfiguration.Feature> map = createCoreFeatureMap();
        // canonical-form is fixed at false, while element-content-whitespace takes settings bit
        // 13.
        addBoolean(map, "canonical-form", false, false, 0, false);
        addBoolean(map, "element-content-whitespace", true, true, 13, false);
        return map;
    }

    private final DomDocument document;

    public DomDocumentConfiguration(DomDocument document) {
        this.document = document;
    }

    @Override
    Map<String, DomConfiguration.Feature> getFeatureMap() {
        return FEATURE_MAP;
    }

    @Override
    public DomCatalog getCatalog() {
        return document.getCatalog();
    }

    @Override
    public int getConfigurationSettings() {
        return document.getConfigurationSettings();
    }

    @Override
    public void setConfigurationSettings(int settings) {
        document.setConfigurationSettings(settings);
    }

    @Override
    public void setSchemaLocation(String uris) {
        document.setSchemaLocation(uris);
    }

    @Override
    public String getSchemaLocation() {
        return document.getSchemaLocation();
    }

    /**
     * The ids of the schemas the document refers to, space separated.
     */
    @Override
    public String getSchemaIds() {
        // The ids stored with the document are passed through MinetraXSSchemaLocator.getSchemaIds
        // to form the result.
        return MinetraXSSchemaLocator.getSchemaIds(document.getSchemaIds());
    }
}
