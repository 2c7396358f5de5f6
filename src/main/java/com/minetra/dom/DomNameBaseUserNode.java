package com.minetra.dom;

import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.kernel.Page;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.ReportPrinter;
import com.minetra.util.XmlNames;
import com.minetra.xquery.datetime.XQueryDateTimeValue;
import com.minetra.xquery.datetime.XQueryDateValue;
import com.minetra.xquery.datetime.XQueryDayTimeDurationValue;
import com.minetra.xquery.datetime.XQueryDurationValue;
import com.minetra.xquery.datetime.XQueryGDayValue;
import com.minetra.xquery.datetime.XQueryGMonthDayValue;
import com.minetra.xquery.datetime.XQueryGMonthValue;
import com.minetra.xquery.datetime.XQueryGYearMonthValue;
import com.minetra.xquery.datetime.XQueryGYearValue;
import com.minetra.xquery.datetime.XQueryTimeValue;
import com.minetra.xquery.datetime.XQueryYearMonthDurationValue;
import com.minetra.xquery.types.XQueryAnyUriValue;
import com.minetra.xquery.types.XQueryBase64BinaryValue;
import com.minetra.xquery.types.XQueryBooleanValue;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryDoubleValue;
import com.minetra.xquery.types.XQueryFloatValue;
import com.minetra.xquery.types.XQueryHexBinaryValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryNotationValue;
import com.minetra.xquery.types.XQueryQNameValue;
import com.minetra.xquery.types.XQueryStringValue;
import com.minetra.xquery.types.XQueryUntypedAtomicValue;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.ShortList;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSException;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A DomNameBaseUserNode represents those nodes that make use of the namebase
 */
public abstract class DomNameBaseUserNode extends DomNode {

        DomNameBaseUserNode(Page thePage, int aSlot) {
                super(thePage, aSlot);
        }

        abstract DomDocument getOwnerObject();

        @Override
        public DomDocument getOwnerDomDocument() {
                return getOwnerObject();
        }

        /**
         * Whether namespace information (local name and prefix) is exposed for this node.
         */
        abstract boolean getNamespacesNode();

        /**
         * Gets the namebase prefix code.
         * 
         * @return the namebase prefix code
         */
        public abstract int getNameBasePrefixCode();

        /**
         * Gets the namebase postfix code.
         * 
         * @return the namebase postfix code
         */
        public abstract int getNameBasePostfixCode();

        /**
         * Gets the namebase namespace URI code.
         * 
         * @return the namebase namespace URI code
         */
        public abstract int getNameBaseNamespaceURICode();

        /**
         * Sets the namebase prefix code.
         * 
         * @param newPrefixCode
         *            the namebase prefix code
         */
        abstract void setNameBasePrefixCode(int newPrefixCode);

        /**
         * Sets the namebase postfix code.
         * 
         * @param anInt
         *            the namebase postfix code
         */
        abstract void setNameBasePostfixCode(int anInt);

        /**
         * Sets the namebase namespace URI code.
         * 
         * @param anInt
         *            the namebase namespace URI code
         */
        abstract void setNameBaseNamespaceURICode(int anInt);

        /**
         * Gets the primitive type name code.
         */
        abstract int getPrimitiveTypeNameCode();

        /**
         * Sets the primitive type name code.
         */
        abstract void setPrimitiveTypeNameCode(int nameCode);

        /**
         * Gets the type name code.
         */
        abstract int getTypeNameCode();

        /**
         * Sets the type name code.
         */
        abstract void setTypeNameCode(int nameCode);

        /**
         * Whether this node is a list type.
         */
        public boolean isListType() {
                // Codes 330, 326 and 328 return true without looking at the schema type; every
                // other code needs a simple type of list variety. A missing type definition, or a
                // complex type without simple content, gives false.
                short nodetype = getActualType();
                // the built-in list types are lists by definition
                if (nodetype != MinetraXQueryValueIf.NMTOKENS && nodetype != MinetraXQueryValueIf.IDREFS
                                && nodetype != MinetraXQueryValueIf.ENTITIES) {
                        XSSimpleTypeDefinition simpletype = null;
                        XSTypeDefinition type = getTypeDefinition();
                        if (type == null)
                                return false;
                        if (type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)
                                simpletype = ((XSComplexTypeDefinition) type)
                                                .getSimpleType();
                        else
                                simpletype = (XSSimpleTypeDefinition) type;
                        return (simpletype != null && simpletype.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST);
                }
                return true;
        }

