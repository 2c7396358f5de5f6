/*
 * Wraps a schema "attribute" declaration element and exposes its name, data type, default
 * constraint, enumeration and owner element as ASAttributeDecl properties. Each property is read
 * from or written to the related DOM element's attributes and children through the ASBase helpers,
 * and each write goes through helpers that invalidate cached DTD data. The two static tables
 * translate between data type codes and type names in both directions. initializeCache collects
 * the declaration's properties into an AttrDeclCache, and the static valueAllowed checks an
 * instance attribute value against such a cache, returning an error message or null when the value
 * is accepted.
 */
package com.minetra.dom.as;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.util.XmlNames;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASDataType;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASObjectList;

public final class ASAttributeDeclImpl extends ASObjectImpl implements ASAttributeDecl {
	/**
	 * Name-to-code lookup used by getDataType; names absent from this table fall back to the CDATA
	 * code there.
	 */
	private static final Map<String, Short> DATA_TYPE_NAME_TO_IDS = new HashMap<String, Short>();
	
	/**
	 * Code-to-name lookup used by setDataType; a code with no entry makes setDataType throw.
	 */
	private static final Map<Short, String> DATA_TYPE_ID_TO_NAMES = new HashMap<Short, String>();
	
	static {
		// data type codes, paired by position with the names below
		short[] numbers = new short[] { 
				1, 11, 12, 13, 14, 15, 16, 17, 10 };
		String[] identifiers = new String[] { "CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS", "NOTATION" };
		// Both arrays must keep the same length and order, since entry i of one is paired with
		// entry i of the other; each name appears once, so each map is the exact inverse of the
		// other.
		for (int i = 0; i < numbers.length; i++) {
			Short number = numbers[i];
			String identifier = identifiers[i];
			DATA_TYPE_ID_TO_NAMES.put(number, identifier);
			DATA_TYPE_NAME_TO_IDS.put(identifier, number);
		}
	}
	
    /**
     * Joins enumeration options in the flat string built by getEnumAttr and split by setEnumAttr
     * and valueAllowed, so an option that itself contains "|" would be read back as two options.
     */
    public static final String ATTR_SEPERATOR = "|";

    ASAttributeDeclImpl(Node relatedNode, DomSchemaDocument asDoc, boolean internalSubsetOnly) {
        super((short) 2, relatedNode, asDoc, internalSubsetOnly);
    }

    public String getObjectName() {
        return getRelatedAttribute("name");
    }

    public void setObjectName(String objectName) {
        setRelatedAttribute("name", objectName);
    }

    public ASDataType getDataType() {
    	// Code 1 is paired with "CDATA" in the table, so a missing or unrecognised type attribute
    	// reads as CDATA.
    	short type = 1;
        String dataType = getDataTypeString();
        if (dataType != null) {
        	Short typeObj = DATA_TYPE_NAME_TO_IDS.get(dataType);
        	if (typeObj != null) {
        		type = typeObj.shortValue();
        	}
        }
        return new ASDataTypeImpl(type);
    }

	private String getDataTypeString() {
		String dataType = getRelatedAttribute("type");
        if (dataType != null) {
            // The fixed locale makes the match case-insensitive without depending on the default
            // locale; for example "idref" becomes "IDREF" and is found in the table.
            dataType = dataType.toUpperCase(Locale.ENGLISH);
            // Any type that begins with NOTATION collapses to the bare name; for example "NOTATION
            // (gif|png)" becomes "NOTATION".
            if (dataType.startsWith("NOTATION")) {
            	dataType = "NOTATION";
            }
        }
		return dataType;
	}

    private int getAttrType() {
    	String type = getDataTypeString();
    	// Passes the normalised name, which is null when no type attribute is present.
    	return DomAttr.attributeTypeToInt(type);
    }

    public void setDataType(ASDataType dataType) {
        // Only codes listed in the table are accepted; any other code throws ASException 5000 and
        // leaves the existing type attribute unchanged.
        String codeString = DATA_TYPE_ID_TO_NAMES.get(dataType.getDataType());
        if (codeString != null) {
            setRelatedAttribute("type", codeString);
        } else {
            throw new ASException((short) 5000, "You cannot set this data-type in this type of schema");
        }
    }

