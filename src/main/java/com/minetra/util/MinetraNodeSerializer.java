/*
 * Writes a DOM node tree to a Writer as XML text, following DOMConfiguration parameters such as
 * pretty printing, canonical form, namespaces, CDATA sections, comments and entity references.
 * serializeNode sets per-run state, then serializeNodeRecursive picks a writer method by node type
 * and consults an optional LSSerializerFilter along the way. The writers share mutable state: a
 * stack of namespace bindings, a stack of xml:space modes, a pending-indent flag and a count of
 * ']' characters just written. Elements push bindings before their attributes and children and pop
 * them after the end tag, so prefixes resolve and are generated against what is currently in
 * scope. Characters the target charset cannot encode become hexadecimal character references, and
 * problems go to the configured DOMErrorHandler.
 */
package com.minetra.util;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.minetra.core.parser.MinetraDocumentHandler;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.DomWriterConfiguration;
import com.minetra.dom.DomElement;
import com.minetra.dom.interfaces.MinetraAttrIf;
import com.minetra.xDB_10_5_11.AbstractTraversal;
import com.minetra.xDB_10_5_11.DOMErrorImpl;
import com.minetra.xDB_10_5_11.DomLocatorImpl;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSSerializerFilter;

public class MinetraNodeSerializer {
   private static final int SEVERITY_ERROR = 2;
   private static final String NS_PREFIX = "ns";
   private final Writer writer;
   private final DomConfiguration config;
   private final String lineSeparator;
   private final LSSerializerFilter nodeFilter;
   /**
    * Set from the owner document's version at each serializeNode; when true, C0 controls other
    * than NUL, C1 controls and U+2028 are written as character references instead of being
    * reported.
    */
   private boolean xml11;
   /**
    * Lowest number tried when generating "ns<n>" prefixes; reset to 1 at each serializeNode.
    */
   private int nextPrefixIndex = 1;
   /**
    * push adds at the head, so iteration in the lookups meets the innermost binding first; each
    * entry records its declaring element so removeNamespaceDeclarations can drop it after the end
    * tag, and the built-in xml and xmlns bindings carry a null element.
    */
   private final Deque<NamespaceDeclaration> namespaceStack = new ArrayDeque<>();
   /**
    * Number of consecutive ']' written by serializeText; every other output step resets it, so a
    * run only counts within adjacent character data, including across neighbouring text nodes.
    */
   private int closeBracketCount;
   /**
    * Set after tags, comments and processing instructions; text, CDATA and entity references clear
    * it, so no newline or indent is ever inserted into mixed content.
    */
   private boolean pendingIndent;
   /**
    * The head is the current xml:space mode; the constructor seeds false so getFirst always has an
    * element, and only elements carrying xml:space push and pop.
    */
   private final LinkedList<Boolean> preserveSpaceStack = Lists.newLinkedList();
   private final String encoding;
   /**
    * Null when no encoding is given or the charset is a UTF one, which means every character is
    * written directly.
    */
   private CharsetEncoder encoder;

   /**
    * Uses a fresh DomWriterConfiguration, "\n" line ends and no filter; default attributes are
    * kept, entity references are written as &name; and pretty printing follows beautify.
    */
   public MinetraNodeSerializer(Writer writer, String encoding, boolean beautify) {
      this(writer, new DomWriterConfiguration(), "\n", null, encoding);
      this.config.setParameter("discard-default-content", Boolean.FALSE);
      this.config.setParameter("entities", Boolean.TRUE);
      this.config.setParameter("format-pretty-print", beautify);
   }

   /**
    * The configuration is read on every decision rather than copied into fields, and the xml:space
    * stack starts with one "not preserving" entry.
    */
   public MinetraNodeSerializer(Writer writer, DomConfiguration config, String newLine, LSSerializerFilter nodeFilter, String encoding) {
      this.writer = writer;
      this.config = config;
      this.lineSeparator = newLine;
      this.nodeFilter = nodeFilter;
      this.encoding = encoding;
      this.preserveSpaceStack.add(false);
   }

   /**
    * A detached node whose owner document is null is treated as XML 1.0.
    */
   private static boolean isXml11(Node node) {
      Document owner = getOwnerDocument(node);
      if (owner == null) {
         return false;
      } else {
         String version = owner.getXmlVersion();
         return "1.1".equals(version);
      }
   }

   public static String getDocumentXmlEncoding(Node node) {
      Document owner = getOwnerDocument(node);
      return owner == null ? null : owner.getXmlEncoding();
   }

   /**
    * Needed because the DOM returns null from getOwnerDocument on a Document node itself.
    */
   private static Document getOwnerDocument(Node node) {
      return node.getNodeType() == Node.DOCUMENT_NODE ? (Document)node : node.getOwnerDocument();
   }

   /**
    * Entry point for one tree; the two built-in bindings pushed first let the xml and xmlns
    * prefixes resolve, so they are never generated or declared in output.
    */
   public void serializeNode(Node node) throws IOException {
      this.xml11 = isXml11(node);
      this.pushNamespaceDeclaration(null, "xmlns", "http://www.w3.org/2000/xmlns/");
      this.pushNamespaceDeclaration(null, "xml", "http://www.w3.org/XML/1998/namespace");
      this.encoder = null;
      // Charset.forName throws for an unknown or illegal name; UTF charsets can encode every code
      // point, so they need no per-character check.
      if (this.encoding != null) {
         Charset charset = Charset.forName(this.encoding);
         if (!charset.name().startsWith("UTF")) {
            this.encoder = charset.newEncoder();
         }
      }

      this.nextPrefixIndex = 1;
      this.serializeNodeRecursive(node, 0);
   }

