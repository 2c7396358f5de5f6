/*
 * Implements DOMConfiguration for its subclasses through a table of Feature objects, one per
 * parameter name, each of which can read, check and store its own value. setParameter and
 * getParameter look the lowercased name up in the subclass's feature map and hand the work to that
 * feature. Boolean features that have a bit go through get/setConfigurationSettings, so their
 * value can live outside this object; all other values sit in the private values map. The static
 * helpers build the shared core map that subclasses extend, and manage a separate
 * modified-since-validation bit in a document's settings.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Base of the DOM Level 3 configurations of documents, parsers and serializers. Each subclass
 * names its parameters in a feature map. A boolean parameter with a settings bit is kept in the
 * configuration settings int (which a document stores with itself); a bit is set where the value
 * differs from its default, so settings 0 stand for all defaults. Every other parameter is kept in
 * this configuration object.
 */
public abstract class DomConfiguration implements DOMConfiguration {

    /** Bit of a document's configuration settings that marks a change since its last validation. */
    private static final int MODIFIED_AFTER_VALIDATION = 1 << 30;

    /**
     * One parameter of a configuration.
     */
    abstract static class Feature {
        /**
         * The parameter name; boolean and object features also use it as their key in the values
         * map.
         */
        final String name;

        Feature(String name) {
            this.name = name;
        }

        /**
         * Reads the current value of this parameter from config, which supplies either the
         * settings int or the values map.
         */
        abstract Object get(DomConfiguration config);

        /**
         * Whether value is acceptable for this parameter; setParameter calls it before doSet and
         * throws when it answers false.
         */
        abstract boolean canSet(Object value);

        /**
         * Stores a value that canSet has already accepted; the value is cast without being checked
         * again.
         */
        abstract void doSet(DomConfiguration config, Object value);

        /** The value of this parameter in a new configuration. */
        Object getDefault() {
            return null;
        }

        /** The settings bit of this parameter; 0 when it is kept in the configuration object. */
        int getBit() {
            return 0;
        }
    }

    /**
     * A boolean parameter. changeable tells whether the value other than the default is supported;
     * serializer marks the parameters of serializers.
     */
    static class BooleanFeature extends Feature {
        final boolean defaultValue;
        final boolean changeable;
        /**
         * The settings bit position, 1 to 13 in the maps built here; 0 means the value is kept in
         * the values map instead.
         */
        final int bit;
        final boolean serializer;

        BooleanFeature(String name, boolean defaultValue, boolean changeable, int bit, boolean serializer) {
            super(name);
            this.defaultValue = defaultValue;
            this.changeable = changeable;
            this.bit = bit;
            this.serializer = serializer;
        }

        @Override
        Object get(DomConfiguration config) {
            if (bit != 0) {
                // Example: for "comments" (default true, bit 2), settings of 4 have the bit set,
                // so differs is true and the parameter reads false; settings of 0 read true.
                boolean differs = (config.getConfigurationSettings() & (1 << bit)) != 0;
                return Boolean.valueOf(differs != defaultValue);
            }
            Object value = config.values.get(name);
            // A parameter never set in this object reads as its default.
            return (value == null) ? Boolean.valueOf(defaultValue) : value;
        }

        @Override
        boolean canSet(Object value) {
            // A non-Boolean value is always refused; a fixed parameter accepts only its default,
            // so well-formed accepts true and refuses false.
            return (value instanceof Boolean) && (changeable || ((Boolean) value).booleanValue() == defaultValue);
        }

        @Override
        void doSet(DomConfiguration config, Object value) {
            boolean b = ((Boolean) value).booleanValue();
            if (bit != 0) {
                int settings = config.getConfigurationSettings();
                // Setting "comments" to false with settings 0 gives settings 4; setting it back to
                // true clears bit 2 again, so a parameter at its default always leaves its bit at
                // zero.
                if (b != defaultValue) {
                    settings |= (1 << bit);
                } else {
                    settings &= ~(1 << bit);
                }
                // The settings are written back even when they did not change.
                config.setConfigurationSettings(settings);
            } else {
                // The canonical Boolean is stored rather than the caller's object.
                config.values.put(name, Boolean.valueOf(b));
            }
        }

        @Override
        Object getDefault() {
            return Boolean.valueOf(defaultValue);
        }

        @Override
        int getBit() {
            return bit;
        }
    }

    /**
     * A boolean parameter kept in the configuration object only, never in the settings.
     */
    static class TransientBooleanFeature extends BooleanFeature {
        /**
         * Passing bit 0 sends get and doSet to the values map, so the value never reaches the
         * settings that a document stores.
         */
        TransientBooleanFeature(String name, boolean defaultValue, boolean changeable, boolean serializer) {
            super(name, defaultValue, changeable, 0, serializer);
        }
    }