    public String getDataValue() {
        return getRelatedAttribute("value");
    }

    public void setDataValue(String attributeValue) {
        setRelatedAttribute("value", attributeValue);
        // The value is written first; then a declaration read as optional (a "use" that is absent,
        // "optional" or unrecognised) is promoted to "default", while "fixed" and "required" are
        // kept.
        if (getDefaultType() == 0) {
            setDefaultType((short) 1);
        }
    }

    /**
     * Reads the enumeration children of the first child (the simpleType built by setEnumAttr) and
     * joins their value attributes with "|"; options a, b and c give "a|b|c". Returns null when
     * the declaration has no children or the first child has no enumeration elements.
     */
    public String getEnumAttr() {
        String enumAttr = null;
        Element attributeDecl = (Element) getRelatedNode();
        if (attributeDecl.getFirstChild() != null) {
            for (Element enumeration = (Element) attributeDecl.getFirstChild().getFirstChild(); enumeration != null; enumeration = (Element) enumeration.getNextSibling()) {
                String option = enumeration.getAttribute("value");
                if (enumAttr == null) {
                    enumAttr = option;
                } else {
                    enumAttr += ATTR_SEPERATOR + option;
                }
            }
        }
        return enumAttr;
    }

    public void setEnumAttr(String enumAttr) {
        Element attributeDecl = (Element) getRelatedNode();
        // Removing "type" makes a later getDataType fall back to CDATA. Only the first child, the
        // previous simpleType, is dropped before the new one is built.
        attributeDecl.removeAttribute("type");
        if (attributeDecl.hasChildNodes()) {
            attributeDecl.removeChild(attributeDecl.getFirstChild());
        }

        // StringTokenizer skips empty tokens, so "a||b" yields two options and an empty string
        // yields none; counting first sizes the array exactly.
        StringTokenizer optionTokens = new StringTokenizer(enumAttr, ATTR_SEPERATOR);
        String[] options = new String[optionTokens.countTokens()];
        for (int i = 0; optionTokens.hasMoreTokens();) {
            options[i++] = optionTokens.nextToken();
        }

        // Builds a simpleType with base "ENUMERATION" and one enumeration child per option, in
        // input order, which is the shape getEnumAttr reads back.
        Element simpleType = createElement("simpleType");
        attributeDecl.appendChild(simpleType);
        addElementAttribute(simpleType, "base", "ENUMERATION");

        for (int i = 0; i < options.length; i++) {
            String option = options[i];
            Element optionElt = createElement("enumeration");
            simpleType.appendChild(optionElt);
            addElementAttribute(optionElt, "value", option);
        }
    }

    public ASObjectList getOwnerElements() {
        // Returns null rather than an empty list when no owner is recorded.
        String eltName = getRelatedAttribute("ext:element");
        if (eltName != null) {
            return new GetOwnerElementsASObjectList();
        }
        return null;
    }

    String getOwnerElementName() {
        return getRelatedAttribute("ext:element");
    }
    
    private class GetOwnerElementsASObjectList extends ASObjectListImpl {
        /**
         * Re-reads "ext:element" on each call, so the list reflects later changes. It returns a
         * singleton holding the first element declaration with that name, or null when the name is
         * unset or no such declaration exists.
         */
        List<ASElementDeclImpl> getItems() {
            String eltName = getRelatedAttribute("ext:element");
            if (eltName != null) {
                Element ownerElement = getElementDeclarationElement(eltName);
                if (ownerElement != null) {
                    ASElementDeclImpl elementDecl = new ASElementDeclImpl(ownerElement, getASDoc(), internalSubsetOnly);
                    return Collections.singletonList(elementDecl);
                }
            }
            return null;
        }
    }

    public void setOwnerElements(ASObjectList ownerElements) {
        // At most one owner is allowed: an empty list removes "ext:element", one owner stores its
        // name, and two or more throw without changing the declaration.
        switch (ownerElements.getLength()) {
        case 0:
            removeRelatedAttribute("ext:element");
            break;
        case 1:
            String elementName = ownerElements.item(0).getObjectName();
            setRelatedAttribute("ext:element", elementName);
            break;
        default:
            throw new ASException((short) 5000, "This type of schema does not allow multiple owner elements for one attribute");
        }
    }