   /**
    * Writes the line separator plus two spaces per level, e.g. level 3 gives a newline and 6
    * spaces; nothing is written without a pending indent, inside xml:space="preserve" or with
    * pretty printing off.
    */
   private void writeIndent(int indentLevel) throws IOException {
      if (this.pendingIndent && !this.isPreservingSpace() && this.config.getBoolean("format-pretty-print")) {
         this.writer.write(this.lineSeparator);
         int spaces = indentLevel * 2;

         for(int i = 0; i < spaces; ++i) {
            this.writer.write(32);
         }
      }

   }

   private void serializeChildren(Node node, int indentLevel) throws IOException {
      for(Node pointer = node.getFirstChild(); pointer != null; pointer = pointer.getNextSibling()) {
         this.serializeNodeRecursive(pointer, indentLevel);
      }

   }

   /**
    * These node types are never offered to the filter and are always serialized by their own
    * rules.
    */
   private boolean isFilterable(Node node) {
      switch(node.getNodeType()) {
      case Node.ENTITY_NODE:
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_TYPE_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.NOTATION_NODE:
         return false;
      default:
         return true;
      }
   }

   private void serializeNodeRecursive(Node node, int indentLevel) throws IOException {
      // Filter codes follow DOM traversal: 2 (reject) drops the node and its subtree, 3 (skip)
      // drops only the node and writes its children at the same level; 1 and any other code fall
      // through to normal output.
      if (this.nodeFilter != null && AbstractTraversal.isShownType(node, this.nodeFilter.getWhatToShow()) && this.isFilterable(node)) {
         short acceptCode = this.nodeFilter.acceptNode(node);
         switch(acceptCode) {
         case 2:
            return;
         case 3:
            this.serializeChildren(node, indentLevel);
            return;
         }
      }

      switch(node.getNodeType()) {
      case Node.ELEMENT_NODE:
         this.serializeElement((Element)node, indentLevel);
         break;
      // A lone Attr is written as  name="value" with a leading space.
      case Node.ATTRIBUTE_NODE:
         this.serializeAttr((Attr)node);
         this.closeBracketCount = 0;
         break;
      case Node.TEXT_NODE:
         // Whitespace that is only element content is dropped when element-content-whitespace is
         // false.
         if (!this.config.getBoolean("element-content-whitespace") && ((Text)node).isElementContentWhitespace()) {
            return;
         }

         this.serializeText(node);
         // Cleared so a following tag is not moved onto a new line after text.
         this.pendingIndent = false;
         break;
      case Node.CDATA_SECTION_NODE:
         this.serializeCDATANode(node);
         break;
      case Node.ENTITY_REFERENCE_NODE:
         this.serializeEntityReference(node, indentLevel);
         break;
      case Node.PROCESSING_INSTRUCTION_NODE:
         this.serializeProcessingInstruction(node, indentLevel);
         break;
      case Node.COMMENT_NODE:
         this.serializeComment(node, indentLevel);
         break;
      case Node.DOCUMENT_NODE:
         this.serializeDocument(node, indentLevel);
         break;
      case Node.DOCUMENT_TYPE_NODE:
         this.serializeDocumentType(node, indentLevel);
         break;
      // Fragments add no markup of their own; entity and notation nodes reach no case and write
      // nothing.
      case Node.DOCUMENT_FRAGMENT_NODE:
         this.serializeChildren(node, indentLevel);
      }

   }

   /**
    * Returns null when the element has no xml:space so the caller leaves the stack alone; any
    * value other than "preserve", such as "default", gives false.
    */
   private Boolean getXmlSpacePreserve(Element node) {
      Attr attr = node.getAttributeNodeNS("http://www.w3.org/XML/1998/namespace", "space");
      if (attr == null) {
         return null;
      } else {
         return "preserve".equals(attr.getNodeValue());
      }
   }

   private boolean isPreservingSpace() {
      return this.preserveSpaceStack.getFirst();
   }

