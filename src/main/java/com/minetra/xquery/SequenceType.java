/*
 * Models an XQuery sequence type as an immutable value: an item kind (atomic, item, a node kind,
 * function or Java value), an optional name, a schema type and a cardinality code (0 exactly one,
 * 1 '*', 2 '+', 3 '?', 4 empty-sequence()). isSubtypeOf compares two static types by combining
 * cardinalityMatches with typeMatches. matchesValue checks a runtime value, and most of its
 * branches finish in the shared schema-type check. The with... methods return either this or a new
 * instance made through build, so instances can be shared like the cached constants. Function
 * types hand off to the nested FunctionTest, which compares arity, result type and parameter types
 * through isSubtypeOf. Schema matching uses AtomicValue2 type codes when a code exists, and
 * otherwise falls back to names, TypeInfo derivation and Xerces union member types.
 */
package com.minetra.xquery;

import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomNamedNodeMap;
import com.minetra.dom.DomNameBaseUserNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.QNames;
import com.minetra.util.SchemaTypes;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.FunctionItem;
import com.minetra.xDB_10_5_11.JavaObjectValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public final class SequenceType
{
    // just the most used sequence types defined as singletons, add new types that you think
    // are worth caching here
    public static final SequenceType ITEM_STAR = new SequenceType(XQueryValueIf.ITEM, null, MinetraXQueryValueIf.ANY_TYPE, (short) 1);
    public static final SequenceType ITEM_ONE = new SequenceType(XQueryValueIf.ITEM, null, MinetraXQueryValueIf.ANY_TYPE, (short) 0);
    public static final SequenceType ITEM_OPTIONAL = new SequenceType(XQueryValueIf.ITEM, null, MinetraXQueryValueIf.ANY_TYPE, (short) 3);
    public static final SequenceType BOOLEAN_ONE = new SequenceType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, null, MinetraXQueryValueIf.BOOLEAN, (short) 0);
    public static final SequenceType NODE_STAR = new SequenceType(XQueryValueIf.NODE, null, MinetraXQueryValueIf.ANY_TYPE, (short) 1);
    public static final SequenceType NODE_ONE = nodeType(XQueryValueIf.NODE, (short) 0);
    public static final SequenceType ANY_FUNCTION = anyFunctionTest((short) 0);
    /**
     * An exactly-one atomic type whose schema type code is STRING.
     */
    public static final SequenceType ATOMIC_318 = atomicSingleType(MinetraXQueryValueIf.STRING);
    /**
     * Cardinality 4 makes this empty-sequence(): toString prints only that, whatever the item
     * kind, and cardinalityMatches pairs it with nothing except another cardinality-4 type.
     */
    public static final SequenceType EMPTY_SEQUENCE = create(XQueryValueIf.ITEM, null, MinetraXQueryValueIf.ANY_TYPE, (short) 4);

    /**
     * These node-type codes sit beyond the DOM ones. matchesValue reads DOCUMENT_ELEMENT_KIND as a
     * document whose document element must pass the name and schema checks.
     */
    public static final short DOCUMENT_ELEMENT_KIND = 352;
    public static final short SCHEMA_ELEMENT_KIND = 353;
    public static final short NAMED_ELEMENT_KIND = 354;

    /**
     * These come from nodeType, so they carry no name and a schema type of 0, and they accept any
     * name and any schema annotation of their node kind.
     */
    public static final SequenceType ELEMENT_ONE = nodeType(Node.ELEMENT_NODE, (short) 0);
    public static final SequenceType ATTRIBUTE_ONE = nodeType(Node.ATTRIBUTE_NODE, (short) 0);
    public static final SequenceType PROCESSING_INSTRUCTION_ONE = nodeType(Node.PROCESSING_INSTRUCTION_NODE, (short) 0);
    public static final SequenceType TEXT_ONE = nodeType(Node.TEXT_NODE, (short) 0);
    public static final SequenceType DOCUMENT_NODE_ONE = nodeType(Node.DOCUMENT_NODE, (short) 0);
    public static final SequenceType COMMENT_ONE = nodeType(Node.COMMENT_NODE, (short) 0);
    public static final SequenceType NUMERIC_ONE = atomicSingleType(XQueryValueIf.NUMERIC);

    /**
     * A typed function test holds one parameter type per argument and a result type. A null
     * parameter entry is skipped by both matching methods, so that position accepts any declared
     * parameter type.
     */
    public static final class FunctionTest
    {
        private final SequenceType signature[];
        private final SequenceType resultType;

        private FunctionTest(SequenceType[] parameterTypes, SequenceType resultType)
        {
            // The array is stored as given, and getSignature hands back the same array, so
            // changing it from outside changes this test.
            signature = parameterTypes;
            this.resultType = resultType;
        }

        public static FunctionTest typedFunctionTest(SequenceType[] parameterTypes, SequenceType resultType)
        {
            return new FunctionTest(parameterTypes, resultType);
        }

        public SequenceType[] getSignature()
        {
            return signature;
        }

        public SequenceType getResultType()
        {
            return resultType;
        }

        /**
         * The argument must be a FunctionItem, because it is cast without a check. This test acts
         * as the expected type: an arity mismatch fails at once, the function's declared result
         * type must be a subtype of resultType, and each non-null parameter type here must be a
         * subtype of the function's declared parameter at the same position.
         */
        public boolean matchesValue(MinetraXQueryFunctionIf other)
        {
            FunctionItem otherFunction = (FunctionItem) other;
            SequenceType otherResultType = otherFunction.getResultType();
            // Arity is compared before the loop, so a test with two parameters rejects a
            // one-argument function without comparing any types.
            if (otherFunction.getArity() != signature.length)
            {
                return false;
            }
            // result type is covariant
            if (!otherResultType.isSubtypeOf(resultType))
            {
                return false;
            }
            SequenceType[] otherSignature = otherFunction.getSignature();

            for (int k = 0; k < this.signature.length; k++)
            {
                // argument types are contravariant
                SequenceType thisType = this.signature[k];
                SequenceType otherType = otherSignature[k];
                // Both sides must be non-null for a position to be compared; when either is null,
                // that position passes.
                if (thisType != null && otherType != null && !thisType.isSubtypeOf(otherType))
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Uses the same rules as matchesValue, but the candidate is another FunctionTest rather
         * than a function item. typeMatches calls it on the wider type, passing the narrower test,
         * so the receiver is always the expected side.
         */
        public boolean matchesType(FunctionTest other)
        {
            SequenceType otherResultType = other.getResultType();
            if (other.getSignature().length != signature.length)
            {
                return false;
            }
            // result type is covariant
            if (!otherResultType.isSubtypeOf(resultType))
            {
                return false;
            }
            SequenceType[] otherSignature = other.getSignature();

            for (int k = 0; k < this.signature.length; k++)
            {
                // argument types are contravariant
                SequenceType thisType = this.signature[k];
                SequenceType otherType = otherSignature[k];
                if (thisType != null && otherType != null && !thisType.isSubtypeOf(otherType))
                {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString()
        {
            // Produces "function(" + parameter types joined by ", " + ") as " + result type; for
            // two parameters A and B with result R this gives function(A, B) as R, with no
            // trailing separator.
            StringBuilder res = new StringBuilder();
            res.append("function(");
            for (int k = 0; k < signature.length; k++)
            {
                SequenceType argType = signature[k];
                res.append(argType.toString());
                if (k < signature.length - 1)
                {
                    res.append(", ");
                }
            }
            res.append(") as ");
            res.append(resultType.toString());
            return res.toString();
        }
    }

    /**
     * Cardinality 0, meaning exactly one value.
     */
    public static SequenceType atomicSingleType(short schemaType)
    {
        return atomicType(schemaType, (short) 0);
    }

    /**
     * Builds function(*): anyFunction is true and no FunctionTest exists, and both typeMatches and
     * matchesValue return on anyFunction before they would read functionTest.
     */
    public static SequenceType anyFunctionTest(short cardinality)
    {
        return new SequenceType(true, null, cardinality);
    }

    public static SequenceType functionType(SequenceType[] parameterTypes, SequenceType resultType, short cardinality)
    {
        // anyFunction is false here, so typeMatches and matchesValue always compare through the
        // FunctionTest.
        return new SequenceType(false, FunctionTest.typedFunctionTest(parameterTypes, resultType), cardinality);
    }

    public static SequenceType atomicType(short schemaType, short cardinality)
    {
        // The kind ANY_ATOMIC_TYPE marks the type as atomic, while schemaType selects which atomic
        // type is meant.
        return new SequenceType(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, null, schemaType, cardinality);
    }

    public static SequenceType nodeType(short nodeType, short cardinality)
    {
        // A schema type of 0 with no schemaName makes typeMatches take its match-anything branch
        // and valueMatchesSchemaType accept any value.
        return build(nodeType, null, (short) 0, null, cardinality, false, false, null);
    }

    public static SequenceType nodeTest(short nodeType, QName qname, QName schemaName, short cardinality, boolean nillable)
    {
        // The assert rejects kind 0 only when assertions are enabled; without them a zero kind is
        // stored as given.
        assert (nodeType != 0);
        return new SequenceType(nodeType, qname, schemaName, cardinality, nillable, null);
    }

    public static SequenceType create(short nodeType, QName qname, short schemaType, short cardinality)
    {
        return new SequenceType(nodeType, qname, schemaType, cardinality);
    }

    /**
     * Every with... method builds its copy here. This constructor sets schemaDefinition to null,
     * so a copy never carries the schema definition of the instance it came from.
     */
    private static SequenceType build(short nodeType, QName qname, short schemaType, QName schemaName, short cardinality, boolean nillable, boolean anyFunction, FunctionTest functionTest)
    {
        return new SequenceType(nodeType, qname, schemaType, schemaName, cardinality, nillable, anyFunction, functionTest);
    }

    public static SequenceType namedWithDefinition(short nodeType, QName qname, QName schemaName, short cardinality, boolean nillable, XSTypeDefinition definition)
    {
        // The only factory that stores a non-null XSTypeDefinition, which enables the union-member
        // and derivation checks in typeMatches and valueMatchesSchemaType.
        return new SequenceType(nodeType, qname, schemaName, cardinality, nillable, definition);
    }

    /**
     * Holds either a DOM node kind (Node.ELEMENT_NODE and the like) or one of the item codes such
     * as ITEM, NODE, FUNCTION, ANY_ATOMIC_TYPE or JAVA_VALUE.
     */
    private final short nodeType;
    private final QName qname;
    /**
     * Built from qname whenever a name is given, and left null otherwise; matchesValue checks
     * names only when it is non-null.
     */
    private final NameTest nameTest;
    /**
     * When false, matchesValue rejects element values whose xsi:nil attribute is true.
     */
    private final boolean allowNilled;

    private final QName schemaName;
    /**
     * A value of 0 means no type code; both typeMatches and valueMatchesSchemaType fall back to
     * schemaName in that case.
     */
    private final short schemaType;

    private final short cardinality;
    private final boolean anyFunction;
    private final FunctionTest functionTest;
    /**
     * Set only by the six-argument constructor; read in the union and derivation checks.
     */
    private final XSTypeDefinition schemaDefinition;

    // for making Sequence type of an node 
    private SequenceType(short nodeType, QName qname, QName schemaName, short cardinality, boolean allowNilled, XSTypeDefinition definition)
    {
        this.nodeType = nodeType;
        this.qname = qname;
        this.allowNilled = allowNilled;

        if (qname != null)
            nameTest = new NameTest(qname);
        else
            nameTest = null;

        // The code is looked up from the name. When the name has no code the lookup gives 0, and
        // typeMatches then compares this type by name instead of by code.
        if (schemaName != null)
        {
            this.schemaName = schemaName;
            schemaType = AtomicValue2.typeCodeFor(schemaName);
        }
        else
        {
            this.schemaName = null;
            this.schemaType = 0;
        }
        this.cardinality = cardinality;
        this.functionTest = null;
        this.anyFunction = false;
        this.schemaDefinition = definition;
    }

    private SequenceType(short nodeType, QName qname, short schemaType, short cardinality)
    {
        this(nodeType, qname, schemaType, null, cardinality, false, false, null);
    }

    private SequenceType(short nodeType, QName qname, short schemaType, QName schemaName, short cardinality, boolean allowNilled, boolean anyFunction, FunctionTest functionTest)
    {
        this.nodeType = nodeType;
        this.qname = qname;
        this.allowNilled = allowNilled;

        if (qname != null)
            nameTest = new NameTest(qname);
        else
            nameTest = null;

        // Unlike the node constructor, this one takes schemaType and schemaName separately, so a
        // caller can set both, as typeOf does for annotated atomic values.
        this.schemaType = schemaType;
        this.schemaName = schemaName;
        this.cardinality = cardinality;
        this.functionTest = functionTest;
        this.anyFunction = anyFunction;
        this.schemaDefinition = null;
    }

    // special constructor for function tests
    private SequenceType(boolean anyFunction, FunctionTest functionTest, short cardinality)
    {
        // Function types have no name or schema part, so the function-specific checks in
        // typeMatches and matchesValue decide the whole match.
        this.anyFunction = anyFunction;
        nodeType = XQueryValueIf.FUNCTION;
        qname = null;
        allowNilled = false;
        nameTest = null;
        schemaName = null;
        schemaType = 0;
        this.cardinality = cardinality;
        this.functionTest = functionTest;
        this.schemaDefinition = null;
    }

    public FunctionTest getFunctionTest()
    {
        return functionTest;
    }

    public boolean isNumeric()
    {
        return isNumericType(schemaType);
    }

    /**
     * XQueryValueIf.NUMERIC counts as numeric too, so NUMERIC_ONE and the concrete numeric types
     * are treated alike by withSchemaType.
     */
    public static boolean isNumericType(short type)
    {
        switch (type)
        {
        case MinetraXQueryValueIf.FLOAT:
        case MinetraXQueryValueIf.DOUBLE:
        case MinetraXQueryValueIf.DECIMAL:
        case MinetraXQueryValueIf.INTEGER:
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
        case XQueryValueIf.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    public boolean isItemStar()
    {
        // The schema type is not consulted; only item kind ITEM with cardinality '*' qualifies.
        return nodeType == XQueryValueIf.ITEM && cardinality == 1;
    }

    public boolean isAtomic()
    {
        return nodeType == MinetraXQueryValueIf.ANY_ATOMIC_TYPE;
    }

    /**
     * Any code not listed counts as a node, which includes DOCUMENT_ELEMENT_KIND and every DOM
     * node kind.
     */
    public boolean isNode()
    {
        switch (nodeType)
        {
        case MinetraXQueryValueIf.UNTYPED_ATOMIC:
        case MinetraXQueryValueIf.ANY_ATOMIC_TYPE:
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
        case MinetraXQueryValueIf.ANY_TYPE:
        case MinetraXQueryValueIf.UNTYPED:
        case XQueryValueIf.ITEM:
        case XQueryValueIf.FUNCTION:
            return false;
        default:
            return true;
        }
    }

    public boolean isFunction()
    {
        return nodeType == XQueryValueIf.FUNCTION;
    }

    public boolean isBoolean()
    {
        return isBooleanType(schemaType);
    }

    public static boolean isBooleanType(short type)
    {
        return type == MinetraXQueryValueIf.BOOLEAN;
    }

    public boolean isEmptyAllowed()
    {
        // Cardinalities '*', '?' and empty-sequence() admit the empty sequence.
        return cardinality == 1 
                       || cardinality == 3
                    || cardinality == 4;
    }

    /**
     * With possible true, '+' becomes '*' and exactly one becomes '?'; with possible false the
     * mapping runs the other way. Empty-sequence() is left unchanged, and a new instance is built
     * even when the code stays the same.
     */
    public SequenceType withEmptyAllowed(boolean possible)
    {
        short newCard = this.cardinality;
        if (possible)
        {
            if (this.cardinality == 2)
                newCard = 1;
            else if (this.cardinality == 0)
                newCard = 3;
        }
        else
        {
            if (this.cardinality == 1)
                newCard = 2;
            else if (this.cardinality == 3)
                newCard = 0;
        }
        return build(nodeType, qname, schemaType, schemaName, newCard, allowNilled, anyFunction, functionTest);
    }

    public boolean allowsMany()
    {
        // Only '+' and '*' allow more than one item; empty-sequence() and '?' do not.
        return cardinality == 2 
                    || cardinality == 1;
    }

    /**
     * The form a per-item type takes when it is checked against a whole input sequence (a for or
     * quantified binding, a kind test in a step): many items become possible, and with
     * emptyAllowed true the empty sequence too, so exactly one gives '*' (or '+').
     */
    public SequenceType coerced(boolean emptyAllowed)
    {
        // For example '?' with emptyAllowed false first becomes '*' through withMultiplicity and
        // then '+' through withEmptyAllowed.
        return withMultiplicity(true).withEmptyAllowed(emptyAllowed);
    }

    /**
     * With possible true, exactly one becomes '+' and '?' becomes '*'; with possible false, '*'
     * becomes '?' and '+' becomes exactly one. Cardinality 4 is never changed.
     */
    public SequenceType withMultiplicity(boolean possible)
    {
        short newCard = this.cardinality;
        if (possible)
        {
            if (this.cardinality == 0)
                newCard = 2;
            else if (this.cardinality == 3)
                newCard = 1;
        }
        else
        {
            if (this.cardinality == 1)
                newCard = 3;
            else if (this.cardinality == 2)
                newCard = 0;
        }
        return build(nodeType, qname, schemaType, schemaName, newCard, allowNilled, anyFunction, functionTest);
    }

    /**
     * Merges this type's schema type with another one. Equal codes keep this type, a numeric type
     * keeps itself against a non-numeric code, and every other difference widens to ANY_TYPE. For
     * example DOUBLE against STRING stays DOUBLE, but DOUBLE against INTEGER becomes ANY_TYPE.
     */
    public SequenceType withSchemaType(short otherType)
    {
        if (schemaType == otherType)
        {
            return this;
        }
        if (isNumeric() && !isNumericType(otherType))
        {
            // don't give it away
            return this;
        }
        if (isBoolean() && isBooleanType(otherType))
        {
            return this;
        }
        // The widened copy loses schemaName as well, so toString and typeMatches see only ANY_TYPE
        // afterwards.
        return build(nodeType, qname, MinetraXQueryValueIf.ANY_TYPE, null, cardinality, allowNilled, anyFunction, functionTest);
    }

    /**
     * Widens the cardinality so that it covers both codes. Exactly one adopts the other code; '+'
     * merged with '*' or '?' gives '*'; '?' merged with '*' or '+' gives '*'. For example '+'
     * merged with '?' returns a '*' copy, while '?' merged with exactly one returns this.
     */
    public SequenceType withCardinalityMerged(short otherCard)
    {
        if (cardinality == otherCard)
            return this;

        short newCard = cardinality;
        switch (cardinality)
        {
        case 0:
            // Exactly one adopts the other code unchanged, including 4, so exactly one merged with
            // empty-sequence() gives empty-sequence().
            newCard = otherCard;
            break;
        case 2:
            switch (otherCard)
            {
            case 0:
            case 2:
                // cardinality does not change
                return this;
            case 1:
            case 3:
                newCard = 1;
                return build(nodeType, qname, schemaType, schemaName, newCard, allowNilled, anyFunction, functionTest);
            default:
                // Reached only when '+' meets a code other than 0 to 3, such as 4; newCard is
                // still 2, so the result is a '+' copy.
                return build(nodeType, qname, schemaType, schemaName, newCard, allowNilled, anyFunction, functionTest);
            }
        case 3:
            switch (otherCard)
            {
            case 1:
            case 2:
                newCard = 1;
                return build(nodeType, qname, schemaType, schemaName, newCard, allowNilled, anyFunction, functionTest);
            default:
                // nothing to change
                return this;
            }
        default:
            // '*' and empty-sequence() keep their own code here, but a copy is still built below.
            break;
        }
        return build(nodeType, qname, schemaType, schemaName, newCard, allowNilled, anyFunction, functionTest);
    }

    public short getCardinality()
    {
        return cardinality;
    }

    public short getNodeType()
    {
        return nodeType;
    }

    public short getSchemaType()
    {
        return schemaType;
    }

    public String getSchemaNamespace()
    {
        // Null whenever no schema name is set, even if a type code is present.
        return schemaName != null ? schemaName.getNamespaceURI() : null;
    }

    public QName getSchemaName()
    {
        return schemaName;
    }

    public SequenceType withCardinality(short newCard)
    {
        return build(nodeType, qname, schemaType, schemaName, newCard, allowNilled, anyFunction, functionTest);
    }

    public boolean isSubtypeOf(SequenceType other)
    {
        // this is the candidate and other the expected type; both cardinality and item type must
        // fit.
        return cardinalityMatches(other) && typeMatches(other);
    }

    /**
     * Equal codes match, an exactly-one candidate matches any non-empty expected code, and an
     * expected '*' accepts every non-empty candidate. For example '?' against '*' is true, while
     * '?' against '+' and '+' against '?' are false.
     */
    public boolean cardinalityMatches(SequenceType other)
    {
        boolean cardMatches = false;
        // cardinality is a bit tricky
        if ((other.cardinality == 4) ^ (cardinality == 4))
        {
            return false;
        }
        else
        {
            if (cardinality == other.cardinality)
            {
                cardMatches = true;
            }
            else if (cardinality == 0)
            {
                cardMatches = true;
            }
            else if (other.cardinality == 1)
            {
                cardMatches = true;
            }
        }
        return cardMatches;
    }

    /**
     * The switch runs on the expected type's kind, and the candidate must fit it. Most cases only
     * filter by kind and then break into the schema comparison below, but the function and Java
     * cases return directly.
     */
    public boolean typeMatches(SequenceType other)
    {
        switch (other.nodeType)
        {
        case XQueryValueIf.FUNCTION:
            if (isFunction())
            {
                // An expected function(*) accepts every function type, while a candidate
                // function(*) never fits a typed function test.
                if (other.anyFunction)
                    return true;
                if (anyFunction)
                    return false;
                // The call is made on the expected test, so the candidate's result type must be
                // covariant and the expected test's parameter types must be subtypes of the
                // candidate's.
                return other.functionTest.matchesType(functionTest);
            }
            else
                return false;

        case MinetraXQueryValueIf.ANY_ATOMIC_TYPE:
            if (!isAtomic())
                return false;
            break;

        case XQueryValueIf.ITEM:
            // anything is a subtype of item*
            break;

        case XQueryValueIf.NODE:
            // node() rejects atomic and function candidates; every other kind, including item,
            // passes on to the schema check.
            if (nodeType == MinetraXQueryValueIf.ANY_ATOMIC_TYPE || nodeType == XQueryValueIf.FUNCTION)
                return false;
            break;

        case Node.DOCUMENT_NODE:
        case Node.ELEMENT_NODE:
        case Node.ATTRIBUTE_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
            // compare QName names
            if (qname != null)
            {
                if (!QNames.matches(qname, other.qname))
                    return false;
            }
            else if (qname == null && other.qname != null)
            {
                if (!QNames.isWildcard(other.qname))
                    return false;
            }
            // else names match
            // fall through to compare on node type here
        case Node.COMMENT_NODE:
        case Node.TEXT_NODE:
            // The named node kinds fall through to this line, so after their name test the node
            // kinds must also be equal: an attribute named foo never fits element(foo).
            if (nodeType != other.nodeType)
                return false;
            break;

        case XQueryValueIf.JAVA_VALUE:
            {
                // Java value types compare only their names, which hold a class name, and they
                // return before the schema comparison.
                return this.nodeType == XQueryValueIf.JAVA_VALUE && this.qname.equals(other.qname);
            }

        default:
            // Any expected kind not listed above, such as QNAME or DOCUMENT_ELEMENT_KIND, ends
            // here as an XPTY0004 error rather than false.
            throw new MinetraXQueryErrorException(null, "XPTY0004", "Unexpected node type in sequence " + other.nodeType);
        }

        // compare on schemaType and qname 
        if (other.schemaType != 0)
        {
            // other type uses schemaType
            if (schemaType == 0 && schemaDefinition != null)
            {
                // untyped value, but could be of any of the union member types
                List<XSSimpleType> memberTypes = SchemaTypes.getUnionMemberTypes(schemaDefinition, false);
                // Only a candidate with no type code but a schema definition gets here. Union
                // members whose name has no type code are skipped, and one member under the
                // expected code is enough.
                if (memberTypes != null)
                {
                    for (XSSimpleType type : memberTypes)
                    {
                        short memberType = AtomicValue2.typeCodeFor(new QName(type.getNamespace(), type.getName()));
                        if (memberType != 0 && AtomicValue2.isSubtypeOf(memberType, other.schemaType))
                        {
                            return true;
                        }
                    }
                }
            }
            // This code comparison also covers the case where the candidate has code 0 and either
            // no definition or no matching union member.
            return AtomicValue2.isSubtypeOf(schemaType, other.schemaType);
        }
        else if (other.schemaName != null)
        {
            // other type uses schemaName
            if (other.schemaName.equals(schemaName))
            {
                // Reached only when the expected type has code 0 but does have a name, so
                // identical names are the shortest way to a match.
                return true;
            }
            // Without a definition on the expected side, differing names fail. With one, both
            // helpers ask whether that definition, or one of its union members, derives from the
            // candidate's name.
            if (other.schemaDefinition != null)
            {
                // union member types
                if (derivesFromMember(schemaName, other.schemaDefinition))
                    return true;

                // complex and simple types
                if (definitionDerivesFrom(schemaName, other.schemaDefinition))
                    return true;
            }
            return false;
        }
        else
            // match on any
            return true;
    }

    /**
     * The switch runs on this type's kind and tests a single value; cardinality is not looked at
     * here. Because Java selects case labels by value, DOCUMENT_ELEMENT_KIND and JAVA_VALUE reach
     * their own cases even though they follow default.
     */
    public boolean matchesValue(XQueryValue val)
    {

        switch (nodeType)
        {

        case MinetraXQueryValueIf.QNAME:
            // A QNAME kind requires a value of node type QNAME and then the shared schema check.
            return val.getNodeType() == MinetraXQueryValueIf.QNAME && matchesSchemaType(val);
        case MinetraXQueryValueIf.ANY_ATOMIC_TYPE:
            // Atomic means any value that is neither a node nor a function item; its schema type
            // is then checked.
            return !val.isNode() && !val.isFunction() && matchesSchemaType(val);
        case XQueryValueIf.ITEM:
            return true;
        case XQueryValueIf.FUNCTION:
            if (!val.isFunction())
            {
                return false;
            }
            if (this.anyFunction)
            {
                return true;
            }
            return functionTest.matchesValue(val.asFunction());
        case Node.COMMENT_NODE:
        case Node.TEXT_NODE:
        default:
            // node() accepts any node value, while every other kind needs exactly the same node
            // type; the name, nil and schema checks follow.
            if (nodeType == XQueryValueIf.NODE)
            {
                if (!val.isNode())
                {
                    return false;
                }
            }
            else if (nodeType != val.getNodeType())
            {
                return false;
            }
            if (nameTest != null)
            {
                switch (val.getNodeType())
                {
                case Node.DOCUMENT_NODE:
                case Node.DOCUMENT_FRAGMENT_NODE:
                    // only check-called on documents
                    {
                        // Only element children count: text, comments and processing instructions
                        // are skipped. Zero element children, or two or more, make the document
                        // fail the test.
                        Node node = val.getDomNode().getFirstChild();
                        Node elt = null;
                        //elementTest
                        for (; node != null; node = node.getNextSibling())
                        {
                            // more than one element not allowed
                            if (node.getNodeType() == Node.ELEMENT_NODE)
                            {
                                if (elt != null)
                                {
                                    return false;
                                }
                                else
                                {
                                    elt = node;
                                }
                            }
                        }
                        if (elt == null)
                            return false;

                        if (!nameTest.matchesElement(elt))
                            return false;
                    }
                    break;
                case Node.ELEMENT_NODE:
                    if (!nameTest.matchesElement(val.getDomNode()))
                    {
                        return false;
                    }
                    break;
                case Node.ATTRIBUTE_NODE:
                    if (!nameTest.matchesAttribute(val.getDomNode()))
                    {
                        return false;
                    }
                    break;
                case Node.COMMENT_NODE:
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    // A non-null nameTest implies a non-null qname, and the processing-instruction
                    // target must equal the name's local part exactly.
                    if (!qname.getLocalPart().equals(val.getDomNode().getNodeName()))
                    {
                        return false;
                    }
                    break;
                default:
                    break;
                }
            }
            // Applies to element kinds only, and is skipped when the test allows nilled elements.
            if (nodeType == Node.ELEMENT_NODE && !allowNilled)
            {
                DomNamedNodeMap attributes = val.getDomNode().getAttributes();
                // Looks up the nil attribute in the XML Schema instance namespace; it rejects the
                // element only when the attribute exists and its value parses as true.
                DomNode nil = attributes.getNamedItemNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
                if (nil != null && TypeConverter.parseBoolean(nil.getNodeValue()))
                {
                    return false;
                }
            }
            return matchesSchemaType(val);
        // The value must be a document node. nameTest is dereferenced without a check, so a type
        // of this kind must have been built with a qname.
        case DOCUMENT_ELEMENT_KIND:
            if (val.getNodeType() != Node.DOCUMENT_NODE)
                return false;
            // val is replaced by the document element, so the name and schema checks below see the
            // element rather than the document.
            val = (XQueryValue) ((MinetraDocumentIf) val).getDocumentElement();
            if (!nameTest.matchesElement(val.getDomNode()))
                return false;
            return matchesSchemaType(val);
        case XQueryValueIf.JAVA_VALUE:
            if (val.getNodeType() != XQueryValueIf.JAVA_VALUE)
                return false;
            JavaObjectValue jval = (JavaObjectValue) val;

            try
            {
                // The qname's local part is used as a fully qualified class name. The value
                // matches when its object is an instance of that class or of a subclass, and a
                // class that cannot be found gives false.
                Class<?> cls = Class.forName(qname.getLocalPart());
                return cls.isAssignableFrom(jval.getValue().getClass());
            }
            catch (ClassNotFoundException e)
            {
                return false;
            }
        }
    }

    private boolean matchesSchemaType(XQueryValue val)
    {
        // Applies this type's name, code and definition to the value.
        return valueMatchesSchemaType(val, schemaName, schemaType, schemaDefinition);
    }

    /**
     * Checks the value against the target schema name sName, code sType and definition typeDef. A
     * code the value is a kind of is tried first; otherwise derivation by name is checked through
     * the value's TypeInfo, or through the definition's union members or list item type.
     */
    private static boolean valueMatchesSchemaType(XQueryValue val, QName sName, short sType, XSTypeDefinition typeDef)
    {
        boolean matches = false;
        XSSimpleType simpleType = typeDef instanceof XSSimpleType ? (XSSimpleType)typeDef : null;
        // NMTOKENS, IDREFS, ENTITIES and any simple definition with variety code 16 are refused as
        // targets with XPST0051 before any matching starts.
        if (sType == MinetraXQueryValueIf.NMTOKENS || sType == MinetraXQueryValueIf.IDREFS || sType == MinetraXQueryValueIf.ENTITIES ||
            simpleType != null && simpleType.getVariety() == 16)
        {
            throw new MinetraXQueryErrorException(null, "XPST0051", "target type is not a generalized atomic type");
        }
        else if ((sType == 0) && (sName == null) || (sType == MinetraXQueryValueIf.ANY_TYPE))
        {
            // match on untyped with any type
            matches = true;
        }
        else if (sType != 0 && val.isKindOf(sType))
        {
            // The value is a kind of the target code, so the remaining checks only filter nilled
            // nodes.
            TypeInfo info = val.getSchemaTypeInfo();
            // match on type descriminator
            if (info == null || sName == null)
            {
                // A value without type info, or a target with no name, needs nothing beyond the
                // kind check.
                matches = true;
            }
            else if (sType == MinetraXQueryValueIf.NMTOKENS || sType == MinetraXQueryValueIf.IDREFS || sType == MinetraXQueryValueIf.ENTITIES)
            {
                matches = true;
            }
            else if (val.isNode() && (val.getNodeType() == Node.ELEMENT_NODE || val.getNodeType() == Node.ATTRIBUTE_NODE))
            {
                // elements and attributes only match when they are not nilled
                matches = !(val.getDomNode() instanceof DomElement && ((DomElement) val.getDomNode()).getNil());
            }
            else
            {
                // Atomic values and other node kinds pass on the kind check alone.
                matches = true;
            }
        }
        else
        {
            // match on a superType if typeinfo is set
            if (sName != null)
            {
                // Annotated values are matched by name and derivation; unannotated ones can match
                // only through the target definition's union members or list item type.
                if (val.getSchemaTypeInfo() != null)
                {
                    matches = valueDerivesFromType(val, sName, typeDef);
                }
                else if (simpleType != null)
                {
                    // An unannotated value matches a union target when it is a kind of any member
                    // that has a type code.
                    List<XSSimpleType> memberTypes = SchemaTypes.getUnionMemberTypes(simpleType, false);
                    if (memberTypes != null)
                    {
                        for (XSSimpleType type : memberTypes)
                        {
                            short memberType = AtomicValue2.typeCodeFor(new QName(type.getNamespace(), type.getName()));
                            if (memberType != 0 && val.isKindOf(memberType))
                            {
                                return true;
                            }
                        }
                    }
                    else if (simpleType.getVariety() == XSSimpleType.VARIETY_LIST)
                    {
                        // For a list target, a list of unions is refused with XPST0051; otherwise
                        // the value matches when it is a kind of the item type.
                        XSSimpleTypeDefinition itemType = simpleType.getItemType();
                        if (itemType.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION)
                        {
                            throw new MinetraXQueryErrorException(null, "XPST0051", "A list of unions not allowed");
                        }
                        short iType = AtomicValue2.typeCodeFor(new QName(itemType.getNamespace(), itemType.getName()));
                        if (iType != 0 && val.isKindOf(iType))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        // false unless one of the branches above set it, which is the case whenever no branch
        // applies, such as a target with a code the value is not a kind of and no name.
        return matches;
    }

    /**
     * info must be non-null, which the only caller checks first. The value matches when its type
     * namespace and local name equal the target's, or when its type derives from the target, or
     * from one of the target definition's union members.
     */
    private static boolean valueDerivesFromType(XQueryValue val, QName schemaName, XSTypeDefinition definition)
    {
        TypeInfo info = val.getSchemaTypeInfo();
        String schemaUri = schemaName.getNamespaceURI();
        String schemaLocalName = schemaName.getLocalPart();

        boolean equal = false;
        // With a null target namespace, only a type info that also has a null namespace counts as
        // equal.
        if (schemaUri == null)
        {
            if (info.getTypeNamespace() == null)
                equal = true;
        }
        else
            equal = schemaUri.equals(getValueNamespace(val, info));
        // The name comparison is joined onto the namespace result, so both parts must agree for
        // equal to stay true.
        equal &= schemaLocalName.equals(getValueLocalName(val, info));
        // The flag 3 combines TypeInfo.DERIVATION_RESTRICTION and TypeInfo.DERIVATION_EXTENSION,
        // so derivation by list or union is not counted here.
        if (!equal && !info.isDerivedFrom(schemaUri, schemaLocalName, 3))
        {
            // Also check the schemaDefinitions in case of union types
            List<XSSimpleType> memberTypes = SchemaTypes.getUnionMemberTypes(definition, false);
            if (memberTypes != null)
            {
                for (XSSimpleType type : memberTypes)
                {
                    if (info.isDerivedFrom(type.getNamespace(), type.getName(), 3))
                    {
                        return true;
                    }
                }
            }
            //check from the SchemaTypeInfo
            if (info instanceof SchemaTypeInfo)
            {
                // As a last resort, the value's own type definition is checked for a union member
                // that derives from the target name.
                XSTypeDefinition valType = ((SchemaTypeInfo)info).getTypeDefinition();
                if (definitionDerivesFrom(schemaName, valType))
                    return true;
            }
            return false;
        }
        else
            return true;
    }

    /**
     * Only simple definitions with union members can give true, and then only if a member derives
     * from schemaName; every other definition, including complex types, gives false.
     */
    private static boolean definitionDerivesFrom(QName schemaName, XSTypeDefinition definition)
    {
        // complex and simple types
        if (definition instanceof XSSimpleType)
        {
            List<XSSimpleType> memberTypes = SchemaTypes.getUnionMemberTypes(definition, false);
            if (memberTypes != null)
            {
                for (XSSimpleType type : memberTypes)
                {
                    if (derivesFromMember(schemaName, type))
                        return true;
                }
            }
        }
        return false;

    }

    private static boolean derivesFromMember(QName schemaName, XSTypeDefinition definition)
    {
        // Builds a SchemaTypeInfo around the definition and asks whether it derives from
        // schemaName, so the check runs from the definition toward the name.
        return new SchemaTypeInfo(definition).isDerivedFrom(schemaName.getNamespaceURI(), schemaName.getLocalPart(), 7);
    }

    /**
     * Returns the namespace of the type info; for a missing namespace or the
     * XML Schema namespace, a node value falls back to the node's namespace.
     */
    private static String getValueNamespace(XQueryValue node, TypeInfo info)
    {
        String typeNamespace = info.getTypeNamespace();
        if (typeNamespace == null || typeNamespace.equals("http://www.w3.org/2001/XMLSchema"))
        {
            if (node.isNode())
            {
                typeNamespace = node.getDomNode().getNamespaceURI();
            }
        }
        return typeNamespace;
    }

    /**
     * Returns the name of the type info; for a missing name, a node value
     * falls back to the node's local name.
     */
    private static String getValueLocalName(XQueryValue node, TypeInfo info)
    {
        String typeName = info.getTypeName();
        if (typeName == null)
            if (node.isNode())
            {
                typeName = node.getDomNode().getLocalName();
            }
        return typeName;
    }

    @Override
    public String toString()
    {
        // Empty-sequence() prints the same for every item kind, and no cardinality mark follows
        // it.
        if (cardinality == 4)
            return "empty-sequence()";

        StringBuilder res = new StringBuilder();
        switch (nodeType)
        {
        case MinetraXQueryValueIf.ANY_ATOMIC_TYPE:
            break;
        case XQueryValueIf.ITEM:
            res.append("item(");
            break;
        case XQueryValueIf.NODE:
            res.append("node(");
            break;
        case Node.ATTRIBUTE_NODE:
            res.append("attribute(");
            break;
        case Node.COMMENT_NODE:
            res.append("comment(");
            break;
        case Node.DOCUMENT_NODE:
            res.append("document-node(");
            break;
        case Node.ELEMENT_NODE:
            res.append("element(");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            res.append("processing-instruction(");
            break;
        case Node.TEXT_NODE:
            res.append("text(");
            break;
        case XQueryValueIf.FUNCTION:
            if (functionTest != null)
            {
                res.append(functionTest.toString());
                break;
            }
            res.append("function(");
            break;
        case XQueryValueIf.JAVA_VALUE:
            res.append("java(");
            break;
        }
        // Kinds without an opening case above, such as QNAME, still get their name part and the
        // closing parenthesis.
        if (nodeType != MinetraXQueryValueIf.ANY_ATOMIC_TYPE)
        {
            if (qname != null)
            {
                // The name is appended through QName.toString, so a name with a namespace prints
                // in {namespace}local form.
                res.append(qname);
            }
            else if (nodeType != XQueryValueIf.ITEM && nodeType != XQueryValueIf.NODE)
            {
                // Unnamed kinds other than item() and node() print '*'; for example function(*)
                // comes from an any-function test.
                res.append('*');
            }
            if (schemaType != 0 || schemaName != null)
            {
                res.append(',');
                if (schemaName != null)
                    res.append(schemaName);
                else
                    res.append(AtomicValue2.nameOfTypeCode(schemaType));
            }
            // The trailing '?' marks a nillable element test. For example an element test named
            // foo with no namespace, no schema type, nilled allowed and cardinality 3 prints
            // element(foo?)?.
            if (nodeType == Node.ELEMENT_NODE && allowNilled)
            {
                res.append('?');
            }
            res.append(')');
        }
        else
        {
            if (schemaName != null)
                res.append(schemaName);
            else
                res.append(AtomicValue2.nameOfTypeCode(schemaType));
        }

        // Exactly one adds nothing; the other three codes add their occurrence indicator.
        switch (cardinality)
        {
        case 0:
            break;
        case 1:
            res.append('*');
            break;
        case 2:
            res.append('+');
            break;
        case 3:
            res.append('?');
            break;
        }
        return res.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof SequenceType)
        {
            SequenceType that = ((SequenceType) other);
            // Only kind, cardinality, schema code, name and schema name are compared; allowNilled,
            // anyFunction, functionTest and schemaDefinition take no part in equality.
            boolean res = that.nodeType == this.nodeType && that.cardinality == this.cardinality;
            // A code of 0 and ANY_TYPE count as the same schema type, so nodeType and create with
            // ANY_TYPE give equal types when everything else agrees.
            res &= (that.schemaType == this.schemaType) ||
            // schema types 0 and 350 are treated as equal
                   (this.schemaType == 0 && that.schemaType == MinetraXQueryValueIf.ANY_TYPE) ||
                   (this.schemaType == MinetraXQueryValueIf.ANY_TYPE && that.schemaType == 0);
            // Reference equality covers two null names, and equals covers names that are equal but
            // distinct objects.
            res &= that.qname == this.qname || (that.qname != null && that.qname.equals(this.qname));
            res &= that.schemaName == this.schemaName || (that.schemaName != null && that.schemaName.equals(this.schemaName));
            return res;
        }
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + cardinality;
        result = prime * result + nodeType;
        result = prime * result + ((qname == null) ? 0 : qname.hashCode());
        result = prime * result + ((schemaName == null) ? 0 : schemaName.hashCode());
        // ANY_TYPE is hashed as 0 so that the two codes that equals treats alike also share a hash
        // code.
        result = prime * result + (schemaType == MinetraXQueryValueIf.ANY_TYPE ? 0 : schemaType);
        return result;
    }

    public QName getQName()
    {
        return qname;
    }

    /**
     * Gives the exact type of a single value, always with cardinality exactly one. Nodes become a
     * named node test, function items report their own function type, and atomic values become an
     * atomic type.
     */
    public static SequenceType typeOf(XQueryValue val)
    {
        if (val.isNode())
        {
            DomNode node = val.getDomNode();
            TypeInfo ti = node.getSchemaTypeInfo();
            // The node's kind and name form the test, and its type info supplies the schema name,
            // which is converted to a type code. ti is dereferenced without a check, so the node
            // must carry type info.
            return nodeTest(node.getNodeType(), new QName(node.getNamespaceURI(), NameTest.localNameOf(node), node.getPrefix()), new QName(ti.getTypeNamespace(), ti.getTypeName()),
                            (short) 0, false);
        }
        else if (val.isFunction())
        {
            return ((FunctionItem) val).getFunctionType();
        }
        else
        {
            // An annotated atomic value keeps both its type code and the name from its type info,
            // which is why it goes through build rather than atomicSingleType.
            TypeInfo ti = val.getSchemaTypeInfo();
            if (ti != null)
            {
                // annotated value, take the schema name from its type info
                return build(MinetraXQueryValueIf.ANY_ATOMIC_TYPE, null, val.getTypeCode(), new QName(ti.getTypeNamespace(), ti.getTypeName()), (short) 0, false, false, null);
            }
            else
            {
                return atomicSingleType(val.getTypeCode());
            }
        }
    }

    /**
     * ANY_ATOMIC_TYPE counts here along with the untyped and any-type codes.
     */
    public static boolean isUntyped(short type)
    {
        switch (type)
        {
        case MinetraXQueryValueIf.UNTYPED_ATOMIC:
        case MinetraXQueryValueIf.ANY_ATOMIC_TYPE:
        case MinetraXQueryValueIf.ANY_SIMPLE_TYPE:
        case MinetraXQueryValueIf.ANY_TYPE:
            return true;
        default:
            return false;
        }
    }

    public boolean hasSchemaType()
    {
        // Either a type code or a schema name counts, matching the checks toString uses for its
        // schema part.
        return getSchemaType() != 0 || getSchemaName() != null;
    }
}
