package com.minetra.lucene.interfaces;

import com.minetra.index.interfaces.PathStep;
import com.minetra.xquery.fts.search.Query;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Interface for externally optimizable condition trees.
 */
public interface ExternallyOptimizableConditionIf extends Serializable {

	/**
	 * Returns the type of this condition tree. The more specific types correspond to the subinterfaces of this
	 * interface, which can be checked with the is...If methods and obtained with the as...If methods below.
	 * 
	 * @return	the type of this condition tree
	 */
	public ConditionType getConditionType();
	
	/**
     * Returns whether the condition represented by this object is optimizable.
     * 
     * @return	whether the condition represented by this object is optimizable
     */
    public boolean isOptimizable();
    
    /**
     * Returns QName of node to which condition applies.
     * 
     * @return	QName of node to which condition applies
     */
    public QName getQName();
    
    /**
     * Returns whether this condition is an EOValueTypedConditionIf.
     * 
     * @return	whether this condition is an EOValueTypedConditionIf
     */
    public boolean isEOValueTypedConditionIf();
    
    /**
     * Returns whether this condition is an EOBinaryComparisonIf.
     * 
     * @return	whether this condition is an EOBinaryComparisonIf
     */
    public boolean isEOBinaryComparisonIf();
    
    /**
     * Returns whether this condition is an EOBetweenIf.
     * 
     * @return	whether this condition is an EOBetweenIf
     */
    public boolean isEOBetweenIf();
    
    /**
     * Returns whether this condition is an EOExistsIf.
     * 
     * @return	whether this condition is an EOExistsIf
     */
    public boolean isEOExistsIf();

    /**
     * Returns whether this condition is an EOFtcontainsIf.
     * 
     * @return	whether this condition is an EOFtcontainsIf
     */
    public boolean isEOFtcontainsIf();
    
    /**
     * Returns whether this condition is an EOStartsWithIf.
     * 
     * @return	whether this condition is an EOStartsWithIf
     */
    public boolean isEOStartsWithIf();
    
    /**
     * Returns whether this condition is an EOEndsWithIf.
     * 
     * @return	whether this condition is an EOEndsWithIf
     */
    public boolean isEOEndsWithIf();
    
    /**
     * Returns whether this condition is an EOContainsIf.
     * 
     * @return	whether this condition is an EOContainsIf
     */
    public boolean isEOContainsIf();
    
    /**
     * Returns whether this condition is an EOLogicalConditionIf.
     * 
     * @return	whether this condition is an EOLogicalConditionIf
     */
    public boolean isEOLogicalConditionIf();
    
    /**
     * Returns whether this condition is an EOAndIf.
     * 
     * @return	whether this condition is an EOAndIf
     */
    public boolean isEOAndIf();

    /**
     * Returns whether this condition is an EOOrIf.
     * 
     * @return	whether this condition is an EOOrIf
     */
    public boolean isEOOrIf();

    /**
     * Returns whether this condition is an EONotIf.
     * 
     * @return	whether this condition is an EONotIf
     */
    public boolean isEONotIf();
    
    /**
     * Returns whether this condition is an EOPathNodeIf.
     * 
     * @return	whether this condition is an EOPathNodeIf
     */
    public boolean isEOPathNodeIf();
    
    /**
     * Returns whether this condition is an EOPositionIf.
     * 
     * @return	whether this condition is an EOPositionIf
     */
    public boolean isEOPositionIf();

    /**
     * Methods for casting the condition represented by this object to be of a more specific subinterface of
     * ExternallyOptimizableConditionIf.
     * 
     * @return the more specific subinterface instance of the condition represented by this object
     */
    public EOValueTypedConditionIf asEOValueTypedConditionIf();
    
    /**
     * Each as...If method should be paired with its is...If check; what a non-matching condition
     * returns is left to the implementation.
     */
    public EOBinaryComparisonIf asEOBinaryComparisonIf();
    
    public EOBetweenIf asEOBetweenIf();
    
    public EOExistsIf asEOExistsIf();

    public EOFtcontainsIf asEOFtcontainsIf();
    
    public EOStartsWithIf asEOStartsWithIf();
    
    public EOEndsWithIf asEOEndsWithIf();
    
    public EOContainsIf asEOContainsIf();
    
    public EOLogicalConditionIf asEOLogicalConditionIf();
    
    public EOAndIf asEOAndIf();
    
    public EOOrIf asEOOrIf();
    
    public EONotIf asEONotIf();
    
    public EOPathNodeIf asEOPathNodeIf();
    
    public EOPositionIf asEOPositionIf();
    
    /**
     * Returns the string representation of the pattern of nodes of this condition tree.
     * 
     * @return	string representation of node pattern
     */
    public String getPnodeString();

    /**
     * Condition tree that compares against typed values.
     */
    public static interface EOValueTypedConditionIf extends ExternallyOptimizableConditionIf {
        
        /**
         * Returns the value type of the values in this condition tree.
         * 
         * @return	value type of the values in this condition tree
         */
        public short getValueType();
        
        /**
         * Returns the execution values of this condition tree.
         * 
         * @return	list of execution values
         */
        public List<Object> getExecutionValues();