   /**
    * Writes the start tag, namespace declarations, attributes, children and end tag. Bindings are
    * pushed before attributes so serializeAttr resolves prefixes against them, and popped only
    * after the children so descendants still see them; the xml:space entry is pushed and popped
    * around the same span.
    */
   private void serializeElement(Element node, int indentLevel) throws IOException {
      this.writeIndent(indentLevel);
      Boolean preserveSpace = this.getXmlSpacePreserve(node);
      if (preserveSpace != null) {
         this.preserveSpaceStack.addFirst(preserveSpace);
      }

      this.writer.write(60);
      this.writer.write(node.getNodeName());
      // For an element inside an entity reference whose base URI differs from the grandparent's,
      // an xml:base attribute keeps that base in the output once the reference is written as
      // &name;; it is added only if the element has no xml:base, or only a default one while
      // default content is discarded.
      if (this.config.getBoolean("minetra-insert-xmlbase")) {
         Node parent = node.getParentNode();
         if (parent != null && parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            String baseUri = node.getBaseURI();
            if (baseUri != null) {
               Node grandparent = parent.getParentNode();
               String grandparentUri = grandparent == null ? null : grandparent.getBaseURI();
               if (!baseUri.equals(grandparentUri)) {
                  Attr attrNode = node.getAttributeNode("xml:base");
                  if (attrNode == null || !attrNode.getSpecified() && this.config.getBoolean("discard-default-content")) {
                     this.writeAttribute("xml:base", baseUri, node);
                  }
               }
            }
         }
      }

      List<Attr> attrList = this.getAttributeList(node);
      // Sorting puts namespace declarations first; the loop then runs backwards so remove(i) never
      // shifts an index still to be visited.
      if (this.config.getBoolean("canonical-form")) {
         Collections.sort(attrList, new AttrComparator());

         // Drop namespace declarations that are already in scope.
         for(int i = attrList.size() - 1; i >= 0; --i) {
            Attr attr = attrList.get(i);
            // A prefixed declaration is dropped when that prefix is already bound to the same URI;
            // a default one when it matches the in-scope default, where no default counts as
            // matching an empty value, so xmlns="" at top level is dropped.
            if (!"xmlns".equals(attr.getName())) {
               if (MinetraDocumentHandler.namespaceAttr(attr) && this.isNamespaceInScope(attr.getLocalName(), attr.getValue())) {
                  attrList.remove(i);
               }
            } else {
               String uri = this.lookupNamespaceURI(null);
               if (uri == null ? attr.getValue().isEmpty() : uri.equals(attr.getValue())) {
                  attrList.remove(i);
               }
            }
         }
      }

      String addedNamespaceAttributePrefix = null;
      // declareNamespaces pushes the element's own declaration attributes; declareElementNamespace
      // then binds the element's own prefix if needed and returns that prefix, "" for the default,
      // or null.
      if (this.config.getBoolean("namespaces")) {
         this.declareNamespaces(node, attrList);
         addedNamespaceAttributePrefix = this.declareElementNamespace(node);
      }

      // A null namespace becomes "" so it can be written as the value of xmlns="".
      String namespaceURI = node.getNamespaceURI();
      if (namespaceURI == null) {
         namespaceURI = "";
      }

      // In canonical form every declaration is gathered as a (prefix, URI) pair, sorted by prefix
      // and written together, with "" standing for the default namespace.
      if (this.config.getBoolean("canonical-form")) {
         List<Pair<String, String>> missingNSPrefixUri = Lists.newArrayList();
         if (addedNamespaceAttributePrefix != null) {
            missingNSPrefixUri.add(Pair.of(addedNamespaceAttributePrefix, namespaceURI));
         }

         // Namespaced attributes whose URI has no in-scope prefix get one declared here, the
         // original if free or a generated one, so serializeAttr later finds it in scope and
         // writes no second declaration.
         for(Attr attr : attrList) {
            if (!MinetraDocumentHandler.namespaceAttr(attr)) {
               String uri = attr.getNamespaceURI();
               String prefix = attr.getPrefix();
               if (uri != null && this.lookupPrefix(uri) == null) {
                  prefix = this.declareNamespacePrefix(node, uri, prefix);
                  missingNSPrefixUri.add(Pair.of(prefix, uri));
               }
            }
         }

         // Namespace declarations are sorted to the front; move them into the prefix list.
         Iterator<Attr> it = attrList.iterator();

         while(it.hasNext()) {
            Attr next = it.next();
            if (!MinetraDocumentHandler.namespaceAttr(next)) {
               break;
            }

            it.remove();
            String localName = next.getLocalName();
            // The default declaration's local name is "xmlns"; mapping it to "" makes it sort
            // ahead of every prefix and be written as plain xmlns.
            if ("xmlns".equals(localName)) {
               localName = "";
            }

            missingNSPrefixUri.add(Pair.of(localName, next.getValue()));
         }

         // String.compareTo orders by UTF-16 code units, e.g. "" before "a" before "ns1".
         Collections.sort(missingNSPrefixUri, new Comparator() {
            public int comparePairsByFirst(Pair<String, String> o1, Pair<String, String> o2) {
               return o1.first.compareTo(o2.first);
            }

            @Override
            public int compare(Object o1, Object o2) {
               return this.comparePairsByFirst((Pair)o1, (Pair)o2);
            }
         });

         for(Pair<String, String> pfUri : missingNSPrefixUri) {
            if (pfUri.first.equals("")) {
               this.writeAttribute("xmlns", pfUri.second, node);
            } else {
               this.writeAttribute("xmlns:" + pfUri.first, pfUri.second, node);
            }
         }
      } else if (this.config.getBoolean("namespaces") && addedNamespaceAttributePrefix != null) {
         // Outside canonical form only the element's added binding is written here; declaration
         // attributes are written by the loop below like ordinary attributes.
         this.writeAttribute("".equals(addedNamespaceAttributePrefix) ? "xmlns" : "xmlns:" + addedNamespaceAttributePrefix, namespaceURI, node);
      }

      for(Attr attr : attrList) {
         boolean outputAttr = true;
         // For attributes any code other than 1 (accept) hides the attribute, including skip.
         if (this.nodeFilter != null && AbstractTraversal.isShownType(attr, this.nodeFilter.getWhatToShow())) {
            short acceptCode = this.nodeFilter.acceptNode(attr);
            if (acceptCode != 1) {
               outputAttr = false;
            }
         }

         // An attribute declaring the same prefix as the added binding is suppressed so the prefix
         // is not declared twice. E.g. element p:a in URI u with attribute xmlns:p="v": p is first
         // bound to v, p is not bound to u, so xmlns:p="u" is written and the attribute is
         // dropped.
         if (addedNamespaceAttributePrefix != null && MinetraDocumentHandler.namespaceAttr(attr)) {
            String prefix = "xmlns".equals(attr.getName()) ? "" : attr.getLocalName();
            if (addedNamespaceAttributePrefix.equals(prefix)) {
               outputAttr = false;
            }
         }

         // Attributes not specified in the source, i.e. defaults, are written only while
         // discard-default-content is false.
         if (outputAttr && (attr.getSpecified() || !this.config.getBoolean("discard-default-content"))) {
            this.serializeAttr(attr);
         }
      }

      // Canonical form always writes a start and end tag pair, never the "/>" form.
      if (node.hasChildNodes() || this.config.getBoolean("canonical-form")) {
         this.writer.write(62);
         // Lets the first child element start on a new line; a text child clears the flag so the
         // end tag then follows the text directly.
         this.pendingIndent = true;
         this.serializeChildren(node, indentLevel + 1);
         // The end tag is indented only if the last child left a pending indent, as an element or
         // comment does.
         this.writeIndent(indentLevel);
         this.writer.write("</");
         this.writer.write(node.getNodeName());
         this.writer.write(62);
      } else {
         this.writer.write("/>");
      }

      // Popped after the children so bindings stay in scope for every descendant.
      if (this.config.getBoolean("namespaces")) {
         this.removeNamespaceDeclarations(node);
      }

      this.pendingIndent = true;
      this.closeBracketCount = 0;
      if (preserveSpace != null) {
         this.preserveSpaceStack.removeFirst();
      }

   }