    /**
     * A parameter whose value is an object of the given type, or null.
     */
    static class ObjectFeature extends Feature {
        final Class<?> type;

        ObjectFeature(String name, Class<?> type) {
            super(name);
            this.type = type;
        }

        @Override
        Object get(DomConfiguration config) {
            // Null when the parameter was never set; object parameters have no default.
            return config.values.get(name);
        }

        @Override
        boolean canSet(Object value) {
            // Null is accepted, so a handler or resolver can be cleared.
            return value == null || type.isInstance(value);
        }

        @Override
        void doSet(DomConfiguration config, Object value) {
            config.values.put(name, value);
        }
    }

    /**
     * The schema-location parameter, kept by each configuration in its own way.
     */
    private static final class SchemaLocationFeature extends Feature {
        SchemaLocationFeature() {
            super("schema-location");
        }

        @Override
        Object get(DomConfiguration config) {
            // The value lives wherever the concrete configuration keeps its schema location, not
            // in the values map.
            return config.getSchemaLocation();
        }

        @Override
        boolean canSet(Object value) {
            return value == null || value instanceof String;
        }

        @Override
        void doSet(DomConfiguration config, Object value) {
            config.setSchemaLocation((String) value);
        }
    }

    /**
     * Guava's builder rejects a repeated key when build is called, so each name may be added only
     * once per map.
     */
    static void addBoolean(ImmutableMap.Builder<String, Feature> map, String name, boolean defaultValue, boolean changeable, int bit, boolean serializer) {
        map.put(name, new BooleanFeature(name, defaultValue, changeable, bit, serializer));
    }

    static void addObject(ImmutableMap.Builder<String, Feature> map, String name, Class<?> type) {
        map.put(name, new ObjectFeature(name, type));
    }

    static void addSpecial(ImmutableMap.Builder<String, Feature> map, String name, Feature feature) {
        map.put(name, feature);
    }

    /**
     * The parameters every configuration has. The booleans a document keeps with itself have a
     * settings bit; element-content-whitespace and canonical-form are left to each kind of
     * configuration.
     */
    static ImmutableMap.Builder<String, Feature> createCoreFeatureMap() {
        // Bits 1 to 8 and 10 to 12 are given here, bit 13 is used by the document map, and bit 30
        // is MODIFIED_AFTER_VALIDATION, so any new bit must avoid these. A parameter with
        // changeable false and bit 0 can only ever hold its default.
        ImmutableMap.Builder<String, Feature> map = ImmutableMap.builder();
        addBoolean(map, "cdata-sections", true, true, 1, false);
        addBoolean(map, "comments", true, true, 2, false);
        addBoolean(map, "entities", true, true, 3, false);
        addBoolean(map, "namespaces", true, true, 4, false);
        addBoolean(map, "namespace-declarations", true, true, 5, false);
        addBoolean(map, "split-cdata-sections", true, true, 6, false);
        addBoolean(map, "validate", false, true, 7, false);
        addBoolean(map, "validate-if-schema", false, true, 8, false);
        addBoolean(map, "well-formed", true, false, 0, false);
        addBoolean(map, "datatype-normalization", false, false, 0, false);
        addBoolean(map, "normalize-characters", false, false, 0, false);
        addBoolean(map, "check-character-normalization", false, false, 0, false);
        addBoolean(map, "minetra-psvi", false, true, 10, false);
        addBoolean(map, "minetra-store-schema", false, true, 11, false);
        addBoolean(map, "minetra-ignore-catalog", false, true, 12, false);
        addObject(map, "error-handler", DOMErrorHandler.class);
        addObject(map, "resource-resolver", LSResourceResolver.class);
        addObject(map, "schema-type", String.class);
        addObject(map, "minetra-node-callback", com.minetra.dom.interfaces.MinetraNodeCallbackIf.class);
        addSpecial(map, "schema-location", new SchemaLocationFeature());
        return map;
    }

    /**
     * The settings of a configuration whose boolean parameters all have their defaults: a bit
     * records a difference from the default, so these are all bits clear.
     */
    static int getDefaultConfigurationSettings(Map<String, Feature> featureMap) {
        // The map is not consulted: the answer is 0 whatever parameters it holds, because each bit
        // only records a difference from the default.
        return 0;
    }

    /**
     * Whether the document was changed since it was last validated.
     */
    public static boolean getModifiedAfterValidation(DomDocument document) {
        // Bit 30 lies outside the parameter bits, so setting parameters never touches it.
        return (document.getConfigurationSettings() & MODIFIED_AFTER_VALIDATION) != 0;
    }

