package com.minetra.xDB_10_5_11;

import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;

import org.w3c.dom.TypeInfo;

public abstract class GregorianValue extends AbstractDateTime {

    public GregorianValue() {
    }

    public GregorianValue(TypeInfo InXQueryType) {
        super(InXQueryType);
    }

    @Override
    public boolean supportsComparison(ExternallyOptimizableConditionIf.BinaryComparisonType op, short nodeType) {
        switch (nodeType) {
            case 340:
            case 341:
            case 342:
            case 343:
            case 344:
                return op.isEquality();
            default:
                return false;
        }
    }

}