        /**
         * Get the sequence of atomic values as defined by the XQuery specification. The function is used
         * by XQuery data model but may be useful to other developers.
         * 
         * @return an <code>XQueryUntypedAtomicValue</code> for untyped content, an iterator of xquery
         *         values for list types, otherwise an xquery value.
         */
        @Override
        public Object getSequenceOfAtomicValues() {
                short nodeType = getActualType();
                String value = asString();
                // The untyped check runs before the list check, so these codes always yield one
                // untyped value for the whole string, even if the schema type is a list.
                if (nodeType == MinetraXQueryValueIf.UNTYPED_ATOMIC || nodeType == MinetraXQueryValueIf.UNTYPED
                                || nodeType == 1) {
                        return new XQueryUntypedAtomicValue(value);
                }
                if (isListType()) {
                        // The default StringTokenizer delimiters are space, tab, newline, carriage
                        // return and form feed, so runs of whitespace produce no empty tokens, and
                        // an empty or all-whitespace value yields an empty iterator.
                        StringTokenizer tokens = new StringTokenizer(value);
                        ArrayList<XQueryValueIf> sublist = new ArrayList<XQueryValueIf>();
                        while (tokens.hasMoreTokens()) {
                                String token = tokens.nextToken();
                                // Each token is converted with the node's own type code, which is
                                // why convertToType maps the list codes to an item code.
                                XQueryValueIf subatomicvalue = convertToType(token);
                                sublist.add(subatomicvalue);
                        }
                        return sublist.iterator();
                } else {
                        return convertToType();
                }

        }

        /**
         * Converts the string value of this node to an xquery value of the node's type.
         * 
         * @return the xquery value of this node.
         */
        @Override
        public XQueryValueIf convertToType() {
                String value = asString();
                return convertToType(value);
        }

        private XQueryValueIf convertToType(String value) {
                // A new DomTypeFassade is built on every call, once per token for list values. Any
                // code not listed here, for example 348, throws an internal exception.
                short nodeType = getActualType();
                DomTypeFassade typeFassade = new DomTypeFassade(this);
                switch (nodeType) {
                case MinetraXQueryValueIf.BOOLEAN:
                        return new XQueryBooleanValue(typeFassade, value);
                case MinetraXQueryValueIf.FLOAT:
                        return new XQueryFloatValue(typeFassade, value);
                case MinetraXQueryValueIf.DOUBLE:
                        return new XQueryDoubleValue(typeFassade, value);
                case MinetraXQueryValueIf.DECIMAL:
                        return new XQueryDecimalValue(typeFassade, value);
                case MinetraXQueryValueIf.INTEGER:
                        return XQueryIntegerValue.create(typeFassade, value);
                // derived integer types
                case MinetraXQueryValueIf.LONG:
                case MinetraXQueryValueIf.INT:
                case MinetraXQueryValueIf.SHORT:
                case MinetraXQueryValueIf.BYTE:
                case MinetraXQueryValueIf.NON_NEGATIVE_INTEGER:
                case MinetraXQueryValueIf.UNSIGNED_LONG:
                case MinetraXQueryValueIf.UNSIGNED_INT:
                case MinetraXQueryValueIf.UNSIGNED_SHORT:
                case MinetraXQueryValueIf.UNSIGNED_BYTE:
                case MinetraXQueryValueIf.POSITIVE_INTEGER:
                case MinetraXQueryValueIf.NON_POSITIVE_INTEGER:
                case MinetraXQueryValueIf.NEGATIVE_INTEGER:
                        return XQueryIntegerValue.create(typeFassade, value, nodeType);
                case MinetraXQueryValueIf.STRING:
                        return new XQueryStringValue(typeFassade, value);
                case MinetraXQueryValueIf.NORMALIZED_STRING:
                case MinetraXQueryValueIf.TOKEN:
                case MinetraXQueryValueIf.LANGUAGE:
                case MinetraXQueryValueIf.NAME:
                case MinetraXQueryValueIf.NCNAME:
                case MinetraXQueryValueIf.ID:
                case MinetraXQueryValueIf.IDREF:
                case MinetraXQueryValueIf.ENTITY:
                case MinetraXQueryValueIf.NMTOKEN:
                        return new XQueryStringValue(typeFassade, value, nodeType);
                // list types are converted per token to their item type
                case MinetraXQueryValueIf.IDREFS:
                        // The string value keeps the item code rather than the list code: 326
                        // becomes 325, 328 becomes 327 and 330 becomes 329.
                        return new XQueryStringValue(typeFassade, value, MinetraXQueryValueIf.IDREF);
                case MinetraXQueryValueIf.ENTITIES:
                        return new XQueryStringValue(typeFassade, value, MinetraXQueryValueIf.ENTITY);
                case MinetraXQueryValueIf.NMTOKENS:
                        return new XQueryStringValue(typeFassade, value, MinetraXQueryValueIf.NMTOKEN);
                case MinetraXQueryValueIf.ANY_URI:
                        return new XQueryAnyUriValue(typeFassade, value);
                case MinetraXQueryValueIf.QNAME:
                        return XQueryQNameValue.createFromString(typeFassade, this, value, true);
                case MinetraXQueryValueIf.NOTATION:
                        return new XQueryNotationValue(typeFassade, value);
                case MinetraXQueryValueIf.BASE64_BINARY:
                        return new XQueryBase64BinaryValue(typeFassade, value);
                case MinetraXQueryValueIf.HEX_BINARY:
                        return new XQueryHexBinaryValue(typeFassade, value);
                case MinetraXQueryValueIf.DURATION:
                        return new XQueryDurationValue(typeFassade, value, null);
                case MinetraXQueryValueIf.DATE_TIME:
                        return new XQueryDateTimeValue(typeFassade, value, null);
                case MinetraXQueryValueIf.TIME:
                        return new XQueryTimeValue(typeFassade, value, null);
                case MinetraXQueryValueIf.DATE:
                        return new XQueryDateValue(typeFassade, value, null);
                case MinetraXQueryValueIf.G_YEAR_MONTH:
                        return new XQueryGYearMonthValue(typeFassade, value, null);
                case MinetraXQueryValueIf.G_YEAR:
                        return new XQueryGYearValue(typeFassade, value, null);
                case MinetraXQueryValueIf.G_MONTH_DAY:
                        return new XQueryGMonthDayValue(typeFassade, value, null);
                case MinetraXQueryValueIf.G_DAY:
                        return new XQueryGDayValue(typeFassade, value, null);
                case MinetraXQueryValueIf.G_MONTH:
                        return new XQueryGMonthValue(typeFassade, value, null);
                case MinetraXQueryValueIf.YEAR_MONTH_DURATION:
                        return new XQueryYearMonthDurationValue(typeFassade, value, null);
                case MinetraXQueryValueIf.DAY_TIME_DURATION:
                        return new XQueryDayTimeDurationValue(typeFassade, value, null);
                case MinetraXQueryValueIf.UNTYPED_ATOMIC:
                case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
                case MinetraXQueryValueIf.ANY_TYPE:
                case MinetraXQueryValueIf.UNTYPED:
                        return new XQueryUntypedAtomicValue(value);
                default:
                        throw new MinetraXQueryInternalException("DOM node with unknown type code " + nodeType);
                }
        }

