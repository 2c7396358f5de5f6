/*
 * Implements a validate expression. The operand must yield exactly one document, fragment or
 * element node; that node is copied into a fresh temporary document, optionally checked against a
 * named type, and then schema-validated through the document's DOM normalization. The constructor
 * resolves the type name at parse time, while evaluate performs the node checks, the copy, the
 * per-element type check and the final validation, in that order. Failures raise XQuery errors
 * with the matching codes. On success the validated copy is returned, and when the input was an
 * element, the detached copied element itself is returned.
 */
package com.minetra.xquery;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.parser.SchemaImporter;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;

public class ValidateExpr extends SingleOperandExpr {

    /**
     * Validation mode: strict means elements must have an element declaration to succeed
     */
    private final boolean strict;

    // type name, or null
    private final QName type;

    /**
     * Schema type looked up at compile time when the type has no type code.
     * Only set when type != null
     */
    private final XSTypeDefinition schemaType;

    /**
     * Type code of the type, 0 when it has none, -1 when no type was given
     */
    private final short typeCode;

    /**
     * Namespace prefixes in scope, used when casting or lexically checking the element content
     * against the type.
     */
    private final NamespaceContext2.PrefixScope scope;

    /**
     * Set during evaluate to record whether the input was an element, so the result is the copied
     * element rather than the temporary document.
     */
    private boolean isElementRoot;

    public ValidateExpr(ExprInfo exprInfo, QName type, boolean strict,
            SchemaImporter schemaImporter, NamespaceContext2.PrefixScope scope, XQueryExpr operand) {
        super(exprInfo, operand);
        this.strict = strict;
        this.type = type;
        this.scope = scope;

        isElementRoot = false;

        if (type != null) {
            // A built-in type gets a nonzero code and is checked by casting; a code of 0 means a
            // schema type, which must be found through the importer.
            this.typeCode = AtomicValue2.typeCodeFor(type);
            if (typeCode == 0) {
                this.schemaType = schemaImporter.getTypeDefinition(type);
                if (schemaType == null) {
                    throw new MinetraXQueryParseException(exprInfo, "XQST0104", "Cannot find the schema type "
                            + type);
                }
                // In strict mode the resolved type must belong to a schema namespace item;
                // otherwise XQDY0084 is raised at parse time.
                if (strict && schemaType.getNamespaceItem() == null) {
                    throw new MinetraXQueryParseException(exprInfo, "XQDY0084",
                            "the element validated must have a top-level element declaration when validation mode is strict:  " + type);
                }
            } else {
                this.schemaType = null;
            }
        } else {
            this.schemaType = null;
            this.typeCode = -1;
        }
    }

    @Override
    public ResultSequence evaluate(QueryContext2 ctx, boolean ordered) {
        final ResultSequence result = operand.evaluate(ctx, ordered);
        XQueryValue value = result.nextItem();
        if (value == null) {
            throw new MinetraXQueryErrorException(exprInfo, "XQTY0030",
                    "Contents of validate expression must be exactly one document or element node, but found the empy sequence");
        }
        DomDocument doc = ctx.getSession().createTemporaryDocument();
        // The second item is read only after the first is known to exist, so both the empty case
        // and the multi-item case raise XQTY0030.
        if (result.nextItem() != null) {
            throw new MinetraXQueryErrorException(exprInfo, "XQTY0030",
                    "Contents of validate expression must be exactly one document or element node, but found another item");
        }

        // For a document or fragment, only comments, processing instructions and at most one
        // element child are allowed, and every allowed child is copied into the temporary document
        // in its original order.
        if ((value.getNodeType() == Node.DOCUMENT_NODE || value.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)) {
            isElementRoot = false;
            DomNode child;
            DomNode node = value.getDomNode();

            boolean hadElementNode = false;
            child = node.getFirstChild();
            while (child != null) {
                switch (child.getNodeType()) {

                case Node.COMMENT_NODE:
                case Node.PROCESSING_INSTRUCTION_NODE:
                    break;
                case Node.ELEMENT_NODE:
                    if (hadElementNode) {
                        throw new MinetraXQueryErrorException(exprInfo, "XQDY0061",
                                "Content of a validate expression contained a document node with more than one element child");
                    }
                    hadElementNode = true;
                    // Only the element child is checked against the type; comments and processing
                    // instructions are copied without a check.
                    validateElement((MinetraElementIf)child);
                    break;
                default:
                    throw new MinetraXQueryErrorException(exprInfo, "XQDY0061",
                            "Content of a validate expression contained a document node with illegal content, found a node of type: "
                                    + child.getXQueryTypeName());
                }
                // Validation below runs on the temporary document, so each child is imported into
                // it before the next sibling is read.
                DomNode importedNode = doc.importNode(child, true, true);
                doc.appendChild(importedNode);
                child = child.getNextSibling();
            }
        } else {
            if (value.getNodeType() != Node.ELEMENT_NODE) {
                throw new MinetraXQueryErrorException(exprInfo, "XQTY0030",
                        "Contents of validate expression must be exactly one document or element node, but found a "
                                + value.getXQueryTypeName());
            } else {
                isElementRoot = true;
                DomNode node = value.getDomNode();

                validateElement((MinetraElementIf)node); 
                doc.appendChild(doc.importNode(node, true, true));
            }
        }

        // A non-null message means validation failed; in strict mode, a missing declaration raises
        // XQDY0084 inside validateDocument instead.
        String msg = validateDocument(exprInfo, doc, strict);
        if (msg != null) {
            throw new MinetraXQueryErrorException(exprInfo, "XQDY0027", msg);
        }

        // For an element input, the result is the validated copy, detached from its temporary
        // document; for a document input, the result is the temporary document itself.
        DomNode nodeResult = isElementRoot ? doc.getDocumentElement() : doc;
        if (isElementRoot && nodeResult.getParentNode() != null) {
            nodeResult.getParentNode().removeChild(nodeResult);
        }
        return ConstantResult.create(exprInfo, ctx, nodeResult);
    }