        /**
         * Returns whether this condition checks for a complete text.
         * 
         * @return	whether a complete text is checked
         */
        public boolean isCompleteText();
    }

    /**
     * Condition tree for a binary comparison.
     */
    public static interface EOBinaryComparisonIf extends EOValueTypedConditionIf {

        /**
         * Returns the comparison operator type of this binary comparison.
         * 
         * @return	binary comparison type of this binary comparison object
         */
        public BinaryComparisonType getComparisonType();
    }

    /**
     * Condition tree for a comparison between a node and a range of values, defined by a binary comparison
     * for the lower boundary and a binary comparison for the upper boundary.
     */
    public static interface EOBetweenIf extends ExternallyOptimizableConditionIf {

        /**
         * Returns the corresponding lower bound binary comparison of this between condition.
         * 
         * @return	lower bound binary comparison of this between condition
         */
        public EOBinaryComparisonIf getLowerBoundBinaryComparison();
        
        /**
         * Returns the corresponding upper bound binary comparison of this between condition.
         * 
         * @return	upper bound binary comparison of this between condition
         */
        public EOBinaryComparisonIf getUpperBoundBinaryComparison();
    }

    /**
     * Condition tree for an exists check.
     */
    public static interface EOExistsIf extends ExternallyOptimizableConditionIf {
    }

    /**
     * Condition tree for a Full Text search by using a Query implementation.   
     */
    public static interface EOFtcontainsIf extends ExternallyOptimizableConditionIf {

        /**
         * Returns Query implementation of this ftcontains condition.
         * 
         * @return	Query implementation of this ftcontains condition
         */
        public Query getMinetraFullTextQueryIf();
        
        /**
         * Returns whether this condition checks for a complete text.
         * 
         * @return	whether a complete text is checked
         */
        public boolean isCompleteText();
    }

    /**
     * Superinterface for a condition tree for string operations starts-with, ends-with, and contains.
     */
    public static interface EOStringOpIf extends EOValueTypedConditionIf {
    }

    /**
     * Condition tree for a starts-with method.
     */
    public static interface EOStartsWithIf extends EOStringOpIf {
    }

    /**
     * Condition tree for an ends-with method.
     */
    public static interface EOEndsWithIf extends EOStringOpIf {
    }

    /**
     * Condition tree for a contains method.
     */
    public static interface EOContainsIf extends EOStringOpIf {
    }

    /**
     * Superinterface for the binary logical operations and and or.
     */
    public static interface EOLogicalConditionIf extends ExternallyOptimizableConditionIf {

        /**
         * Returns the left child of this logical condition.
         * 
         * @return	left child of this logical condition
         */
        public ExternallyOptimizableConditionIf getLeftChild();

        /**
         * Returns the right child of this logical condition.
         * 
         * @return	right child of this logical condition
         */
        public ExternallyOptimizableConditionIf getRightChild();

        /**
         * Returns QName of node to which condition applies.
         * 
         * @return	QName of node to which condition applies
         */
        public QName getQName();
    }

    /**
     * Condition tree for a logical and operation.
     */
    public static interface EOAndIf extends EOLogicalConditionIf {
    }

    /**
     * Condition tree for a logical or operation.
     */
    public static interface EOOrIf extends EOLogicalConditionIf {
    }

    /**
     * Condition tree for a logical not operation.
     */
    public static interface EONotIf extends ExternallyOptimizableConditionIf {
        
        /**
         * Returns the condition that this not operation negates.
         */
        public ExternallyOptimizableConditionIf getNegatedCondition();
    }

    /**
     * Condition tree for a step in a path, with an optional child node and condition.
     */
    public static interface EOPathNodeIf extends ExternallyOptimizableConditionIf {
        
        /*
         * Returns the PathStep object represented by this node.
         * 
         * @return	Step to represent by this node
         */
    	public PathStep getPathStep();
        
        /**
         * Returns the child node of this node.
         * 
         * @return	child node
         */
        public EOPathNodeIf getChildNode();
        
        /*
         * Returns the QName of this node.
         * 
         * @return	QName of node to which condition applies   
         */
        @Override
        public QName getQName();
        
        /**
         * Returns the condition of this node.
         * 
         * @return	condition of this node
         */
        public ExternallyOptimizableConditionIf getCondition();
    }

    /**
     * Condition tree for checking the position.
     */
    public static interface EOPositionIf extends ExternallyOptimizableConditionIf {

        /**
         * Returns the position value of this EOPositionIf.
         * 
         * @return	position value of this EOPositionIf
         */
        public int getExecutionPredicateValue();
    }

