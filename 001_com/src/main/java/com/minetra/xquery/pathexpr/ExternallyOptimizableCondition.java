/*
 * Models, as an immutable tree, query conditions that an external optimizer can evaluate. The
 * leaves are comparisons, string tests, full-text, exists and position. The inner nodes are AND,
 * OR, NOT, between and path steps. Callers walk the tree by testing each node with an isEOxxxIf
 * method and then casting it with the matching asEOxxxIf method; calling the wrong cast throws an
 * internal exception. optimize recurses through the tree and returns a new tree in which predicate
 * values from the session are bound, and the original tree is left unchanged. When a node has a
 * non-null pnodeString, most toString overrides return that string instead of the structured dump.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.core.index.FullTextSearchable;
import com.minetra.core.index.MinetraIndex;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;
import com.minetra.xDB_10_3_0.FullTextValue;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.fts.search.FtsComponents;
import com.minetra.xquery.fts.search.Query;
import com.minetra.xquery.fts.xqft.XqftOptions;
import com.minetra.xquery.parser.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class representing a condition that can be interpreted by the external optimizer.
 */
abstract class ExternallyOptimizableCondition implements ExternallyOptimizableConditionIf {
    
    /**
     * Set once in the constructor and may be null, as in the shared default nonoptimizable
     * instance. When it is non-null, subclass toString methods return it verbatim and toElement
     * writes it as the element's text.
     */
    private final String pnodeString;
    
    ExternallyOptimizableCondition(String pnodeString) {
        this.pnodeString = pnodeString;
    }
    
