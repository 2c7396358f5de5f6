/*
 * Declares the feature names a DOM builder configuration accepts and builds its feature map once,
 * at class initialization. The map starts from the load/save features of createLSFeatureMap, then
 * adds parser booleans and one object-valued security manager entry. getFeatureMap returns that
 * single immutable map, so every instance shares the same feature set.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class DomBuilderConfiguration extends DomLSConfiguration {

    /** minetra-store-schema-only-internal-subset (boolean) */
    public static final String FEATURE_MINETRA_STORE_ONLY_INTERNAL_SUBSET = "minetra-store-schema-only-internal-subset";

    /** minetra-parameter-entities (boolean) */
    public static final String FEATURE_MINETRA_PARAMETER_ENTITIES = "minetra-parameter-entities";

    /** minetra-character-references (boolean) */
    public static final String FEATURE_MINETRA_CHARACTER_REFERENCES = "minetra-character-references";

    /** minetra-predefined-entities (boolean) */
    public static final String FEATURE_MINETRA_PREDEFINED_ENTITIES = "minetra-predefined-entities";

    /** minetra-sync-features (boolean) */
    public static final String FEATURE_MINETRA_SYNC_FEATURES = "minetra-sync-features";

    /** minetra-security-manager (org.apache.xerces.util.SecurityManager) */
    public static final String FEATURE_MINETRA_SECURITY_MANAGER = "minetra-security-manager";

    /** supported-media-types-only (boolean) */
    public static final String FEATURE_SUPPORTED_MEDIATYPES_ONLY = "supported-media-types-only";

    /** disallow-doctype (boolean) */
    public static final String FEATURE_DISALLOW_DOCTYPE = "disallow-doctype";

    /** charset-overrides-xml-encoding (boolean, enabled by default) */
    public static final String FEATURE_CHARSET_OVERRIDES_XML_ENCODING = "charset-overrides-xml-encoding";

    /**
     * Guava's build() throws IllegalArgumentException on a duplicate key, so no name added below
     * may repeat one already in the load/save map.
     */
    static final Map<String, DomConfiguration.Feature> FEATURE_MAP = createParserFeatureMap().build();

    private static ImmutableMap.Builder<String, DomConfiguration.Feature> createParserFeatureMap() {
        ImmutableMap.Builder<String, DomConfiguration.Feature> map = createLSFeatureMap();
        addBoolean(map, "canonical-form", false, false, 0, false);
        addBoolean(map, "element-content-whitespace", false, true, 0, false);
        // This is the only entry here that passes true as its first flag, matching its javadoc
        // note that it is enabled by default.
        addBoolean(map, FEATURE_CHARSET_OVERRIDES_XML_ENCODING, true, true, 0, false);
        addBoolean(map, FEATURE_DISALLOW_DOCTYPE, false, true, 0, false);
        addBoolean(map, FEATURE_SUPPORTED_MEDIATYPES_ONLY, false, true, 0, false);

        addBoolean(map, FEATURE_MINETRA_CHARACTER_REFERENCES, false, true, 0, false);
        addBoolean(map, FEATURE_MINETRA_PARAMETER_ENTITIES, false, true, 0, false);
        addBoolean(map, FEATURE_MINETRA_PREDEFINED_ENTITIES, false, true, 0, false);
        addBoolean(map, FEATURE_MINETRA_STORE_ONLY_INTERNAL_SUBSET, false, true, 0, false);
        addBoolean(map, FEATURE_MINETRA_SYNC_FEATURES, false, true, 0, false);

        // The security manager is registered by its Xerces class type instead of as a boolean.
        addObject(map, FEATURE_MINETRA_SECURITY_MANAGER, org.apache.xerces.util.SecurityManager.class);
        return map;
    }

    /**
     * Create new DomBuilderConfiguration instance.
     */
    public DomBuilderConfiguration(MinetraDomImplementation domImplementation) {
        super(domImplementation);
    }

    @Override
    Map<String, DomConfiguration.Feature> getFeatureMap() {
        // The static map is returned instead of a per-instance copy, so every builder
        // configuration sees the same features.
        return FEATURE_MAP;
    }
}
