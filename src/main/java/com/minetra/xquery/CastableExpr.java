/*
 * Decides whether an operand's atomized value can be cast to a target type, for XQuery castable
 * expressions. The constructor resolves the target QName to a built-in type code. When that code
 * is 0 it looks the type up in the schema importer instead, and it rejects NOTATION, unknown,
 * non-simple and absent-variety targets. effectiveBoolean evaluates the operand, allows at most
 * one item and tries the cast through the CastExpr helpers, turning failures into false. The plan
 * visitor methods expose the target type and the single operand.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.parser.SchemaImporter;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSTypeDefinition;

public class CastableExpr extends CompoundExpr
{
    private final XQueryExpr operand;
    private final NamespaceContext2.PrefixScope schemaMatch;
    /**
     * A value of 0 means no built-in type matched; simpleType then holds the schema type, and for
     * any other code simpleType is null.
     */
    private final short typeCode;
    /**
     * Result returned when the operand yields an empty sequence.
     */
    private final boolean acceptEmpty;
    private final XSSimpleType simpleType;

    public CastableExpr(ExprInfo info, QName type, NamespaceContext2.PrefixScope schemaMatch, SchemaImporter sm, XQueryExpr operand, boolean acceptEmpty)
    {
        super(info);
        this.operand = operand;
        typeCode = AtomicValue2.typeCodeFor(type);
        CastExpr.checkCastTarget(typeCode, info);
        if (typeCode == MinetraXQueryValueIf.NOTATION)
        {
            throw new MinetraXQueryTypeException(info, "XPST0080", "xs:NOTATION may not be used in castable expressions, it is an abstract type");
        }
        // Code 0 selects a user-defined schema type, which must exist, be simple and have a
        // variety other than absent.
        if (typeCode == 0)
        {
            XSTypeDefinition td = sm.getTypeDefinition(type);
            if (td == null)
            {
                throw new MinetraXQueryParseException(info, "XPST0080", "Could not find the schema type " + type);
            }
            else if (td.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE)
            {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is not a simple type");
            }
            simpleType = (XSSimpleType) td;
            if (simpleType.getVariety() == XSSimpleType.VARIETY_ABSENT)
            {
                throw new MinetraXQueryParseException(info, "XPST0080", "Target type in castable expr is absent");
            }
        }
        else
        {
            simpleType = null;
        }
        this.schemaMatch = schemaMatch;
        this.acceptEmpty = acceptEmpty;
    }

    @Override
    public boolean effectiveBoolean(QueryContext2 context)
    {
        // The operand is atomized so the cast test sees atomic values; order is not needed for a
        // single-item check.
        ResultSequence res = operand.evaluate(context, true).atomize();
        XQueryValue val = res.nextItem();
        if (val == null)
        {
            return acceptEmpty;
        }
        else
        {
            // A second item makes the sequence not castable, so false is returned without
            // attempting any cast.
            if (res.nextItem() != null)
            {
                return false;
            }
            else
            {
                // a failed cast means the value is not castable
                try
                {
                    // A non-null result from castToTargetTypes settles the answer. Otherwise a
                    // full cast runs, and its result is discarded because only whether it throws
                    // matters.
                    if (CastExpr.castToTargetTypes(val, typeCode, simpleType, exprInfo, schemaMatch) != null)
                    {
                        return true;
                    }
                    if (typeCode == 0)
                    {
                        CastExpr.castToSchemaType(val, simpleType, schemaMatch, exprInfo);
                    }
                    else
                    {
                        CastExpr.castValue(val, typeCode, schemaMatch, exprInfo);
                    }
                    return true;
                }
                catch (MinetraXQueryErrorException e)
                {
                    // XPST0051 is rethrown so it surfaces as an error; every other error code
                    // means the value is not castable.
                    if("XPST0051".equals(e.getW3CCode()))
                    {
                        throw e;
                    }
                    else
                    {
                        return false;
                    }
                }

            }
        }
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink)
    {
        super.visitAttributes(sink);
        // Built-in targets are written by name; schema targets pass the type object, so the
        // attribute holds its toString form.
        if (typeCode != 0)
        {
            sink.setAttribute("type", AtomicValue2.nameOfTypeCode(typeCode));
        }
        else
        {
            sink.setAttribute("type", simpleType);
        }
    }

    @Override
    public void visitChildren(PlanVisitor visitor)
    {
        visitor.visit(operand);
    }

    @Override
    public String getElementName()
    {
        return "castable";
    }

}
