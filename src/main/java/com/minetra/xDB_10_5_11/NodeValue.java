/*
 * Lets a DomNode stand wherever an XQueryValue is expected, so query code can convert, compare,
 * navigate and compute on a node as on any other value. Almost every method forwards to the one
 * wrapped node, which is the only state and is fixed at construction. The wrapper adds its own
 * behaviour in a few places: equality and hashing by node, a fixed score of 1.0, and withScore,
 * which gives a ScoredNodeValue when a different score is asked for. Subclasses override the score
 * and index path hooks while reusing the forwarding methods.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.parser.NamespaceContext2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * Class that wraps a node for Minetra to behave the same as some other XQueryValues
 */
public class NodeValue implements XQueryValue {
    /**
     * Final and set once; every forwarding method, equals and hashCode read it.
     */
    private final DomNode node;

    /**
     * The node must not be null: it is stored without a check and nearly every method dereferences
     * it.
     */
    public NodeValue(DomNode node) {
        this.node = node;
    }

    /**
     * Hashes the node alone, matching equals.
     */
    public int hashCode() {
        return node.hashCode();
    }

    /**
     * Equality is by wrapped node only, so a ScoredNodeValue and a plain NodeValue on the same
     * node are equal whatever their scores.
     */
    public boolean equals(Object obj) {
        // Anything that is not an XQueryValue is unequal; otherwise the result is this node's
        // DomNode.equals applied to the argument's getDomNode, so DomNode decides which nodes
        // match.
        if (obj instanceof XQueryValue)
            return node.equals(((XQueryValue) obj).getDomNode());
        return false;
    }

    /**
     * From here on, accessors and conversions forward to the node, returning whatever the DomNode
     * method of that name returns.
     */
    public AbstractDateTime toAbstractDateTime() {
        return node.toAbstractDateTime();
    }

    public AnyUriValue toAnyUriValue() {
        return node.toAnyUriValue();
    }

    public boolean asBoolean() {
        return node.asBoolean();
    }

    public DateValue toDateValue() {
        return node.toDateValue();
    }

    public DateTime toDateTimeValue() {
        return node.toDateTimeValue();
    }

    public DayTimeDuration toDayTimeDuration() {
        return node.toDayTimeDuration();
    }

    public BigDecimal asDecimal() {
        return node.asDecimal();
    }

    public double asDouble() {
        return node.asDouble();
    }

    public DurationValue toDurationValue() {
        return node.toDurationValue();
    }

    public float asFloat() {
        return node.asFloat();
    }

    public GDayValue toGDayValue() {
        return node.toGDayValue();
    }

    public GMonthValue toGMonthValue() {
        return node.toGMonthValue();
    }

    public GMonthDayValue toGMonthDayValue() {
        return node.toGMonthDayValue();
    }

    public GYearValue toGYearValue() {
        return node.toGYearValue();
    }

    public GYearMonthValue toGYearMonthValue() {
        return node.toGYearMonthValue();
    }

    public int asInt() {
        return node.asInt();
    }

    public BigInteger asInteger() {
        return node.asInteger();
    }

    public long asLong() {
        return node.asLong();
    }

    public QName asQName() {
        return node.asQName();
    }

    public Calendar asCalendar() {
        return node.asCalendar();
    }

    /**
     * equals reads the other operand through this accessor, and asNode returns the same node.
     */
    public DomNode getDomNode() {
        return node;
    }

    public ValueContainer toValueContainer() {
        return node.toValueContainer();
    }

    /**
     * AtomicValue.compareValues calls toNumericValue on a numeric other operand, so a node
     * compared against a number is converted by the DomNode here.
     */
    public AtomicValue toNumericValue() {
        return node.toNumericValue();
    }

    public QNameValue resolveQName(NamespaceContext2.PrefixScope nsRes) {
        return node.resolveQName(nsRes);
    }

    public QNameValue resolveElementQName(NamespaceContext2.PrefixScope nsRes) {
        return node.resolveElementQName(nsRes);
    }

    public String asString() {
        return node.asString();
    }

    public TimeValue toTimeValue() {
        return node.toTimeValue();
    }

    public UntypedAtomicValue toUntypedAtomic() {
        return node.toUntypedAtomic();
    }

    public AtomicValue toAtomicValue() {
        return node.toAtomicValue();
    }

    public YearMonthDurationValue toYearMonthDurationValue() {
        return node.toYearMonthDurationValue();
    }

    /**
     * The node is the left operand, so the DomNode's own compareValues decides how the other value
     * and the collator are used.
     */
    public int compareValues(XQueryValue other, Collation collator) {
        return node.compareValues(other, collator);
    }

