/*
 * Turns Xerces XNI DTD events into DOM schema documents. Each declaration becomes an XML Schema or
 * extension element under a schema root. There is one document for the internal subset, made in
 * startDTD, and one for the external subset, made in startExternalSubset unless
 * setNoExternalDtdBuild was called first. subsetDoc points at whichever subset is receiving
 * events, and storeDeclaration gates every write on that choice, on parameter entity nesting and
 * on buildExternalDtd. Entity elements are also kept by name in two maps, so
 * notifyUndeterminedEntity, setEntityInputEncoding and setEntityTextDecl can later add expanded
 * content, encoding and text declaration to them.
 */
package com.minetra.core.parser;

import com.minetra.dom.DomConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomEntityReference;
import com.minetra.dom.DomNode;
import com.minetra.dom.MinetraDomImplementation;
import com.minetra.dom.as.DomSchemaDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDSource;
import org.w3c.dom.Attr;
import org.w3c.dom.Text;

/**
 * Builds a schema document containing the DTD information from a document.
 */
public class MinetraDtdHandler implements XMLDTDHandler
{
    /**
     * The namespace used for recreating the XML Schema referenced in the xml document.
     */
    public static final String SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema";

    /**
     * The namespace used for extensions to the XML Document.
     */
    public static final String EXTENSION_NS_URI = "http://www.x-hive.com/ns/2001/schema-extension";

    /**
     * Told when the DTD starts and ends; DTD comments are recorded only when this is non-null.
     */
    private final MinetraDocumentHandler documentHandler;
    private final MinetraDomImplementation domImplementation;
    /**
     * Read once from the minetra-parameter-entities option; when set, parameter entity
     * declarations and references in the internal subset are recorded.
     */
    private final boolean parameterEntities;

    private DomSchemaDocument internalSubsetDoc;
    private DomSchemaDocument externalSubsetDoc;
    /**
     * Always the same object as one of the two subset documents (or null); code compares it by
     * identity with internalSubsetDoc to tell which subset is current.
     */
    private DomSchemaDocument subsetDoc;
    /**
     * Schema root of subsetDoc, set by startNewSchemaDocument; addElement appends every
     * declaration here, so all declarations are direct children of the root.
     */
    private DomElement subsetRoot;
    /**
     * Entity names already declared in the current subset document; created lazily by entityExists
     * and dropped for each new subset document.
     */
    private Collection<String> existingEntities;
    /**
     * Depth of open parameter entities whose contents must not be stored. With the option set in
     * the internal subset, entering %a gives 1 after its pe-ref is written, a nested %b gives 2,
     * and two ends bring it back to 0. With the option off it stays 0, so declarations inside
     * parameter entities are stored directly.
     */
    private int nestedParameterEntities;
    private boolean buildExternalDtd = true;

    /**
     * Entity elements still waiting for their expanded content, keyed by ext:name; unlike the
     * duplicate guards below, these maps are never reset between subsets.
     */
    private final Map<String, DomElement> undeterminedInternalEntities = new HashMap<String,DomElement>();
    private final Map<String, DomElement> undeterminedExternalEntities = new HashMap<String,DomElement>();
    /**
     * Keys of the form element|attribute already written; replaced with an empty list by
     * startNewSchemaDocument.
     */
    private ArrayList<String> registeredAttrDeclarations = new ArrayList<String>();
    private ArrayList<String> registeredNotationDeclarations = new ArrayList<String>();


    MinetraDtdHandler(MinetraDomImplementation domImplementation, MinetraDocumentHandler documentHandler, 
                    DomConfiguration config) {
        this.domImplementation = domImplementation;
        this.documentHandler = documentHandler;
        // getBoolean is called on config unconditionally, so a configuration must be supplied.
        this.parameterEntities = config.getBoolean("minetra-parameter-entities");
    }

