/*
 * Caches Lucene token stream components per field name for each analyzer. Both methods use a map
 * kept in the analyzer's stored-value slot from the base class. The setter creates that map on
 * first use, so later lookups for the same field return the same components. A null field name
 * turns caching off for both reading and writing.
 */
package com.minetra.core.index.fts;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;

/**
 * Reuse strategy based on the field name.
 */
public class MinetraReuseStrategy extends Analyzer.ReuseStrategy {

    @Override
    public Analyzer.TokenStreamComponents getReusableComponents(Analyzer analyzer, String fieldName) {
        if (fieldName == null) {
            // No reuse without a field name
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Analyzer.TokenStreamComponents> componentsPerField = (Map<String, Analyzer.TokenStreamComponents>) getStoredValue(analyzer);
        return componentsPerField != null ? componentsPerField.get(fieldName) : null;
    }

    @Override
    public void setReusableComponents(Analyzer analyzer, String fieldName, Analyzer.TokenStreamComponents components) {
        if (fieldName == null) {
            // No reuse without a field name
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Analyzer.TokenStreamComponents> componentsPerField = (Map<String, Analyzer.TokenStreamComponents>) getStoredValue(analyzer);
        if (componentsPerField == null) {
            componentsPerField = new HashMap<String, Analyzer.TokenStreamComponents>();
            // Storing the map on the analyzer makes it visible to getReusableComponents; the put
            // below then fills this same instance.
            setStoredValue(analyzer, componentsPerField);
        }
        componentsPerField.put(fieldName, components);
    }
}
