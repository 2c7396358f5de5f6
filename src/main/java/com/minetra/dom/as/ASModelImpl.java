/*
 * Exposes one schema document's declaration elements through the DOM abstract-schema interfaces,
 * building a fresh wrapper each time a declaration is read. Lookups, the named maps and
 * getASObjects all scan getDeclarationIterator in document order on every call, so they see the
 * tree as it is now. The create methods build detached declaration elements, and insertASObject or
 * importASObject appends them under the schema root. The maps remove declarations by name, and
 * each change calls registerChange before touching the tree. Notation declarations, content-model
 * maps, nested models and validation go to throwUnsupportedException.
 */
package com.minetra.dom.as;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.util.IteratorWrapper;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASContentModel;
import org.w3c.dom.as.ASDataType;
import org.w3c.dom.as.ASElementDecl;
import org.w3c.dom.as.ASEntityDecl;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.ASNamedObjectMap;
import org.w3c.dom.as.ASNotationDecl;
import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;

/**
 * The model of one schema document (a DTD or an XML Schema) of a catalog, or of the internal
 * subset of a document. It wraps the document element of the schema document, whose children are
 * the declarations: "element" (named by name), "attribute" (named by name, owned through
 * ext:element), "ext:entity" (named by ext:name) and the others.
 */
public class ASModelImpl extends ASObjectImpl implements ASModel {

    public ASModelImpl(Element root, DomSchemaDocument asDoc, boolean internalSubsetOnly) {
        // Object type 6 is the model kind in ASObjectImpl's numbering.
        super((short) 6, root, asDoc, internalSubsetOnly);
    }

    /**
     * Binds this model to another schema document, as when an internal subset was copied.
     */
    public void reInitialize(Element root, DomSchemaDocument asDoc, boolean internalSubsetOnly) {
        // The binding is changed in place, so this model follows the new document, while
        // declaration wrappers made earlier keep the nodes they were built with.
        setRelatedNode(root);
        setRelatedDocument(asDoc);
        this.internalSubsetOnly = internalSubsetOnly;
    }

    /**
     * True when this model covers the declarations of an internal subset alone.
     */
    public boolean isInternalSubset() {
        return internalSubsetOnly;
    }

    /**
     * A model is reachable for a document when the document's catalog, or one of its parent
     * catalogs, finds this model's schema document under its id.
     */
    public boolean reachableFor(DomDocument document) {
        DomCatalog catalog = document.getCatalog();
        // Without a catalog a document can reach no model, so the answer is false rather than an
        // error.
        if (catalog == null) {
            return false;
        }
        // The lookup is by this model's schema id, and the document found must equal this model's
        // own, so a different schema document registered under the same id makes the model
        // unreachable.
        DomSchemaDocument found = catalog.getSchemaDocumentById(getRelatedDocument().getSchemaId(), true);
        return getRelatedDocument().equals(found);
    }

    /**
     * Maps each element name to the names of its attributes declared of type ID (ids true), or of
     * type IDREF or IDREFS (ids false).
     */
    public Multimap<String, String> determineIDAttributes(boolean ids) {
        // A HashMultimap keeps each element and attribute pair once and keeps no order.
        Multimap<String, String> result = HashMultimap.create();
        Iterator<DomElement> declarations = getDeclarationIterator();
        while (declarations.hasNext()) {
            DomElement declaration = declarations.next();
            if (declaration.getTagName().equals("attribute")) {
                // Types are compared in upper case under the English locale, so "idrefs" counts as
                // IDREFS whatever the default locale is.
                String type = declaration.getAttribute("type").toUpperCase(Locale.ENGLISH);
                boolean match = ids ? type.equals("ID") : (type.equals("IDREF") || type.equals("IDREFS"));
                if (match) {
                    // The key is the owning element's name from ext:element and the value is the
                    // attribute's own name; an attribute id of type ID on element book gives book
                    // -> id.
                    result.put(declaration.getAttribute("ext:element"), declaration.getAttribute("name"));
                }
            }
        }
        return result;
    }

    // ASObject ------------------------------------------------------------------------------------

    /**
     * A model is named by the id of its schema document.
     */
    public String getObjectName() {
        return getRelatedDocument().getSchemaId();
    }

    /**
     * Renaming changes the schema id, which is also the hint and the id that reachableFor looks
     * up.
     */
    public void setObjectName(String name) {
        getRelatedDocument().setSchemaId(name);
    }

    // ASModel -------------------------------------------------------------------------------------

    public boolean getNamespaceAware() {
        // Namespaces are honoured only for an XML Schema; a DTD model reports false.
        return representsXMLSchema();
    }

    public boolean representsXMLSchema() {
        return getRelatedDocument().representsXMLSchema();
    }

    public String getNamespaceURI() {
        return getRelatedDocument().getTargetNamespace();
    }

    public short getUsage() {
        // Derived from the same flag as isInternalSubset, so reInitialize also changes the usage
        // reported.
        return internalSubsetOnly ? INTERNAL_SUBSET : EXTERNAL_SUBSET;
    }