        /**
         * Uses '/' as separator for the local name and namespace URI.
         */
        @Override
        public String getExpandedNodeName() {
                return getExpandedNodeName('/');
        }

        /**
         * Uses separator as separator for the local name and namespace URI.
         */
        public final String getExpandedNodeName(char separator) {
                // A null or empty namespace falls back to getNodeName, so the result keeps the
                // prefix; with a namespace only the local name is used. For example "urn:a" and
                // local name "x" give "urn:a/x". "urn:a/" also gives "urn:a/x", because a URI
                // already ending in the separator gets no second one.
                final String namespaceURI = getNamespaceURI();
                if (namespaceURI == null || namespaceURI.equals("")) {
                        return getNodeName();
                }
                final StringBuilder sb = new StringBuilder();
                sb.append(namespaceURI);
                if (namespaceURI.charAt(namespaceURI.length() - 1) != separator) {
                        sb.append(separator);
                }
                sb.append(getLocalNameInternal());
                return sb.toString();
        }

        /**
         * Checks a prefix against the XML name and namespace rules.
         */
        private void checkPrefix(String prefix) {
                // The checks run in this order, so an unusable name reports INVALID_CHARACTER_ERR
                // before any namespace error. A prefix of "xml" with a null namespace reports the
                // xml conflict rather than "namespace is null".
                if (!XmlNames.isName(prefix, getOwnerDomDocument().getIsVersion10()))
                        throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid prefix: " + prefix);
                if (prefix.indexOf(':') != -1)
                        throw new DOMException(DOMException.NAMESPACE_ERR, "invalid prefix: " + prefix);
                if (prefix.equals("xml")) {
                        if (!"http://www.w3.org/XML/1998/namespace".equals(getNamespaceURI()))
                                throw new DOMException(DOMException.NAMESPACE_ERR,
                                                "xml prefix conflict with namespaceURI");
                }
                // Every non-null prefix needs a namespace URI, whatever its value.
                if (getNamespaceURI() == null) {
                        throw new DOMException(DOMException.NAMESPACE_ERR, "namespace is null");
                }
                if (prefix.equals("xmlns")) {
                        if (!"http://www.w3.org/2000/xmlns/".equals(getNamespaceURI()))
                                throw new DOMException(DOMException.NAMESPACE_ERR,
                                                "xmlns prefix without default namespace URI");
                }
                if (!prefix.equals("xmlns")
                                && "http://www.w3.org/2000/xmlns/".equals(getNamespaceURI())) {
                        throw new DOMException(DOMException.NAMESPACE_ERR, "default namespace URI may "
                                        + "not be use with non xmlns-prefixes");
                }
        }

        /**
         * Boilerplate implementation of <code>Node.setPrefix()</code> interface for nodes which have only
         * a <code>prefix</code> record field which encodes a leading element name prefix.
         * 
         * @param prefix
         *            An XML 1.0 name segment corresponding to an XML namespace in-scope for this portion
         *            of the document's internal organization.
         * @throws DOMException
         *             <dl>
         *             <dt>INVALID_CHARACTER_ERR</dt>
         *             <dd>The <code>prefix</code> string does not conform to the lexical rules for an XML
         *             1.0 <code>Name</code>.</dd>
         *             <dt>NO_MODIFICATION_ALLOWED_ERR</dt>
         *             <dd>The node is read-only.</dd>
         *             <dt>NAMESPACE_ERR</dt>
         *             <dd>The specified <code>prefix</code> is a reserved namespace name such as
         *             "xml"[XML Namespaces].</dd>
         *             </dl>
         */
        @Override
        public void setPrefix(String prefix) {
                // A null prefix skips all checks and is stored through the namebase like any other
                // value.
                checkReadOnly();
                if (prefix != null)
                        checkPrefix(prefix);
                setNameBasePrefixCode(getNameBase().getOrSet(prefix));
        }