    /**
     * Type of the given condition tree.
     */
    public enum ConditionType {
        /**
         * Each constant overrides toString with a fixed lowercase label, so renaming a constant
         * does not change what it prints; PATH prints "path".
         */
        PATH {
            public String toString() {
                return "path";
            }
        },
        BINARY_COMPARISON {
            public String toString() {
                return "binary comparison";
            }
        },
        BETWEEN {
            public String toString() {
                return "between";
            }
        },
        EXISTS {
            public String toString() {
                return "exists";
            }
        },
        FTCONTAINS {
    		public String toString() {
    			return "ftcontains";
    		}
    	},
        /**
         * Hyphenated label: STARTS_WITH prints "starts-with", not the constant name.
         */
        STARTS_WITH {
            public String toString() {
                return "starts-with";
            }
        },
        ENDS_WITH {
            public String toString() {
                return "ends-with";
            }
        },
        CONTAINS {
            public String toString() {
                return "contains";
            }
        },
        
        /**
         * and
         */
        AND {
            public String toString() {
                return "and";
            }
        },
        
        /**
         * or
         */
        OR {
            public String toString() {
                return "or";
            }
        },
        
        NOT {
            public String toString() {
                return "not";
            }
        },
        POSITION {
            public String toString() {
                return "position";
            }
        },
        
        /**
         * nonoptimizable condition.
         */
        NONOPTIMIZABLE {
            public String toString() {
                return "nonoptimizable";
            }
        }
    };

    /**
     * Enum for types of binary comparison, both general and value comparison.
     */
    public enum BinaryComparisonType {
        /**
         * Symbol forms (=, <, <=, >, >=, !=) are general comparisons and report
         * isExistentialComparison true, because XQuery general comparisons hold if any item pair
         * matches. The word forms (eq, lt, le, gt, ge, ne) are value comparisons and report false.
         * Apart from that flag, each pair behaves the same.
         */
        EQ("=") {
            // Only the sign of a three-way comparison result is inspected, so any compareTo-style
            // value works: EQ.compare(0) is true, EQ.compare(-5) false.
            public boolean compare(int comparison) {
                return comparison == 0;
            }
            public boolean isEquality() {
                return true;
            }
            public boolean isExistentialComparison() {
                return true;
            }
        },
        /**
         * Value comparison counterpart of EQ: same compare and isEquality, but not existential.
         */
        EQ1("eq") {
            public boolean compare(int comparison) {
                return comparison == 0;
            }
            public boolean isEquality() {
                return true;
            }
            public boolean isExistentialComparison() {
                return false;
            }
        },
        LT("<") {
            // LT.compare(-1) is true, LT.compare(0) false; LE.compare(0) would be true.
            public boolean compare(int comparison) {
                return comparison < 0;
            }
            public boolean isEquality() {
                return false;
            }
            public boolean isExistentialComparison() {
                return true;
            }
        },
        LT1("lt") {
            public boolean compare(int comparison) {
                return comparison < 0;
            }
            public boolean isEquality() {
                return false;
            }
            public boolean isExistentialComparison() {
                return false;
            }
        },
        LE("<=") {
            public boolean compare(int comparison) {
                return comparison <= 0;
            }
            public boolean isEquality() {
                return false;
            }
            public boolean isExistentialComparison() {
                return true;
            }
        },
        LE1("le") {
            public boolean compare(int comparison) {
                return comparison <= 0;
            }
            public boolean isEquality() {
                return false;
            }
            public boolean isExistentialComparison() {
                return false;
            }
        },
        GT(">") {
            public boolean compare(int comparison) {
                return comparison > 0;
            }
            public boolean isEquality() {
                return false;
            }
            public boolean isExistentialComparison() {
                return true;
            }
        },
        GT1("gt") {
            public boolean compare(int comparison) {
                return comparison > 0;
            }
            public boolean isEquality() {
                return false;
            }
            public boolean isExistentialComparison() {
                return false;
            }
        },
        GE(">=") {
            public boolean compare(int comparison) {
                return comparison >= 0;
            }
            public boolean isEquality() {
                return false;
            }
            public boolean isExistentialComparison() {
                return true;
            }
        },
        GE1("ge") {
            public boolean compare(int comparison) {
                return comparison >= 0;
            }
            public boolean isEquality() {
                return false;
            }
            public boolean isExistentialComparison() {
                return false;
            }
        },
        /**
         * Not-equal counts as an equality operator here: isEquality is true for NE and NE1 as well
         * as EQ and EQ1, and false for all ordering operators.
         */
        NE("!=") {
            public boolean compare(int comparison) {
                return comparison != 0;
            }
            public boolean isEquality() {
                return true;
            }
            public boolean isExistentialComparison() {
                return true;
            }
        },
        NE1("ne") {
            public boolean compare(int comparison) {
                return comparison != 0;
            }
            public boolean isEquality() {
                return true;
            }
            public boolean isExistentialComparison() {
                return false;
            }
        };

        /**
         * The operator text as written in a query, returned by toString; LE prints "<=" and LE1
         * prints "le".
         */
        private final String label;

        BinaryComparisonType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }

        /**
         * Receives the sign-carrying result of a three-way comparison and reports whether this
         * operator is satisfied by it.
         */
        public abstract boolean compare(int comparison);
        /**
         * True exactly for the symbol (general comparison) forms.
         */
        public abstract boolean isExistentialComparison();
        /**
         * True for the EQ and NE families, false for LT, LE, GT, GE and their word forms.
         */
        public abstract boolean isEquality();
    };
}