    public short getDefaultType() {
        // Maps "fixed" to 2, "default" to 1 and "required" to 3; an absent, "optional" or any
        // other value gives 0.
        String use = getRelatedAttribute("use");
        if ("fixed".equals(use)) {
            return 2;
        }
        if ("default".equals(use)) {
            return 1;
        }
        if ("required".equals(use)) {
            return 3;
        }

        return 0;
    }

    public void setDefaultType(short constraintType) {
        // Inverse of getDefaultType. Code 0 writes "optional" rather than removing the attribute,
        // and codes outside 0 to 3 write nothing.
        switch (constraintType) {
        case 0:
            setRelatedAttribute("use", "optional");
            break;
        case 1:
            setRelatedAttribute("use", "default");
            break;
        case 2:
            setRelatedAttribute("use", "fixed");
            break;
        case 3:
            setRelatedAttribute("use", "required");
            break;
        }
    }
    
    /**
     * The snapshot is taken once, so later edits to the declaration are not seen by a cache
     * already built.
     */
    AttrDeclCache initializeCache() {
        short usage = getDefaultType();
        String defaultValue = getDataValue();
        int type = getAttrType();
        String enumAttr = getEnumAttr();
        String ownerElementName = getOwnerElementName();
        return new AttrDeclCache(getObjectName(), ownerElementName, type, usage, defaultValue, enumAttr);
    }    

    /**
     * Accepts a prepared AttrDeclCache or a declaration, from which a new cache is built on every
     * call; anything else, null included, raises an internal error. Checks run in order: presence,
     * fixed value, enumeration, then type rules, and the first failing check's message is
     * returned.
     */
    public static String valueAllowed(DomDocument instanceDoc, Set<String> attributeIDs, Set<String> duplicateAttributeIDs, String textValue, Object attrDeclOrAttrDeclCache) {
        AttrDeclCache cache;
        if (attrDeclOrAttrDeclCache instanceof AttrDeclCache) {
            cache = (AttrDeclCache) attrDeclOrAttrDeclCache;
        } else if (attrDeclOrAttrDeclCache instanceof ASAttributeDeclImpl) {
            cache = ((ASAttributeDeclImpl) attrDeclOrAttrDeclCache).initializeCache();
        } else {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected type for 'attrDeclOrAttrDeclCache': " + (attrDeclOrAttrDeclCache == null ? "null" : attrDeclOrAttrDeclCache.getClass().getName()));
        }
        short use = cache.getUsage();
        String defaultValue = cache.getDefaultValue();
        String cacheEnum = cache.getEnum();
        String type = cache.getTypeAsString();

        // A null textValue means the attribute is absent; codes 2 (fixed) and 3 (required) demand
        // presence, and for every other code absence is accepted without further checks.
        if (textValue == null && (use == 2 || use == 3)) {
            return "attribute must be present";
        }

        if (textValue == null) {
            return null;
        }
        // The comparison is exact and case-sensitive; a null default never matches, so every
        // present value fails.
        if (use == 2 && !(textValue.equals(defaultValue))) {
            return "does not match fixed value '" + defaultValue + "'";
        }

        if (cacheEnum != null) {
            boolean found = false;
            // Matching compares whole tokens exactly; with the enumeration "a|b", the value "b"
            // passes, while "B" or "a|b" fails.
            StringTokenizer items = new StringTokenizer(cacheEnum, ATTR_SEPERATOR);
            while (items.hasMoreTokens() && !found) {
                if (items.nextToken().equals(textValue)) {
                    found = true;
                }
            }
            if (!found) {
                return "does not match any value in enumeration '" + cacheEnum + "'";
            }

        }

        String correctForType = null;

        // Types not tested below, such as CDATA, leave correctForType null, so any text passes.
        if (type != null) {
            if (type.equals("ID")) {
                correctForType = valueAllowedID(instanceDoc, attributeIDs, duplicateAttributeIDs, textValue, false, false);
            }
            if (type.equals("IDREF")) {
                correctForType = valueAllowedID(instanceDoc, attributeIDs, duplicateAttributeIDs, textValue, true, false);
            }
            if (type.equals("IDREFS")) {
                correctForType = valueAllowedID(instanceDoc, attributeIDs, duplicateAttributeIDs, textValue, true, true);
            }
            if (type.equals("ENTITY")) {
                correctForType = valueAllowedEntity(instanceDoc.getDoctype(), textValue, false);
            }
            if (type.equals("ENTITIES")) {
                correctForType = valueAllowedEntity(instanceDoc.getDoctype(), textValue, true);
            }
            if (type.equals("NOTATION")) {
                correctForType = valueAllowedNotation(instanceDoc.getDoctype(), textValue);
            }
            if (type.equals("NMTOKEN")) {
                correctForType = valueAllowedNMToken(textValue, false);
            }
            if (type.equals("NMTOKENS")) {
                correctForType = valueAllowedNMToken(textValue, true);
            }
        }
        if (correctForType != null) {
            return correctForType;
        }
        return null;
    }