    public void startDTD(XMLLocator locator, Augmentations augmentations) {
        if (documentHandler != null) {
            documentHandler.setInsideDtd(true);
        }
        // Also resets the entity and duplicate guards, so each DTD starts with fresh bookkeeping.
        internalSubsetDoc = startNewSchemaDocument(true);
        subsetDoc = internalSubsetDoc;
    }

    public void startParameterEntity(String name, XMLResourceIdentifier identifier, String encoding, Augmentations augmentations) {
        // The ext:pe-ref element marks where the reference appeared; raising the depth afterwards
        // makes storeDeclaration skip the declarations the entity expands to.
        if (storeParameterEntityReferences()) {
            DomElement entref = addElement(EXTENSION_NS_URI, "ext:pe-ref");
            addElementAttribute(entref, EXTENSION_NS_URI, "ext:name", name);
            addExternalEntityResourceInfo(entref, identifier);
            nestedParameterEntities++;
        }
        else if (nestedParameterEntities > 0) {
            // A parameter entity opened inside a skipped one only deepens the count, so the
            // matching endParameterEntity calls unwind it correctly.
            nestedParameterEntities++;
        }
    }

    private boolean storeParameterEntityReferences() {
        // Parameter entity references are kept only when the minetra-parameter-entities option is
        // set, only in the internal subset, and only when declarations are being stored.
        return parameterEntities && storeDeclaration() && subsetDoc == internalSubsetDoc;
    }

    public void textDecl(String version, String encoding, Augmentations augmentations) {
        // no op for now
    }

    public void endParameterEntity(String name, Augmentations augmentations) {
        // The check keeps the depth from going negative for parameter entities whose start did not
        // raise it.
        if (nestedParameterEntities > 0) {
            nestedParameterEntities--;
        }
    }

    public void startExternalSubset(XMLResourceIdentifier identifier, Augmentations augmentations) {
        if (buildExternalDtd) {
            // Replaces the bookkeeping used for the internal subset, so duplicates are tracked per
            // subset document.
            externalSubsetDoc = startNewSchemaDocument(false);
        }
        else {
            // With subsetDoc null and the internal document non-null, storeDeclaration returns
            // buildExternalDtd, which is false here, so no external declaration is written.
            externalSubsetDoc = null;
        }
        subsetDoc = externalSubsetDoc;
    }

    public void endExternalSubset(Augmentations augmentations) {
        // no op for now
    }

    public void comment(XMLString text, Augmentations augmentations) {
        if (documentHandler != null && storeDeclaration()) {
            // A comment is stored as schema:annotation containing appInfo, which holds the comment
            // text.
            DomElement annotDecl = addElement(SCHEMA_NS_URI, "annotation");
            DomElement appInfo = subsetDoc.createElementNS(SCHEMA_NS_URI, "appInfo");
            annotDecl.appendChild(appInfo);
            // Only the slice offset to offset+length of the character buffer belongs to this
            // comment.
            String textStr = new String(text.ch, text.offset, text.length);
            Text commentText = subsetDoc.createTextNode(textStr);
            appInfo.appendChild(commentText);
        }
    }

    public void processingInstruction(String target, XMLString data, Augmentations augmentations) {
        if (storeDeclaration()) {
            // Target and data go into extension attributes of an ext:pi element.
            DomElement element = addElement(EXTENSION_NS_URI, "ext:pi");
            addElementAttribute(element, EXTENSION_NS_URI, "ext:target", target);
            addElementAttribute(element, EXTENSION_NS_URI, "ext:data", data.toString());
        }
    }

