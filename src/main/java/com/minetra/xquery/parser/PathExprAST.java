/*
 * An AST node for a path expression: a root expression followed by an ordered list of steps and
 * predicates. Setters and mutators set each child's parent to this node. The result type is taken
 * from the last non-predicate step, and matching compares the root and the steps structurally.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Part of the AST: a path expression, consisting of a root expression followed by steps.
 * 
 */
class PathExprAST extends XQueryAST
{
    private XQueryAST root;
    private List<PathPartAST> steps;// node steps and predicates, in path order
    /**
     * Set only through setOrderInfos; null until then.
     */
    private List<PathOrderInfo> orderInfos;

    PathExprAST(XQToken token, Settings.OptionNode setting, XQueryAST root, List<PathPartAST> steps)
    {
        super(token, setting);
        setRoot(root);
        setSteps(steps);
    }
    
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data)
    {
        return visitor.visitPathExpr(this, data);
    }

    List<PathOrderInfo> getOrderInfos()
    {
        return orderInfos;
    }

    void setOrderInfos(List<PathOrderInfo> orderInfos)
    {
        this.orderInfos = orderInfos;
    }
    
    void setRoot(XQueryAST root)
    {
        this.root = root;
        // A null root throws here, because the parent is set on it.
        root.setParent(this);
    }

    XQueryAST getRoot()
    {
        return root;
    }

    void setSteps(List<PathPartAST> steps)
    {
        this.steps = steps;
        setParents(steps);
    }
    
    List<PathPartAST> getSteps()
    {
        // A read-only view; changes must go through addStep, insertSteps or removeStep, which keep
        // the parent links.
        return Collections.unmodifiableList(steps);
    }

    void addStep(PathPartAST part)
    {
        // Appends to the list given to setSteps, so that list must be mutable.
        steps.add(part);
        part.setParent(this);
    }

    void insertSteps(int i, List<PathPartAST> list)
    {
        steps.addAll(i, list);
        for (PathPartAST step : list)
        {
            step.setParent(this);
        }
    }

    @Override
    boolean replaceChild(XQueryAST oldChild, XQueryAST newChild)
    {
        if (root == oldChild)
        {
            setRoot(newChild);
            return true;
        }
        if (replace(steps, oldChild, newChild))
        {
            return true;
        }
        return false;
    }

    @Override
    SequenceType getResultType()
    {
        // Scans from the end and skips trailing predicates; for [step a, predicate] it uses a's
        // node test. Without any non-predicate step, the root's type is used with empty allowed.
        for (int i = steps.size() - 1; i >= 0; i--)
        {
            PathPartAST part = steps.get(i);
            if (!part.isPredicate())
            {
                PathStepAST step = (PathStepAST) part;
                return step.getNodeTest().withCardinality((short) 1);
            }
        }
        return root.getResultType().withEmptyAllowed(true);
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars)
    {
        if (other instanceof PathExprAST)
        {
            PathExprAST o = (PathExprAST) other;
            return root.matches(o.root, equivalentVars) && listsMatch(steps, o.steps, equivalentVars);
        }
        return false;
    }

    /**
     * Compares by identity and removes every occurrence; the parent link of the removed step is
     * left unchanged.
     */
    void removeStep(PathPartAST step)
    {
        Iterator<PathPartAST> it = steps.iterator();
        while (it.hasNext())
        {
            if (it.next() == step)
            {
                it.remove();
            }
        }
    }
}
