/*
 * Builds the parameter tables of DOM configurations and marks a document as being parsed. Every
 * parameter is a ParameterDefinition that forwards get, set, default and bit to a wrapped feature.
 * newBuilder starts a table from the core features, and the add methods put further entries into
 * it. The subclass supplies the finished table through getParameterMap, and getFeatureMap,
 * defaultSettings and toSettings all read that same table. The catalog and the schema ids come
 * from the subclass's abstract getters as well.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

/**
 * A DOM configuration whose parameters are named by a parameter map of its own (parsers and
 * configurations built on DomConfigBase). It keeps the parameters the way DomConfiguration does;
 * a ParameterDefinition wraps one DomConfiguration.Feature.
 */
public abstract class ParseConfig extends DomConfiguration {

    /** Bit of a document's configuration settings that is set while the document is parsed. */
    private static final int PARSING = 1 << 29;

    /**
     * One parameter of a configuration.
     */
    static class ParameterDefinition extends DomConfiguration.Feature {
        /**
         * The wrapped feature does all the work; this class only carries it as a parameter, under
         * the feature's own name.
         */
        private final DomConfiguration.Feature feature;

        ParameterDefinition(DomConfiguration.Feature feature) {
            super(feature.name);
            this.feature = feature;
        }

        @Override
        Object get(DomConfiguration config) {
            return feature.get(config);
        }

        @Override
        boolean canSet(Object value) {
            return feature.canSet(value);
        }

        @Override
        void doSet(DomConfiguration config, Object value) {
            feature.doSet(config, value);
        }

        @Override
        Object getDefault() {
            return feature.getDefault();
        }

        @Override
        int getBit() {
            return feature.getBit();
        }
    }

    /**
     * A boolean parameter kept in the configuration object; a subclass may override apply to set
     * other parameters along with it.
     */
    static class BooleanParameter extends ParameterDefinition {
        BooleanParameter(String name, boolean defaultValue, boolean changeable, boolean serializer) {
            // The value is kept by a transient boolean feature; unlike addBooleanParameter, no
            // settings bit is passed to it.
            super(new DomConfiguration.TransientBooleanFeature(name, defaultValue, changeable, serializer));
        }

        void apply(ParseConfig config, Object value) {
            // super.doSet reaches the wrapped feature directly; calling doSet here would go back
            // to apply and recurse without end.
            super.doSet(config, value);
        }

        @Override
        final void doSet(DomConfiguration config, Object value) {
            // Final, so every set goes through apply; the cast means the configuration must be a
            // ParseConfig, or a ClassCastException is thrown.
            apply((ParseConfig) config, value);
        }
    }

    /** A builder holding the parameters every configuration has. */
    static ImmutableMap.Builder<String, ParameterDefinition> newBuilder() {
        ImmutableMap.Builder<String, ParameterDefinition> map = ImmutableMap.builder();
        // Each core feature is wrapped so that the table holds ParameterDefinition values only.
        for (Map.Entry<String, DomConfiguration.Feature> entry : createCoreFeatureMap().build().entrySet()) {
            map.put(entry.getKey(), new ParameterDefinition(entry.getValue()));
        }
        // The builder is returned unbuilt so callers can add more; Guava's build fails when a name
        // was put twice, so added parameters must not reuse a core name.
        return map;
    }

    static void addBooleanParameter(ImmutableMap.Builder<String, ParameterDefinition> map, String name, boolean defaultValue, boolean changeable, int bit, boolean serializer) {
        // Unlike BooleanParameter, this boolean is stored in the given settings bit, and the
        // serializer flag goes to the feature.
        map.put(name, new ParameterDefinition(new DomConfiguration.BooleanFeature(name, defaultValue, changeable, bit, serializer)));
    }

    static void addTypedParameter(ImmutableMap.Builder<String, ParameterDefinition> map, String name, Class<?> type) {
        map.put(name, new ParameterDefinition(new DomConfiguration.ObjectFeature(name, type)));
    }

    static void addParameter(ImmutableMap.Builder<String, ParameterDefinition> map, String name, ParameterDefinition parameter) {
        map.put(name, parameter);
    }

    /** Sets or clears the mark that the document is being parsed. */
    public static void setParsing(DomDocument document, boolean parsing) {
        int settings = document.getConfigurationSettings();
        // For example, settings 5 become 5 | 2^29 when parsing starts and 5 again when it ends;
        // the other bits stay as they were.
        int newSettings = parsing ? (settings | PARSING) : (settings & ~PARSING);
        // The document is written only when the bit really changes, so repeated calls with the
        // same flag do nothing.
        if (newSettings != settings) {
            document.setConfigurationSettings(newSettings);
        }
    }

    abstract Map<String, ParameterDefinition> getParameterMap();

    public abstract DomCatalog getCoreFactory();

    public abstract String getSchemaIdsInternal();

    /** The parameters of a new configuration. */
    Map<String, ParameterDefinition> defaultSettings() {
        // Gives the full parameter table unless a subclass narrows it.
        return getParameterMap();
    }

    /** The configuration settings for the given parameters at their defaults. */
    static int toSettings(Map<String, ParameterDefinition> parameters) {
        // The same widening view as in getFeatureMap, so the defaults come from the parameter
        // definitions themselves.
        return getDefaultConfigurationSettings(Collections.<String, DomConfiguration.Feature>unmodifiableMap(parameters));
    }

    @Override
    final Map<String, DomConfiguration.Feature> getFeatureMap() {
        // The unmodifiable view widens the value type from ParameterDefinition to Feature without
        // copying and still reads through to the table.
        return Collections.<String, DomConfiguration.Feature>unmodifiableMap(getParameterMap());
    }

    @Override
    public DomCatalog getCatalog() {
        return getCoreFactory();
    }

    @Override
    public String getSchemaIds() {
        return getSchemaIdsInternal();
    }
}