   /**
    * With cdata-sections off the content is escaped and written as ordinary text.
    */
   private void serializeCDATANode(Node node) throws IOException {
      if (this.config.getBoolean("cdata-sections")) {
         this.writeCDataSection(node);
         this.closeBracketCount = 0;
         this.pendingIndent = false;
      } else {
         this.serializeText(node);
      }

   }

   /**
    * With entities on only &name; is written; otherwise the reference's expanded children are
    * serialized in its place.
    */
   private void serializeEntityReference(Node node, int indentLevel) throws IOException {
      if (this.config.getBoolean("entities")) {
         this.writer.write(38);
         this.writer.write(node.getNodeName());
         this.writer.write(59);
         this.closeBracketCount = 0;
         this.pendingIndent = false;
      } else {
         this.serializeChildren(node, indentLevel);
      }

   }

   /**
    * In canonical form a top-level instruction gets a newline after it when an element follows, or
    * before it otherwise; an empty value omits the space, giving <?target?>.
    */
   private void serializeProcessingInstruction(Node node, int indentLevel) throws IOException {
      int addNewLine = this.getTopLevelNewlineMode(node);
      if (addNewLine < 0) {
         this.writer.write(this.lineSeparator);
      }

      this.writeIndent(indentLevel);
      this.writer.write("<?");
      this.writer.write(node.getNodeName());
      String piValue = node.getNodeValue();
      if (!piValue.isEmpty()) {
         this.writer.write(32);
         this.writer.write(piValue);
      }

      this.writer.write("?>");
      if (addNewLine > 0) {
         this.writer.write(this.lineSeparator);
      }

      this.closeBracketCount = 0;
      this.pendingIndent = true;
   }

   /**
    * Comments are dropped entirely when "comments" is off; content containing "--" is reported
    * with severity 2 (error) but still written unchanged.
    */
   private void serializeComment(Node node, int indentLevel) throws IOException {
      if (this.config.getBoolean("comments")) {
         int addNewLine = this.getTopLevelNewlineMode(node);
         if (addNewLine < 0) {
            this.writer.write(this.lineSeparator);
         }

         this.writeIndent(indentLevel);
         this.writer.write("<!--");
         String value = node.getNodeValue();
         if (value != null && value.indexOf("--") != -1) {
            this.reportError((short)2, "Illegal comment content (--) encountered, output is not well-formed", node);
         }

         this.writer.write(node.getNodeValue());
         this.writer.write("-->");
         this.closeBracketCount = 0;
         this.pendingIndent = true;
         if (addNewLine > 0) {
            this.writer.write(this.lineSeparator);
         }

      }
   }

   /**
    * Writes version "1.1" or "1.0" and an encoding pseudo-attribute only when an encoding was
    * given, e.g. <?xml version="1.0" encoding="ISO-8859-1"?>; standalone is never written.
    */
   private void serializeDocument(Node node, int indentLevel) throws IOException {
      if (this.config.getBoolean("xml-declaration")) {
         this.writer.write("<?xml version=\"1.");
         this.writer.write(this.xml11 ? 49 : 48);
         if (this.encoding != null) {
            this.writer.write("\" encoding=\"");
            this.writer.write(this.encoding);
         }

         this.writer.write("\"?>");
         this.writer.write(this.lineSeparator);
      }

      this.closeBracketCount = 0;
      this.pendingIndent = false;
      this.serializeChildren(node, indentLevel);
   }

   /**
    * Nothing is written in canonical form or when the doctype has no name; a public ID without a
    * system ID gets an empty system literal, e.g. <!DOCTYPE html PUBLIC "id" "">.
    */
   private void serializeDocumentType(Node node, int indentLevel) throws IOException {
      if (!this.config.getBoolean("canonical-form")) {
         DocumentType documentType = (DocumentType)node;
         String rootName = documentType.getName();
         String systemId = documentType.getSystemId();
         String publicId = documentType.getPublicId();
         if (systemId == null && publicId != null) {
            systemId = "";
         }

         if (rootName != null) {
            this.writeIndent(indentLevel);
            this.writer.write("<!DOCTYPE ");
            this.writer.write(rootName);
            if (publicId != null) {
               this.writer.write(" PUBLIC \"");
               this.writer.write(publicId);
               this.writer.write(34);
            }

            if (systemId != null) {
               if (publicId == null) {
                  this.writer.write(" SYSTEM");
               }

               this.writer.write(" \"");
               this.writer.write(systemId);
               this.writer.write(34);
            }

            String internalSubset = documentType.getInternalSubset();
            // The internal subset starts on a new line after "[" and has its line ends converted
            // by writeInternalSubset.
            if (internalSubset != null) {
               this.writer.write(" [");
               this.writer.write(this.lineSeparator);
               this.writeInternalSubset(internalSubset);
               this.writer.write("]");
            }

            this.writer.write(">");
            this.writer.write(this.lineSeparator);
            this.closeBracketCount = 0;
            this.pendingIndent = false;
         }
      }
   }

