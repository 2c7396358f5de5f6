/*
 * Adapts a DomBasicLibraryChild to the XQueryValue interface so query evaluation can treat library
 * nodes as items. The wrapped node is fixed at construction, and nearly every method forwards to
 * it, so conversions, arithmetic, comparison and type information are whatever that node returns.
 * Children of a DomLibrary node are produced lazily by listChildren, which wraps each one through
 * wrapChild so a subclass can keep its own wrapper type. Navigation and session rebinding return
 * DomNode objects, and importInto returns a plain NodeItem, so a subclass wrapper type is not
 * preserved across those calls.
 */
package com.minetra.xquery;

import com.google.common.base.Function;
import com.minetra.core.index.IndexListView;
import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomTypeInfo;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.kernel.Session;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraScoreBoostFactorIf;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.util.IteratorView;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xDB_10_5_11.AbstractDateTime;
import com.minetra.xDB_10_5_11.AnyUriValue;
import com.minetra.xDB_10_5_11.AtomicValue;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.xDB_10_5_11.DateTime;
import com.minetra.xDB_10_5_11.DateValue;
import com.minetra.xDB_10_5_11.DayTimeDuration;
import com.minetra.xDB_10_5_11.DurationValue;
import com.minetra.xDB_10_5_11.GDayValue;
import com.minetra.xDB_10_5_11.GMonthDayValue;
import com.minetra.xDB_10_5_11.GMonthValue;
import com.minetra.xDB_10_5_11.GYearMonthValue;
import com.minetra.xDB_10_5_11.GYearValue;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_5_11.QNameValue;
import com.minetra.xDB_10_5_11.TimeValue;
import com.minetra.xDB_10_5_11.UntypedAtomicValue;
import com.minetra.xDB_10_5_11.ValueContainer;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xDB_10_5_11.YearMonthDurationValue;
import com.minetra.xquery.parser.NamespaceContext2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * Wraps a DomBasicLibraryChild and forwards each XQueryValue method to it, so the results and types are
 * whatever the wrapped node returns. The node is not null-checked; a null node fails on the first
 * forwarded call.
 */
public class NodeItem implements XQueryValue {

    /**
     * Assigned once in the constructor and never replaced, so every forwarded call on one NodeItem
     * reaches the same node. Subclasses reach it through getNodeImpl.
     */
    private final DomBasicLibraryChild node;

    /**
     * The given child is stored as is, without a copy or a check, and all later behaviour of the
     * item depends on it.
     */
    public NodeItem(DomBasicLibraryChild libraryChild) {
        this.node = libraryChild;
    }
    
    /**
     * Returns the same reference as getNode.
     */
    protected DomBasicLibraryChild getNodeImpl() {
        return node;
    }

    /**
     * The index list is fetched from the wrapped node on each call. Nothing is cached in this
     * wrapper.
     */
    public IndexListView getNodeIndex() {
        return node.getIndexList();
    }

    public DomBasicLibraryChild getNode() {
        return node;
    }

    /**
     * Only DomLibrary nodes count as libraries, and only they yield children in listChildren.
     */
    public final boolean isLibrary() {
        return node instanceof DomLibrary;
    }
    
    /**
     * Always false for nodes that are not libraries.
     */
    public boolean isNonSearchable() {
        return (node instanceof DomLibrary) && ((DomLibrary) node).getNonSearchable();
    }

    /**
     * Ordered child listing. For a non-library node the result is an empty iterator, not null.
     */
    public IterableIterator<NodeItem> getChildren() {
        return listChildren(true);
    }

    /**
     * Non-library nodes get an empty iterator. A true argument selects the library's ordered child
     * listing, and false selects getChildrenUnordered.
     */
    protected IterableIterator<NodeItem> listChildren(boolean ordered) {
        // The instanceof test runs when the listing is requested, so a NodeItem over a non-library
        // node always yields no children here, whatever the flag.
        if (node instanceof DomLibrary) {
            DomLibrary library = (DomLibrary) node;
            // The ordered flag picks which library listing backs the view once, when the view is
            // built. IteratorView.transform then applies the function to each element as it is
            // reached.
            return IteratorView.transform(ordered ? library.getChildren() : library.getChildrenUnordered(),
                    new Function<DomBasicLibraryChild, NodeItem>() {
                        public NodeItem apply(DomBasicLibraryChild from) {
                            // Children are wrapped lazily as the iterator advances. Wrapping goes
                            // through wrapChild, so a subclass override decides the wrapper type.
                            return wrapChild(from);
                        }
                    });
        } else {
            // An empty view rather than null lets callers iterate over the result without a null
            // check.
            return IteratorView.empty();
        }
    }

    /**
     * Subclasses override this to keep their own wrapper type for children.
     */
    protected NodeItem wrapChild(DomBasicLibraryChild child) {
        // For example, a plain NodeItem over a DomLibrary yields plain NodeItem children, and each
        // of those that is itself a DomLibrary can list its own children in the same way.
        return new NodeItem(child);
    }

