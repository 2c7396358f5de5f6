/*
 * Turns SAX ContentHandler and LexicalHandler callbacks into calls on one SerializationPipeline,
 * so an XMLReader can drive serialization. One inner handler serves both roles and holds all the
 * state. Prefix mappings reported before an element are held until that element's startElement,
 * then emitted as xmlns attributes after its ordinary attributes. A stack of in-scope default
 * namespace URIs lets it add an xmlns declaration for an unprefixed namespaced element whose
 * parent's default differs, even when the reader reports no mapping. Processing instructions,
 * comments and character events inside a DTD are dropped.
 */
package com.minetra.xquery.serialization;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Interface between callers that send SAX events to those callers that want to consume them, such as serializers.
 */
public final class SaxAdapter {
    /**
     * Single object returned by both getContentHandler and getLexicalHandler, so the DTD flag set
     * by lexical events is seen by content events.
     */
    private final Handler handler;
    private final SerializationPipeline pipeline;

    private class Handler implements ContentHandler, LexicalHandler {
        /**
         * Prefix-to-URI mappings reported since the last startElement, with the default namespace
         * under the empty key.
         */
        private final Map<String, String> pendingPrefixes = new HashMap<String, String>();

        /**
         * Whether this SAX document is/was inside a DTD.
         */
        private boolean inDtd;
        /**
         * Default namespace URIs of the currently open elements.
         */
        private final Stack<String> namespaceStack = new Stack<String>();

        /**
         * False when startPrefixMapping has already pushed this element's default namespace, so
         * startElement must not push a second entry for it.
         */
        private boolean needsNamespacePush = true;

        @Override
        public void startDocument() throws SAXException {
            pipeline.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            pipeline.endDocument();
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException {
            pipeline.startElement(uri, localName, name);
            // Top of the stack is the parent's default namespace, or the URI startPrefixMapping
            // just pushed for this element; null at the root.
            String parentDefaultNamespaceURI = namespaceStack.isEmpty() ? null : namespaceStack.peek();
            // Only unprefixed names in a namespace need a synthetic default declaration. Example:
            // root a in namespace u with no reported mapping sees null, so xmlns="u" is added and
            // u pushed; its child b in u sees u on top and only pushes u again.
            if (uri != null && uri.length() > 0 && localName != null && localName.equals(name)) {
                if (parentDefaultNamespaceURI == null) {
                    startPrefixMapping(null, uri);
                    needsNamespacePush = false;
                }
                else if (!parentDefaultNamespaceURI.equals(uri)) {
                    startPrefixMapping(null, uri);
                    needsNamespacePush = false;
                }
            }
            // Each element adds one stack entry for endElement to pop: the inherited default here,
            // or the URI startPrefixMapping pushed.
            if (needsNamespacePush) {
                namespaceStack.push(parentDefaultNamespaceURI);
            }
            else {
                needsNamespacePush = true;
            }
            if (attrs != null) {
                for (int length = attrs.getLength(), i = 0; i < length; i++) {
                    final String attrURI = attrs.getURI(i);
                    final String attrLocalName = attrs.getLocalName(i);
                    final String attrQName = attrs.getQName(i);
                    if (!"xmlns".equals(attrQName) && !attrQName.startsWith("xmlns:")) {
                        // Namespace declarations are written from the prefix mappings below
                        final String attrValue = attrs.getValue(i);
                        pipeline.attribute(attrURI, attrLocalName, attrQName, attrValue);
                    }
                }
            }
            if (!pendingPrefixes.isEmpty()) {
                // HashMap iteration order, so declarations need not come out in the order they
                // were reported.
                for (Map.Entry<String, String> entry : pendingPrefixes.entrySet()) {
                    final String attrLocalName;
                    final String attrQName;
                    // The empty key becomes a plain xmlns attribute; prefix p becomes xmlns:p.
                    if ("".equals(entry.getKey())) {
                        attrLocalName = "xmlns";
                        attrQName = "xmlns";
                    }
                    else {
                        attrLocalName = entry.getKey();
                        attrQName = "xmlns:" + attrLocalName;
                    }
                    final String attrValue = entry.getValue();
                    // Declarations reach the pipeline as ordinary attribute calls in the reserved
                    // xmlns namespace URI.
                    pipeline.attribute("http://www.w3.org/2000/xmlns/", attrLocalName, attrQName, attrValue);
                }
                // Clearing here keeps these mappings off the next element.
                pendingPrefixes.clear();
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            pipeline.endElement(uri, localName, name);
            assert !namespaceStack.isEmpty();
            // Pops the entry pushed for this element, either above or by its default mapping; the
            // assert only runs with assertions enabled.
            namespaceStack.pop();
            needsNamespacePush = true;
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            // A null or empty prefix is the default namespace; it is pushed at once because it
            // applies to the element that follows.
            if (prefix == null || prefix.length() == 0) {
                pendingPrefixes.put("", uri);
                namespaceStack.push(uri);
                needsNamespacePush = false;
            }
            else {
                pendingPrefixes.put(prefix, uri);
            }
        }

        /**
         * Nothing to undo: scope ends are handled by the pop in endElement, and prefixed mappings
         * are never stacked.
         */
        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            // Nothing to do
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            // Skip events reported inside the DTD
            if (!inDtd) {
                pipeline.processingInstruction(target, data);
            }
        }

        @Override
        public void comment(char[] ch, int start, int length) throws SAXException {
            // Skip events reported inside the DTD
            if (!inDtd) {
                pipeline.comment(ch, start, length);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Skip events reported inside the DTD
            if (!inDtd) {
                pipeline.characters(ch, start, length);
            }
        }

        /**
         * Ignorable whitespace is sent as ordinary characters, so it stays in the output.
         */
        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            // Skip events reported inside the DTD
            if (!inDtd) {
                pipeline.characters(ch, start, length);
            }
        }

        /**
         * CDATA boundaries are dropped; the text inside still reaches the pipeline through
         * characters.
         */
        @Override
        public void startCDATA() throws SAXException {
        }

        @Override
        public void endCDATA() throws SAXException {
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            // Nothing to do
        }

        @Override
        public void skippedEntity(String entity) throws SAXException {
        }

        @Override
        public void endDTD() throws SAXException {
            inDtd = false;
        }

        @Override
        public void endEntity(String name) throws SAXException {
        }

        /**
         * The DTD is not serialized; this flag only suppresses the events reported before endDTD.
         */
        @Override
        public void startDTD(String name, String publicId, String systemId) throws SAXException {
            inDtd = true;
        }

        @Override
        public void startEntity(String name) throws SAXException {
        }
    }

    /**
     * Constructs a new SaxAdapter.
     *
     * @param pipeline Pipeline where the event calls will be sent.
     */
    public SaxAdapter(SerializationPipeline pipeline) {
        // pipeline is set before the handler is created; the handler reads it through the outer
        // instance on every event.
        this.pipeline = pipeline;
        this.handler = new Handler();
    }

    /**
     * Gets a ContentHandler that can be used to route SAX events to the pipeline.
     *
     * @return Content handler.
     */
    public ContentHandler getContentHandler() {
        return handler;
    }

    /**
     * Gets a LexicalHandler that can be used to route SAX events to the pipeline.
     *
     * @return Lexical handler.
     */
    public LexicalHandler getLexicalHandler() {
        return handler;
    }
}
