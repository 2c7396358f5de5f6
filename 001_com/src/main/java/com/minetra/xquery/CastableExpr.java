/*
 * Implements the XQuery castable expression as a boolean test. It resolves the target type much as
 * CastExpr does, then at evaluation attempts the real cast through CastExpr.castToSchemaType or
 * castValueWithQName. The converted value is discarded, and the answer depends only on whether the
 * cast throws. A caught error whose W3C code is XPST0051, an unsupported built-in target, is
 * rethrown, while any other MinetraXQueryErrorException counts as not castable.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xDB_10_3_0.AtomicValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceResolver;
import com.minetra.xquery.parser.SchemaManager;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSTypeDefinition;

public class CastableExpr extends BooleanExpr {
    private final XQueryExpr operand;

    /**
     * 0 means the target is a schema type, held in schemaType.
     */
    private final short targetTypeCode;
    private final XSSimpleType schemaType; // may be null when targetTypeCode != 0

    private final NamespaceResolver.NamespaceScope scope;
    // only used when a QName is cast
    private final boolean stringLiteralChild;

    /**
     * The answer returned when the operand yields no item.
     */
    private final boolean acceptEmpty;

    /**
     * @param typeName the type to check the result against, either the XQuery scheme type, or an imported XSD schema type.
     * @param operand  the expression of which the result must be castable to <code>typeName</code>
     */
    public CastableExpr(ExprInfo info, final QName typeName, final NamespaceResolver.NamespaceScope scope, final SchemaManager schemas, final XQueryExpr operand, final boolean acceptEmpty, final boolean stringLiteralChild) {
        super(info);
        this.operand = operand;

        this.targetTypeCode = AtomicValue.getTypeCode(typeName);
        CastExpr.checkAbstractTarget(targetTypeCode, info);

        this.stringLiteralChild = stringLiteralChild;
        if (targetTypeCode == 333)
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:NOTATION may not be used in castable expressions, it is an abstract type");
        // Schema lookup failures here report XPST0080, whereas CastExpr reports XPST0051 for the
        // same cases.
        if (targetTypeCode == 0) {
            final XSTypeDefinition anySchemaType = schemas.getTypeDefinition(typeName);
            if (anySchemaType == null) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Could not find the schema type " + typeName);
            }
            if (anySchemaType.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not a simple type");
            }

            this.schemaType = (XSSimpleType) anySchemaType;
            if (schemaType.getVariety() != XSSimpleType.VARIETY_ATOMIC)
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not an atomic type");
        }
        else {
            this.schemaType = null;
        }

        this.scope = scope;
        this.acceptEmpty = acceptEmpty;
    }


    /**
     * Evaluates the operand in ordered mode and reads at most two items; more than one item gives
     * false, not the error CastExpr raises.
     */
    @Override
    public boolean isCastable(final XQueryContext context) {
        final ResultSequence res = operand.evaluate(context, true).toIterator();
        final Item val = res.nextItem();
        if (val == null) return acceptEmpty;
        if (res.nextItem() != null) {
            return false;
        }
        try {
            if (targetTypeCode == 0) CastExpr.castToSchemaType(val, schemaType, scope, info, stringLiteralChild);
            else CastExpr.castValueWithQName(val, targetTypeCode, scope, info, stringLiteralChild);
            return true;
        }
        catch (final MinetraXQueryErrorException e) {
            // XPST0051 marks a problem with the target type itself, so it propagates instead of
            // becoming false.
            if ("XPST0051".equals(e.getW3CCode())) throw e;
            else return false;
        }
    }


    @Override
    public void addVisitorAttributes(final ExprVisitor.AttributeWriter vis) {
        super.addVisitorAttributes(vis);
        if (targetTypeCode != 0) vis.writeAttribute("type", AtomicValue.getTypeName(targetTypeCode));
        else vis.writeAttribute("type", schemaType);
    }

    @Override
    public void visitChildren(final ExprVisitor vis) {
        // Only the operand is a child node; the target type is written as an attribute.
        vis.visit(operand);
    }

    @Override
    public String getElementName() {
        return "castable";
    }
}