   // Writes the code point as a hexadecimal character reference.
   private void writeCharRef(int ch) throws IOException {
      this.writer.write("&#x");
      // Digits are filled right to left, lowest nibble first; six slots hold any code point up to
      // 0x10FFFF. E.g. 0x1F600 leaves k at 1 and writes "&#x1F600;", and 0 still yields "&#x0;"
      // because the do-while runs once.
      int k = 6;
      char[] buf = new char[6];

      do {
         --k;
         buf[k] = "0123456789ABCDEF".charAt(ch & 15);
      } while((ch >>>= 4) != 0);

      this.writer.write(buf, k, 6 - k);
      this.writer.write(59);
   }

   /**
    * When the target charset cannot encode a character, a reference is written instead. For
    * example, 'é' (0xE9) with US-ASCII gives "&#xE9;".
    */
   private void writeChar(int ch) throws IOException {
      // Code points from 65536 (0x10000) up are supplementary and need a surrogate pair.
      if (ch < 65536) {
         this.writeBmpChar(ch);
      } else {
         this.writeSupplementaryChar(ch);
      }

   }

   private void writeBmpChar(int ch) throws IOException {
      char c = (char)ch;
      // With no encoder every character is written directly.
      if (this.encoder != null && !this.encoder.canEncode(c)) {
         this.writeCharRef(ch);
      } else {
         this.writer.write(c);
      }

   }

   private void writeSupplementaryChar(int ch) throws IOException {
      // The pair is checked as a whole, since a single surrogate cannot be encoded on its own.
      char[] c = Character.toChars(ch);
      if (this.encoder != null && !this.encoder.canEncode(CharBuffer.wrap(c))) {
         this.writeCharRef(ch);
      } else {
         this.writer.write(c);
      }

   }

   private void serializeText(Node node) throws IOException {
      String value = node.getNodeValue();
      if (value != null) {
         // Iterating by code point keeps surrogate pairs together; a lone surrogate comes back
         // from codePointAt as itself and lands in the illegal-sequence branch.
         int n = value.length();
         int i = 0;

         while(i < n) {
            // Counts consecutive ']' so that "]]>" gets its '>' escaped.
            int oldCloseBrackets = this.closeBracketCount;
            // Reset before each character and set again only by the ']' case, so oldCloseBrackets
            // counts the brackets directly before this character.
            this.closeBracketCount = 0;
            int ch = value.codePointAt(i);
            if (ch <= 32) {
               switch(ch) {
               case 9:
               case 32:
                  this.writer.write((char)ch);
                  break;
               case 10:
                  // LF is written as the configured separator, e.g. "\r\n".
                  this.writer.write(this.lineSeparator);
                  break;
               // CR becomes &#xD; so a parser's line-end normalization does not turn it into a
               // newline.
               case 13:
                  this.writeCharRef(ch);
                  break;
               default:
                  // Other C0 controls are legal only as references in XML 1.1; NUL and XML 1.0
                  // controls are reported and still written as references.
                  if (this.xml11 && ch != 0) {
                     this.writeCharRef(ch);
                  } else {
                     this.reportError((short)2, "Illegal character encountered", node);
                     this.writeCharRef(ch);
                  }
               }
            } else if (ch <= 126) {
               switch(ch) {
               case 38:
                  this.writer.write("&amp;");
                  break;
               case 60:
                  this.writer.write("&lt;");
                  break;
               case 62:
                  // '>' is escaped after two or more ']' or always in canonical form: "a]]>b"
                  // gives "a]]&gt;b" while "a]>b" stays as is.
                  if (oldCloseBrackets <= 1 && !this.config.getBoolean("canonical-form")) {
                     this.writer.write(62);
                  } else {
                     this.writer.write("&gt;");
                  }
                  break;
               case 93:
                  this.closeBracketCount = oldCloseBrackets + 1;
                  this.writeBmpChar(ch);
                  break;
               default:
                  this.writeBmpChar(ch);
               }
            } else if (ch <= '\ud7ff') {
               // Only 127 to 159 and U+2028 reach the reference path here, because lower values
               // were handled above.
               if (this.xml11 && (ch <= 159 || ch == 8232)) {
                  this.writeCharRef(ch);
               } else {
                  this.writeBmpChar(ch);
               }
            } else if (ch <= '\udfff') {
               this.reportError((short)2, "Illegal UTF-16 sequence encountered", node);
               this.writeCharRef(ch);
            } else if (ch <= '\ufffd') {
               this.writeBmpChar(ch);
            } else if (ch <= '\uffff') {
               this.reportError((short)2, "Illegal character encountered", node);
               this.writeCharRef(ch);
            } else {
               this.writeSupplementaryChar(ch);
            }

            // Advances by 2 for a surrogate pair and by 1 otherwise.
            i += Character.charCount(ch);
         }
      }
   }

