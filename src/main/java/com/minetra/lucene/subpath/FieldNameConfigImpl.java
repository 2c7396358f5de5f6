/*
 * Immutable holder of a field's base name, its XPath and its sub-path configuration. At
 * construction it builds the value and token field names by joining the base name, the
 * TEXT_TOKEN_SPLIT space and the suffix "txt" or "tkn". ImplicitKeyEntryToDocument uses these
 * names as Lucene field names.
 */
package com.minetra.lucene.subpath;

import com.minetra.index.interfaces.MinetraSubPathIf;

/**
 * Implementation of the FieldNameConfig interface.
 */
public class FieldNameConfigImpl implements FieldNameConfigIf {
    private final String fieldName;
    private final String valueFieldName;
    private final String tokenFieldName;
    private final MinetraSubPathIf pathConfig;
    private final String xpath;
   
    public FieldNameConfigImpl(final String fieldName, final String xpath, final MinetraSubPathIf subPath) {
        this.fieldName = fieldName;
        // For example, fieldName "title" gives "title txt" here and "title tkn" on the next line;
        // a null fieldName gives "null txt".
        this.valueFieldName = new StringBuilder().append(fieldName).append(TEXT_TOKEN_SPLIT).append(VALUE).toString();
        this.tokenFieldName = new StringBuilder().append(fieldName).append(TEXT_TOKEN_SPLIT).append(TOKEN).toString();
        // Returned as given; ImplicitKeyEntryToDocument adds slashes to it for returnable paths
        // and passes it to the score customizer.
        this.xpath = xpath;
        this.pathConfig = subPath;
    }

    public String getFieldName() {
        return fieldName;
    }
    
    public String getValueFieldName() {
        return valueFieldName;
    }

    public String getTokenFieldName() {
        return tokenFieldName;
    }

    public MinetraSubPathIf getPathConfig() {
        return pathConfig;
    }

    @Override
    public String toString() {
        return "FieldNameConfig{" +
                "valueFieldName=" + valueFieldName +
                "tokenFieldName=" + tokenFieldName +
                ",xpath=" + xpath +
                ", SubpathConfigIf=" + pathConfig +
                '}';
    }

    public String getXPath() {
        return xpath;
    }
}