    public String getLocation() {
        // Location and hint differ: the location is the system id, the hint the schema id.
        return getRelatedDocument().getSystemId();
    }

    public void setLocation(String location) {
        getRelatedDocument().setSystemId(location);
    }

    /**
     * The hint is the schema id, the name under which documents refer to the model.
     */
    public String getHint() {
        return getRelatedDocument().getSchemaId();
    }

    public void setHint(String hint) {
        getRelatedDocument().setSchemaId(hint);
    }

    /**
     * A model here holds declarations only, never other models.
     */
    public boolean getContainer() {
        return false;
    }

    public ASNamedObjectMap getElementDecls() {
        // Each call gives a new map that rereads the tree; element and attribute declarations are
        // keyed by name, entity declarations by ext:name.
        return new DeclarationMap("element", "name");
    }

    public ASNamedObjectMap getAttributeDecls() {
        return new DeclarationMap("attribute", "name");
    }

    public ASNamedObjectMap getNotationDecls() {
        throwUnsupportedException();
        return null;
    }

    public ASNamedObjectMap getEntityDecls() {
        return new DeclarationMap("ext:entity", "ext:name");
    }

    public ASNamedObjectMap getContentModelDecls() {
        throwUnsupportedException();
        return null;
    }

    public void addASModel(ASModel schema) {
        throwUnsupportedException();
    }

    /**
     * Empty, since a model holds no other models.
     */
    public ASObjectList getASModels() {
        return new ASObjectListImpl() {
            List<ASObjectImpl> getItems() {
                return Collections.emptyList();
            }
        };
    }

    public void removeAS(ASModel schema) {
        throwUnsupportedException();
    }

    public boolean validate() {
        throwUnsupportedException();
        return false;
    }

    /**
     * A copy of the object's declaration is added to this model.
     */
    public void importASObject(ASObject objToImport) {
        // The cast means only objects built on ASBase can be imported or inserted; any other
        // ASObject raises a ClassCastException.
        Node node = ((ASBase) objToImport).getRelatedNode();
        registerChange();
        // importNode with deep true copies the whole declaration subtree into this model's
        // document, leaving the source model unchanged.
        getRelatedSchemaRoot().appendChild(getRelatedDocument().importNode(node, true));
    }

    /**
     * The object's declaration, made by one of the create methods of this model, is added to it.
     */
    public void insertASObject(ASObject obj) {
        Node node = ((ASBase) obj).getRelatedNode();
        registerChange();
        // The node itself is appended, not a copy; DOM appendChild takes a node out of its current
        // parent first, so inserting it twice moves it rather than duplicating it.
        getRelatedSchemaRoot().appendChild(node);
    }

    public ASElementDecl createASElementDecl(String namespace, String name) {
        // The new declaration is detached: it belongs to this schema document but stays out of the
        // model until it is passed to insertASObject.
        Element decl = createElement("element");
        addElementAttribute(decl, "name", name);
        return new ASElementDeclImpl(decl, getASDoc(), internalSubsetOnly);
    }

    public ASAttributeDecl createASAttributeDecl(String namespace, String name) {
        Element decl = createElement("attribute");
        addElementAttribute(decl, "name", name);
        return new ASAttributeDeclImpl(decl, getASDoc(), internalSubsetOnly);
    }

    public ASNotationDecl createASNotationDecl(String name, String publicId, String systemId, String notationName) {
        throwUnsupportedException();
        return null;
    }

    public ASEntityDecl createASEntityDecl(String name) {
        Element decl = createElement("ext:entity");
        addElementAttribute(decl, "ext:name", name);
        return new ASEntityDeclImpl(decl, getASDoc(), internalSubsetOnly);
    }

    /**
     * The content model is a complexType holding one group of the given operator (0 sequence, 1
     * choice, 3 none).
     */
    public ASContentModel createASContentModel(String namespace, String type, int repetitionMin, int repetitionMax, short model) {
        // The complexType is likewise detached; the operator is set on the new wrapper before the
        // minimum and maximum occurrence.
        Element complexType = createElement("complexType");
        ASContentModelImpl result = new ASContentModelImpl(complexType, getASDoc(), internalSubsetOnly);
        result.setListOperator(model);
        result.setMinOccurs(repetitionMin);
        result.setMaxOccurs(repetitionMax);
        return result;
    }

    public ASDataType createASDataType(short type) {
        // Data types wrap only the type code and are never stored in the schema tree.
        return new ASDataTypeImpl(type);
    }

    public ASElementDecl getElementDecl(String namespace, String name) {
        Element decl = getElementDeclarationElement(name);
        // Element declarations are found through getElementDeclarationElement, the others through
        // findDeclaration; a miss gives null rather than an exception.
        return (decl == null) ? null : new ASElementDeclImpl(decl, getASDoc(), internalSubsetOnly);
    }

    public ASAttributeDecl getAttributeDecl(String namespace, String name) {
        Element decl = findDeclaration("attribute", "name", name);
        return (decl == null) ? null : new ASAttributeDeclImpl(decl, getASDoc(), internalSubsetOnly);
    }

