/*
 * Describes one declared XQuery function: its name, argument names and flags fixed at
 * construction, plus the body, signature, result type, annotations and variable layout filled in
 * later through setters. Two definitions are equal when name and arity match, which lets a
 * hash-based collection hold one entry per name/arity pair. As a PlanVisitable it reports name,
 * arity and argument names as attributes and its body as the only child.
 */
package com.minetra.xquery.context;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.xquery.PlanVisitable;
import com.minetra.xquery.PlanVisitor;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class XQueryFunctionDefinition implements PlanVisitable {

    final private XQueryStackTraceElement info;
    final private QName qname;
    final private int argCount;
    final private boolean updating;

    private XQueryExpr body;

    private Map<QName, List<XQueryExpr>> annotations;

    /**
     * Zero until setVarCount assigns it after construction.
     */
    private int varCount;

    private SequenceType[] signature;
    private SequenceType resultType;
    private final boolean external;
    private final boolean imported;
    private final LinkedHashSet<QName> argNames;
    private boolean nonDeterministic;
    private final boolean privateDef;
    private final boolean inlineDef;
    /**
     * Stays null until setVarAddresses supplies it; the constructor sets null explicitly.
     */
    private int[] varAddresses;

    public XQueryFunctionDefinition(XQueryStackTraceElement info, QName name, LinkedHashSet<QName> args, boolean updating, boolean external, boolean imported, boolean privateFunctionDef, 
            boolean inlineFunction) {
        this.info=info;
        this.qname=name;
        this.argNames=args;
        // Arity is captured once from the set's size; the set is kept by reference, and argCount
        // does not follow later changes to it.
        this.argCount=args.size();
        this.updating = updating;
        this.external=external;
        this.imported = imported;
        this.privateDef = privateFunctionDef;
        this.inlineDef = inlineFunction;
        varAddresses = null;
    }

    public QName getName(){
        return qname;
    }

    public LinkedHashSet<QName> getArgNames(){
        return argNames;
    }

    public int getArgCount(){
        return argCount;
    }

    public int getLine() {
        return info.getLineNumber();
    }

    public XQueryExpr getBody() {
        return body;
    }

    public Map<QName, List<XQueryExpr>> getAnnotations(){
        return annotations;
    }

    public int getVarCount() {
        return varCount;
    }

    public void setVarCount(int numVars) {
        varCount = numVars;
    }

    public SequenceType[] getSignature(){
        return signature;
    }

    public int[] getVarAddresses() {
        return varAddresses;
    }

    public void setVarAddresses(int[] varAddresses) {
        this.varAddresses = varAddresses;
    }

    public void setSignature(SequenceType[] signature) {
        this.signature = signature;
    }

    public SequenceType getResultType() {
        return resultType;
    }

    public void setResultType(SequenceType resultType) {
        this.resultType = resultType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof XQueryFunctionDefinition) {
            XQueryFunctionDefinition other = (XQueryFunctionDefinition) obj;
            // Body, flags and signature are ignored, so two definitions of f taking one argument
            // are equal even if only one is external.
            return (other.argCount == this.argCount && other.qname.equals(this.qname));
        }
        else return false;
    }

    @Override
    public int hashCode() {
    	// Uses the same two fields as equals, so equal definitions hash alike; f/1 and f/2 differ
    	// by one in hash code.
    	return this.qname.hashCode()+this.argCount;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isExternal(){
        return external;
    }

    public boolean isPrivate() {
        return privateDef;
    }

    public boolean isInlineDef() {
        return inlineDef;
    }

    public void setBody(XQueryExpr expression) {
        this.body=expression;
    }

    public void setAnnotations(Map<QName, List<XQueryExpr>> annotations){
        this.annotations = annotations;
    }

    public XQueryStackTraceElement getStackTraceElement() {
    	return this.info;
    }

    public boolean isImported() {
    	return imported;
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        visitor.setAttribute("qname", qname);
        visitor.setAttribute("nargs", argCount);
        // argNames is reported as the set itself, in insertion order since it is a LinkedHashSet.
        visitor.setAttribute("args", argNames);
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        // Only the body is visited; the signature, result type and annotations are not walked.
        visitor.visit(body);
    }

    @Override
    public String getElementName() {
        return "function-definition";
    }
    
    @Override
    public String toString() {
        // Produces name/arity, such as the QName's usual text followed by /2 for a two-argument
        // function.
        return qname+"/"+argCount;
    }

	public boolean isNonDeterministic() {
		return nonDeterministic;
	}

	/**
	 * The mark is one-way; nothing resets the flag.
	 */
	public void setNonDeterministic() {
		this.nonDeterministic = true;
	}
}
