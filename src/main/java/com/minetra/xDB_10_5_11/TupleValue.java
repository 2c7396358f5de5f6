/*
 * Carries one tuple of variable bindings, each a ContextSequence, as an atomic value, with
 * optional order keys attached later through setOrderKeys. Asking for its data model type or node
 * type throws an internal exception. supportsComparison always answers false, so the tuple is
 * never offered for typed comparison. toString renders the bindings, and the keys once they are
 * set, for debugging.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.context.ContextSequence;

/** 
 * Represents a Tuple as an AtomicXQueryValue. 
 */
public final class TupleValue extends AtomicValue2 {

    private final ContextSequence[] bindings;

    /**
     * Null until setOrderKeys is called; while null, toString leaves out the keys section.
     */
    private XQueryValue[] orderKeys;

    public TupleValue(ContextSequence[] bindings) {
        this.bindings = bindings;
    }

    public ContextSequence[] getBindings() {
        return bindings;
    }

    @Override
    public short getDataModelType() {
        throw new MinetraXQueryInternalException("XQueryValueTuple does not have a data model type");
    }

    @Override
    public short getNodeType() {
        throw new MinetraXQueryInternalException("XQueryValueTuple is not a node");
    }

    @Override
    public String getXQueryTypeName() {
        return "minetra:valueTuple";
    }

    public void setOrderKeys(XQueryValue[] orderKeys) {
        this.orderKeys = orderKeys;
    }

    public XQueryValue[] getOrderKeys() {
        return orderKeys;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (ContextSequence binding : bindings) {
            // Only the first item of each binding is printed, with ".." added when a second item
            // exists; bindings (a, x) and (b) print as "{a..,b,}".
            sb.append(binding.itemAt(0));
            if (binding.itemAt(1) != null) {
                sb.append("..");
            }
            sb.append(",");
        }
        sb.append('}');
        if (orderKeys != null) {
            sb.append(" keys {");
            for (XQueryValue key : orderKeys) {
                sb.append(key);
                sb.append(' ');
            }
            sb.append('}');
        }
        return sb.toString();
    }

    @Override
    public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType operator, short type) {
    	return false;
    }
    
	@Override
	public int hashCode() {
		// Every tuple returns the same constant, so all tuples fall into one hash bucket.
		return 1234;
	}
}
