/*
 * Configures a Xerces DOM configuration for revalidation. It shares the caller's symbol table and
 * copies only the namespaces setting from the document's configuration.
 */
package com.minetra.dom.xs;

import com.minetra.dom.DomDocumentConfiguration;

import org.apache.xerces.dom.DOMConfigurationImpl;
import org.apache.xerces.util.SymbolTable;

/**
 * The Xerces components (error reporter, validation manager, grammar pool ...) that the schema
 * validator reads its settings from when it revalidates a stored document.
 */
final class MinetraDOMValidationConfiguration extends DOMConfigurationImpl {

    /**
     * The validator processes namespaces as the document's configuration says.
     */
    MinetraDOMValidationConfiguration(DomDocumentConfiguration config, SymbolTable symbolTable) {
        super(symbolTable);
        setFeature("http://xml.org/sax/features/namespaces", config.getBoolean("namespaces"));
    }

    /**
     * Resets the components to the features and properties set so far.
     */
    @Override
    public void reset() {
        // Adds no behaviour of its own; declaring it public lets classes outside the Xerces
        // hierarchy call reset.
        super.reset();
    }
}
