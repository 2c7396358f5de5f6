package com.minetra.dom;

import com.google.common.collect.ImmutableMap;
import com.minetra.dom.loadsave.DefaultErrorHandler;

import java.util.Map;

/**
 * This configuration can be used to store values for various configuration parameter that are used in X-Hive/DB. It is an extended version of the DOM Level 3 Configuration.
 * 
 * This is class is for internal use only.
 */
public final class DomWriterConfiguration extends DomLSConfiguration {

    /**
     * Built once at class load and shared by every instance. It holds the LS features plus the
     * serializer ones added below.
     */
    static final Map<String, DomConfiguration.Feature> FEATURE_MAP = createSerializerFeatureMap().build();

    /**
     * Selects whether <strong>default</strong> content will be automatically discarded or will be serialized as if it were ordinary content.
     * <dl>
     * <dt>"<code>true</code>"</dt>
     * <dt>default:</dt>
     * <dd>the writer implementation will not serialize <strong>default</strong> values to the output stream. Applications should use this feature with extreme caution. If an element or attribute was
     * created, explicitly or implicitly, with a default value in scope, and was not explicitly specified, it will be discarded rather than serialized. Applications should also be aware of the fact
     * that if a default is present in the document type grammar (DTD or schema), but the grammar was not available to the DOM implementation, default attributes will not be present in the document
     * tree. In addition, applications should be aware that if "discard-default-content" is "<code>true</code>" (i.e., if defaults are discarded rather than serialized like ordinary content), documents
     * <em>may not be</em> round-trip capable.</dd>
     * <dt>"<code>false</code>"</dt>
     * <dt>unless otherwise noted:</dt>
     * <dd>the writer implementation will serialize specified and <strong>default</strong> values from the node as if they were ordinary values in the output stream.</dd>
     * </dl>
     */
    public static final String FEATURE_DISCARD_DEFAULT_CONTENT = "discard-default-content";

    /**
     * Whether the output is pretty-printed.
     */
    public static final String FEATURE_FORMAT_PRETTY_PRINT = "format-pretty-print";

    /**
     * A flag specifying whether XML Declaration <code>&lt;?xml ... ?&gt;</code> should be added during XML serialisation.
     * <dl>
     * <dt>"<code>true</code>"</dt>
     * <dt>default:</dt>
     * <dd>XML Declaration should be added.</dd>
     * <dt>"<code>false</code>"</dt>
     * <dt>unless otherwise noted:</dt>
     * <dd>XML Declaration should <em>not</em> be added.</dd>
     * </dl>
     */
    public static final String FEATURE_XML_DECLARATION = "xml-declaration";

    private static ImmutableMap.Builder<String, DomConfiguration.Feature> createSerializerFeatureMap() {
        ImmutableMap.Builder<String, DomConfiguration.Feature> map = DomLSConfiguration.createLSFeatureMap();

        addBoolean(map, FEATURE_DISCARD_DEFAULT_CONTENT, true, true, 0, true);
        addBoolean(map, "element-content-whitespace", true, true, 0, true);

        addBoolean(map, FEATURE_FORMAT_PRETTY_PRINT, false, true, 0, true);
        addBoolean(map, FEATURE_XML_DECLARATION, true, true, 0, true);

        // canonical-form gets its own feature class because setting it changes other parameters.
        addSpecial(map, "canonical-form", new FeatureCanonicalForm());

        return map;
    }

    /**
     * Constructs a new <code>DomWriterConfiguration</code>.
     */
    public DomWriterConfiguration() {
        super(null);
        // Each new configuration gets its own DefaultErrorHandler, so serialization errors always
        // have a handler.
        setParameter("error-handler", new DefaultErrorHandler());
    }

    @Override
    Map<String, DomConfiguration.Feature> getFeatureMap() {
        return FEATURE_MAP;
    }

    /**
     * Feature for the writer.
     * 
     * When set, it sets the following features to false:
     * <ul>
     * <li>"entities"</li>
     * <li>"cdata-sections"</li>
     * <li>"format-pretty-print"</li>
     * <li>"discard-default-content", so <strong>default</strong> values are written</li>
     * <li>"xml-declaration"</li>
     * </ul>
     * and the following to true:
     * <ul>
     * <li>"namespaces"</li>
     * <li>"namespace-declarations"</li>
     * <li>"element-content-whitespace"</li>
     * </ul>
     */
    private static final class FeatureCanonicalForm extends DomConfiguration.TransientBooleanFeature {
        /* package */FeatureCanonicalForm() {
            super("canonical-form", false, true, false);
        }

        @Override
        void doSet(DomConfiguration config, Object value) {
            // value must be a Boolean. Null fails on unboxing, and any other type fails on the
            // cast.
            if ((Boolean) value) {
                config.setParameter("entities", Boolean.FALSE);
                config.setParameter("cdata-sections", Boolean.FALSE);

                config.setParameter(FEATURE_FORMAT_PRETTY_PRINT, Boolean.FALSE);
                config.setParameter(FEATURE_DISCARD_DEFAULT_CONTENT, Boolean.FALSE);
                config.setParameter(FEATURE_XML_DECLARATION, Boolean.FALSE);

                config.setParameter("namespaces", Boolean.TRUE);
                config.setParameter("namespace-declarations", Boolean.TRUE);
                config.setParameter("element-content-whitespace", Boolean.TRUE);
            }

            // The dependent parameters are set first, then canonical-form itself is stored.
            super.doSet(config, value);
        }
    }

}