    public void elementDecl(String name, String contentModel, Augmentations augmentations) {
        if (storeDeclaration()) {
            // The content model string, such as (a|b)*, is lexed and parsed with ANTLR;
            // ElementProductionHandler then inserts the resulting tree beneath this element.
            DomElement element = addElement(SCHEMA_NS_URI, "element");
            addElementAttribute(element, SCHEMA_NS_URI, "name", name);

            // parse content model:
            EltDeclarationLexer declLexer = new EltDeclarationLexer(new ANTLRStringStream(contentModel));
            CommonTokenStream tokens = new CommonTokenStream(declLexer);
            EltDeclarationParser declParser = new EltDeclarationParser(tokens);
            EltDeclarationParser.ElementDeclarationReturn result;
            try {
                result = declParser.elementDeclaration();
            } catch (RecognitionException e) {
                // Parse and insertion failures both become XNIException carrying the full
                // declaration text, which stops DTD handling.
                throw(new XNIException("Could not parse element declaration: <!ELEMENT "+name+" "+contentModel+">"));
            }
            Tree asTree = (Tree) result.getTree();

            ElementProductionHandler productionHandler = new ElementProductionHandler(subsetDoc, asTree);
            try {
                productionHandler.insertProduction(element);
            } catch (Exception e) {
                throw(new XNIException("Could not parse element declaration: <!ELEMENT "+name+" "+contentModel+">, unexpected token: "+e.getMessage(), e));
            }
        }
    }

    public void startAttlist(String elementName, Augmentations augmentations) {
        // no op for now
    }

    public void attributeDecl(String elementName, String attributeName, String type, String[] enumeration, String defaultType, XMLString defaultValue, XMLString nonNormalizedDefaultValue, Augmentations augmentations) {
        // The first declaration of an attribute for an element is binding in XML, so later ones
        // with the same element|attribute key are ignored.
        String registeredName = elementName+"|"+attributeName;
        if (storeDeclaration() && !registeredAttrDeclarations.contains(registeredName)) {
            boolean fixed = false;
            boolean required = false;
            // #IMPLIED or a null default type leaves both flags false.
            if (defaultType != null) {
                if (defaultType.equals("#REQUIRED"))
                    required = true;
                if (defaultType.equals("#FIXED"))
                    fixed = true;
            }
            
            String[] options = null;
            // Enumerated values are copied into options and the type becomes CDATA; the values are
            // written later as enumeration children.
            if (type.equals("ENUMERATION")) {
                options = new String[enumeration.length];
                for (int k=0; k<enumeration.length; k++)
                    options[k] = enumeration[k];
                type = "CDATA";
            }
            else if (type.equals("NOTATION")) {
                // produce the appropriate notation string:
                StringBuilder sb = new StringBuilder("NOTATION (");
                // For the values gif and png the type becomes NOTATION (gif | png), with the
                // separator only between values.
                for (int k=0; k<enumeration.length; k++) {
                    if (k>0 && k<enumeration.length)
                        sb.append(" | ");
                    sb.append(enumeration[k]);
                }
                sb.append(')');
                type = new String(sb);
            }
            
            DomElement attrDecl = addElement(SCHEMA_NS_URI, "attribute");
            addElementAttribute(attrDecl, EXTENSION_NS_URI, "ext:element", elementName);
            addElementAttribute(attrDecl, SCHEMA_NS_URI, "name", attributeName);
            // Without options the type is a plain attribute; with options a simpleType child lists
            // each value as schema:enumeration.
            if (options == null) {
                addElementAttribute(attrDecl, SCHEMA_NS_URI, "type", type);
            }
            else {
                DomElement simpleType = subsetDoc.createElementNS(SCHEMA_NS_URI, "simpleType");
                attrDecl.appendChild(simpleType);
                addElementAttribute(simpleType, SCHEMA_NS_URI, "base", "ENUMERATION");
                for (int i=0; i<options.length; i++) {
                    String option = options[i];
                    DomElement optionElt = subsetDoc.createElementNS(SCHEMA_NS_URI, "enumeration");
                    simpleType.appendChild(optionElt);
                    addElementAttribute(optionElt, SCHEMA_NS_URI, "value", option);
                }
            }
            // The default value is written whenever present, independent of the use chosen below.
            if (defaultValue != null)
                addElementAttribute(attrDecl, SCHEMA_NS_URI, "value", defaultValue.toString());
            // Order matters: #REQUIRED wins, then #FIXED, then default if a value exists,
            // otherwise optional.
            if (required) {
                addElementAttribute(attrDecl, SCHEMA_NS_URI, "use", "required");
            }
            else if (fixed) {
                addElementAttribute(attrDecl, SCHEMA_NS_URI, "use", "fixed");
            }
            else if (defaultValue != null) {
                addElementAttribute(attrDecl, SCHEMA_NS_URI, "use", "default");
            }
            else {
                addElementAttribute(attrDecl, SCHEMA_NS_URI, "use", "optional");
            }
            // The key is registered only after the declaration is written.
            registeredAttrDeclarations.add(registeredName);
        }
    }

