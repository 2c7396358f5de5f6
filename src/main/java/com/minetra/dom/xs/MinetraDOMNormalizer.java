/*
 * Runs in three steps. First it walks the document's children and applies the comment, CDATA and
 * entity settings; then normalize merges adjacent text; then validation runs if the configuration
 * asks for it. The order matters: text left by a replaced CDATA section or an expanded entity
 * merges with its neighbours, and validation sees the final tree. init must be called first, and
 * the settings are read from the document's own configuration.
 */
package com.minetra.dom.xs;

import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentConfiguration;
import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

/**
 * Normalizes a document as Document.normalizeDocument does, following the document's own
 * configuration: comments are dropped when "comments" is false, CDATA sections become text when
 * "cdata-sections" is false, entity references are replaced by copies of their contents when
 * "entities" is false, and adjacent text nodes are merged. With "validate", or with
 * "validate-if-schema" and a schema location, the document is then validated against its XML
 * Schema, which the validator finds through the document's catalog.
 */
public class MinetraDOMNormalizer {

    /**
     * May be null; normalization still runs then, but any requested validation throws.
     */
    private DomCatalog catalog;
    private DomDocument document;

    public void init(DomCatalog catalog, DomDocument document) {
        this.catalog = catalog;
        this.document = document;
    }

    public void normalizeDocument() {
        DomDocumentConfiguration config = document.getDomConfig();
        normalizeChildren(document, config.getBoolean("comments"), config.getBoolean("cdata-sections"),
                          config.getBoolean("entities"));
        document.normalize();

        // Example: with validate false, validate-if-schema true and no schema location, the
        // document is only normalized.
        boolean validate = config.getBoolean("validate")
            || (config.getBoolean("validate-if-schema") && config.getSchemaLocation() != null);
        if (validate) {
            // Without a catalog there is no grammar pool to find the schema in.
            if (catalog == null) {
                throw new MinetraException(MinetraException.SCHEMA_NOT_FOUND);
            }
            MinetraDOMValidator validator = new MinetraDOMValidator();
            validator.init(config);
            validator.validateDocumentNode(document);
            // Reached only after validation returns, so a validation that throws leaves the flag
            // as it was.
            DomConfiguration.setModifiedAfterValidation(document, false);
        }
    }

    /**
     * The next sibling is read before a child is removed or replaced, since that unlinks it.
     */
    private void normalizeChildren(Node parent, boolean comments, boolean cdataSections, boolean entities) {
        for (Node child = parent.getFirstChild(); child != null;) {
            Node next = child.getNextSibling();
            switch (child.getNodeType()) {
            case Node.COMMENT_NODE:
                if (!comments) {
                    parent.removeChild(child);
                }
                break;
            case Node.CDATA_SECTION_NODE:
                if (!cdataSections) {
                    // The new text node comes from the document itself and takes the CDATA content
                    // unchanged. Example: text "a", CDATA "b", text "c" become three text nodes,
                    // and normalize then merges them into "abc".
                    parent.replaceChild(document.createTextNode(child.getNodeValue()), child);
                }
                break;
            case Node.ENTITY_REFERENCE_NODE:
                if (!entities) {
                    // The contents of an entity reference are read-only, so copies take its place;
                    // they are normalized in turn.
                    Node first = null;
                    for (Node content = child.getFirstChild(); content != null; content = content.getNextSibling()) {
                        Node copy = parent.insertBefore(content.cloneNode(true), child);
                        if (first == null) {
                            first = copy;
                        }
                    }
                    parent.removeChild(child);
                    if (first != null) {
                        // Continuing at the first copy makes the loop visit the copies, so
                        // comments, CDATA sections and entity references nested inside are handled
                        // too. An empty reference is simply removed, and the loop goes on at the
                        // old next sibling.
                        next = first;
                    }
                }
                // A kept entity reference stays as it is: its contents are read-only.
                break;
            case Node.ELEMENT_NODE:
                // Only elements are descended into; attributes and the contents of kept entity
                // references are left alone.
                normalizeChildren(child, comments, cdataSections, entities);
                break;
            default:
                break;
            }
            child = next;
        }
    }
}
