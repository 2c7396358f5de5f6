/*
 * Filters an operand's items down to those that match a sequence type, lazily, as the result is
 * pulled. The constructor runs at parse time: when the type has no built-in code but has a schema
 * name, it resolves that name through the schema importer and rejects missing types, simple types
 * of absent variety and unions with list members, each with XPST0051. Evaluation wraps the
 * operand's result in an inner iterator that skips items that do not match. The plan visitor sees
 * the type as an attribute.
 */
package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.SchemaImporter;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * Checks if an item is of a specific type
 *
 */
public class TypeTestExpr extends SingleOperandExpr {
    private final SequenceType sequenceType;
    private final XSSimpleType schemaType;

    public TypeTestExpr(ExprInfo exprInfo, SequenceType type, XQueryExpr operand, SchemaImporter schemaImporter) {
        super(exprInfo, operand);
        sequenceType = type;
        // Only a name whose schema type code is 0 is looked up; built-in types and unnamed types
        // leave schemaType null.
        if (type.getSchemaType() == 0 && (type.getSchemaName() != null)) {
            XSTypeDefinition st = schemaImporter.getTypeDefinition(type.getSchemaName());
            if (st == null) {
                throw new MinetraXQueryParseException(exprInfo, "XPST0051", "Cannot find the schema type "
                        + type);
            }
            // A complex type, or a simple definition not implemented as XSSimpleType, skips the
            // variety checks and leaves schemaType null.
            if (st.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE && st instanceof XSSimpleType) {
                schemaType = (XSSimpleType)st;

                // the variety of the target type must not be absent
                short variety = schemaType.getVariety();
                if (variety == XSSimpleType.VARIETY_ABSENT) {
                    throw new MinetraXQueryParseException(exprInfo, "XPST0051", "Variety in target type in cast expr is absent");
                }

                // if variety is union, the union's members may not be derived by list
                if (variety == XSSimpleType.VARIETY_UNION) {
                    XSObjectList memberTypes = schemaType.getMemberTypes();
                    // Members that are not simple types go unchecked; only a simple member with
                    // list variety is rejected.
                    if (!memberTypes.isEmpty()) {
                        for (int k = 0; k < memberTypes.getLength(); k++) {
                            XSObject m = memberTypes.item(k);
                            if (m instanceof XSSimpleType) {
                                XSSimpleType memberType = (XSSimpleType)m;
                                if (memberType.getVariety() == XSSimpleType.VARIETY_LIST) {
                                    throw new MinetraXQueryParseException(exprInfo, "XPST0051", "Union member type list not allowed");
                                }
                            }
                        }
                    }
                }
            } else {
                schemaType = null;
            }
        } else {
            schemaType = null;
        }
    }

    @Override
    public SequenceType getSequenceType() {
        // The result may be empty even if the tested type forbids it, because every item can be
        // filtered out.
        return sequenceType.withEmptyAllowed(true);
    }

    @Override
    public ResultSequence evaluate(QueryContext2 ctx, boolean ordered) {
        return new TypeFilterIterator(ctx, ordered);
    }

    private class TypeFilterIterator extends ResultSequence {
        private final ResultSequence source;

        public TypeFilterIterator(QueryContext2 ctx, boolean ordered) {
            super(TypeTestExpr.this.exprInfo, ctx);
            // The operand is evaluated once, when the iterator is built, and the caller's ordering
            // flag is passed through.
            source = operand.evaluate(ctx, ordered);
        }

        private boolean doesNotMatch(XQueryValue i) {

            return !sequenceType.matchesValue(i);
        }

        @Override
        public XQueryValue nextItem() {
            XQueryValue tmp;

            // Pulls source items until one matches or the source returns null; for example, a
            // source of [1, "a", 2] tested against a type that only the numbers match yields 1,
            // then 2, then null.
            do {
                tmp = source.nextItem();
            } while (tmp != null && doesNotMatch(tmp));

            return tmp;
        }

        @Override
        public int getFlags() {
            // The source's flags pass through unchanged, because filtering only drops items.
            return source.getFlags();
        }

    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink attributes) {
        super.visitAttributes(attributes);
        attributes.setAttribute("type", sequenceType);
    }

    @Override
    public String getElementName() {
        return "type-test";
    }

}