        /**
         * @return the prefix:localName, or localName, depending on whether a prefix is defined.
         */
        @Override
        public String getNodeName() {
                String prefix = getPrefixInternal();
                String localname = getLocalNameInternal();
                if (prefix == null)
                        return localname;
                else
                        return prefix + ':' + localname;
        }

        /**
         * @return the namespace URI of this node, or null if it has none.
         */
        @Override
        public String getNamespaceURI() {
                int code = getNameBaseNamespaceURICode();
                // A code of -1 means no namespace and is never looked up in the namebase.
                return (code == -1) ? null : getNameBase().get(code);
        }

        /**
         * @return This node's local name, or null if namespace information is not exposed for this node.
         */
        @Override
        public String getLocalName() {
                if (!getNamespacesNode())
                        return null;
                return getLocalNameInternal();
        }

        private String getLocalNameInternal() {
                // Bypasses getNamespacesNode, so node names and expanded names always have a local
                // name.
                return getNameBase().get(getNameBasePostfixCode());
        }

        /**
         * @return This node's prefix, or null if it has none or namespace information is not exposed for
         *         this node.
         */
        @Override
        public String getPrefix() {
                if (!getNamespacesNode())
                        return null;
                return getPrefixInternal();
        }

        private String getPrefixInternal() {
                // A code of -1 means no prefix. getNodeName and getQName use this value even when
                // getPrefix returns null.
                int code = getNameBasePrefixCode();
                return (code == -1) ? null : getNameBase().get(code);
        }

        /**
         * @param qName
         *            A Name that can possibly be prefixed.
         * @return The prefix component, or null if there isn't one.
         */
        public static String getPrefixFromQName(String qName) {
                // Splits at the first colon only: "a:b:c" gives prefix "a" and local name "b:c",
                // and "b" gives null. A null qName throws a NullPointerException.
                int colonLoc = qName.indexOf(":");
                return (colonLoc == -1) ? null : qName.substring(0, colonLoc);
        }

        public static String getLocalNameFromQName(String qName) {
                int colonLoc = qName.indexOf(":");

                return (colonLoc == -1) ? qName : qName.substring(colonLoc + 1);
        }

        /**
         * @see org.w3c.dom.Attr#getSchemaTypeInfo()
         */
        @Override
        public DomTypeInfo getTypeInfo() {
                return getSchemaTypeInfo();
        }

        /**
         * @see org.w3c.dom.Attr#getSchemaTypeInfo()
         */
        @Override
        public DomTypeInfo getSchemaTypeInfo() {
                return new DomTypeInfo(this);
        }

        /**
         * Get the PSVI properties of a nodes.
         * 
         * @return the PSVI property bits
         */
        abstract int getPSVIProperties();

        /**
         * Sets the PSVI properties of a nodes.
         * 
         * @param properties
         *            the PSVI property bits
         */
        abstract void setPSVIProperties(int properties);

        /**
         * Returns the nodes's validity.
         */
        public short getValidity() {
                // Once the owner document has been modified after validation, the stored bits are
                // ignored and the result is VALIDITY_NOTKNOWN. Bit 2 is tested before bit 4, so
                // valid wins if both are set.
                if (hasProperties()) {
                        int properties = getPSVIProperties();
                        if ((properties & 2) != 0)
                                return ItemPSVI.VALIDITY_VALID;
                        if ((properties & 4) != 0)
                                return ItemPSVI.VALIDITY_INVALID;
                }
                return ItemPSVI.VALIDITY_NOTKNOWN;
        }

        /**
         * Returns how far validation of the node was attempted.
         */
        public short getValidationAttempted() {
                // As with getValidity, stored bits count only while the document is unmodified
                // since validation. Bit 8 (full) is tested before bit 0x10 (partial).
                if (hasProperties()) {
                        int properties = getPSVIProperties();
                        if ((properties & 8) != 0)
                                return ItemPSVI.VALIDATION_FULL;
                        if ((properties & 0x10) != 0)
                                return ItemPSVI.VALIDATION_PARTIAL;
                }
                return ItemPSVI.VALIDATION_NONE;
        }

        /**
         * Return an error code if validation was unsuccessful. Not implemented.
         */
        public StringList getErrorCodes() {
                throw new UnsupportedOperationException("Error codes are not stored in the database");
        }

        /**
         * Return the error message if validation was unsuccessful. Not implemented.
         */
        public StringList getErrorMessages() {
                throw new UnsupportedOperationException("Error messages are not stored in the database");
        }

        /**
         * Schema normalized value property.
         */
        abstract String getXSSchemaNormalizedValue();