    public void endAttlist(Augmentations augmentations) {
        // no op for now
    }

    public void internalEntityDecl(String name, XMLString text, XMLString nonNormalizedText, Augmentations augmentations) {
        // Conditions run left to right, so a declaration skipped for storage or a % name does not
        // register its name in entityExists; otherwise the first declaration of a name wins.
        if (storeDeclaration() && (parameterEntities || !name.startsWith("%")) && !entityExists(name)) {
            DomElement entity = addElement(EXTENSION_NS_URI, "ext:entity");
            addElementAttribute(entity, EXTENSION_NS_URI, "ext:name", name);
            // addUndeterminedEntity reads ext:name, so that attribute must be set before this
            // call.
            addUndeterminedEntity(entity);
            addElementAttribute(entity, EXTENSION_NS_URI, "ext:value", text.toString());
        }
    }

    private void addExternalEntityResourceInfo(DomElement entity, XMLResourceIdentifier identifier){
        // Each of the four identifiers is written only when non-null.
        String publicId = identifier.getPublicId();
        if (publicId != null)
            addElementAttribute(entity, EXTENSION_NS_URI, "ext:public", publicId);
        String expandedSystemId = identifier.getExpandedSystemId();
        if (expandedSystemId != null)
            addElementAttribute(entity, EXTENSION_NS_URI, "ext:expanded", expandedSystemId);
        String literalSystemId = identifier.getLiteralSystemId();
        if (literalSystemId != null)
            addElementAttribute(entity, EXTENSION_NS_URI, "ext:system", literalSystemId);
        String baseURI = identifier.getBaseSystemId();
        if (baseURI != null)
            addElementAttribute(entity, EXTENSION_NS_URI, "ext:base-uri", baseURI);
    }

    public void externalEntityDecl(String name, XMLResourceIdentifier identifier, Augmentations augmentations) {
        // External parameter entities are never stored, whatever the option says.
        if (storeDeclaration() && !name.startsWith("%") && !entityExists(name)) {
            DomElement entity = addElement(EXTENSION_NS_URI, "ext:entity");
            addElementAttribute(entity, EXTENSION_NS_URI, "ext:name", name);
            addUndeterminedEntity(entity);
            addExternalEntityResourceInfo(entity, identifier);
        }
    }

    public void unparsedEntityDecl(String name, XMLResourceIdentifier identifier, String notation, Augmentations augmentations) {
        if (storeDeclaration() && !entityExists(name)) {
            DomElement entity = addElement(EXTENSION_NS_URI, "ext:entity");
            addElementAttribute(entity, EXTENSION_NS_URI, "ext:name", name);
            addUndeterminedEntity(entity);
            addExternalEntityResourceInfo(entity, identifier);

            // A notation is stored as an ext:notation child referring to it by name.
            if (notation != null) {
                DomElement notationElem = subsetDoc.createElementNS(EXTENSION_NS_URI, "ext:notation");
                entity.appendChild(notationElem);
                addElementAttribute(notationElem, SCHEMA_NS_URI, "ref", notation);
            }
        }
    }

