package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.List;
import java.util.Map;

/**
 * Applies the function that an expression yields to a list of arguments.
 *
 */
class FunctionApplication extends MultiChildExpr {
    /**
     * The function expression is kept apart from the argument children, so its parent link is set
     * here.
     */
    private AstNode funCall; // Expression that yields the function to apply
    private final boolean partialApplication;

    /**
     * Construct a function application ast node.
     *
     * @param token              the token this node was created from
     * @param settings           the settings of the parser
     * @param funCall            the expression that results in the function value
     * @param args               the arguments to this function application
     * @param partialApplication whether or not this expression is a partial function application
     */
    FunctionApplication(XQToken token, Settings.OptionNode settings,
                        AstNode funCall, List<AstNode> args,
                        boolean partialApplication) {
        super(token, settings, args);
        setFunctionReference(funCall);
        this.partialApplication = partialApplication;
    }


    AstNode getFunctionReference() {
        return funCall;
    }

    /**
     * A null function expression is stored as it is, and no parent link is set.
     */
    void setFunctionReference(AstNode funCall) {
        this.funCall = funCall;
        if (funCall != null) {
            this.funCall.setParent(this);
        }
    }

    boolean isPartialApplication() {
        return partialApplication;
    }

    @Override
    public <R, D> R accept(ExprVisitor<R, D> visitor, D data) {
        return visitor.visit(this, data);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof FunctionApplication) {
            // The function expressions are compared by identity, so two separate but identical
            // function expressions are not equivalent. partialApplication is not compared.
            return ((FunctionApplication) other).funCall == funCall && super.isEquivalent(other, equivalentVars);
        } else {
            return false;
        }
    }

    @Override
    SequenceType getResultType() {
        // The result is item()*, whatever function is applied.
        return SequenceType.ITEM_STAR;
    }
}
