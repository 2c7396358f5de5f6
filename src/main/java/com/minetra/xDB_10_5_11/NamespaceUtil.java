package com.minetra.xDB_10_5_11;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.dom.DomAttr;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomAttrMap;
import com.minetra.dom.DomElement;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * This class contains utility methods for calculating the default, inherited and implicit namespaces for elements and attributes, and also has
 * helper methods to change them
 */
public final class NamespaceUtil {

    // prevent instantiation of this class
    private NamespaceUtil() {
    }

    /**
     * Copies the namespace declarations in scope for the given original element to the copy by declaring every prefix that is not yet
     * declared on the copy.<br/> The "xml" prefix is skipped.
     * 
     * @param origin the original top node of the DomNode tree
     * @param copy the top node of the new DomNode tree
     */
    public static void copyNamespaceDeclarations(final DomNode origin, final DomNode copy) {
        // Only elements carry namespace declarations, so any other node type leaves the copy
        // unchanged.
        if (origin.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        // Ancestors are included so the copy also receives declarations that the original only
        // inherits; the default namespace comes back under the key "xmlns".
        final Map<String, String> namespaces = inScopeNamespaces((DomElement) origin, true);
        for (final Map.Entry<String, String> entry : namespaces.entrySet()) {
            final String prefix = entry.getKey();
            // The key "" or "xmlns" stands for the default namespace and becomes a plain xmlns
            // attribute; any other prefix p becomes "xmlns:p", e.g. "a" gives "xmlns:a". A
            // declaration already present on the copy is kept and never overwritten.
            final String nodeName = ("".equals(prefix) || "xmlns".equals(prefix)) ? "xmlns" : "xmlns:" + prefix;
            // the "xml" prefix is implicit and never declared
            if (!"xml".equals(prefix)
                    && (copy.getAttributes().getNamedItem(nodeName) == null)) {
                ((DomElement) copy).setAttributeNS("http://www.w3.org/2000/xmlns/", nodeName, entry.getValue());
            }
        }
    }

    /**
     * Removes the namespace declarations on the given element that are used neither by the element itself nor by one of its attributes.
     * 
     * @param newElement the element of to be changed DomNode tree
     */
    public static void removeRedundantNamespaceDeclarations(final DomElement newElement) {
        // collect all namespace declarations on the new Element node
        final DomAttrMap attrs = newElement.getAttributes();
        // Declarations are keyed by (declared URI, declared prefix) so they can be matched against
        // the (namespace URI, prefix) pairs in use below; xmlns:a="u" gives the key ("u", "a").
        final Map<QName, DomAttr> namespaceDeclarations = Maps.newHashMapWithExpectedSize(attrs.getLength());
        for (int k = 0; k < attrs.getLength(); k++) {
            final Attr attr = attrs.item(k);
            final String attrNamespace = attr.getNamespaceURI();
            if ("http://www.w3.org/2000/xmlns/".equals(attrNamespace)) {
                final String localName = attr.getLocalName();
                final QName name = new QName(attr.getValue(), localName == null || "xmlns".equals(localName) ? "" : localName);
                namespaceDeclarations.put(name, newElement.getAttributes().item(k));
            }
        }

        // keep the declarations used by the other attributes
        for (int k = 0; k < attrs.getLength(); k++) {
            final Attr attr = attrs.item(k);
            final String attrNamespace = attr.getNamespaceURI();
            if (!"http://www.w3.org/2000/xmlns/".equals(attrNamespace)) {
                final String prefix = attr.getPrefix();
                final QName name = new QName(attr.getNamespaceURI(), prefix == null ? "" : prefix);
                namespaceDeclarations.remove(name);
            }
        }

        // keep the declaration used by the newElement itself
        if (newElement.getNamespaceURI() != null) {
            final String prefix = newElement.getPrefix();
            final QName name = new QName(newElement.getNamespaceURI(), prefix != null ? prefix : "");
            namespaceDeclarations.remove(name);
        }

        // finally: remove the unused namespaces declarations found
        for (final DomAttr attr : namespaceDeclarations.values()) {
            newElement.removeAttributeNode(attr);
        }
    }

    /**
     * Undeclares on the newChild element every non-empty namespace prefix in scope for the parent element that the newChild element does
     * not declare or use itself.
     * 
     * @param parent the parent element
     * @param newChild the newChild element
     */
    public static void declareMissingPrefixes(final DomElement parent, final DomElement newChild) {
        // The parent side includes ancestors, giving everything in scope there. The child side
        // covers only the child's own declarations and used prefixes, plus "xml", which is always
        // present, so "xml" is never undeclared.
        final Map<String, String> namespaceByPrefixParent = inScopeNamespaces(parent, true);
        final Map<String, String> namespaceByPrefixChild = inScopeNamespaces(newChild, false);

        for (final Map.Entry<String, String> entry : namespaceByPrefixParent.entrySet()) {
            final String prefix = entry.getKey();
            // The empty prefix is skipped; only named prefixes are undeclared.
            if (prefix != null && !"".equals(prefix)) {
                final String uri = namespaceByPrefixChild.get(prefix);
                if (uri == null) {
                    // the prefix is not known on the child, so undeclare it there
                    newChild.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, "");
                }
            }
        }
    }