    public static void setModifiedAfterValidation(DomDocument document, boolean modified) {
        int settings = document.getConfigurationSettings();
        // All other bits are kept; only bit 30 is set or cleared.
        int newSettings = modified ? (settings | MODIFIED_AFTER_VALIDATION) : (settings & ~MODIFIED_AFTER_VALIDATION);
        // Skips the write when the bit already has the requested value.
        if (newSettings != settings) {
            document.setConfigurationSettings(newSettings);
        }
    }

    /** The values of the parameters this configuration keeps itself. */
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * The parameter table of the concrete configuration; its keys must be lower case, because
     * lookups lowercase the name first.
     */
    abstract Map<String, Feature> getFeatureMap();

    public abstract DomCatalog getCatalog();

    /**
     * The int that bit-kept boolean parameters read and write; the subclass decides where it is
     * stored.
     */
    public abstract int getConfigurationSettings();

    public abstract void setConfigurationSettings(int settings);

    public abstract void setSchemaLocation(String uris);

    public abstract String getSchemaLocation();

    public abstract String getSchemaIds();

    private Feature getFeature(String name) throws DOMException {
        // Names match case-insensitively through lowercasing, so "Comments" finds "comments"; an
        // unknown name throws NOT_FOUND_ERR.
        Feature feature = getFeatureMap().get(name.toLowerCase());
        if (feature == null) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Parameter " + name + " is not recognized.");
        }
        return feature;
    }

    @Override
    public void setParameter(String name, Object value) throws DOMException {
        Feature feature = getFeature(name);
        // Only boolean features have a non-null default, so null means a reset for them and stays
        // a plain null for object parameters.
        Object newValue = (value == null && feature.getDefault() != null) ? feature.getDefault() : value;
        if (!feature.canSet(newValue)) {
            // A wrong Java type is reported apart from a refused value only where a default
            // exists: "comments" set to "yes" gives TYPE_MISMATCH_ERR, while "well-formed" set to
            // false, or "error-handler" set to a String, gives NOT_SUPPORTED_ERR.
            if (value != null && feature.getDefault() != null && feature.getDefault().getClass() != value.getClass()) {
                throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Parameter " + name + " does not take a value of type " + value.getClass().getName() + ".");
            }
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Parameter " + name + " cannot be set to " + value + ".");
        }
        // A null value sets a boolean back to its default.
        feature.doSet(this, newValue);
    }

    @Override
    public Object getParameter(String name) throws DOMException {
        return getFeature(name).get(this);
    }

    @Override
    public boolean canSetParameter(String name, Object value) {
        Feature feature = getFeatureMap().get(name.toLowerCase());
        // Unlike setParameter, an unknown name answers false instead of throwing, and null is
        // accepted for every known parameter.
        return feature != null && (value == null || feature.canSet(value));
    }

    @Override
    public DOMStringList getParameterNames() {
        // The names are copied once, so the list does not follow later changes; item answers null
        // outside 0..length-1, and contains compares exactly, without the lowercasing that
        // getParameter applies.
        final List<String> names = new ArrayList<String>(getFeatureMap().keySet());
        return new DOMStringList() {
            public String item(int index) {
                return (index >= 0 && index < names.size()) ? names.get(index) : null;
            }

            public int getLength() {
                return names.size();
            }

            public boolean contains(String str) {
                return names.contains(str);
            }
        };
    }

    /**
     * The value of a boolean parameter.
     */
    public boolean getBoolean(String name) {
        // Use only for boolean parameters: an object parameter either fails the cast or gives a
        // null that cannot be unboxed.
        return ((Boolean) getParameter(name)).booleanValue();
    }

    public DOMErrorHandler getErrorHandler() {
        return (DOMErrorHandler) getParameter("error-handler");
    }

    /**
     * Copies into the configuration of a parsed document the values this (parser) configuration
     * used for the parameters both have.
     */
    public void syncDocConfig(DomConfiguration docConfig) {
        // Walks the document's parameters and copies each one this configuration also knows; a
        // value that the document-side feature refuses is skipped without notice, for example a
        // value that is fixed at its default on the document side.
        for (Map.Entry<String, Feature> entry : docConfig.getFeatureMap().entrySet()) {
            Feature mine = getFeatureMap().get(entry.getKey());
            if (mine != null) {
                Object value = mine.get(this);
                if (entry.getValue().canSet(value)) {
                    entry.getValue().doSet(docConfig, value);
                }
            }
        }
    }
}
