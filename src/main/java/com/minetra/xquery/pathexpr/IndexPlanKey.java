/*
 * Keys a cached index plan by the path expression, the top value and the value types of the
 * predicates, so the same plan is reused when only the predicate values differ. Equality and the
 * hash code use exactly these three parts, and the debug element rides along outside them.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Arrays;

import org.w3c.dom.Element;

public class IndexPlanKey {

    private final PathExpr2 pathExpr;
    private final MinetraLibraryChildIf topValue;
    /**
     * One entry per predicate, in array order, so the order of the predicates is part of the key.
     */
    private final short[] valueTypes;
    /**
     * This field is left out of hashCode and equals, so setting it after the key is stored in a
     * hash map does not change where the key is found.
     */
    private Element optimizerDebugElement;
    
    /**
     * A plan is dependent on the value types of the predicates.
     * The actual values are ignored.
     * @param pathExpr the path expression
     * @param topValue the top value
     * @param preds the predicates whose value types are part of the key
     */
    public IndexPlanKey(PathExpr2 pathExpr, MinetraLibraryChildIf topValue, PredicateHolder[] preds) {
        this.pathExpr = pathExpr;
        this.topValue = topValue;
        // With an empty preds array the key holds a zero-length array, which Arrays.equals treats
        // as equal to any other zero-length array.
        valueTypes = new short[preds.length];
        for (int i = 0; i < valueTypes.length; i++)
            valueTypes[i] = preds[i].getValueType();
    }
    
    public void setOptimizerDebugElement(Element optimizerDebugElement) {
        this.optimizerDebugElement = optimizerDebugElement;
    }
    
    public Element getOptimizerDebugElement() {
        return optimizerDebugElement;
    }

    @Override
    public int hashCode() {
       final int prime = 31;
       int result = 1;
       result = prime * result + pathExpr.hashCode();
       result = prime * result + Arrays.hashCode(valueTypes);
       result = prime * result + topValue.hashCode();
       return result;
    }

    @Override
    public boolean equals(Object obj) {
       if (this == obj)
       return true;
       if (obj == null)
       return false;
       if (getClass() != obj.getClass())
       return false;
       IndexPlanKey other = (IndexPlanKey)obj;
       // The path expression is compared by identity, the same test isForPathExpr uses.
       if (pathExpr != other.pathExpr)
       return false;
       if (!Arrays.equals(valueTypes, other.valueTypes))
       return false;
       if (!topValue.equals(other.topValue))
       return false;
       return true;
    }

    public boolean isForPathExpr(PathExpr2 expr) {
        return pathExpr == expr;
    }

    public MinetraLibraryChildIf getTopValue() {
        return topValue;
    }
}