    /**
     * Copies the node itself, not only this wrapper.
     */
    public XQueryValue copyValue() {
        return node.copyValue();
    }

    public String toDebugString() {
        return node.toDebugString();
    }

    /**
     * Like the other arithmetic methods below, this puts the node in as the left operand, so a
     * node in a numeric expression gets whatever result the DomNode produces.
     */
    public XQueryValue divide(XQueryStackTraceElement loc, XQueryValue other) {
        return node.divide(loc, other);
    }

    public short getTypeCode() {
        return node.getTypeCode();
    }

    public short getDataModelType() {
        return node.getDataModelType();
    }

    public SequenceType getSequenceType() {
        return node.getSequenceType();
    }

    public short getNodeType() {
        return node.getNodeType();
    }

    public Object getJavaValue() {
        return node.getJavaValue();
    }

    /**
     * Schema info comes from the node's getNodeTypeInfo.
     */
    public TypeInfo getSchemaTypeInfo() {
        return node.getSchemaTypeInfo();
    }

    public XQueryValue firstChild() {
        return node.firstChild();
    }

    public XQueryValue lastChild() {
        return node.lastChild();
    }

    public XQueryValue nextSibling() {
        return node.nextSibling();
    }

    public XQueryValue ownerDocument() {
        return node.ownerDocument();
    }

    public XQueryValue parentNode() {
        // Parent lookup goes through getParentDomNode, while the sibling, child and owner lookups
        // call DomNode methods of the same name.
        return node.getParentDomNode();
    }

    public XQueryValue previousSibling() {
        return node.previousSibling();
    }

    public String getXQueryTypeName() {
        return node.getXQueryTypeName();
    }

    public XQueryValue integerDivide(XQueryStackTraceElement source, XQueryValue value) {
        return node.integerDivide(source, value);
    }

    /**
     * Returns the node's own session-bound value; this wrapper is not reused.
     */
    public XQueryValue withSession(Session session) {
        return node.forSession(session);
    }

    public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType, short type) {
        return node.supportsComparison(comparisonType, type);
    }

    public boolean isEmpty() {
        return node.isEmpty();
    }

    /**
     * Always true, without asking the DomNode.
     */
    public boolean isNode() {
        return true;
    }

    /**
     * AtomicValue.compareValues checks isNumber on its other operand before converting it, so a
     * node argument is compared numerically only when its DomNode reports a number.
     */
    public boolean isNumber() {
        return node.isNumber();
    }

    public boolean isKindOf(short type) {
        return node.isKindOf(type);
    }

    public XQueryValue subtract(XQueryStackTraceElement loc, XQueryValue other) {
        return node.subtract(loc, other);
    }

    public XQueryValue modulo(XQueryStackTraceElement loc, XQueryValue other) {
        return node.modulo(loc, other);
    }

    public XQueryValue multiply(XQueryStackTraceElement loc, XQueryValue other) {
        return node.multiply(loc, other);
    }

    public XQueryValue add(XQueryStackTraceElement loc, XQueryValue other) {
        return node.add(loc, other);
    }

    public String toString() {
        return node.toString();
    }

    /**
     * An unscored node counts as score 1.0.
     */
    public Double getScore() {
        return 1.0;
    }

    /**
     * Because subclasses override getScore, the test is against the current score: a
     * ScoredNodeValue scored 0.5 returns itself for withScore(0.5) and a new ScoredNodeValue for
     * 0.7. IndexedScoredNodeValue overrides this method, so this logic serves NodeValue and
     * ScoredNodeValue only.
     */
    public XQueryValue withScore(double score) {
        // Keeping the default score returns this unchanged. Any other score, including NaN since
        // NaN != 1.0, wraps the node in a ScoredNodeValue.
        if (score == getScore())
            return this;
        else
            return new ScoredNodeValue(getDomNode(), score);
    }

    public boolean isFunction() {
        return node.isFunction();
    }

    public FunctionItem castToFunction() {
        // Always throws a type error naming the node through debugString; no FunctionItem is ever
        // returned.
        throw new com.minetra.error.xquery.MinetraXQueryTypeException("Node " + node.debugString() + " is not a function");
    }

    /**
     * Plain nodes carry no index path values; IndexedScoredNodeValue overrides this.
     */
    public List<Collection<String>> getIndexPathsValues() {
        return null;
    }

    @Override
    public MinetraXQueryFunctionIf asFunction() {
        // Because castToFunction always throws, asFunction throws the same type error.
        return castToFunction();
    }

    @Override
    public MinetraNodeIf asNode() {
        // Returns the wrapped node itself, the same object getDomNode gives.
        return getDomNode();
    }
}