    public void notationDecl(String name, XMLResourceIdentifier identifier, Augmentations augmentations) {
        // Each notation name is written once per subset document.
        if (storeDeclaration() && !registeredNotationDeclarations.contains(name)) {
            registeredNotationDeclarations.add(name);
            DomElement notation = addElement(SCHEMA_NS_URI, "notation");
            addElementAttribute(notation, SCHEMA_NS_URI, "name", name);
            String publicId = identifier.getPublicId();
            if (publicId != null)
                addElementAttribute(notation, SCHEMA_NS_URI, "public", publicId);
            String literalSystemId = identifier.getLiteralSystemId();
            if (literalSystemId != null)
                addElementAttribute(notation, SCHEMA_NS_URI, "system", literalSystemId);
        }
    }

    public void startConditional(short type, Augmentations augmentations) {
        // not used
    }

    public void ignoredCharacters(XMLString text, Augmentations augmentations) {
        // no op, not used
    }

    public void endConditional(Augmentations augmentations) {
        // not used
    }

    public void endDTD(Augmentations augmentations) {
        if (documentHandler != null) {
            documentHandler.setInsideDtd(false);
        }
    }

    public void setDTDSource(XMLDTDSource source) {
        // no op
    }

    public XMLDTDSource getDTDSource() {
        // Always null; setDTDSource ignores its argument.
        return null;
    }

/////////////////////////////////////////////////////////////////////////
// utility stuff:
/////////////////////////////////////////////////////////////////////////

    void setNoExternalDtdBuild() {
        // Has effect only if called before startExternalSubset.
        buildExternalDtd = false;
    }

    private boolean storeDeclaration() {
        // Before startDTD both documents are null, so this branch is taken.
        if (subsetDoc == internalSubsetDoc) {
            return nestedParameterEntities == 0;
        }
        else {
            return buildExternalDtd;
        }
    }

    public DomSchemaDocument getInternalSubsetDoc() {
        return internalSubsetDoc;
    }

    public DomSchemaDocument getExternalSubsetDoc() {
        return externalSubsetDoc;
    }

    private DomSchemaDocument startNewSchemaDocument(boolean isInternalSubset) {
        DomSchemaDocument newSubsetDoc;
        if (isInternalSubset) {
            // The internal subset is built from the document handler's document; the external one
            // comes from the implementation's catalog.
            newSubsetDoc = DomSchemaDocument.createInternalSubset(documentHandler.getDocument());
        } else {
            newSubsetDoc = domImplementation.getCatalog().createNewSchemaDocument(1, true);
        }
        subsetRoot = initSchemaDoc(newSubsetDoc);
        existingEntities = null;
        // Resetting here gives each subset document its own duplicate tracking.
        registeredAttrDeclarations = new ArrayList<String>();
        registeredNotationDeclarations = new ArrayList<String>();

        return newSubsetDoc;
    }

    /**
     * Public and static so any schema document can get the same root; returns the root for
     * appending declarations.
     */
    public static DomElement initSchemaDoc(DomDocument schemaDoc) {
        // create schema root:
        DomElement schemaRoot = schemaDoc.createElementNS(SCHEMA_NS_URI, "schema");
        schemaDoc.appendChild(schemaRoot);

        // declare extension namespace:
        Attr nsAttr = schemaDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ext");
        nsAttr.setValue(EXTENSION_NS_URI);
        schemaRoot.setAttributeNodeNS(nsAttr);

        // set the schema namespace to be the default namespace:
        nsAttr = schemaDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
        nsAttr.setValue(SCHEMA_NS_URI);
        schemaRoot.setAttributeNodeNS(nsAttr);

        return schemaRoot;
    }

    private Attr addElementAttribute(DomElement elt, String nameSpaceURI, String qualifiedName, String value){
        // Attributes are created by subsetDoc, the document that owns the current elements.
        Attr attribute = subsetDoc.createAttributeNS(nameSpaceURI, qualifiedName);
        attribute.setValue(value);
        elt.setAttributeNodeNS(attribute);
        return attribute;
    }