    /**
     * Adjusts the namespace declarations of a copied element according to the copy-namespaces modes
     *
     * @param newParent the new parent of the target to be changed DomNode
     * @param copyChild the top copyChild node of target to be changed DomNode
     * @param copyNamespaceModeInherit <code>true</code>, if the namespace prefixes from the parent element need to be preserved
     * @param copyNamespaceModePreserve <code>true</code>, if new namespace scopes needs to be preserved
     */
    public static void copyNamespaces(final DomElement newParent, final DomElement copyChild,
            final boolean copyNamespaceModeInherit, final boolean copyNamespaceModePreserve) {

        // If copy-namespace-mode-preserve = no, then the namespace declarations that are not used by the element or its attributes
        // are removed
        if (!copyNamespaceModePreserve) {
            // Redundant declarations must be removed before the undeclarations are added. Each
            // added xmlns:p="" matches no attribute in use, so running this step afterwards would
            // strip it again.
            NamespaceUtil.removeRedundantNamespaceDeclarations(copyChild);
        }

        // If copy-namespace-mode-inherit = no, then each namespace prefix in scope for the element's parent that is not known on the
        // element itself is undeclared on the copy
        if (!copyNamespaceModeInherit) {
            NamespaceUtil.declareMissingPrefixes(newParent, copyChild);
        }
    }

    /**
     * Builds the namespace map by processing all declared namespaces. Including all namespaces on ancestors of the given element if
     * includeAncestors is set to <code>true</code>.<br/> The returned map contains declared namespace prefix map, also the implicit namespaces
     * will be taken in to account.
     *
     * @param elem the element to start with
     * @param includeAncestors <code>true</code>, if ancestors should be included in the namespace declarations search.
     * @return Map the resolved prefix namespace map including all ancestors dependent on the includeAncestors flag
     */
    public static Map<String, String> inScopeNamespaces(final DomElement elem, final boolean includeAncestors) {
        // prefixes found nearer to elem hide those of the ancestors
        final Map<String, String> declared = Maps.newHashMap();
        // Prefixes whose nearest declaration was empty; they hide any binding of the same prefix
        // further up.
        final List<String> undeclared = Lists.newArrayList();

        // prefix "xml" is always known
        declared.put("xml", "http://www.w3.org/XML/1998/namespace");

        // walk the tree of ancestors
        DomElement currentElem = elem;
        // The walk starts at elem and moves outward, so the first binding seen for a prefix is the
        // nearest one and wins.
        while (currentElem != null) {
            // first process the declared namespaces
            final DomAttrMap attrs = currentElem.getAttributes();
            for (int k = 0; k < attrs.getLength(); k++) {
                final Attr attr = attrs.item(k);
                final String attrNamespace = attr.getNamespaceURI();
                final String attrPrefix = attr.getPrefix();
                if ("http://www.w3.org/2000/xmlns/".equals(attrNamespace)) {

                    // For xmlns:p the key is the local name p. A plain xmlns attribute is keyed
                    // "xmlns", which stands for the default namespace throughout this map.
                    final String prefix = "xmlns".equals(attrPrefix) ? attr.getLocalName() : "xmlns";
                    if (!undeclared.contains(prefix) && !declared.containsKey(prefix)) {
                        final String namespace = attr.getValue();
                        // An empty value is an undeclaration. It is recorded so that an ancestor
                        // cannot reintroduce the prefix.
                        if (namespace == null || "".equals(namespace)) {
                            undeclared.add(prefix);
                        } else {
                            declared.put(prefix, namespace);
                        }
                    }
                } else {
                    // this namespace was implicitly declared,
                    // If there is no corresponding declaration present this will be done here
                    // a namespace prefix is visible if it has been declared and the
                    // declaration has not been cancelled.
                    if (attrPrefix != null && !undeclared.contains(attrPrefix) && !declared.containsKey(attrPrefix)) {
                        // a prefix was found on an attribute in any namespace
                        final String namespace = attr.getNamespaceURI();
                        // A prefix used on an attribute implies a binding to that attribute's
                        // namespace, even without an explicit declaration.
                        if (namespace != null) {
                            declared.put(attrPrefix, namespace);
                        }
                    }
                }
            }

            // now process the namespaces on the element itself
            final String namespace = currentElem.getNamespaceURI();
            if (namespace != null) {
                String prefix = currentElem.getPrefix();
                // An unprefixed element lives in the default namespace, which is keyed "xmlns".
                if (prefix == null) {
                    // reuse xmlns for empty prefixes...
                    prefix = "xmlns";
                }
                if (!declared.containsKey(prefix) && !undeclared.contains(prefix)) {
                    // process prefix namespace mappings if not known
                    declared.put(prefix, namespace);
                } else {
                    // the prefix is already known
                    undeclared.add(prefix);
                }
            } else if (!undeclared.contains("xmlns") && !undeclared.contains("")) {
                // no namespace
                // the default namespace is effectively undeclared.
                undeclared.add("xmlns");
            }

            if (!includeAncestors) {
                // not walking the tree
                break;
            } else {
                // traverse to next ancestor
                final DomNode next = currentElem.getParentNode();
                // The walk stops at the first parent that is not an element, such as the document
                // node.
                currentElem = next != null && next.getNodeType() == Node.ELEMENT_NODE ? (DomElement) next : null;
            }
        }
        // Only bindings are returned, and undeclared prefixes are absent from the map. "xml" is
        // always present.
        return declared;
    }
}