    /**
     * Default for conditions with no predicate-bound state: it returns the same object. Subclasses
     * that need concrete values override it to build a filled copy. EOExists relies on this
     * default, and so does EOPosition when it has no usable predicate.
     */
    ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
        return this;
    }
    
    /**
     * Overridden to false only by NonoptimizableEOCondition.
     */
    public boolean isOptimizable() {
        return true;
    }
    
    /**
     * Null unless a subclass that targets a named node overrides it.
     */
    public QName getQName() {
        return null;
    }
    
    /**
     * Each isXxx test here answers false. Each subclass overrides only its own test
     * (EOLogicalCondition also overrides the logical one), so exactly the matching tests return
     * true for a given node.
     */
    public boolean isEOAndIf() {
        return false;
    }
    
    public boolean isEOBetweenIf() {
        return false;
    }
    
    public boolean isEOBinaryComparisonIf() {
        return false;
    }
    
    public boolean isEOExistsIf() {
        return false;
    }
    
    public boolean isEOFtcontainsIf() {
        return false;
    }
    
    public boolean isEOLogicalConditionIf() {
        return false;
    }
    
    public boolean isEOOrIf() {
        return false;
    }
    
    public boolean isEONotIf() {
        return false;
    }
    
    public boolean isEOStartsWithIf() {
        return false;
    }
    
    public boolean isEOEndsWithIf() {
        return false;
    }
    
    public boolean isEOContainsIf() {
        return false;
    }
    
    public boolean isEOValueTypedConditionIf() {
        return false;
    }
    
    public boolean isEOPathNodeIf() {
        return false;
    }
    
    public boolean isEOPositionIf() {
        return false;
    }
    
    /**
     * Every asXxx in the base class calls failWrongImplementation, which always throws. The cast
     * is never reached; it only satisfies the declared return type. Subclasses override their own
     * cast to return this.
     */
    public EOAndIf asEOAndIf() {
        return (EOAndIf)failWrongImplementation();
    }
    
    public EOBetweenIf asEOBetweenIf() {
        return (EOBetweenIf)failWrongImplementation();
    }
    
    public EOBinaryComparisonIf asEOBinaryComparisonIf() {
        return (EOBinaryComparisonIf)failWrongImplementation();
    }
    
    public EOExistsIf asEOExistsIf() {
        return (EOExistsIf)failWrongImplementation();
    }
    
    public EOFtcontainsIf asEOFtcontainsIf() {
        return (EOFtcontainsIf)failWrongImplementation();
    }
    
    public EOLogicalConditionIf asEOLogicalConditionIf() {
        return (EOLogicalConditionIf)failWrongImplementation();
    }
    
    public EOOrIf asEOOrIf() {
        return (EOOrIf)failWrongImplementation();
    }
    
    public EONotIf asEONotIf() {
        return (EONotIf)failWrongImplementation();
    }
    
    public EOStartsWithIf asEOStartsWithIf() {
        return (EOStartsWithIf)failWrongImplementation();
    }
    
    public EOEndsWithIf asEOEndsWithIf() {
        return (EOEndsWithIf)failWrongImplementation();
    }
    
    public EOContainsIf asEOContainsIf() {
        return (EOContainsIf)failWrongImplementation();
    }
    
    public EOValueTypedConditionIf asEOValueTypedConditionIf() {
        return (EOValueTypedConditionIf)failWrongImplementation();
    }
    
    public EOPathNodeIf asEOPathNodeIf() {
        return (EOPathNodeIf)failWrongImplementation();
    }
    
    public EOPositionIf asEOPositionIf() {
        return (EOPositionIf)failWrongImplementation();
    }
    
    public String getPnodeString() {
        return pnodeString;
    }
    
    /**
     * Always throws, so the declared return type exists only so callers can use the call inside a
     * cast or a return. The message carries the runtime class's canonical name, which shows which
     * node was cast wrongly.
     */
    protected ExternallyOptimizableCondition failWrongImplementation() {
        throw new MinetraXQueryInternalException("Called on wrong implementation - " + getClass().getCanonicalName());
    }
    
    /**
     * Converts each Item of the predicate to a Java object chosen by valueType and appends it to
     * list in iterator order. The list is not cleared and duplicates are kept, so the optimize
     * methods call this on a freshly built copy whose list starts empty.
     */
    void collectValues(List<Object> list, PredicateValue pred, short valueType) {
        Iterator<Item> i = pred.values();
        while(i.hasNext()) {
            Item xQueryValue = (Item)i.next();
            Object object = null;
            // Each listed valueType selects one Item conversion. Any other valueType falls to the
            // default branch and is read with asString.
            switch(valueType) {
            case 301:
                object = xQueryValue.asBoolean();
                break;
            case 302:
                object = new Float(xQueryValue.asFloat());
                break;
            case 303:
                object = new Double(xQueryValue.asDouble());
                break;
            case 304:
                object = xQueryValue.asDecimal();
                break;
            case 305:
                // For this case, a MinetraException carrying that one error code is swallowed so
                // that object stays null and the fallback below reads the value instead. Any other
                // error code is rethrown to the caller.
                try {
                    object = xQueryValue.asInt();
                } catch(MinetraException e) {
                    if(e.getErrorCode() != 3902) {
                        throw e;
                    }
                }
                break;
            default:
                object = xQueryValue.asString();
                break;
            }
            // Fallback for any item still unconverted: the swallowed failure above, or any
            // conversion that yielded null. The item is then stored as the result of asInteger.
            // For example, an item whose asInt fails with the swallowed code ends up in the list
            // as its asInteger value.
            if(object == null)
                object = (Object)xQueryValue.asInteger();
            list.add(object);
        }
    }
    
    /**
     * Placeholder text for node types that do not override getValueString. EOPathNode returns it
     * when it has neither a child nor a condition.
     */
    public String getValueString() {
        return "...";
    }
    
    /**
     * Appends a new element named after the runtime class's simple name (for example "EOAnd")
     * under parent and returns it so the caller can attach more content. Text is written only when
     * pnodeString is non-null, and child conditions are not visited here.
     */
    Element toElement(Document document, Element parent) {
        Element nodeElement = document.createElement(this.getClass().getSimpleName());
        parent.appendChild(nodeElement);
        if(pnodeString != null) {
            nodeElement.setTextContent(pnodeString);
        }
        return nodeElement;
    }
    
    @Override
    public String toString() {
        return "pnodeString: " + pnodeString;
    }
    
    /**
     * Marks a part of the query that the external optimizer cannot handle. Both optimize and
     * getValueString throw, and EOLogicalCondition, EONot and EOPathNode optimize their children.
     * A tree holding one of these must therefore be checked with isOptimizable before it is
     * optimized.
     */
    static final class NonoptimizableEOCondition extends ExternallyOptimizableCondition {
        
        NonoptimizableEOCondition(String pnodeString) {
            super(pnodeString);
        }
        
        public ConditionType getConditionType() {
            return ConditionType.NONOPTIMIZABLE;
        }
        
        protected ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            // failWrongImplementation always throws, so the return below is unreachable and only
            // satisfies the compiler.
            failWrongImplementation();
            return this;
        }
        
        @Override
        public String toString() {
            // Falls back to the fixed text "NONOPTIMIZABLE" when no pnodeString was given.
            return getPnodeString() != null ? getPnodeString() : "NONOPTIMIZABLE";
        }
        
        @Override
        public boolean isOptimizable() {
            return false;
        }
        
        @Override
        public String getValueString() {
            // Always throws; the empty-string return is unreachable.
            failWrongImplementation();
            return "";
        }
        
        /**
         * One shared instance serves every request with a null pnodeString. Sharing is possible
         * because the node holds no other state.
         */
        private static final NonoptimizableEOCondition DEFAULT_INSTANCE = new NonoptimizableEOCondition(null);
        
        /**
         * For example, two calls of(null) return the same object, while each call of("x") creates
         * a new one.
         */
        static NonoptimizableEOCondition of(String pnodeString) {
            return ((pnodeString != null)
                    ? new NonoptimizableEOCondition(pnodeString)
                    : DEFAULT_INSTANCE);
        }
    }
    
    /**
     * Binary node whose two children are fixed at construction. Subclasses supply the operator
     * label used by toString and a combine method that rebuilds a node of their own type.
     */
    abstract static class EOLogicalCondition extends ExternallyOptimizableCondition implements EOLogicalConditionIf {
        private final ExternallyOptimizableCondition leftChild;
        private final ExternallyOptimizableCondition rightChild;
        
        EOLogicalCondition(ExternallyOptimizableCondition leftChild, ExternallyOptimizableCondition rightChild, String pnodeString) {
            super(pnodeString);
            this.leftChild = leftChild;
            this.rightChild = rightChild;
        }
        
        public ExternallyOptimizableConditionIf getLeftChild() {
            return leftChild;
        }
        
        public ExternallyOptimizableConditionIf getRightChild() {
            return rightChild;
        }
        
        abstract String getOperatorName();
        
        @Override
        protected ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            // The left child is optimized before the right one, and both finish before combine
            // runs. The original children are untouched, so this node stays usable. A
            // nonoptimizable child throws here and aborts the whole call.
            ExternallyOptimizableCondition resultLeftChild = leftChild.optimize(result, index);
            ExternallyOptimizableCondition resultRightChild = rightChild.optimize(result, index);
            return combine(resultLeftChild, resultRightChild);
        }
        
        abstract ExternallyOptimizableCondition combine(ExternallyOptimizableCondition resultLeftChild, ExternallyOptimizableCondition resultRightChild); 
        
        @Override
        public boolean isEOLogicalConditionIf() {
            return true;
        }
        
        @Override
        public EOLogicalConditionIf asEOLogicalConditionIf() {
            return this;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            StringBuilder sb = new StringBuilder();
            // Each child is rendered through its own toString, so the dump nests recursively. A
            // child that has a pnodeString shows only that string.
            sb.append(getOperatorName())
              .append(":\n")
              .append("leftChild: ")
              .append(leftChild)
              .append("\n")
              .append("rightChild: ")
              .append(rightChild);
            return sb.toString();
        }
        
    }
    
    static final class EOAnd extends EOLogicalCondition implements EOAndIf {
        EOAnd(ExternallyOptimizableCondition leftChild, ExternallyOptimizableCondition rightChild, String pnodeString) {
            super(leftChild, rightChild, pnodeString);
        }
        
        public ConditionType getConditionType() {
            return ConditionType.AND;
        }
        
        @Override
        public boolean isEOAndIf() {
            return true;
        }
        
        @Override
        public EOAndIf asEOAndIf() {
            return this;
        }

        @Override
        String getOperatorName() {
            return "AND";
        }

        @Override
        ExternallyOptimizableCondition combine(ExternallyOptimizableCondition resultLeftChild, ExternallyOptimizableCondition resultRightChild) {
            // Keeps this node's pnodeString on the rebuilt node so its display text survives
            // optimization.
            return new EOAnd(resultLeftChild, resultRightChild, getPnodeString());
        }
    }
    
    static final class EOOr extends EOLogicalCondition implements EOOrIf {
        EOOr(ExternallyOptimizableCondition leftChild, ExternallyOptimizableCondition rightChild, String pnodeString) {
            super(leftChild, rightChild, pnodeString);
        }
        
        public ConditionType getConditionType() {
            return ConditionType.OR;
        }
        
        @Override
        public boolean isEOOrIf() {
            return true;
        }
        
        @Override
        public EOOrIf asEOOrIf() {
            return this;
        }
        
        @Override
        String getOperatorName() {
            return "OR";
        }
        
        @Override
        ExternallyOptimizableCondition combine(ExternallyOptimizableCondition resultLeftChild, ExternallyOptimizableCondition resultRightChild) {
            return new EOOr(resultLeftChild, resultRightChild, getPnodeString());
        }
    }
    
    /**
     * Negation of one child. It is not an EOLogicalCondition, so isEOLogicalConditionIf stays
     * false for it.
     */
    static final class EONot extends ExternallyOptimizableCondition implements EONotIf {
        private final ExternallyOptimizableCondition child;
        
        EONot(ExternallyOptimizableCondition child, String pnodeString) {
            super(pnodeString);
            this.child = child;
        }
        
        public ExternallyOptimizableConditionIf getNegatedCondition() {
            return this.child;
        }
        
        @Override
        public EONotIf asEONotIf() {
            return this;
        }
        
        @Override
        public boolean isEONotIf() {
            return true;
        }
        
        public ConditionType getConditionType() {
            return ConditionType.NOT;
        }
        
        ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            // Optimizes the child and wraps the result in a new EONot, carrying pnodeString over.
            return new EONot(child.optimize(result, index), getPnodeString());
        }
    }
    
    /**
     * Full-text condition on a named node. The predicate at predicateIndex supplies the search
     * value, which optimize turns into a query.
     */
    static final class EOFtcontains extends ExternallyOptimizableCondition implements EOFtcontainsIf {
        
        private final QName qName;
        private final int predicateIndex;
        private final boolean isCompleteText;
        /**
         * Not final: only the private constructor used by optimize sets it. Instances built with
         * the package constructor hold null, so getValueString and getMinetraFullTextQueryIf are
         * only meaningful on the optimized copy.
         */
        private Query query;
        
        EOFtcontains(QName qName, int predicateIndex, String pnodeString, boolean isCompleteText) {
            super(pnodeString);
            this.qName = qName;
            this.predicateIndex = predicateIndex;
            this.isCompleteText = isCompleteText;
        }
        
        /**
         * Used only by optimize to build the copy that carries the built query.
         */
        private EOFtcontains(QName qName, int predicateIndex, Query query, String pnodeString, boolean isCompleteText) {
            super(pnodeString);
            this.qName = qName;
            this.predicateIndex = predicateIndex;
            this.query = query;
            this.isCompleteText = isCompleteText;
        }
        
        @Override
        public QName getQName() {
            return qName;
        }
        
        public ConditionType getConditionType() {
            return ConditionType.FTCONTAINS;
        }
        
        public Query getMinetraFullTextQueryIf() {
            return this.query;
        }
        
        public boolean isCompleteText() {
            return this.isCompleteText;
        }
        
        @Override
        protected ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            // Assumes the index also implements FullTextSearchable; any other index fails here
            // with a ClassCastException.
            FullTextSearchable fullTextSearch = (FullTextSearchable)index;
            FullTextValue value;
            Settings.OptionFrame settings;
            {
                // The analyzer, similarity and thesaurus class names all come from the current
                // settings frame, evaluated against the session's context.
                settings = result.getSettings().getCurrentFrame();
                String analyzerClassName = settings.getStringOption(result.getContext(), Settings.Type.FTS_ANALYZER_CLASS);
                String similarityClassName = result.getSettings().getCurrentFrame().getStringOption(result.getContext(), Settings.Type.FTS_SIMILARITY_CLASS);
                String thesaurusClassName = result.getSettings().getCurrentFrame().getStringOption(result.getContext(), Settings.Type.FTS_THESAURUS_CLASS);

                // The cast requires that first item to be a FullTextValue. A predicate with no
                // values fails at next(), per the Iterator contract.
                value = (FullTextValue)result.getPredicate(predicateIndex).values().next(); //Only the first value of the predicate is used.

                Analyzer analyzer = FtsComponents.createAnalyzer(null, analyzerClassName, fullTextSearch, result.getSession());
                Similarity similarity = FtsComponents.createSimilarity(result.getSession(), similarityClassName);
                MinetraThesaurusHandlerIf thesaurusHandler = FtsComponents.createThesaurusHandler(result.getSession(), thesaurusClassName);

                XQueryContext context = result.getContext();
                // Builds the query from the value with the chosen analyzer, the thesaurus handler
                // and the default XQFT options.
                com.minetra.xquery.fts.search.Query lclQuery = value.toQuery(context, analyzer, thesaurusHandler, XqftOptions.defaults());
                com.minetra.xquery.fts.search.QueryTerms terms = new com.minetra.xquery.fts.search.QueryTerms();
                // Gathers the query's terms starting at position 0 and adds them to the shared
                // query context. optimize therefore changes the context as well as returning a
                // result.
                lclQuery.collectTerms(terms, 0);
                context.addFullTextSearchTokens(terms.getTerms());
                // The required score and similarity must be set on the local query before it is
                // wrapped, because the new node only stores the reference.
                lclQuery.setRequiredScore(result.getRequiredScore());
                lclQuery.setSimilarity(similarity);

                // Returns a new node with the same qName, predicate index, pnodeString and flag
                // plus the built query; this node keeps its null query.
                return new EOFtcontains(qName, predicateIndex, lclQuery, getPnodeString(), isCompleteText);
            }
        }
        
        @Override
        public boolean isEOFtcontainsIf() {
            return true;
        }
        
        @Override
        public EOFtcontainsIf asEOFtcontainsIf() {
            return this;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            // With no pnodeString, super.toString yields "pnodeString: null", so the result is
            // "FTCONTAINS:\npnodeString: null".
            return "FTCONTAINS:\n"
                + super.toString();
        }
        
        @Override
        public String getValueString() {
            return query.getValueString();
        }
    }
    
    /**
     * Existence test on a named node. It does not override optimize, so optimizing it returns the
     * same instance.
     */
    static final class EOExists extends ExternallyOptimizableCondition implements EOExistsIf {
        private final QName qName;
        
        EOExists(QName qName, String pnodeString) {
            super(pnodeString);
            this.qName = qName;
        }
        
        @Override
        public QName getQName() {
            return qName;
        }
        
        public ConditionType getConditionType() {
            return ConditionType.EXISTS;
        }
        
        @Override
        public boolean isEOExistsIf() {
            return true;
        }
        
        @Override
        public EOExistsIf asEOExistsIf() {
            return this;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            return "EXISTS:\n"
                + super.toString();
        }
    }
    
    /**
     * Base for conditions compared against typed values. values is an instance-owned list that
     * starts empty and is filled only when an optimize override calls collectValues on a fresh
     * copy. Both getValues and getExecutionValues hand out that same live list.
     */
    abstract static class EOValueTypedCondition extends ExternallyOptimizableCondition implements EOValueTypedConditionIf {
        
        private final short valueType;
        private final int predicateIndex;
        private final boolean isCompleteText;
        private final List<Object> values = new ArrayList<>();
        
        EOValueTypedCondition(short valueType, int predicateIndex, String pnodeString, boolean isCompleteText) {
            super(pnodeString);
            this.valueType = valueType;
            this.predicateIndex = predicateIndex;
            this.isCompleteText = isCompleteText;
        }
        
        public short getValueType() {
            return valueType;
        }
        
        List<Object> getValues() {
            return values;
        }
        
        protected int getPredicateIndex() {
            return predicateIndex;
        }
        
        public List<Object> getExecutionValues() {
            return this.values;
        }
        
        @Override
        public boolean isEOValueTypedConditionIf() {
            return true;
        }
        
        @Override
        public EOValueTypedConditionIf asEOValueTypedConditionIf() {
            return this;
        }
        
        /**
         * A single value prints bare; for example a list holding 5 gives "5". An empty list gives
         * "[]", and several values give the list form such as "[a, b]".
         */
        @Override
        public String getValueString() {
            if (values.size() == 1) {
                return values.get(0).toString();
            } else {
                return values.toString();
            }
        }
        
        public boolean isCompleteText() {
            return this.isCompleteText;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            // The base prefix is always "pnodeString: null" in this branch, because a non-null
            // pnodeString returned above.
            StringBuilder sb = new StringBuilder();
            sb.append(super.toString())
              .append("\n")
              .append("valueType: ")
              .append(Short.toString(valueType))
              .append("\n")
              .append("values: ")
              .append(values);
            return sb.toString();
        }
        
    }
    
    /**
     * Comparison of a named node against the predicate's values using comparisonType. EOBetween
     * also uses instances of it as its two bounds.
     */
    static final class EOBinaryComparison extends EOValueTypedCondition implements EOBinaryComparisonIf {
        private final QName qName;
        private final BinaryComparisonType comparisonType;
        
        EOBinaryComparison(QName qName, short valueType, BinaryComparisonType comparisonType, int predicateIndex, String pnodeString, boolean isCompleteText) {
            super(valueType, predicateIndex, pnodeString, isCompleteText);
            this.qName = qName;
            this.comparisonType = comparisonType;
        }
        
        @Override
        public QName getQName() {
            return qName;
        }
        
        public ConditionType getConditionType() {
            return ConditionType.BINARY_COMPARISON;
        }
        
        public BinaryComparisonType getComparisonType() {
            return comparisonType;
        }
        
        @Override
        public boolean isEOBinaryComparisonIf() {
            return true;
        }
        
        @Override
        public EOBinaryComparisonIf asEOBinaryComparisonIf() {
            return this;
        }
        
        @Override
        protected ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            //Create a new condition for execution, this one is left unchanged.
            EOBinaryComparison executionCondition = new EOBinaryComparison(qName, getValueType(), comparisonType, getPredicateIndex(), getPnodeString(), isCompleteText());
            // The copy's empty list is filled from the predicate at this node's index, with each
            // value converted according to valueType.
            executionCondition.collectValues(executionCondition.getValues(), result.getPredicate(getPredicateIndex()), getValueType());
            return executionCondition;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            StringBuilder sb = new StringBuilder();
            // Prefixes the comparison type's own string to the value-typed dump built by the
            // parent class.
            sb.append(comparisonType.toString())
              .append("\n")
              .append(super.toString());
            return sb.toString();
        }
    }
    
    /**
     * Shared parent of the three string tests; it only adds the target QName to the value-typed
     * state.
     */
    abstract static class EOStringOp extends EOValueTypedCondition implements EOStringOpIf {
        
        private final QName qName;
        
        EOStringOp(QName qName, short valueType, int predicateIndex, String pnodeString, boolean isCompleteText) {
            super(valueType, predicateIndex, pnodeString, isCompleteText);
            this.qName = qName;
        }
        
        @Override
        public QName getQName() {
            return qName;
        }
    }
    
    static final class EOStartsWith extends EOStringOp implements EOStartsWithIf {
        
        EOStartsWith(QName qName, short valueType, int predicateIndex, String pnodeString, boolean isCompleteText) {
            super(qName, valueType, predicateIndex, pnodeString, isCompleteText);
        }
        
        public ConditionType getConditionType() {
            return ConditionType.STARTS_WITH;
        }
        
        @Override
        public boolean isEOStartsWithIf() {
            return true;
        }
        
        @Override
        public EOStartsWithIf asEOStartsWithIf() {
            return this;
        }
        
        @Override
        ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            // Follows the same copy-then-collect pattern as EOBinaryComparison.optimize, so this
            // node stays without values and the copy receives them.
            EOStartsWith executionCondition = new EOStartsWith(getQName(), getValueType(), getPredicateIndex(), getPnodeString(), isCompleteText());
            executionCondition.collectValues(executionCondition.getValues(), result.getPredicate(getPredicateIndex()), getValueType());
            return executionCondition;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            return "STARTS-WITH\n"
                + super.toString();
        }
    }
    
    static final class EOEndsWith extends EOStringOp implements EOEndsWithIf {
        
        EOEndsWith(QName qName, short valueType, int predicateIndex, String pnodeString, boolean isCompleteText) {
            super(qName, valueType, predicateIndex, pnodeString, isCompleteText);
        }
        
        public ConditionType getConditionType() {
            return ConditionType.ENDS_WITH;
        }
        
        @Override
        public boolean isEOEndsWithIf() {
            return true;
        }
        
        @Override
        public EOEndsWithIf asEOEndsWithIf() {
            return this;
        }
        
        @Override
        ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            // Builds a fresh copy and fills its list from the predicate, leaving this node
            // unchanged.
            EOEndsWith executionCondition = new EOEndsWith(getQName(), getValueType(), getPredicateIndex(), getPnodeString(), isCompleteText());
            executionCondition.collectValues(executionCondition.getValues(), result.getPredicate(getPredicateIndex()), getValueType());
            return executionCondition;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            return "ENDS-WITH\n"
                + super.toString();
        }
    }
    
    static final class EOContains extends EOStringOp implements EOContainsIf {
        
        EOContains(QName qName, short valueType, int predicateIndex, String pnodeString, boolean isCompleteText) {
            super(qName, valueType, predicateIndex, pnodeString, isCompleteText);
        }
        
        public ConditionType getConditionType() {
            return ConditionType.CONTAINS;
        }
        
        @Override
        public boolean isEOContainsIf() {
            return true;
        }
        
        @Override
        public EOContainsIf asEOContainsIf() {
            return this;
        }
        
        @Override
        ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            // Builds a fresh copy and fills its list from the predicate, leaving this node
            // unchanged.
            EOContains executionCondition = new EOContains(getQName(), getValueType(), getPredicateIndex(), getPnodeString(), isCompleteText());
            executionCondition.collectValues(executionCondition.getValues(), result.getPredicate(getPredicateIndex()), getValueType());
            return executionCondition;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            return "CONTAINS\n"
                + super.toString();
        }
    }
    
    /**
     * Range condition on one named node, expressed as two binary comparisons, one for each bound.
     */
    static final class EOBetween extends ExternallyOptimizableCondition implements EOBetweenIf {
        
        private final EOBinaryComparison lowerBoundComparisonAndValueType; 
        private final EOBinaryComparison upperBoundComparisonAndValueType;
        private final QName qName;
        
        EOBetween(QName qName, EOBinaryComparison lowerBoundComparisonAndValueType, EOBinaryComparison upperBoundComparisonAndValueType, String pnodeString) {
            super(pnodeString);
            this.lowerBoundComparisonAndValueType = lowerBoundComparisonAndValueType;
            this.upperBoundComparisonAndValueType = upperBoundComparisonAndValueType;
            this.qName = qName;
        }
        
        public ConditionType getConditionType() {
            return ConditionType.BETWEEN;
        }
        
        public EOBinaryComparisonIf getLowerBoundBinaryComparison() {
            return lowerBoundComparisonAndValueType;
        }
        
        public EOBinaryComparisonIf getUpperBoundBinaryComparison() {
            return upperBoundComparisonAndValueType;
        }
        
        @Override
        public QName getQName() {
            return qName;
        }
        
        @Override
        protected ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            // The lower bound is optimized first. The casts hold because
            // EOBinaryComparison.optimize always returns an EOBinaryComparison. Each bound gets
            // its own filled copy.
            return new EOBetween(qName, (EOBinaryComparison)lowerBoundComparisonAndValueType.optimize(result, index), (EOBinaryComparison)upperBoundComparisonAndValueType.optimize(result, index), getPnodeString());
        }
        
        @Override
        public boolean isEOBetweenIf() {
            return true;
        }
        
        @Override
        public EOBetweenIf asEOBetweenIf() {
            return this;
        }
        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            StringBuilder sb = new StringBuilder();
            // The header is followed by the base "pnodeString: null" line and then each bound's
            // own toString.
            sb.append("BETWEEN:\n")
              .append(super.toString())
              .append("\n")
              .append("lowerBound: ")
              .append(lowerBoundComparisonAndValueType.toString())
              .append("\n")
              .append("upperBound: ")
              .append(upperBoundComparisonAndValueType.toString())
              .append("\n");
            return sb.toString();
        }
    }

    /**
     * One step of a path chain. child is the next step, or null at the end of the chain, and
     * condition is an optional filter on this step.
     */
    static final class EOPathNode extends ExternallyOptimizableCondition implements EOPathNodeIf {
        private final PathStep pathStep;
        private final EOPathNode child;
        private final ExternallyOptimizableCondition condition;
        
        EOPathNode(PathStep.PathNodeType pathNodeType, QName qName, EOPathNode child, ExternallyOptimizableCondition condition, String pnodeString) {
            super(pnodeString);
            // The first constructor builds a new PathStepImpl from the name and type. The second
            // takes an existing PathStep, which lets optimize give the copy the same step object.
            this.pathStep = new PathStepImpl(qName, pathNodeType);
            this.child = child;
            this.condition = condition;
        }
        
        EOPathNode(PathStep pathStep, EOPathNode child, ExternallyOptimizableCondition condition, String pnodeString) {
            super(pnodeString);
            this.pathStep = pathStep;
            this.child = child;
            this.condition = condition;
        }
        
        public ConditionType getConditionType() {
            return ConditionType.PATH;
        }
        
        public EOPathNodeIf getChildNode() {
            return child;
        }
        
        public ExternallyOptimizableConditionIf getCondition() {
            return condition;
        }
        
        public PathStep getPathStep() {
            return pathStep;
        }
        
        @Override
        public EOPathNodeIf asEOPathNodeIf() {
            return this;
        }
        
        @Override
        public boolean isEOPathNodeIf() {
            return true;
        }
        
        @Override
        protected ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            EOPathNode resultChild = null;
            ExternallyOptimizableCondition resultCondition = null;
            // A null child or null condition stays null in the copy. The cast holds because
            // EOPathNode.optimize returns an EOPathNode.
            if(child != null) {
                resultChild = (EOPathNode)child.optimize(result, index);
            }
            if(condition != null) {
                // A nonoptimizable condition throws here, as does any nonoptimizable node deeper
                // in the chain.
                resultCondition = (ExternallyOptimizableCondition)condition.optimize(result, index);
            }
            return new EOPathNode(pathStep, resultChild, resultCondition, getPnodeString());
        }
        
        @Override
        public String getValueString() {
            // Prefers the child, so a chain of steps descends to its last node. Only a node
            // without a child consults its condition, and only a node with neither falls back to
            // "...".
            if(child != null) {
                return child.getValueString();
            }
            if(condition != null) {
                return condition.getValueString();
            }
            return super.getValueString();
        }

        
        @Override
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            // The heading is the path node type name in upper case. The child and condition are
            // then printed recursively through their own toString.
            return new StringBuilder().append(pathStep.getPathNodeType().toString().toUpperCase())
                .append(":\n")
                .append("qName: ")
                .append(pathStep.getQName())
                .append("\n")
                .append("child: [")
                .append(child)
                .append("]\n")
                .append("condition: ")
                .append(condition).toString();
        }
    }
    
    
    /**
     * Positional predicate. predicateValue holds the bound position, and -1 means it has not been
     * bound.
     */
    static final class EOPosition extends ExternallyOptimizableCondition implements EOPositionIf {
        
        private final int predicateIndex;
        private final int predicateValue;
        
        EOPosition(int predicateIndex, String pnodeString) {
            // Starts unbound with -1; optimize may later produce a copy that holds the real
            // position.
            this(predicateIndex, -1, pnodeString);
        }
        
        EOPosition(int predicateIndex, int predicateValue, String pnodeString) {
            super(pnodeString);
            this.predicateIndex = predicateIndex;
            this.predicateValue = predicateValue;
        }
        
        public ConditionType getConditionType() {
            return ExternallyOptimizableConditionIf.ConditionType.POSITION;
        }
        
        public boolean isEOPositionIf() {
            return true;
        }
        
        public EOPositionIf asEOPositionIf() {
            return this;
        }
        
        public int getExecutionPredicateValue() {
            return predicateValue;
        }
        
        @Override
        ExternallyOptimizableCondition optimize(Session result, MinetraIndex index) {
            //Rewrite this condition so that it has the predicate value fetched from the input predicate.
            //If there is no predicate then just return default behaviour.
            if(predicateIndex < 0) {
                // A negative predicateIndex means there is no predicate to read, so the same
                // instance is returned.
                return super.optimize(result, index);
            }
            
            PredicateValue pred = result.getPredicate(predicateIndex);
            int predValue = pred.getPredicateValue();
            //If the predicate value is less than 1 then also return default behaviour.
            if(predValue < 1) {
                // Positions below 1 are not bound; the same instance comes back with its
                // predicateValue unchanged. For example, a value of 0 returns this, while a value
                // of 3 yields a new EOPosition holding 3.
                return super.optimize(result, index);
            }
            EOPosition executionCondition = new EOPosition(predicateIndex, predValue, getPnodeString());
            return executionCondition;
        }
        
        public String toString() {
            if(getPnodeString() != null) {
                return getPnodeString();
            }
            
            // In this branch the base text is "pnodeString: null", giving "POSITION:\npnodeString:
            // null".
            return "POSITION:\n" + super.toString();
        }
    }
}