        /**
         * Returns the type definition constructed by parsing the document.
         */
        public abstract XSTypeDefinition getTypeDefinition();

        /**
         * Returns the type definition with the name of this nodes.
         */
        public abstract XSTypeDefinition getTypeDefinitionByNodeName();

        /**
         * Members type definition.
         */
        public XSSimpleTypeDefinition getMemberTypeDefinition() {
                XSSimpleTypeDefinition foundTypeDef = null;
                XSTypeDefinition typedef = getTypeDefinition();
                // A complex type without simple content leaves typedef null and so returns null.
                // Only union types produce a result.
                if (typedef instanceof XSComplexTypeDefinition) {
                        typedef = ((XSComplexTypeDefinition) typedef).getSimpleType();
                }
                if (typedef != null && ((XSSimpleTypeDefinition) typedef).getVariety() == XSSimpleTypeDefinition.VARIETY_UNION) {
                        // A known type name is resolved through the schema model. Without one, the
                        // member is found by matching the primitive type.
                        String typeName = getTypeName();
                        if (typeName == null)
                                foundTypeDef = getMemberTypeWithNameNull((XSSimpleTypeDefinition) typedef);
                        else
                                foundTypeDef = (XSSimpleTypeDefinition) getModel().getTypeDefinition(typeName, getTypeNamespace());
                }
                return foundTypeDef;
        }

        /**
         * Returns value true if the node is filled in with information from the TypeDecl. (for example in
         * an Element the attributes from the TypeDecl that have not been specified should be included in
         * the node as well)
         */
        public boolean getIsSchemaSpecified() {
                // Bit 0x80 counts only for valid nodes; an invalid or unknown node is never
                // reported as schema-specified.
                if (getValidity() != ItemPSVI.VALIDITY_VALID) {
                        return false;
                }
                if (hasProperties()) {
                        int properties = getPSVIProperties();
                        return (properties & 0x80) != 0;
                }
                return false;
        }

        /**
         * Get the namespace of the context for an element/attribute.
         * <p>
         * Returns the namespace of a element/attribute. If the namespace is null, the nearest ancestor
         * with a namespace is used.
         */
        public String getContextNamespaceURI() {
                Node contextNode = this;
                // An attribute starts its search at its owner element, so an attribute without an
                // owner element returns null. The walk then climbs until a node has a namespace or
                // there is no parent.
                if (this instanceof DomAttr) {
                        contextNode = ((DomAttr) this).getOwnerElement();
                }
                if (contextNode != null) {
                        while (contextNode.getNamespaceURI() == null
                                        && contextNode.getParentNode() != null) {
                                contextNode = contextNode.getParentNode();
                        }
                        return contextNode.getNamespaceURI();
                }
                return null;
        }

        /**
         * Returns an XSModel with schema information.
         */
        XSModel getModel() {
                return getGrammarPoolInternal().getXSModel(this);
        }

        /**
         * Returns a value created from the validated string.
         */
        Object getXSActualNormalizedValue() {
                // Always throws; the actual normalized value is not available from this node.
                throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
        }

        /**
         * Returns a value created from the validated string.
         */
        public Object getActualNormalizedValue() {
                return getXSActualNormalizedValue();
        }

        /**
         * Return the XML Schema datatype for this value.
         */
        short getXSActualNormalizedValueType() {
                throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
        }

        /**
         * Return the XML Schema datatype for this value.
         */
        public short getActualNormalizedValueType() {
                return getXSActualNormalizedValueType();
        }

        /**
         * Return the XML Schema ItemValueType.
         */
        ShortList getXSItemValueTypes() {
                throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
        }

        /**
         * Get the XML Schema ItemValueType.
         */
        public ShortList getItemValueTypes() {
                return getXSItemValueTypes();
        }

        /**
         * Primitive type name property.
         */
        @Override
        public int getPrimitiveTypeName() {
                // The stored code is offset by 300. A stored 5 reads back as 305, and the -1
                // marker written by setPrimitiveTypeName reads back as 299.
                return getPrimitiveTypeNameCode() + 300;
        }

        /**
         * Sets the primitive type code from an XML Schema type name.
         */
        void setPrimitiveTypeName(String name) {
                // A null name becomes 0. Any result below 300 is stored as -1, so only codes of
                // 300 and above keep their offset: 305 is stored as 5.
                short code = (name == null) ? 0 : XQueryValue
                                .typeFromName(new QName("http://www.w3.org/2001/XMLSchema", name));
                if (code < 300) {
                        setPrimitiveTypeNameCode(-1);
                } else {
                        setPrimitiveTypeNameCode(code - 300);
                }
        }

        public void setPrimitiveTypeCode(short code) {
                // There is no range check here, unlike setPrimitiveTypeName; a code below 300 is
                // stored as a negative offset.
                setPrimitiveTypeNameCode(code - 300);
        }

        void setPSVIProperties(short validity, short validationAttempt,
                        boolean isSchemaSpecified, boolean hasXSType, boolean equalTypeNamespace) {
                setPSVIProperties(getNewProperties(validity, validationAttempt,
                                isSchemaSpecified, hasXSType, equalTypeNamespace));
        }

