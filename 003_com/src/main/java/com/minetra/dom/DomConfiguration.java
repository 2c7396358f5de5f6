/*
 * Builds the configuration's parameter table by adding four boolean parameters and a
 * canonical-form parameter to the base defaults. The table is built once into a static map that
 * every instance returns. The constructor installs a DomErrorHandler as the error handler. Turning
 * canonical-form on forces a fixed set of other parameters before its own value is stored.
 */
package com.minetra.dom;

import com.google.common.collect.ImmutableMap;
import com.minetra.xDB_10_5_11.DomErrorHandler;

import java.util.Map;

public final class DomConfiguration extends DomConfigBase
{
    /**
     * These names repeat the literals used in buildDefaults and CanonicalFormParameter, so
     * renaming one means changing both places.
     */
    public static final String DISCARD_DEFAULT_CONTENT = "discard-default-content";
    public static final String FORMAT_PRETTY_PRINT = "format-pretty-print";
    public static final String XML_DECLARATION = "xml-declaration";

    static final Map<String, ParseConfig.ParameterDef> parameterDefaults = buildDefaults().build();

    private static ImmutableMap.Builder<String, ParseConfig.ParameterDef> buildDefaults()
    {
        ImmutableMap.Builder<String, ParseConfig.ParameterDef> map = DomConfigBase.buildDefaultParameters();

        addParameter(map, "discard-default-content", true, true, 0, true);
        addParameter(map, "element-content-whitespace", true, true, 0, true);
        addParameter(map, "format-pretty-print", false, true, 0, true);
        addParameter(map, "xml-declaration", true, true, 0, true);

        addParameter(map, "canonical-form", new CanonicalFormParameter());

        return map;
    }

    public DomConfiguration()
    {
        super(null);

        // Runs after the base constructor has finished, so it overrides the default error-handler
        // value.
        setParameter("error-handler", new DomErrorHandler());
    }

    @Override
    Map<String, ParseConfig.ParameterDef> getParameterDefaults()
    {
        return parameterDefaults;
    }

    private static final class CanonicalFormParameter extends ParseConfig.BooleanParameter
    {
        CanonicalFormParameter()
        {
            super("canonical-form", false, true, false);
        }

        @Override
        void apply(ParseConfig config, Object value)
        {
            // Only a true value forces the other parameters; setting false leaves them as they are
            // and just stores false.
            if ((Boolean)value)
            {
                config.setParameter("entities", false);
                config.setParameter("cdata-sections", false);
                config.setParameter("format-pretty-print", false);
                config.setParameter("discard-default-content", false);
                config.setParameter("xml-declaration", false);
                config.setParameter("namespaces", true);
                config.setParameter("namespace-declarations", true);
                config.setParameter("element-content-whitespace", true);
            }
            // Runs after the forced settings, so canonical-form itself is stored last.
            super.apply(config, value);
        }
    }
}
