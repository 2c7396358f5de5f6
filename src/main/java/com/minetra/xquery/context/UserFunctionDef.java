/*
 * Describes one user-declared or inline XQuery function: its name, ordered argument names and
 * declaration flags, plus compile-time data set later through setters (body expression, variable
 * count, argument addresses, signature and result type). Identity is name plus arity, used alike
 * by equals, hashCode and toString. The plan visitor sees the name, arity and argument names as
 * attributes and the body as the only child.
 */
package com.minetra.xquery.context;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;

import java.util.LinkedHashSet;

import javax.xml.namespace.QName;

public class UserFunctionDef implements PlanVisitable
{
    private final XQueryStackTraceElement info;

    private final QName qname;

    private final int nargs;

    private final boolean updating;

    private XQueryExpr expr;

    private int numVars;

    private SequenceType[] signature;

    private SequenceType resultType;

    private final boolean external;

    private final boolean imported;

    /**
     * Ordered set, so nargs counts distinct names and keeps declaration order.
     */
    private final LinkedHashSet<QName> argNames;

    // Function is deterministic until marked otherwise
    private boolean nonDeterministic;

    private final boolean privateFunctionDef;

    private final boolean inlineFunction;

    /**
     * The addresses of the arguments to the function; null if not yet determined.
     */
    private int[] varAddresses;

    public UserFunctionDef(XQueryStackTraceElement info, QName name, LinkedHashSet<QName> argNames,
            boolean updating, boolean external, boolean imported, boolean privateFunctionDef,
            boolean inlineFunction)
    {
        this.info = info;
        this.qname = name;
        this.argNames = argNames;
        // Fixed at construction; later changes to the set do not update it.
        this.nargs = argNames.size();
        this.updating = updating;
        this.external = external;
        this.imported = imported;
        this.privateFunctionDef = privateFunctionDef;
        this.inlineFunction = inlineFunction;
        this.varAddresses = null;
    }

    public QName getName()
    {
        return qname;
    }

    public LinkedHashSet<QName> getArgNames()
    {
        return argNames;
    }

    public int getNargs()
    {
        return nargs;
    }

    public int getLine()
    {
        return info.getLineNumber();
    }

    public XQueryExpr getExpression()
    {
        return expr;
    }

    public int getNumVars()
    {
        return numVars;
    }

    public void setNumVars(int numVars)
    {
        this.numVars = numVars;
    }

    public SequenceType[] getSignature()
    {
        return signature;
    }

    public int[] getVarAddresses()
    {
        return varAddresses;
    }

    public void setVarAddresses(int[] varAddresses)
    {
        this.varAddresses = varAddresses;
    }

    public void setSignature(SequenceType[] signature)
    {
        this.signature = signature;
    }

    public SequenceType getResultType()
    {
        return resultType;
    }

    public void setResultType(SequenceType resultType)
    {
        this.resultType = resultType;
    }

    /**
     * Definitions with the same QName and argument count are equal whatever their body or flags; f
     * with 2 arguments and f with 3 differ.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof UserFunctionDef)
        {
            UserFunctionDef other = (UserFunctionDef) obj;
            return other.nargs == nargs && other.qname.equals(qname);
        }
        return false;
    }

    public int hashCode()
    {
        // Uses the same two fields as equals, so equal definitions hash alike.
        return qname.hashCode() + nargs;
    }

    public boolean isUpdating()
    {
        return updating;
    }

    public boolean isExternal()
    {
        return external;
    }

    public boolean isPrivate()
    {
        return privateFunctionDef;
    }

    public boolean isInlineFunction()
    {
        return inlineFunction;
    }

    public void setExpression(XQueryExpr expression)
    {
        expr = expression;
    }

    public XQueryStackTraceElement getExprInfo()
    {
        return info;
    }

    public boolean isImported()
    {
        return imported;
    }

    public void visitAttributes(PlanVisitor.AttributeSink visitor)
    {
        visitor.setAttribute("qname", qname);
        visitor.setAttribute("nargs", nargs);
        visitor.setAttribute("args", argNames);
    }

    public void visitChildren(PlanVisitor visitor)
    {
        // Visits the body, which is null until setExpression has run.
        visitor.visit(expr);
    }

    public String getElementName()
    {
        return "function-definition";
    }

    @Override
    public String toString()
    {
        // Prints name/arity: a QName f with no namespace and two arguments gives f/2.
        return qname + "/" + nargs;
    }

    public boolean isNonDeterministic()
    {
        return nonDeterministic;
    }

    /**
     * One-way: nothing clears the flag once set.
     */
    public void setNonDeterministic()
    {
        nonDeterministic = true;
    }
}