   /**
    * Classifies each code point, then acts on the class while tracking whether a section is open,
    * so sections can be closed and reopened around content CDATA cannot hold.
    */
   private void writeCDataSection(Node node) throws IOException {
      String value = node.getNodeValue();
      boolean split = this.config.getBoolean("split-cdata-sections");
      // 0: no section opened yet, 1: inside a section, 2: section closed
      int inCdata = 0;
      // Consecutive ']' written into the current section, used to detect "]]>".
      int brackets = 0;
      int n = value.length();
      int ch;

      for(int i = 0; i < n; i += Character.charCount(ch)) {
         ch = value.codePointAt(i);
         String charString = null;
         // 0: plain char, 1: ']', 2: write charString, 3: character reference, 4: illegal
         int result;
         if (ch <= 31) {
            switch(ch) {
            case 0:
               result = 4;
               break;
            case 9:
               result = 0;
               break;
            case 10:
               result = 2;
               charString = this.lineSeparator;
               break;
            case 13:
               result = 3;
               break;
            default:
               if (this.xml11) {
                  result = 3;
               } else {
                  result = 4;
               }
            }
         } else if (ch <= '\ufffd') {
            switch(ch) {
            case 62:
               // With splitting on, content "]]>" gives <![CDATA[]]]]><![CDATA[>]]>: the current
               // section is closed after "]]" and state 2 makes the '>' reopen a new one; without
               // splitting an error is reported and '>' stays in the same section.
               if (brackets > 1) {
                  if (split) {
                     this.reportError((short)1, "Splitting CDATA Sections", node);
                     this.writer.write("]]>");
                     inCdata = 2;
                  } else {
                     this.reportError((short)2, "Illegal CDATA Section content (]]>) encountered, output is not well-formed", node);
                  }
               }

               result = 0;
               break;
            case 93:
               result = 1;
               break;
            default:
               // Characters that need references in XML 1.1 cannot appear inside CDATA, so they go
               // to the reference path.
               if (this.xml11 && (ch >= 127 && ch <= 159 || ch == 8232)) {
                  result = 3;
               } else if (ch >= '\ud800' && ch <= '\udfff') {
                  result = 4;
               } else if (this.encoder != null && !this.encoder.canEncode((char)ch)) {
                  result = 3;
               } else {
                  result = 0;
               }
            }
         } else if (ch <= '\uffff') {
            result = 4;
         } else {
            // A supplementary character is written as its surrogate pair string through case 2.
            charString = new String(Character.toChars(ch));
            if (this.encoder != null && !this.encoder.canEncode(charString)) {
               result = 3;
            } else {
               result = 2;
            }
         }

         switch(result) {
         case 0:
            if (inCdata != 1) {
               this.writer.write("<![CDATA[");
               inCdata = 1;
            }

            this.writer.write(ch);
            brackets = 0;
            break;
         case 1:
            if (inCdata != 1) {
               this.writer.write("<![CDATA[");
               inCdata = 1;
            }

            this.writer.write(ch);
            ++brackets;
            break;
         case 2:
            if (inCdata != 1) {
               this.writer.write("<![CDATA[");
               inCdata = 1;
            }

            this.writer.write(charString);
            brackets = 0;
            break;
         case 3:
            // With splitting, the open section is closed and the reference written outside it; the
            // next plain character reopens one, e.g. "a\rb" gives <![CDATA[a]]>&#xD;<![CDATA[b]]>.
            // Without splitting the reference is written inside the section, where a parser reads
            // it as literal text.
            if (split) {
               if (inCdata == 1) {
                  this.reportError((short)1, "Splitting CDATA Sections", node);
                  this.writer.write("]]>");
                  inCdata = 2;
               }
            } else {
               this.reportError((short)2, "Illegal CDATA Section content encountered", node);
            }

            this.writeCharRef(ch);
            brackets = 0;
            break;
         // Illegal characters are reported and not written at all.
         case 4:
            this.reportError((short)2, "Illegal character encountered", node);
         }
      }

      // Empty content (state 0) falls through to write <![CDATA[]]>; state 1 closes the open
      // section; state 2 has nothing open.
      switch(inCdata) {
      case 0:
         this.writer.write("<![CDATA[");
      case 1:
         this.writer.write("]]>");
         return;
      default:
         return;
      }
   }

   /**
    * Written as is when the separator is "\n"; otherwise every LF is replaced, e.g. "a\nb" with
    * "\r\n" gives "a\r\nb".
    */
   private void writeInternalSubset(String value) throws IOException {
      if ("\n".equals(this.lineSeparator)) {
         this.writer.write(value);
      } else {
         int start;
         int end;
         for(start = 0; (end = value.indexOf(10, start)) != -1; start = end + 1) {
            this.writer.write(value, start, end - start);
            this.writer.write(this.lineSeparator);
         }

         this.writer.write(value, start, value.length() - start);
      }

   }

   /**
    * Each declaration attribute becomes a binding owned by the element, with null prefix for the
    * default one; in canonical form bindings already in scope are skipped, matching the removals
    * made earlier.
    */
   private void declareNamespaces(Element elt, List<Attr> attributes) {
      for(Attr attribute : attributes) {
         if (!MinetraDocumentHandler.namespaceAttr(attribute)) {
            continue;
         }

         String prefix;
         if (attribute.getName().equals("xmlns")) {
            prefix = null;
         } else {
            prefix = attribute.getLocalName();
         }

         if (this.config.getBoolean("canonical-form") && this.isNamespaceInScope(prefix, attribute.getValue())) {
            continue;
         }

         this.pushNamespaceDeclaration(elt, prefix, attribute.getValue());
      }
   }

   /**
    * Removes every entry owned by the element wherever it sits; the built-in entries with a null
    * element never match.
    */
   private void removeNamespaceDeclarations(Element elt) {
      Iterator<NamespaceDeclaration> declarations = this.namespaceStack.iterator();

      while(declarations.hasNext()) {
         NamespaceDeclaration declaration = declarations.next();
         if (elt.equals(declaration.getElement())) {
            declarations.remove();
         }
      }

   }