    private DomElement addElement(String nameSpaceURI, String qualifiedName){
        // The element is appended at top level, under the current root.
        DomElement elt = subsetDoc.createElementNS(nameSpaceURI, qualifiedName);
        subsetRoot.appendChild(elt);
        return elt;
    }

    private boolean entityExists(String entityName) {
        if (existingEntities == null) {
            existingEntities = new HashSet<String>();
        }
        // HashSet.add returns false for a name already present, so this both checks and records:
        // the first foo gives false, a second foo gives true.
        return !existingEntities.add(entityName);
    }

    private void addUndeterminedEntity(DomElement entity) {
        // The map is chosen by the current subset; a later entity with the same name replaces the
        // earlier entry.
        if (subsetDoc == internalSubsetDoc) {
            undeterminedInternalEntities.put(entity.getAttribute("ext:name"), entity);
        } else {
            undeterminedExternalEntities.put(entity.getAttribute("ext:name"), entity);
        }
    }

    void notifyUndeterminedEntity(DomEntityReference entref) {
        if (entref != null) {
            String nodeName = entref.getNodeName();
            if (undeterminedInternalEntities.containsKey(nodeName) || undeterminedExternalEntities.containsKey(nodeName)) {
                // Only a reference with children, meaning expanded content, fills the entity; a
                // name present in both maps is filled in each.
                if (entref.hasChildNodes()) {
                    processUndeterminedEntity(entref, undeterminedInternalEntities);
                    processUndeterminedEntity(entref, undeterminedExternalEntities);
                }
            }
        }
    }

    private void processUndeterminedEntity(DomEntityReference entref, Map<String, DomElement> undeterminedEntities) {
        String name = entref.getNodeName();
        // Removal means each entity element is filled at most once, and later encoding or text
        // declaration calls no longer find it.
        DomElement entity = undeterminedEntities.remove(name);
        if (entity != null) {
            for (DomNode child = entref.getFirstChild(); child != null; child = child.getNextSibling()) {
                DomDocument originalDocument = entity.getOwnerDocument();
                // Each child is copied by the entity's owner document before appending, in sibling
                // order.
                DomNode clone = originalDocument.copyNode(child);
                entity.appendChild(clone);
            }
        }
    }

    void setEntityInputEncoding(String name, String encoding) {
         // Applies to whichever map still holds the name; the internal and external entries are
         // both updated.
         setEntityInputEncoding(name, encoding, undeterminedInternalEntities);
         setEntityInputEncoding(name, encoding, undeterminedExternalEntities);
    }

    private void setEntityInputEncoding(String name, String encoding, Map<String, DomElement> undeterminedEntities) {
        DomElement entity = undeterminedEntities.get(name);
        // A null encoding leaves any existing ext:inputencoding attribute unchanged.
        if (entity != null && encoding != null) {
             entity.setAttributeNS(EXTENSION_NS_URI, "ext:inputencoding", encoding);
        }
    }

    void setEntityTextDecl(String name, String version, String encoding) {
        // Version and encoding from the text declaration go to still-undetermined entities in
        // either map.
        setEntityTextDecl(name, version, encoding, undeterminedInternalEntities);
        setEntityTextDecl(name, version, encoding, undeterminedExternalEntities);
    }

    private void setEntityTextDecl(String name, String version, String encoding, Map<String, DomElement> undeterminedEntities) {
        DomElement entity = undeterminedEntities.get(name);
        if (entity != null) {
            // Each attribute is written only for a non-null value, so the other part of the text
            // declaration is kept.
            if (version != null) {
                entity.setAttributeNS(EXTENSION_NS_URI, "ext:xmlversion", version);
            }
            if (encoding != null) {
                entity.setAttributeNS(EXTENSION_NS_URI, "ext:xmlencoding", encoding);
            }
        }
    }
}