    public ASEntityDecl getEntityDecl(String name) {
        Element decl = findDeclaration("ext:entity", "ext:name", name);
        return (decl == null) ? null : new ASEntityDeclImpl(decl, getASDoc(), internalSubsetOnly);
    }

    public ASNotationDecl getNotationDecl(String namespace, String name) {
        throwUnsupportedException();
        return null;
    }

    /**
     * The id of the catalog that holds the schema document; -1 for one outside a catalog, such as
     * an internal subset.
     */
    public long getCatalogId() {
        Object owner = getRelatedDocument().getOwnerLibrary();
        // Only a DomCatalog owner has an id, so a model owned by anything else, or by nothing,
        // gives -1.
        return (owner instanceof DomCatalog) ? ((DomCatalog) owner).getId() : -1;
    }

    /**
     * The XSModel of an XML Schema, from the grammar pool of its catalog; null for a DTD.
     */
    public XSModel getXSModel() {
        if (!representsXMLSchema()) {
            return null;
        }
        Object owner = getRelatedDocument().getOwnerLibrary();
        if (!(owner instanceof DomCatalog)) {
            return null;
        }
        // The grammar pool is keyed by target namespace, so two XML Schema documents of one
        // catalog with the same target namespace look up the same grammar.
        Grammar grammar = ((DomCatalog) owner).getGrammarPoolInternal().getXSGrammar(getRelatedDocument().getTargetNamespace());
        // A missing grammar fails the instanceof test as well and so also gives null.
        return (grammar instanceof XSGrammar) ? ((XSGrammar) grammar).toXSModel() : null;
    }

    /**
     * The element, attribute and entity declarations of this model, in document order.
     */
    public IterableIterator<ASObject> getASObjects() {
        // The list is filled eagerly, so the returned iterator is a snapshot that later changes to
        // the tree do not affect.
        List<ASObject> result = new ArrayList<ASObject>();
        Iterator<DomElement> declarations = getDeclarationIterator();
        while (declarations.hasNext()) {
            ASObject object = wrap(declarations.next());
            // Declarations with other tags, for which wrap gives null, are left out.
            if (object != null) {
                result.add(object);
            }
        }
        return IteratorWrapper.wrap(result.iterator());
    }

    /**
     * Maps a declaration's tag to its wrapper type; any other tag gives null, which callers must
     * check.
     */
    private ASObject wrap(Element declaration) {
        String tagName = declaration.getTagName();
        if (tagName.equals("element")) {
            return new ASElementDeclImpl(declaration, getASDoc(), internalSubsetOnly);
        } else if (tagName.equals("attribute")) {
            return new ASAttributeDeclImpl(declaration, getASDoc(), internalSubsetOnly);
        } else if (tagName.equals("ext:entity")) {
            return new ASEntityDeclImpl(declaration, getASDoc(), internalSubsetOnly);
        }
        return null;
    }

    /**
     * Gives the first match in document order; later declarations with the same tag and name are
     * never reached.
     */
    private Element findDeclaration(String tagName, String nameAttribute, String name) {
        Iterator<DomElement> declarations = getDeclarationIterator();
        while (declarations.hasNext()) {
            Element declaration = declarations.next();
            if (declaration.getTagName().equals(tagName) && declaration.getAttribute(nameAttribute).equals(name)) {
                return declaration;
            }
        }
        return null;
    }

    /**
     * The declarations of one kind, keyed by name; when two share a name the later one wins.
     */
    private class DeclarationMap extends ASNamedObjectMapImpl {
        /**
         * The tag selects the kind of declaration, and nameAttribute names the attribute whose
         * value is the key.
         */
        private final String tagName;
        private final String nameAttribute;

        DeclarationMap(String tagName, String nameAttribute) {
            this.tagName = tagName;
            this.nameAttribute = nameAttribute;
        }

        Map getItems() {
            // LinkedHashMap keeps first-seen order, and put replaces a value without moving it, so
            // for declarations a, b, a the map holds the second a in first place.
            Map<String, ASObject> result = new LinkedHashMap<String, ASObject>();
            Iterator<DomElement> declarations = getDeclarationIterator();
            while (declarations.hasNext()) {
                DomElement declaration = declarations.next();
                if (declaration.getTagName().equals(tagName)) {
                    result.put(declaration.getAttribute(nameAttribute), wrap(declaration));
                }
            }
            return result;
        }

        ASObject removeItem(String name) {
            // Only the first declaration with this name is removed; when there are duplicates, the
            // later one remains and getItems still lists the name.
            Element declaration = findDeclaration(tagName, nameAttribute, name);
            if (declaration == null) {
                return null;
            }
            // The change is registered before the tree is touched, and the wrapper returned holds
            // the now detached element.
            registerChange();
            declaration.getParentNode().removeChild(declaration);
            return wrap(declaration);
        }

        ASObject setItem(ASObject arg) {
            // The old declaration of that name is removed first, so the new one, appended at the
            // end of the root, takes the last place in document order; a new name is simply added.
            removeItem(arg.getObjectName());
            insertASObject(arg);
            return arg;
        }
    }
}
