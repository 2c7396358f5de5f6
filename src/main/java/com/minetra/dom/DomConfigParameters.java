/*
 * Lists the parameter names a parser configuration accepts and builds a single immutable map from
 * each name to its definition when the class loads. The map starts from the inherited defaults of
 * buildDefaultParameters. It then adds parser-specific boolean parameters and one typed parameter
 * holding a Xerces SecurityManager. getParameterMap hands every instance this same shared map.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * This class represent all supported parameters of parsers.
 */
public final class DomConfigParameters extends DomConfigBase {
    /**
     * These public names are the keys used in the map below; configuration lookups must use these
     * exact strings.
     */
    public static final String CHARSET_OVERRIDES_XML_ENCODING = "charset-overrides-xml-encoding";
    public static final String DISALLOW_DOCTYPE = "disallow-doctype";
    public static final String SUPPORTED_MEDIA_TYPES_ONLY = "supported-media-types-only";
    public static final String MINETRA_CHARACTER_REFERENCES = "minetra-character-references";
    public static final String MINETRA_PARAMETER_ENTITIES = "minetra-parameter-entities";
    public static final String MINETRA_PREDEFINED_ENTITIES = "minetra-predefined-entities";
    public static final String MINETRA_EXTERNAL_PARAMETER_ENTITIES = "minetra-external-parameter-entities";
    public static final String MINETRA_EXTERNAL_GENERAL_ENTITIES = "minetra-external-general-entities";
    public static final String MINETRA_STORE_SCHEMA_ONLY_INTERNAL_SUBSET = "minetra-store-schema-only-internal-subset";
    public static final String MINETRA_SYNC_FEATURES = "minetra-sync-features";
    public static final String MINETRA_SECURITY_MANAGER = "minetra-security-manager";

    /* stores default parameters */
    static final Map<String, ParseConfig.ParameterDefinition> PARAMETERS;

    static {
        // parameters that are recognized by default
        final ImmutableMap.Builder<String, ParseConfig.ParameterDefinition> parameterMap = parameterBuilder();
        // ImmutableMap.Builder.build throws on a duplicate key, so a name added here that already
        // exists in the defaults would make class initialization fail.
        PARAMETERS = parameterMap.build();
    }

    private static ImmutableMap.Builder<String, ParseConfig.ParameterDefinition> parameterBuilder() {
        final ImmutableMap.Builder<String, ParseConfig.ParameterDefinition> parameterMap = buildDefaultParameters();
        // add parser parameters
        addBooleanParameter(parameterMap, "canonical-form", false, false, 0, false);
        addBooleanParameter(parameterMap, "element-content-whitespace", false, true, 0, false);
        // This parameter and the two external-entity parameters are the only ones with true as the
        // first boolean argument.
        addBooleanParameter(parameterMap, CHARSET_OVERRIDES_XML_ENCODING, true, true, 0, false);
        addBooleanParameter(parameterMap, DISALLOW_DOCTYPE, false, true, 0, false);
        addBooleanParameter(parameterMap, SUPPORTED_MEDIA_TYPES_ONLY, false, true, 0, false);
        addBooleanParameter(parameterMap, MINETRA_CHARACTER_REFERENCES, false, true, 0, false);
        addBooleanParameter(parameterMap, MINETRA_PARAMETER_ENTITIES, false, true, 0, false);
        addBooleanParameter(parameterMap, MINETRA_PREDEFINED_ENTITIES, false, true, 0, false);
        addBooleanParameter(parameterMap, MINETRA_EXTERNAL_GENERAL_ENTITIES, true, true, 0, false);
        addBooleanParameter(parameterMap, MINETRA_EXTERNAL_PARAMETER_ENTITIES, true, true, 0, false);
        addBooleanParameter(parameterMap, MINETRA_STORE_SCHEMA_ONLY_INTERNAL_SUBSET, false, true, 0, false);
        addBooleanParameter(parameterMap, MINETRA_SYNC_FEATURES, false, true, 0, false);   
        // Unlike the boolean entries, this one is defined by the value class it accepts.
        addTypedParameter(parameterMap, MINETRA_SECURITY_MANAGER, org.apache.xerces.util.SecurityManager.class);
        return parameterMap;
    }

    public DomConfigParameters(MinetraDomImplementation factory) {
        super(factory);
    }

    @Override
    Map<String, ParseConfig.ParameterDefinition> getParameterMap() {
        // The static map is returned, so all instances share one set of definitions.
        return PARAMETERS;
    }

}
