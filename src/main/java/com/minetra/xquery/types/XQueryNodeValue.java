/*
 * Wraps a DomNode as an XQuery value by forwarding nearly every conversion, comparison, arithmetic
 * and navigation call to the node. This lets node items be handled through XQueryValueIf like
 * atomic values. The wrapper's own behavior is limited to a few things. Equality and hash come
 * from the node, and isNode is always true. The score is fixed at 1.0, and setScore produces an
 * XQueryNodeValueWithScore. The index-path list is null.
 */
package com.minetra.xquery.types;

import com.minetra.dom.DomNode;
import com.minetra.dom.namebase.Namebase;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.comparison.StringCollator;
import com.minetra.xquery.datetime.XQueryAbstractDateTimeValue;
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
import com.minetra.xquery.parser.NamespaceTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * A value representing a node. Delegates most methods to the actual node.
 */
public class XQueryNodeValue implements XQueryValueIf {

    /**
     * The wrapped node, which every forwarding method reads. It is final, so a wrapper never
     * changes nodes.
     */
    private final DomNode node;

    public XQueryNodeValue(DomNode node) {
        this.node = node;
    }

    public int hashCode() {
        // The hash comes from the node so that it agrees with equals, which also compares nodes.
        return node.hashCode();
    }

    public boolean equals(Object o) {
        // Equality is decided by the node that the other value returns from asNode, not by wrapper
        // class or score. So two wrappers around the same node compare equal.
        return (o instanceof XQueryValueIf) ? node.equals(((XQueryValueIf) o).asNode()) : false;
    }

    @Override
    public XQueryAbstractDateTimeValue asAbstractDateValue() {
        // Typed conversions are answered by the node, so atomization rules for node content live
        // there, not here.
        return node.asAbstractDateValue();
    }

    @Override
    public XQueryAnyUriValue asAnyUri() {
        return node.asAnyUri();
    }

    @Override
    public boolean asBoolean() {
        return node.asBoolean();
    }

    @Override
    public XQueryDateValue asDate() {
        return node.asDate();
    }

    @Override
    public XQueryDateTimeValue asDateTime() {
        return node.asDateTime();
    }

    @Override
    public XQueryDayTimeDurationValue asDayTimeDuration() {
        return node.asDayTimeDuration();
    }

    @Override
    public BigDecimal asDecimal() {
        return node.asDecimal();
    }

    @Override
    public double asDouble() {
        return node.asDouble();
    }

    @Override
    public XQueryDurationValue asDuration() {
        return node.asDuration();
    }

    @Override
    public float asFloat() {
        return node.asFloat();
    }

    @Override
    public XQueryGDayValue asGDay() {
        return node.asGDay();
    }

    @Override
    public XQueryGMonthValue asGMonth() {
        return node.asGMonth();
    }

    @Override
    public XQueryGMonthDayValue asGMonthDay() {
        return node.asGMonthDay();
    }

    @Override
    public XQueryGYearValue asGYear() {
        return node.asGYear();
    }

    @Override
    public XQueryGYearMonthValue asGYearMonth() {
        return node.asGYearMonth();
    }

    @Override
    public int asInt() {
        return node.asInt();
    }

    @Override
    public BigInteger asInteger() {
        return node.asInteger();
    }

    @Override
    public long asLong() {
        return node.asLong();
    }

    @Override
    public QName asQName() {
        return node.asQName();
    }

    @Override
    public Calendar asCalendar() {
        return node.asCalendar();
    }

    @Override
    public DomNode asNode() {
        // Returns the wrapped node itself. equals relies on this when comparing two wrappers.
        return node;
    }

    @Override
    public XQueryNotationValue asNotation() {
        return node.asNotation();
    }

    @Override
    public XQueryNumberValue asNumber() {
        return node.asNumber();
    }

    @Override
    public XQueryQNameValue asQNameAttribute(NamespaceTable.Scope nsResolver) {
        return node.asQNameAttribute(nsResolver);
    }

    @Override
    public XQueryQNameValue asQNameElement(NamespaceTable.Scope nsResolver) {
        return node.asQNameElement(nsResolver);
    }

    @Override
    public String asString() {
        return node.asString();
    }

    @Override
    public XQueryTimeValue asTime() {
        return node.asTime();
    }

    @Override
    public XQueryUntypedAtomicValue asUntypedAtomic() {
        return node.asUntypedAtomic();
    }

    @Override
    public XQueryNumberValue asXQueryNumberValue() {
        return node.asXQueryNumberValue();
    }

