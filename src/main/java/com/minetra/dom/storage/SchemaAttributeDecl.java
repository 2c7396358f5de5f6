/*
 * Presents one attribute declaration, stored as a schema-style element inside a DtdDocument,
 * through the DOM abstract-schema ASAttributeDecl interface, and checks instance attribute values
 * against such declarations. The getters and setters read and write attributes and child elements
 * of the related node through the SchemaNode helpers, whose setters clear the document's caches.
 * toAttributeCache copies the declaration into an AttributeDeclaration. The static
 * validateAttributeValue accepts either form and checks presence, the fixed value, enumeration
 * membership and then type rules, in that order. Each check returns an error message, or null when
 * the value passes.
 */
package com.minetra.dom.storage;

import com.minetra.dom.DomAttr;
import com.minetra.dom.DomDocument;
import com.minetra.error.MinetraException;
import com.minetra.util.XmlNameValidator;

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

public final class SchemaAttributeDecl
  extends AbstractModel
  implements ASAttributeDecl
{
  private static final String REQUIRED_USE = "required";
  private static final String USE_ATTR = "use";
  private static final String DEFAULT_USE = "default";
  private static final String FIXED_USE = "fixed";
  private static final String ENTITIES_TYPE = "ENTITIES";
  private static final String ENTITY_TYPE = "ENTITY";
  private static final String ID = "ID";
  private static final String IDREF_TYPE = "IDREF";
  private static final String IDREFS_TYPE = "IDREFS";
  private static final String NOTATION_TYPE = "NOTATION";
  private static final String NMTOKENS_TYPE = "NMTOKENS";
  private static final String NMTOKEN_TYPE = "NMTOKEN";
  private static final String EMPTY_STRING = "";
  public static final String ENUM_SEPARATOR = "|";
  /**
   * Lookup tables built once in the static block and never changed afterwards; getDataType reads
   * TYPE_CODES_BY_NAME and setDataType reads NAMES_BY_TYPE_CODE.
   */
  private static final Map<String, Short> TYPE_CODES_BY_NAME;
  private static final Map<Short, String> NAMES_BY_TYPE_CODE;
  
  // Maps the DTD attribute type names to their ASDataType codes and back.
  static
  {
    TYPE_CODES_BY_NAME = new HashMap<>();
    NAMES_BY_TYPE_CODE = new HashMap<>();
    
    // The two arrays are parallel: index i pairs codes[i] with names[i], so both must keep the
    // same length and order or the maps pair the wrong names.
    short[] codes = { 1, 11, 12, 13, 14, 15, 16, 17, 10 };
    String[] names = { "CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS", "NOTATION" };
    for (int i = 0; i < codes.length; i++)
    {
      Short code = codes[i];
      String name = names[i];
      NAMES_BY_TYPE_CODE.put(code, name);
      TYPE_CODES_BY_NAME.put(name, code);
    }
  }
  
  SchemaAttributeDecl(Node relatedNode, DtdDocument asDoc, boolean internalSubsetOnly)
  {
    super((short)2, relatedNode, asDoc, internalSubsetOnly);
  }
  
  public String getObjectName()
  {
    return getAttr("name");
  }
  
  public void setObjectName(String objectName)
  {
    setAttr("name", objectName);
  }
  
  /**
   * Falls back to the code paired with "CDATA" when the type attribute is missing or its name is
   * not in the table. For example, "notation (gif|png)" normalizes to "NOTATION" and yields that
   * name's code.
   */
  public ASDataType getDataType()
  {
    short type = 1;
    String dataType = getNormalizedType();
    if (dataType != null)
    {
      Short typeObj = TYPE_CODES_BY_NAME.get(dataType);
      if (typeObj != null) {
        type = typeObj;
      }
    }
    return new DataType2(type);
  }
  
  /**
   * Upper-cases with Locale.ENGLISH so locale-specific case rules cannot change letters. Any value
   * that starts with NOTATION collapses to the bare name, so "NOTATION (gif|png)" becomes
   * "NOTATION" and matches the table key.
   */
  private String getNormalizedType()
  {
    String dataType = getAttr("type");
    if (dataType != null)
    {
      dataType = dataType.toUpperCase(Locale.ENGLISH);
      if (dataType.startsWith("NOTATION")) {
        dataType = "NOTATION";
      }
    }
    return dataType;
  }
  
  /**
   * Delegates the conversion of the normalized name to an int to DomAttr; toAttributeCache uses
   * the result.
   */
  private int getTypeCode()
  {
    String type = getNormalizedType();
    return DomAttr.getAttributeType(type);
  }
  
  /**
   * Only codes present in the table can be stored; any other code throws an ASException instead of
   * writing an unknown type name.
   */
  public void setDataType(ASDataType dataType)
  {
    String codeString = NAMES_BY_TYPE_CODE.get(dataType.getDataType());
    if (codeString != null) {
      setAttr("type", codeString);
    } else {
      throw new ASException((short)5000, "You cannot set this data-type in this type of schema");
    }
  }
  
  public String getDataValue()
  {
    return getAttr("value");
  }
  
  /**
   * When the current use is missing, "optional" or unrecognized (getDefaultType returns 0), it
   * switches to "default" so the stored value counts as a default. An existing fixed or required
   * use is kept.
   */
  public void setDataValue(String attributeValue)
  {
    setAttr("value", attributeValue);
    if (getDefaultType() == 0) {
      setDefaultType((short)1);
    }
  }
  
  /**
   * Reads the enumeration children of the first child, which is the simpleType that setEnumAttr
   * writes, and joins their value attributes with "|". Children a, b, c give "a|b|c". A
   * declaration with no children gives null.
   */
  public String getEnumAttr()
  {
    String enumAttr = null;
    Element attributeDecl = (Element)getRelatedNode();
    if (attributeDecl.getFirstChild() != null)
    {
      String option;
      for (Element enumeration = (Element)attributeDecl.getFirstChild().getFirstChild(); enumeration != null;
          enumeration = (Element)enumeration.getNextSibling()) { option = enumeration.getAttribute("value");
        if (enumAttr == null) {
          enumAttr = option;
        } else {
          enumAttr = enumAttr + "|" + option;
        }
      }
    }
    return enumAttr;
  }
  
  /**
   * Replaces any type attribute and the first child with a new simpleType that holds one
   * enumeration element for each option.
   */
  public void setEnumAttr(String enumAttr)
  {
    Element attributeDecl = (Element)getRelatedNode();
    // Without a type attribute, getNormalizedType returns null, so getDataType then reports the
    // CDATA code.
    attributeDecl.removeAttribute("type");
    if (attributeDecl.hasChildNodes()) {
      attributeDecl.removeChild(attributeDecl.getFirstChild());
    }
    // StringTokenizer skips empty tokens, so "a||b|" gives only the two options a and b.
    StringTokenizer optionTokens = new StringTokenizer(enumAttr, "|");
    String[] options = new String[optionTokens.countTokens()];
    
    int i = 0;
    while (optionTokens.hasMoreTokens())
    {
      options[i] = optionTokens.nextToken();
      i++;
    }
    Element simpleType = createElement("simpleType");
    attributeDecl.appendChild(simpleType);
    
    createAttribute(simpleType, "base", "ENUMERATION");
    for (i = 0; i < options.length; i++)
    {
      String option = options[i];
      Element optionElt = createElement("enumeration");
      simpleType.appendChild(optionElt);
      createAttribute(optionElt, "value", option);
    }
  }
  
  /**
   * Returns a list that resolves the owner element only when its items are read, or null when no
   * ext:element attribute is stored.
   */
  public ASObjectList getOwnerElements()
  {
    String eltName = getAttr("ext:element");
    if (eltName != null) {
      return new OwnerElementList();
    }
    return null;
  }
  
  String getOwnerElementName()
  {
    return getAttr("ext:element");
  }
  
  /**
   * Zero owners removes the link and one owner stores its name. More than one owner throws,
   * because only a single name can be stored.
   */
  public void setOwnerElements(ASObjectList ownerElements)
  {
    switch (ownerElements.getLength())
    {
    case 0: 
      removeAttr("ext:element");
      break;
    case 1: 
      String elementName = ownerElements.item(0).getObjectName();
      setAttr("ext:element", elementName);
      break;
    default: 
      throw new ASException((short)5000, "This type of schema does not allow multiple owner elements for one attribute");
    }
  }
  
  /**
   * Maps the use attribute to a number: fixed 2, default 1, required 3. A missing use, "optional"
   * or any other value gives 0.
   */
  public short getDefaultType()
  {
    String use = getAttr("use");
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
  
  /**
   * Inverse of getDefaultType. A code outside 0 to 3 leaves the use attribute unchanged.
   */
  public void setDefaultType(short constraintType)
  {
    switch (constraintType)
    {
    case 0: 
      setAttr("use", "optional");
      break;
    case 1: 
      setAttr("use", "default");
      break;
    case 2: 
      setAttr("use", "fixed");
      break;
    case 3: 
      setAttr("use", "required");
    }
  }
  
  /**
   * Values are read at call time, so later edits to this declaration are not seen by the returned
   * object.
   */
  AttributeDeclaration toAttributeCache()
  {
    short usage = getDefaultType();
    String defaultValue = getDataValue();
    int type = getTypeCode();
    String enumAttr = getEnumAttr();
    String ownerElementName = getOwnerElementName();
    return new AttributeDeclaration(getObjectName(), ownerElementName, type, usage, defaultValue, enumAttr);
  }
  
  /**
   * A null textValue means the attribute is absent from the instance. attributeIDs and
   * duplicateAttributeIDs supply the IDs found in the document and those found more than once. The
   * result is an error message, or null when the value is accepted.
   */
  public static String validateAttributeValue(DomDocument instanceDoc, Set<String> attributeIDs, Set<String> duplicateAttributeIDs, String textValue, Object attrDeclOrAttrDeclCache)
  {
    AttributeDeclaration cache;
    if ((attrDeclOrAttrDeclCache instanceof AttributeDeclaration)) {
      cache = (AttributeDeclaration)attrDeclOrAttrDeclCache;
    } else {
      if ((attrDeclOrAttrDeclCache instanceof SchemaAttributeDecl)) {
        cache = ((SchemaAttributeDecl)attrDeclOrAttrDeclCache).toAttributeCache();
      } else
        throw new MinetraException(2, "Unexpected type for 'attrDeclOrAttrDeclCache': " + (attrDeclOrAttrDeclCache == null ? "null" : attrDeclOrAttrDeclCache.getClass().getName()));
    }
    short use = cache.getUsage();
    String defaultValue = cache.getDefaultValue();
    String cacheEnum = cache.getEnumeration();
    String type = cache.getTypeName();
    
    // Absence is an error only for use codes 2 (fixed) and 3 (required). An absent optional or
    // default attribute passes.
    if ((textValue == null) && ((use == 2) || (use == 3)))
    {
      return "attribute must be present";
    }
    if (textValue == null)
    {
      return null;
    }
    // Fixed values need exact string equality, so a fixed "1.0" rejects "1.00".
    if ((use == 2) && (!textValue.equals(defaultValue)))
    {
      return "does not match fixed value '" + defaultValue + "'";
    }
    // Membership is an exact match against one token. For enumeration "a|b", the value "a" passes,
    // while "A" or "a|b" fail.
    if (cacheEnum != null)
    {
      boolean isEnumValue = false;
      StringTokenizer items = new StringTokenizer(cacheEnum, "|");
      while ((items.hasMoreTokens()) && (!isEnumValue)) {
        if (items.nextToken().equals(textValue)) {
          isEnumValue = true;
        }
      }
      if (!isEnumValue)
      {
        return "does not match any value in enumeration '" + cacheEnum + "'";
      }
    }
    String correctForType;
    // The comparisons are case-sensitive and independent. A type that matches none of them, such
    // as CDATA, adds no further check and passes with null.
    if (type != null)
    {
      correctForType = null;
      if (type.equals("ID")) {
        correctForType = validateIdValue(instanceDoc, attributeIDs, duplicateAttributeIDs, textValue, false, false);
      }
      if (type.equals("IDREF")) {
        correctForType = validateIdValue(instanceDoc, attributeIDs, duplicateAttributeIDs, textValue, true, false);
      }
      if (type.equals("IDREFS")) {
        correctForType = validateIdValue(instanceDoc, attributeIDs, duplicateAttributeIDs, textValue, true, true);
      }
      if (type.equals("ENTITY")) {
        correctForType = validateEntityValue(instanceDoc.getDoctype(), textValue, false);
      }
      if (type.equals("ENTITIES")) {
        correctForType = validateEntityValue(instanceDoc.getDoctype(), textValue, true);
      }
      if (type.equals("NOTATION")) {
        correctForType = validateNotationValue(instanceDoc.getDoctype(), textValue);
      }
      if (type.equals("NMTOKEN")) {
        correctForType = validateNmtokenValue(textValue, false);
      }
      if (type.equals("NMTOKENS")) {
        correctForType = validateNmtokenValue(textValue, true);
      }
    }
    else
    {
      correctForType = null;
    }
    return correctForType;
  }
  
  /**
   * Each call to getItems searches the schema declarations again for the stored owner name. It
   * returns a one-item list, or null when the name is unset or no element declaration matches.
   */
  private class OwnerElementList
    extends AbstractSubModelList
  {
    List<ElementDecl> getItems()
    {
      String eltName = SchemaAttributeDecl.this.getAttr("ext:element");
      if (eltName != null)
      {
        Element ownerElement = SchemaAttributeDecl.this.findElementDecl(eltName);
        if (ownerElement != null)
        {
          ElementDecl elementDecl = new ElementDecl(ownerElement, SchemaAttributeDecl.this.getSchemaDocument(), SchemaAttributeDecl.this.internalSubsetOnly);
          
          return Collections.singletonList(elementDecl);
        }
      }
      return null;
    }
  }
  
  /**
   * shouldExist selects the IDREF rule (every token must be a known ID). Otherwise the ID rule
   * applies: the token must not be in the duplicates set. multiple permits a whitespace-separated
   * list.
   */
  private static String validateIdValue(DomDocument instanceDoc, Set<String> docIDs, Set<String> duplicateDocIDs, String textValue, boolean shouldExist, boolean multiple)
  {
    // An empty value is accepted only for the list form (IDREFS). A single ID or IDREF must be
    // present.
    if (textValue.equals(""))
    {
      if (multiple) {
        return null;
      }
      return "ID must be specified";
    }
    StringTokenizer ids = new StringTokenizer(textValue);
    while (ids.hasMoreTokens())
    {
      String id = ids.nextToken();
      // A single-valued type fails as soon as a second token follows, so IDREF "a b" gives
      // "expected only one id".
      if ((ids.hasMoreTokens()) && (!multiple)) {
        return "expected only one id";
      }
      if (shouldExist)
      {
        if (!docIDs.contains(id)) {
          return "id does not occur in document";
        }
      }
      else if (duplicateDocIDs.contains(id)) {
        return "id occurs multiple times";
      }
    }
    return null;
  }
  
  /**
   * Each whitespace-separated name must be an entity declared in the instance document's doctype.
   * Without a doctype, every value fails.
   */
  private static String validateEntityValue(DocumentType instanceDocType, String textValue, boolean multiple)
  {
    if (instanceDocType == null) {
      return "there is no doctype";
    }
    if (textValue.equals(""))
    {
      if (multiple) {
        return null;
      }
      return "entity must be specified";
    }
    NamedNodeMap entities = instanceDocType.getEntities();
    StringTokenizer entNames = new StringTokenizer(textValue);
    while (entNames.hasMoreTokens())
    {
      String entName = entNames.nextToken();
      if ((entNames.hasMoreTokens()) && (!multiple)) {
        return "only one entity name expected";
      }
      if (entities.getNamedItem(entName) == null) {
        return "entity not specified in DTD";
      }
    }
    return null;
  }
  
  /**
   * Unlike the ID and entity checks, an empty value fails here even for the list form NMTOKENS.
   */
  private static String validateNmtokenValue(String textValue, boolean multiple)
  {
    if (textValue.equals("")) {
      return "nmtoken must be specified";
    }
    StringTokenizer names = new StringTokenizer(textValue);
    while (names.hasMoreTokens())
    {
      String name = names.nextToken();
      if ((names.hasMoreTokens()) && (!multiple)) {
        return "expected only one name";
      }
      if (!XmlNameValidator.isValidNmtoken(name, true)) {
        return "characters do not match an NMToken";
      }
    }
    return null;
  }
  
  /**
   * Looks up the whole value as one notation name, without splitting on whitespace.
   */
  private static String validateNotationValue(DocumentType instanceDocType, String notationName)
  {
    if (instanceDocType == null) {
      return "there is no doctype";
    }
    NamedNodeMap notations = instanceDocType.getNotations();
    if (notations.getNamedItem(notationName) == null) {
      return "notation not specified in DTD";
    }
    return null;
  }
}