    /**
     * shouldExist is false for ID, which rejects a value listed in duplicateDocIDs, and true for
     * IDREF and IDREFS, where every token must be in docIDs. An empty value is accepted only when
     * multiple is set.
     */
    private static String valueAllowedID(DomDocument instanceDoc, Set<String> docIDs, Set<String> duplicateDocIDs, String textValue, boolean shouldExist, boolean multiple) {
        if (textValue.equals("")) {
            if (multiple) {
                return null;
            } else {
                return "ID must be specified";
            }
        }

        StringTokenizer ids = new StringTokenizer(textValue);
        while (ids.hasMoreTokens()) {
            String id = ids.nextToken();
            // Tokens split on whitespace; for a single-valued type, "a b" fails on its first
            // token. A value of only whitespace is not empty, yields no tokens and is accepted.
            if (ids.hasMoreTokens() && !multiple) {
                return "expected only one id";
            }
            if (shouldExist) {
                if (!docIDs.contains(id)) {
                    return "id does not occur in document";
                }
            } else {
                if (duplicateDocIDs.contains(id)) {
                	return "id occurs multiple times";
                }
            }
        }

        return null;
    }

    private static String valueAllowedEntity(DocumentType instanceDocType, String textValue, boolean multiple) {
        // The doctype check comes first, so even an empty ENTITIES value fails when there is no
        // doctype.
        if (instanceDocType == null) {
            return "there is no doctype";
        }
        if (textValue.equals("")) {
            if (multiple) {
                return null;
            } else {
                return "entity must be specified";
            }
        }

        NamedNodeMap entities = instanceDocType.getEntities();
        StringTokenizer entNames = new StringTokenizer(textValue);
        while (entNames.hasMoreTokens()) {
            String entName = entNames.nextToken();
            if (entNames.hasMoreTokens() && !multiple) {
                return "only one entity name expected";
            }
            // Every token must name an entity declared in the doctype.
            if (entities.getNamedItem(entName) == null) {
                return "entity not specified in DTD";
            }
        }

        return null;
    }

    private static String valueAllowedNMToken(String textValue, boolean multiple) {
        // Unlike the ID and entity checks, an empty value fails even for NMTOKENS.
        if (textValue.equals("")) {
            return "nmtoken must be specified";
        }

        StringTokenizer names = new StringTokenizer(textValue);
        while (names.hasMoreTokens()) {
            String name = names.nextToken();
            if (names.hasMoreTokens() && !multiple) {
                return "expected only one name";
            }
            if (!XmlNames.isNmtoken(name, true)) {
                return "characters do not match an NMToken";
            }
        }

        return null;
    }

    private static String valueAllowedNotation(DocumentType instanceDocType, String notationName) {
        if (instanceDocType == null) {
            return "there is no doctype";
        }
        NamedNodeMap notations = instanceDocType.getNotations();
        // The whole value is looked up as a single notation name without tokenizing, so "a b" is
        // treated as one name.
        if (notations.getNamedItem(notationName) == null) {
            return "notation not specified in DTD";
        }

        return null;
    }
}