    @Override
    public XQueryYearMonthDurationValue asYearMonthDuration() {
        return node.asYearMonthDuration();
    }

    @Override
    public int compare(XQueryValueIf v, StringCollator collator) {
        // The collator is passed through unchanged for string-based comparison by the node.
        return node.compare(v, collator);
    }

    @Override
    public XQueryValueIf copy() {
        // Returns the node's own copy result as is, without wrapping it again.
        return node.copy();
    }

    @Override
    public String debugString() {
        return node.debugString();
    }

    @Override
    public XQueryValueIf div(XQueryStackTraceElement stackElt, XQueryValueIf v) {
        // Arithmetic is delegated with the stack element, so the node can report errors at the
        // right place in the query.
        return node.div(stackElt, v);
    }

    @Override
    public short getActualType() {
        return node.getActualType();
    }

    @Override
    public short getBaseType() {
        return node.getBaseType();
    }

    @Override
    public Namebase getNameBase() {
        return node.getNameBase();
    }

    @Override
    public short getNodeType() {
        return node.getNodeType();
    }

    @Override
    public Object getSequenceOfAtomicValues() {
        return node.getSequenceOfAtomicValues();
    }

    @Override
    public TypeInfo getTypeInfo() {
        return node.getTypeInfo();
    }

    @Override
    public XQueryValueIf getXQueryFirstChild() {
        return node.getXQueryFirstChild();
    }

    @Override
    public XQueryValueIf getXQueryLastChild() {
        return node.getXQueryLastChild();
    }

    @Override
    public XQueryValueIf getXQueryNextSibling() {
        return node.getXQueryNextSibling();
    }

    @Override
    public XQueryValueIf getXQueryOwnerDocument() {
        return node.getXQueryOwnerDocument();
    }

    @Override
    public XQueryValueIf getXQueryParentNode() {
        return node.getXQueryParentNode();
    }

    @Override
    public XQueryValueIf getXQueryPreviousSibling() {
        return node.getXQueryPreviousSibling();
    }

    @Override
    public String getXQueryTypeName() {
        return node.getXQueryTypeName();
    }

    @Override
    public XQueryValueIf idiv(XQueryStackTraceElement stackElt, XQueryValueIf v) {
        return node.idiv(stackElt, v);
    }

    @Override
    public XQueryValueIf importInto(Session session) {
        // Returns the node's import result directly, so the wrapper's own state is not carried
        // over. The index-key subclass overrides this to keep its score and keys.
        return node.importInto(session);
    }

    @Override
    public boolean isComparableTo(ExternallyOptimizableConditionIf.BinaryComparisonType comparisonType, short otherType) {
        return node.isComparableTo(comparisonType, otherType);
    }

    @Override
    public boolean isDate() {
        return node.isDate();
    }

    @Override
    public boolean isNode() {
        // Answers true without asking the node.
        return true;
    }

    @Override
    public boolean isNumber() {
        return node.isNumber();
    }

    @Override
    public boolean matchesType(short type) {
        return node.matchesType(type);
    }

    @Override
    public XQueryValueIf minus(XQueryStackTraceElement stackElt, XQueryValueIf v) {
        return node.minus(stackElt, v);
    }

    @Override
    public XQueryValueIf mod(XQueryStackTraceElement stackElt, XQueryValueIf v) {
        return node.mod(stackElt, v);
    }

    @Override
    public XQueryValueIf multiply(XQueryStackTraceElement stackElt, XQueryValueIf v) {
        return node.multiply(stackElt, v);
    }

    @Override
    public XQueryValueIf plus(XQueryStackTraceElement stackElt, XQueryValueIf v) {
        return node.plus(stackElt, v);
    }

    @Override
    public String toString() {
        return node.toString();
    }

    @Override
    public Double getScore() {
        // Every plain wrapper reports a fixed, boxed score of 1.0.
        return 1.0;
    }

    @Override
    public XQueryValueIf setScore(double s) {
        // A score equal to the current one returns this wrapper. Any other score gives a new
        // scored wrapper around the same node, for example setScore(0.5).
        if (s == getScore()) return this;
        return new XQueryNodeValueWithScore(asNode(), s);
    }

    @Override
    public boolean isFunction() {
        return node.isFunction();
    }

    @Override
    public XQueryFunction asFunction() {
        return node.asFunction();
    }

    @Override
    public List<Collection<String>> getIndexPathsValues() {
        // Null means there are no index path values. XQueryNodeValueWithIndexKeys overrides this.
        return null;
    }
}