        int getNewProperties(short validity, short validationAttempt,
                        boolean isSchemaSpecified, boolean hasXSType, boolean equalTypeNamespace) {
                // Bits: 2 valid, 4 invalid, 8 full, 0x10 partial, 0x20 type is a built-in schema
                // type, 0x40 type namespace equals the node namespace, 0x80 schema-specified. For
                // example VALID, FULL and schema-specified give 2 | 8 | 0x80 = 0x8A. Values
                // outside the ItemPSVI constants throw MinetraException 100.
                int newproperties = 0;
                switch (validity) {
                case ItemPSVI.VALIDITY_NOTKNOWN:
                        break;
                case ItemPSVI.VALIDITY_INVALID:
                        newproperties |= 4;
                        break;
                case ItemPSVI.VALIDITY_VALID:
                        newproperties |= 2;
                        break;
                default:
                        throw new MinetraException(MinetraException.INVALID_PARAMETER, "validity");
                }
                switch (validationAttempt) {
                case ItemPSVI.VALIDATION_NONE: {
                        break;
                }
                case ItemPSVI.VALIDATION_FULL:
                        newproperties |= 8;
                        break;
                case ItemPSVI.VALIDATION_PARTIAL:
                        newproperties |= 0x10;
                        break;
                default:
                        throw new MinetraException(MinetraException.INVALID_PARAMETER,
                                        "validationAttempted");
                }
                if (isSchemaSpecified) {
                        newproperties |= 0x80;
                }
                if (hasXSType) {
                        newproperties |= 0x20;
                }
                if (equalTypeNamespace) {
                        newproperties |= 0x40;
                }
                return newproperties;
        }

        private XSSimpleTypeDefinition getMemberTypeWithNameNull(
                        XSSimpleTypeDefinition unionTypeDef) {
                XSSimpleTypeDefinition foundTypeDef = null;
                // Only anonymous member types whose type property equals this node's primitive
                // type name are candidates. Exactly one match is returned; none or a second match
                // returns the union itself, since the member cannot be told apart.
                XSObjectList memberTypes = unionTypeDef.getMemberTypes();
                String primitiveName = DomTypeInfo.xQueryValue2String(getPrimitiveTypeName());
                for (int i = 0; i < memberTypes.getLength(); i++) {
                        XSSimpleType xst = (XSSimpleType) memberTypes.item(i);
                        if (xst.getName() == null) {
                                String typeName = getTypeProperty(xst);
                                if (typeName != null && typeName.equals(primitiveName)) {
                                        if (foundTypeDef != null) {
                                                return unionTypeDef;
                                        }
                                        foundTypeDef = xst;
                                }
                        }
                }
                return (foundTypeDef != null) ? foundTypeDef : unionTypeDef;
        }

        private boolean hasXSType() {
                return (getPSVIProperties() & 0x20) != 0;
        }

        private boolean hasEqualTypeNamespace() {
                return (getPSVIProperties() & 0x40) != 0;
        }

        /**
         * Returns the type of the element.
         */
        public String getTypeName() {
                // Built-in schema types are not stored by name; the name comes back from the
                // primitive type code.
                if (hasXSType()) {
                        return DomTypeInfo.xQueryValue2String(getPrimitiveTypeName());
                }
                // The stored name is either "namespace name" or just "name", split at the first
                // space. "urn:t myType" gives "myType", and the anonymous marker gives null. With
                // no stored name, the type found by the node name is used.
                String fullname = getNameBase().get(getTypeNameCode());
                if (fullname != null) {
                        int i = fullname.indexOf(' ');
                        String name = (i != -1) ? fullname.substring(i + 1) : fullname;
                        return name.equals("minetra-anonymous") ? null : name;
                }
                XSTypeDefinition typeDef = getTypeDefinitionByNodeName();
                if (typeDef != null) {
                        return typeDef.getName();
                }
                return null;
        }

        /**
         * Returns the namespace of the type of the element.
         */
        public String getTypeNamespace() {
                // Mirrors getTypeName. A stored name without a space has no namespace unless flag
                // 0x40 says it shares this node's namespace URI. With no stored name, the
                // namespace comes from the type found by the node name.
                if (hasXSType()) {
                        return "http://www.w3.org/2001/XMLSchema";
                }
                String fullname = getNameBase().get(getTypeNameCode());
                if (fullname != null) {
                        int i = fullname.indexOf(' ');
                        if (i != -1) {
                                return fullname.substring(0, i);
                        }
                        if (hasEqualTypeNamespace()) {
                                return getNamespaceURI();
                        }
                } else {
                        XSTypeDefinition typeDef = getTypeDefinitionByNodeName();
                        if (typeDef != null) {
                                return typeDef.getNamespace();
                        }
                }
                return null;
        }