   /**
    * A namespaced attribute whose prefix is missing or bound to another URI is renamed: an
    * in-scope prefix for its URI is reused, or a new one is declared and written first. E.g. {u}b
    * with no prefix and nothing bound to u gives  xmlns:ns1="u" ns1:b="...".
    */
   private void serializeAttr(Attr attr) throws IOException {
      String attrName = attr.getNodeName();
      if (this.config.getBoolean("namespaces") && !MinetraDocumentHandler.namespaceAttr(attr) && attr.getNamespaceURI() != null) {
         String prefix = attr.getPrefix();
         String namespace = attr.getNamespaceURI();
         String scopedNamespace = this.lookupNamespaceURI(prefix);
         if (prefix == null || !namespace.equals(scopedNamespace)) {
            String scopedPrefix = this.lookupPrefix(namespace);
            if (scopedPrefix == null) {
               scopedPrefix = this.declareNamespacePrefix(attr.getOwnerElement(), namespace, prefix);
               this.writeAttribute("xmlns:" + scopedPrefix, namespace, attr);
            }

            attrName = scopedPrefix + ":" + attr.getLocalName();
         }
      }

      String rawValue;
      // The raw value is used only with the raw-attributes parameter on and an attribute type that
      // supplies one; it is written without any escaping.
      if (this.config.getBoolean("minetra-raw-attributes") && attr instanceof MinetraAttrIf && (rawValue = ((MinetraAttrIf)attr).getRawValue()) != null) {
         this.writeRawAttribute(attrName, rawValue);
      } else {
         String attrValue = attr.getValue();
         this.writeAttribute(attrName, attrValue, attr);
      }

   }

   /**
    * Uses double quotes unless the value contains '"', then single quotes, e.g. a"b gives
    * name='a"b'.
    */
   private void writeRawAttribute(String attrName, String rawValue) throws IOException {
      this.writer.write(32);
      this.writer.write(attrName);
      if (rawValue.indexOf(34) == -1) {
         this.writer.write("=\"");
         this.writer.write(rawValue);
         this.writer.write(34);
      } else {
         this.writer.write("='");
         this.writer.write(rawValue);
         this.writer.write(39);
      }

   }

   /**
    * Values are always double-quoted, so '>' and apostrophes are written literally while '"', '&'
    * and '<' are escaped.
    */
   private void writeAttribute(String attrName, String attrValue, Node node) throws IOException {
      this.writer.write(32);
      this.writer.write(attrName);
      this.writer.write("=\"");
      int n = attrValue.length();
      int i = 0;

      while(i < n) {
         int ch = attrValue.codePointAt(i);
         if (ch <= 31) {
            // Tab, LF and CR become references so attribute-value normalization on reading does
            // not turn them into spaces; NUL and other XML 1.0 controls are reported and still
            // written as references.
            if (ch != 0 && (this.xml11 || ch == 9 || ch == 10 || ch == 13)) {
               this.writeCharRef(ch);
            } else {
               this.reportError((short)2, "Illegal character encountered", node);
               this.writeCharRef(ch);
            }
         } else if (this.xml11 && (ch >= 127 && ch <= 159 || ch == 8232)) {
            this.writeCharRef(ch);
         } else {
            switch(ch) {
            case 34:
               this.writer.write("&quot;");
               break;
            case 38:
               this.writer.write("&amp;");
               break;
            case 60:
               this.writer.write("&lt;");
               break;
            // U+FFFE and U+FFFF are reported, then fall through and are written like any other
            // character; lone surrogates are likewise reported and still written.
            case 65534:
            case 65535:
               this.reportError((short)2, "Illegal character encountered", node);
            default:
               if (ch >= '\ud800' && ch <= '\udfff') {
                  this.reportError((short)2, "Illegal UTF-16 sequence encountered", node);
               }

               this.writeChar(ch);
            }
         }

         i += Character.charCount(ch);
      }

      this.writer.write(34);
   }

   // Returns the prefix of the namespace declaration added for the element, or null if none was needed.
   private String declareElementNamespace(Element elt) {
      String result = null;
      String namespaceURI = elt.getNamespaceURI();
      if (namespaceURI != null) {
         String prefix = elt.getPrefix();
         if (!this.isNamespaceInScope(prefix, namespaceURI)) {
            this.pushNamespaceDeclaration(elt, prefix, namespaceURI);
            result = prefix == null ? "" : prefix;
         }
      } else if (elt.getNodeName().indexOf(58) == -1) {
         String inScopeURI = this.lookupNamespaceURI(elt.getPrefix());
         if (inScopeURI != null && !inScopeURI.isEmpty()) {
            this.pushNamespaceDeclaration(elt, null, "");
            result = "";
         }
      }

      return result;
   }

   /**
    * Returns the innermost binding for the prefix, where null means the default namespace, or null
    * when unbound.
    */
   private String lookupNamespaceURI(String prefix) {
      for(NamespaceDeclaration namespaceDecl : this.namespaceStack) {
         if (namespaceDecl.matchesPrefix(prefix)) {
            return namespaceDecl.getNamespaceURI();
         }
      }

      return null;
   }

   /**
    * The second check rejects a prefix shadowed by an inner binding: with outer p to u and inner p
    * to v, looking up u finds outer p, but p now resolves to v, so no prefix is returned.
    */
   private String lookupPrefix(String namespaceURI) {
      for(NamespaceDeclaration namespaceDecl : this.namespaceStack) {
         if (namespaceURI.equals(namespaceDecl.getNamespaceURI()) && namespaceURI.equals(this.lookupNamespaceURI(namespaceDecl.getPrefix()))) {
            return namespaceDecl.getPrefix();
         }
      }

      return null;
   }

   private boolean isNamespaceInScope(String prefix, String namespace) {
      String uri = this.lookupNamespaceURI(prefix);
      return namespace.equals(uri);
   }

   private void pushNamespaceDeclaration(Element elt, String prefix, String namespaceURI) {
      this.namespaceStack.push(new NamespaceDeclaration(elt, namespaceURI, prefix));
   }