    /**
     * The session comes from the wrapped node, not from any state held by this wrapper.
     */
    public Session getSession() {
        return node.getSession();
    }

    /** XQueryValue implementations **/
    @Override
    public AbstractDateTime toAbstractDateTime() {
        // From here to the end marker, each method passes its arguments unchanged to the node and
        // returns the node's result, so conversion failures and null returns come from the node
        // itself.
        return node.toAbstractDateTime();
    }

    @Override
    public AnyUriValue toAnyUriValue() {
        return node.toAnyUriValue();
    }

    @Override
    public boolean asBoolean() {
        return node.asBoolean();
    }

    @Override
    public Calendar asCalendar() {
        return node.asCalendar();
    }

    @Override
    public DateValue toDateValue() {
        return node.toDateValue();
    }

    @Override
    public DateTime toDateTimeValue() {
        return node.toDateTimeValue();
    }

    @Override
    public DayTimeDuration toDayTimeDuration() {
        return node.toDayTimeDuration();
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
    public DurationValue toDurationValue() {
        return node.toDurationValue();
    }

    @Override
    public float asFloat() {
        return node.asFloat();
    }

    @Override
    public GDayValue toGDayValue() {
        return node.toGDayValue();
    }

    @Override
    public GMonthValue toGMonthValue() {
        return node.toGMonthValue();
    }

    @Override
    public GMonthDayValue toGMonthDayValue() {
        return node.toGMonthDayValue();
    }

    @Override
    public GYearValue toGYearValue() {
        return node.toGYearValue();
    }

    @Override
    public GYearMonthValue toGYearMonthValue() {
        return node.toGYearMonthValue();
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
    public com.minetra.dom.DomNode getDomNode() {
        return node.getDomNode();
    }

    @Override
    public ValueContainer toValueContainer() {
        return node.toValueContainer();
    }

    @Override
    public AtomicValue toNumericValue() {
        return node.toNumericValue();
    }

    @Override
    public QName asQName() {
        return node.asQName();
    }

    @Override
    public QNameValue resolveQName(NamespaceContext2.PrefixScope scope) {
        return node.resolveQName(scope);
    }

    @Override
    public QNameValue resolveElementQName(NamespaceContext2.PrefixScope scope) {
        return node.resolveElementQName(scope);
    }

    @Override
    public String asString() {
        return node.asString();
    }

    /**
     * Forwards both flags unchanged to the node.
     */
    public String joinText(boolean seperateWithSpaces, boolean lookInAttributes) {
        return node.asString(seperateWithSpaces, lookInAttributes);
    }

    @Override
    public TimeValue toTimeValue() {
        return node.toTimeValue();
    }

    @Override
    public UntypedAtomicValue toUntypedAtomic() {
        return node.toUntypedAtomic();
    }

    @Override
    public AtomicValue toAtomicValue() {
        return node.toAtomicValue();
    }

    @Override
    public YearMonthDurationValue toYearMonthDurationValue() {
        return node.toYearMonthDurationValue();
    }

    /**
     * The comparison uses this item's node as the left side. v is passed through as given, without
     * unwrapping, even when it is itself a NodeItem.
     */
    @Override
    public int compareValues(XQueryValue v, Collation collator) {
        return node.compareValues(v, collator);
    }

    @Override
    public String toDebugString() {
        return node.toDebugString();
    }

    /**
     * divide, integerDivide, subtract, modulo, multiply and add all take this node as the left
     * operand and pass info and the right operand through unchanged.
     */
    @Override
    public XQueryValue divide(XQueryStackTraceElement info, XQueryValue value) {
        return node.divide(info, value);
    }

    @Override
    public short getTypeCode() {
        return node.getTypeCode();
    }

    @Override
    public SequenceType getSequenceType() {
        return node.getSequenceType();
    }

    @Override
    public short getDataModelType() {
        return node.getDataModelType();
    }

    @Override
    public List<Collection<String>> getIndexPathsValues() {
        // The index path values are whatever list the node returns. This wrapper neither filters
        // nor copies it.
        return node.getIndexPathsValues();
    }

    public Namebase getNameBase() {
        return node.getNameBase();
    }

    @Override
    public short getNodeType() {
        return node.getNodeType();
    }

    @Override
    public Double getScore() {
        return node.getScore();
    }

    @Override
    public Object getJavaValue() {
        return node.getJavaValue();
    }

    public DomTypeInfo getDomTypeInfo() {
        // The cast assumes that the node's schema type info is a DomTypeInfo. Any other TypeInfo
        // makes this throw ClassCastException, and getSchemaTypeInfo fails the same way because it
        // calls this method.
        return (DomTypeInfo) node.getSchemaTypeInfo();
    }

    public DomNode getFirstChildNode() {
        return node.firstChild();
    }

    @Override
    public XQueryValue lastChild() {
        return node.lastChild();
    }

    public DomNode getNextSiblingNode() {
        return node.valueNode();
    }

    @Override
    public XQueryValue ownerDocument() {
        return node.ownerDocument();
    }

    public final DomNode getParentDomNode() {
        // Final, so subclasses cannot change which parent is reported; parentNode relies on this
        // method.
        return node.getParentDomNode();
    }

    @Override
    public XQueryValue previousSibling() {
        return node.previousSibling();
    }

    @Override
    public String getXQueryTypeName() {
        return node.getXQueryTypeName();
    }

    @Override
    public XQueryValue integerDivide(XQueryStackTraceElement info, XQueryValue v) {
        return node.integerDivide(info, v);
    }

    /**
     * Delegates to the node's forSession. The result is a DomNode, and withSession returns it as
     * the XQueryValue without wrapping it.
     */
    public DomNode getNodeForSession(Session session) {
        return node.forSession(session);
    }

    @Override
    public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType binaryComparisonType,
            short otherType) {
        return node.supportsComparison(binaryComparisonType, otherType);
    }

    @Override
    public boolean isEmpty() {
        return node.isEmpty();
    }

    @Override
    public boolean isNode() {
        return node.isNode();
    }

    @Override
    public boolean isNumber() {
        return node.isNumber();
    }

    @Override
    public boolean isKindOf(short requiredType) {
        return node.isKindOf(requiredType);
    }

    @Override
    public XQueryValue subtract(XQueryStackTraceElement info, XQueryValue v) {
        return node.subtract(info, v);
    }

    @Override
    public XQueryValue modulo(XQueryStackTraceElement info, XQueryValue v) {
        return node.modulo(info, v);
    }

    @Override
    public XQueryValue multiply(XQueryStackTraceElement info, XQueryValue v) {
        return node.multiply(info, v);
    }

    @Override
    public XQueryValue add(XQueryStackTraceElement info, XQueryValue v) {
        return node.add(info, v);
    }

    /**
     * withScore and copyValue return the value the node builds, not a new NodeItem wrapping it.
     */
    @Override
    public XQueryValue withScore(double score) {
        return node.withScore(score);
    }

    @Override
    public XQueryValue copyValue() {
        return node.copyValue();
    }

    /** end XQueryValue implementations **/

    public NodeItem importInto(Session session) {
        // Always builds a plain NodeItem, so a subclass's wrapper type and wrapChild override do
        // not carry over to the imported node.
        return new NodeItem(session.importObject(node));
    }

    public MinetraAuthorityIf getAuthority() {
        // The authority is read from the wrapped node on each call.
        return node.getAuthority();
    }

    public MinetraScoreBoostFactorIf.ScoreBoostParameters getBoostParameters(MinetraScoreBoostFactorIf boostFactor) {
        // A null boost factor yields null parameters rather than an exception.
        return boostFactor == null ? null : boostFactor.getBoostParameters(node);
    }

    public String getNodeName() {
        // The name is the wrapped node's own name, as returned by getName.
        return node.getName();
    }

    /**
     * Uses the unordered child listing via listChildren(false).
     */
    public IterableIterator<NodeItem> getChildrenUnordered() {
        return listChildren(false);
    }

    public boolean isAttribute() {
        return node.getNodeType() == MinetraNodeIf.LIBRARY_NODE;
    }

    public String getFullPath() {
        // The path string comes straight from the node, so its format is set by
        // DomBasicLibraryChild.
        return node.getFullPath();
    }

    @Override
    public boolean isFunction() {
        // isFunction and asFunction both forward to the node, so callers should check isFunction
        // before calling asFunction.
        return node.isFunction();
    }

    @Override
    public MinetraXQueryFunctionIf asFunction() {
        return node.asFunction();
    }

    @Override
    public XQueryValue withSession(Session session) {
        // Returns the node's DomNode for that session directly, not a new NodeItem wrapper.
        return getNodeForSession(session);
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        // Declared as the DOM TypeInfo, but the returned object is always the DomTypeInfo obtained
        // through getDomTypeInfo's cast.
        return getDomTypeInfo();
    }
    
    /**
     * nextSibling, firstChild, parentNode and asNode all return DomNode objects from the wrapped node, not
     * NodeItem wrappers.
     */
    @Override
    public XQueryValue nextSibling() {
        return getNextSiblingNode();
    }
    
    @Override
    public XQueryValue firstChild() {
        return getFirstChildNode();
    }
    
    @Override
    public XQueryValue parentNode() {
        return getParentDomNode();
    }

    @Override
    public MinetraNodeIf asNode() {
        // asNode and getDomNode give the same result, because asNode calls getDomNode, which
        // forwards to the wrapped node.
        return getDomNode();
    }
}