        /**
         * Sets the type-name of the element.
         */
        void setTypeName(String ns, String name, boolean anonName,
                        boolean equalTypeNamespace) {
                String fullname;
                // When the type shares the node's namespace, only the bare name is stored and
                // getTypeNamespace recovers the namespace from flag 0x40. Anonymous types store
                // the marker in place of their name.
                if (ns == null || equalTypeNamespace) {
                        fullname = anonName ? "minetra-anonymous" : name;
                } else {
                        StringBuilder buf = new StringBuilder();
                        buf.append(ns);
                        buf.append(' ');
                        buf.append(anonName ? "minetra-anonymous" : name);
                        fullname = new String(buf);
                }
                setTypeNameCode(getNameBase().getOrSet(fullname));
        }

        private boolean hasProperties() {
                // PSVI bits are trusted only until the owner document is modified after
                // validation.
                return !DomConfiguration
                                .getModifiedAfterValidation(getOwnerDomDocument());
        }

        /**
         * Updates a node's PSVIProperties according to ItemPSVI
         * 
         * @param xsItem
         *            An ItemPSVI interface.
         */
        public void setTypeInfo(ItemPSVI xsItem) {
                if (xsItem != null) {
                        XSTypeDefinition xsTypeDefinition = xsItem.getTypeDefinition();
                        boolean hasXSType = false; // default value for nodes without a schema
                        boolean equalTypeNamespace = false;
                        if (xsTypeDefinition != null) {
                                XSSimpleTypeDefinition xsSimpleTypeDefinition;
                                // A member type definition, when present, replaces the declared
                                // type, so nodes validated against a union keep the member type
                                // that matched.
                                xsSimpleTypeDefinition = xsItem.getMemberTypeDefinition();
                                if (xsSimpleTypeDefinition != null) {
                                        xsTypeDefinition = xsSimpleTypeDefinition;
                                }
                                String typeName = getTypeProperty(xsTypeDefinition);
                                setPrimitiveTypeName(typeName);
                                String localName = xsTypeDefinition.getName();
                                // True when the type's own name equals its type property, as for a
                                // type in the XML Schema namespace that names itself. Such types
                                // store no type name; only the primitive code and flag 0x20 are
                                // kept.
                                hasXSType = (localName != null && localName.equals(typeName));
                                String typeNamespace = xsTypeDefinition.getNamespace();
                                String elementNS = getNamespaceURI();
                                // Both namespaces being null counts as equal. The flag is never
                                // set together with hasXSType.
                                equalTypeNamespace = !hasXSType
                                                && ((typeNamespace == null && elementNS == null) || (typeNamespace != null && typeNamespace
                                                                .equals(elementNS)));
                                if (!hasXSType) {
                                        setTypeName(typeNamespace, localName,
                                                        xsTypeDefinition.getAnonymous(),
                                                        equalTypeNamespace);
                                }
                        }
                        // The flags are written even when there is no type definition; hasXSType
                        // and equalTypeNamespace then stay false.
                        setPSVIProperties(xsItem.getValidity(),
                                        xsItem.getValidationAttempted(),
                                        xsItem.getIsSchemaSpecified(),
                                        hasXSType, equalTypeNamespace);
                }
        }
        
    /**
     * Get the type-name property for a node.
     * 
     * @param type
     *            the type definition
     * @return The type-name of the node or null if the definition could not be found.
     */
    public static String getTypeProperty(XSTypeDefinition type) {
        // Types that are neither complex nor simple give null.
        if (type instanceof XSComplexTypeDefinition) {
            return getTypeProperty((XSComplexTypeDefinition) type);
        }
        if (type instanceof XSSimpleTypeDefinition) {
            return getTypeProperty((XSSimpleTypeDefinition) type);
        }
        return null;
    }

    /**
     * See {@link #getTypeProperty(XSTypeDefinition)}
     */
    public static String getTypeProperty(XSSimpleTypeDefinition type) {
        XSSimpleTypeDefinition atomicSimpleType = null;
        // For a list type, the name of the item type definition
        if (type.getItemType() != null) {
            // The item type's name survives only if neither check below replaces it, that is, the
            // type is not in the XML Schema namespace and has no primitive type.
            atomicSimpleType = type.getItemType();
        }

        // Built-in schema types name themselves, other types use their primitive type
        if (type.getNamespace() != null && type.getNamespace().equals("http://www.w3.org/2001/XMLSchema")) {
            atomicSimpleType = type;
        } else if (type.getPrimitiveType() != null) {
            atomicSimpleType = type.getPrimitiveType();
        }
        return atomicSimpleType != null ? atomicSimpleType.getName() : null;
    }

    /**
     * See {@link #getTypeProperty(XSTypeDefinition)}.
     * 
     * @see org.apache.xerces.xs.XSComplexTypeDefinition
     */
    public static String getTypeProperty(XSComplexTypeDefinition type) {

        // If T is a complex type definition whose {content type} is a simple type, then the name of
        // the {content type}
        if (type.getSimpleType() != null)
                return getTypeProperty(type.getSimpleType());
        else
        // In other cases the name is anyType.
        return "anyType";
    }

