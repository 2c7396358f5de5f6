/*
 * Decides at run time whether an operand can be cast to a target atomic type by trying the cast
 * and returning true if it succeeds. The constructor resolves the target once. It is either a
 * built-in type code from XQueryValue or, when that code is 0, an atomic simple type looked up
 * through the SchemaManager; bad targets fail at parse time. getBooleanValue atomizes the operand
 * and applies the empty and single-item rules. It then calls the matching CastExpr.getValue
 * overload and discards the converted value.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.parser.SchemaManager;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSTypeDefinition;

/** CastableExpr.

Evaluates to true if XQueryExpr expr (see below) can be translated to the QName type, otherwise the result is false.

 */

/** Castable expression implementation
 */
public class CastableExpr extends BooleanExpr {
    private final XQueryExpr expr;
    private final NamespaceTable.Scope scope;
    /**
     * Built-in type code; 0 means the target is the schema type held in schemaType, which is null
     * for every other code.
     */
    private final short targetType;
    /**
     * Result returned when the atomized operand yields no item at all.
     */
    private final boolean acceptEmpty;
    private final XSSimpleType schemaType;
    private final boolean allowCastToQName;

    public CastableExpr(ExprInfo info, QName type, NamespaceTable.Scope s, SchemaManager sm, XQueryExpr e1, boolean acceptEmpty, boolean stringLiteralChild) {
        super(info);
        this.expr=e1;
        this.targetType = XQueryValue.typeFromName(type);
        CastExpr.checkAbstractTarget(targetType, info);
        // Passed through to every CastExpr.getValue call; it comes from the caller's flag that the
        // operand is a string literal.
        this.allowCastToQName = stringLiteralChild;
        // 333 is xs:NOTATION, 0 marks a user defined schema type
        if (targetType == 333) {
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:NOTATION may not be used in castable expressions, it is an abstract type");
        } else if (targetType == 0){
            XSTypeDefinition anySchemaType = sm.getSchemaType(type);
            if (anySchemaType == null) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Could not find the schema type " + type);
            }
            else if (anySchemaType.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not a simple type");
            }
            else {
                this.schemaType = (XSSimpleType)anySchemaType;
            }
            // Only atomic simple types are valid targets, so list and union types are rejected
            // here even after the lookup and the cast above succeeded.
            if (schemaType.getVariety() != XSSimpleType.VARIETY_ATOMIC) {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not an atomic type");
            }
        }
        else {
            schemaType = null;
        }
        this.scope=s;
        this.acceptEmpty=acceptEmpty;
    }

    @Override
    public boolean getBooleanValue(XQueryContext context) {
        // At most two items are pulled: one to detect an empty sequence and a second to reject
        // longer sequences. A three-item operand returns false without any cast being tried.
        XQueryResult res=expr.createResult(context, true).atomize();
        XQueryValueIf val=res.getNext();
        if (val==null) return acceptEmpty;
        if (res.getNext()!=null) return false;
        try {

            if (targetType == 0) {
                CastExpr.getValue(val, schemaType, scope, info, allowCastToQName);
            } else {
                CastExpr.getValue(val, targetType, scope, info, allowCastToQName);
            }

            return true;

        } catch (MinetraXQueryErrorException e) {
            // Every cast failure maps to false except this error code, which is rethrown so it
            // surfaces as an error instead of a false result.
            if ("XPST0051".equals(e.getW3CCode())) {
                throw e;
            }
            return false;
        }
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        super.addAttributes(visitor);
        // Built-in targets are shown by their type name, schema targets by the string form of the
        // XSSimpleType.
        if (targetType != 0) {
            visitor.addAttribute("type", XQueryValue.nameFromType(targetType));
        } else {
            visitor.addAttribute("type", schemaType);
        }
    }

    @Override
    public void traverseSubtree(ExpressionTreeVisitorIf visitor)
    {
        visitor.accept(expr);
    }

    @Override public String getElementName() {
        return "castable";
    }
}