   // Keeps the original prefix if it is free, otherwise generates an unused "ns<n>" prefix.
   private String declareNamespacePrefix(Element elt, String namespaceURI, String originalPrefix) {
      String prefix;
      if (originalPrefix == null || this.lookupNamespaceURI(originalPrefix) != null) {
         int prefixId;
         // Scans upward past taken "ns<n>" prefixes; the counter advances only when its own first
         // candidate is used, e.g. if the document binds ns1, ns2 is chosen and nextPrefixIndex
         // stays 1.
         for(prefixId = this.nextPrefixIndex; this.lookupNamespaceURI("ns" + prefixId) != null; ++prefixId) {
         }

         prefix = "ns" + prefixId;
         if (prefixId == this.nextPrefixIndex) {
            ++this.nextPrefixIndex;
         }
      } else {
         prefix = originalPrefix;
      }

      this.pushNamespaceDeclaration(elt, prefix, namespaceURI);
      return prefix;
   }

   /**
    * Does nothing without a handler; the locator points at the node, and serialization continues
    * whatever the handler returns.
    */
   private void reportError(short severity, String message, Node position) {
      DOMErrorHandler errorHandler = this.config.getErrorHandler();
      if (errorHandler != null) {
         DomLocatorImpl location = new DomLocatorImpl(position);
         DOMErrorImpl error = new DOMErrorImpl(severity, message, null, null, null, location);
         errorHandler.handleError(error);
      }

   }

   /**
    * Builds a fresh mutable list so callers can sort and remove in place without touching the
    * element; DomElement attributes come in their linked order, others in NamedNodeMap order, and
    * a null map gives an empty list.
    */
   private List<Attr> getAttributeList(Element node) {
      List<Attr> attrList = new ArrayList<>();
      if (node instanceof DomElement) {
         for(DomAttr attr = ((DomElement)node).getFirstAttr(); attr != null; attr = attr.getNextAttr()) {
            attrList.add(attr);
         }
      } else {
         NamedNodeMap nodeMap = node.getAttributes();
         if (nodeMap != null) {
            int length = nodeMap.getLength();

            for(int i = 0; i < length; ++i) {
               Attr attr = (Attr)nodeMap.item(i);
               attrList.add(attr);
            }
         }
      }

      return attrList;
   }

   // 1: newline after the node, -1: newline before it, 0: none (only top-level nodes in canonical form).
   private int getTopLevelNewlineMode(Node node) {
      if (this.config.getBoolean("canonical-form")) {
         Node parentNode = node.getParentNode();
         // Applies only to children of the document: 1 when any element sibling follows, i.e.
         // before the root, and -1 after it, e.g. a comment before the root gives <!--c--> then a
         // newline then <root/>.
         if (parentNode != null && parentNode.getNodeType() == Node.DOCUMENT_NODE) {
            for(Node nextNode = node.getNextSibling(); nextNode != null; nextNode = nextNode.getNextSibling()) {
               if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                  return 1;
               }
            }

            return -1;
         }
      }

      return 0;
   }

   /**
    * Orders namespace declarations first, default xmlns ahead of prefixed ones by local name, then
    * attributes in no namespace by local name, then namespaced ones by URI and local name. E.g. b,
    * {u}a, xmlns:z, xmlns sorts to xmlns, xmlns:z, b, {u}a.
    */
   private static class AttrComparator implements Serializable, Comparator {
      public int compareAttributes(Attr attr1, Attr attr2) {
         if (MinetraDocumentHandler.namespaceAttr(attr1)) {
            if (MinetraDocumentHandler.namespaceAttr(attr2)) {
               String attr1LocalName = attr1.getLocalName();
               String attr2LocalName = attr2.getLocalName();
               if (attr1LocalName.equals("xmlns")) {
                  return -1;
               } else {
                  return attr2LocalName.equals("xmlns") ? 1 : attr1LocalName.compareTo(attr2LocalName);
               }
            } else {
               return -1;
            }
         } else if (MinetraDocumentHandler.namespaceAttr(attr2)) {
            return 1;
         } else {
            String attr1NSURI = attr1.getNamespaceURI();
            String attr2NSURI = attr2.getNamespaceURI();
            int cmp;
            if (attr1NSURI == null) {
               if (attr2NSURI == null) {
                  cmp = attr1.getLocalName().compareTo(attr2.getLocalName());
                  return cmp;
               } else {
                  return -1;
               }
            } else {
               if (attr2NSURI == null) {
                  cmp = 1;
               } else {
                  cmp = attr1NSURI.compareTo(attr2NSURI);
                  if (cmp == 0) {
                     cmp = attr1.getLocalName().compareTo(attr2.getLocalName());
                  }
               }

               return cmp;
            }
         }
      }

      @Override
      public int compare(Object attr1, Object attr2) {
         return this.compareAttributes((Attr)attr1, (Attr)attr2);
      }
   }

   /**
    * One immutable prefix binding; matchesPrefix uses a null-safe equality, so a null argument
    * matches only the default namespace binding.
    */
   private static final class NamespaceDeclaration {
      private final Element declaredElement;
      private final String namespaceURI;
      private final String prefix;

      public NamespaceDeclaration(Element elt, String namespaceURI, String prefix) {
         this.declaredElement = elt;
         this.namespaceURI = namespaceURI;
         this.prefix = prefix;
      }

      public Element getElement() {
         return this.declaredElement;
      }

      public String getNamespaceURI() {
         return this.namespaceURI;
      }

      public String getPrefix() {
         return this.prefix;
      }

      public boolean matchesPrefix(String p) {
         return Objects.equal(p, this.prefix);
      }
   }
}