    private void validateElement(MinetraElementIf node) {
        // Without a type, the element is left to schema validation alone. With a type, the
        // element's text content is cast to the built-in type or lexically checked against the
        // simple schema type, and a complex schema type gets no check here.
        if (type != null) {
            String elementContent = node.getTextContent();
            if (typeCode != 0) {
                try {
                    CastExpr.castValue(new StringValue(elementContent), typeCode, scope, exprInfo);
                } catch (MinetraXQueryTypeException e) {
                    throw new MinetraXQueryErrorException(exprInfo, "XQDY0027",
                            "Content of validate expression does not validate against type "
                                    + AtomicValue2.nameOfTypeCode(typeCode));
                }
            } 
            if (schemaType instanceof XSSimpleType){
                try {
                    CastExpr.validateLexical(elementContent, (XSSimpleType)schemaType, scope);
                } catch (InvalidDatatypeValueException e) {
                    throw new MinetraXQueryErrorException(exprInfo, "XQDY0027",
                            "Content of validate expression does not validate against type {" + schemaType.getNamespace() + "}"
                                    + schemaType.getName());
                }
            }            
        }
    }

    /**
     * Turns on validation and PSVI output, points the configuration at the document's schema
     * location, and normalizes the document with an error handler that collects messages. The root
     * element then fails unless its validity is 2, except that in lax mode a validity of 0 also
     * passes, and the collected messages form the returned text. Strict mode also requires a root
     * element with an element declaration. Returns null on success.
     */
    public static String validateDocument(ExprInfo exprInfo, DomDocument doc, boolean strict) {
        DomConfiguration dconfig = doc.getDomConfig();
        dconfig.setParameter("validate", true);
        ValidationErrorHandler errorHandler = new ValidationErrorHandler(strict);
        dconfig.setParameter("minetra-psvi", true);
        dconfig.setParameter("schema-location", doc.getSchemaLocation());
        doc.setErrorHandler(errorHandler);
        doc.normalizeDocument();
        DomElement documentElement = doc.getDocumentElement();

        if (documentElement != null) {
            if (documentElement.getValidity() != 2
                    && (strict || documentElement.getValidity() != 0)) {
                return errorHandler.messages.length() != 0 ? "Validation failed: "
                        + errorHandler.messages.toString() : "Validation failed";
            }
        }
        // A document with no element child reaches this point with no document element: strict
        // mode rejects it and lax mode accepts it.
        if (strict && (documentElement == null || documentElement.getElementDeclaration() == null)) {
            throw new MinetraXQueryErrorException(exprInfo, "XQDY0084",
                    "The top level element must have an element declaration when validation is strict");
        }
        return null;
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.NODE_ONE;
    }

    /**
     * Collects error messages for the failure text and, through its DOMErrorHandler return value,
     * decides whether normalization continues; returning false stops it.
     */
    private static final class ValidationErrorHandler implements DOMErrorHandler {
        private final boolean strict;
        private final StringBuilder messages = new StringBuilder();

        private ValidationErrorHandler(boolean strict) {
            this.strict = strict;
        }

        @Override
        public boolean handleError(DOMError error) {
            switch (error.getSeverity()) {
            case DOMError.SEVERITY_ERROR:
                messages.append(error.getMessage()).append('\n');
                // Plain errors stop processing only in strict mode, fatal errors always stop it,
                // and warnings are ignored without being recorded.
                if (strict) {
                    return false;
                }
                break;
            case DOMError.SEVERITY_FATAL_ERROR:
                messages.append(error.getMessage()).append('\n');
                return false;
            default:
                break;
            }
            return true;
        }

    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink attributes) {
        super.visitAttributes(attributes);
        attributes.setAttribute("strict", strict);
    }

    @Override
    public String getElementName() {
        return "validate";
    }

}