    /**
     * Return false if either the localName or namespace of this node differs from those of
     * <code>obj</code>.
     * 
     * @param obj
     *            The XSObject of which we would like to know whether it has the same name.
     */
    boolean hasSameName(XSObject obj) {
        // Uses getLocalName, which is null when namespace information is not exposed. A null name
        // or namespace on both sides counts as a match.
        return (((obj.getName() != null && obj.getName().equals(getLocalName())) || (obj
                .getName() == null && getLocalName() == null)) && ((obj.getNamespace() != null && obj
                .getNamespace().equals(getNamespaceURI())) || (obj.getNamespace() == null && getNamespaceURI() == null)));
    }

        /** Raw accessors for the namebase codes, used when substituting the namebase. */
        abstract int getNameBasePostfixCodeUnprotected();

        abstract void setNameBasePostfixCodeUnprotected(int code);

        abstract int getNameBaseNamespaceURICodeUnprotected();

        abstract void setNameBaseNamespaceURICodeUnprotected(int code);

        abstract int getNameBasePrefixCodeUnprotected();

        abstract void setNameBasePrefixCodeUnprotected(int code);

        abstract int getTypeNameCodeUnprotected();

        abstract void setTypeNameCodeUnprotected(int code);

        void substituteNamebaseCodes(Namebase oldnamebase) {
                // Every code is read raw from the old namebase and re-interned as a string in the
                // current one, the type name included. Codes cannot be copied directly because the
                // same string may have a different code in each namebase.
                Namebase newnamebase = getNameBase();
                int oldpostfixcode = getNameBasePostfixCodeUnprotected();
                String postfixvalue = oldnamebase.get(oldpostfixcode);
                int newpostfixcode = newnamebase.getOrSet(postfixvalue);
                setNameBasePostfixCodeUnprotected(newpostfixcode);

                int olduricode = getNameBaseNamespaceURICodeUnprotected();
                String urivalue = oldnamebase.get(olduricode);
                int newuricode = newnamebase.getOrSet(urivalue);
                setNameBaseNamespaceURICodeUnprotected(newuricode);

                int oldprefixcode = getNameBasePrefixCodeUnprotected();
                String prefixvalue = oldnamebase.get(oldprefixcode);
                int newprefixcode = newnamebase.getOrSet(prefixvalue);
                setNameBasePrefixCodeUnprotected(newprefixcode);

                int oldtypenamecode = getTypeNameCodeUnprotected();
                String typenamevalue = oldnamebase.get(oldtypenamecode);
                int newtypenamecode = newnamebase.getOrSet(typenamevalue);
                setTypeNameCodeUnprotected(newtypenamecode);
        }

        abstract void preRename();

        abstract void postRename();

        // hook called after renaming, before the node is added to the indexes again
        void postRenameBeforeAddingToIndexes() {
        }

        /**
         * This function updates the namebase codes of this node and changes the indexes from this node to
         * the document node.
         * 
         * @param ownerdoc
         *            The document owning this node.
         * @param newURI
         *            The namespaceURI of the new node name. May be null.
         * @param newQName
         *            The qualified name of the new node name.
         */
        void rename(DomDocument ownerdoc, String newURI, String newQName) {
                preRename();
                checkReadOnly();
                // The node leaves the indexes while it still has its old codes, so the removal
                // finds the old entries. It is added back only after all new codes are set.
                ownerdoc.updateNodeIndexes(this, MinetraIndex.ChangeType.REMOVE);
                // get namebase codes
                Namebase namebase = ownerdoc.getNameBase();

                // update this
                String newlocalname = getLocalNameFromQName(newQName);
                int localcode = namebase.getOrSet(newlocalname);
                setNameBasePostfixCode(localcode);

                // newURI may be null and is interned like any other value.
                int uricode = namebase.getOrSet(newURI);
                setNameBaseNamespaceURICode(uricode);

                String newprefix = getPrefixFromQName(newQName);
                int prefixcode = namebase.getOrSet(newprefix);
                setNameBasePrefixCode(prefixcode);

                // Runs after the new codes are set and before re-indexing, so a subclass can
                // adjust state the indexes depend on.
                postRenameBeforeAddingToIndexes();

                // update indexes on owner document
                ownerdoc.updateNodeIndexes(this, MinetraIndex.ChangeType.ADD);
                postRename();
        }

    @Override
    public QName getQName() {
        String prefix = getPrefixInternal();
        // QName rejects a null prefix, so a missing prefix becomes "". A null namespace URI is
        // turned into "" by QName itself.
        if (prefix == null) {
            prefix = "";
        }
        return new QName(getNamespaceURI(), getLocalNameInternal(), prefix);
    }

    @Override
    public boolean checkDomNodeConsistency(DomNode parent, ReportPrinter pw) {
        try {
            boolean result = super.checkDomNodeConsistency(parent, pw);
            // These calls resolve the namebase codes; any failure, including an Error, is reported
            // and marks the node inconsistent.
            getNodeName();
            getNamespaceURI();
            return result;
        } catch (Throwable t) {
            printDomNodeErrorMessage("dom namebase user node", t, pw);
            return false;
        }
    }
}
