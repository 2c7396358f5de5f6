package com.minetra.xquery.parser;

import com.google.common.collect.Sets;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.parser.Settings.OptionNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * <p>Abstract syntax tree node for XQuery compilation</p>
 *
 */
public abstract class AstNode
{
    OptionNode settings;
    
    private final XQToken token;
    /**
     * Null for the root and for nodes not yet adopted; it is set by adoptChildren and
     * replaceChild.
     */
    private AstNode parent;

    AstNode(XQToken payload, OptionNode settings)
    {
        token = payload;
        this.settings = settings;
    }

    void setParent(AstNode parent)
    {
        this.parent = parent;
    }

    /**
     * Get the OptionNode for this AstNode
     * 
     * @return {@link OptionNode} settings for this AstNode
     */
    public OptionNode getSettings()
    {
        return settings;
    }

    /**
     * Get the {@link XQToken}.
     * 
     * @return {@link XQToken} associated with this AstNode
     */
    public XQToken getToken()
    {
        return token;
    }

    /**
     * Get the token type of this {@link AstNode}.
     * 
     * @return int token type for this {@link AstNode}
     */
    public int getType()
    {
        // The token must be non-null; getType, toString and exprInfo all read it.
        return token.getType();
    }

    AstNode getParent()
    {
        return parent;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Object.toString gives the class name and identity hash, so the result looks like
        // "TypeName<pkg.Class@1b6d3586>".
        String content = super.toString();
        // The type indexes tokenNames directly; unlike QueryCompiler.tokenName, there is no case
        // for -1.
        String type = XQueryTokenNames.tokenNames[getType()];
        return type + '<' + content + '>';
    }
    
    /**
     * Get the set of variables declared by this expression.
     * 
     * @return {@link Set} of {@link Variable} declared by this expression
     */
    Set<Variable> getBoundVars()
    {
        return Collections.emptySet();
    }

    ExprInfo exprInfo()
    {
        XQToken xqToken = getToken();
        return new ExprInfo(xqToken.filename, this);
    }

    ExprInfo exprInfoFor(QName functionQName)
    {
        XQToken xqToken = getToken();
        return new ExprInfo(xqToken.filename, this, functionQName);
    }

    /**
     * Entry point for implementing the visitor pattern. This visitor pattern is for when the
     * visitation does require a return value and a parameter to be passed to each visit function.
     * 
     * @param visitor {@link ExprVisitor}
     * @param parameter D Generic type
     * @return R generic return type for the specified visitor
     */
    public abstract <R, D> R accept(ExprVisitor<R, D> visitor, D parameter);

    /**
     * Get the set of {@link Variable} used by this expression and its children. See {@link VariableUtils}.
     * 
     * @return {@link Variable} used by this expression and its children.
     */
    public Set<Variable> getVariables()
    {
        HashSet<Variable> variables = Sets.newHashSet();
        VariableSets.collectVariables(this, variables);
        return variables;
    }
    
    /**
     * Check whether the given Variables are used by this expression and its children
     * 
     * @param vars {@link Set} of {@link Variable} to examine
     * @return true if any of the specified variables is used in this expression
     */
    public boolean refersTo(Set<Variable> vars)
    {
        return VariableSets.usesAny(this, vars);
    }
    
    /**
     * Replace all occurrences of a variable (in its map key) with another Variable (map value).
     * 
     * @param vars {@link Map} of {@link Variable} keys and {@link Variable} values;
     */
    public void renameVars(Map<Variable, Variable> vars)
    {
        VariableSets.remapVariables(this, vars);
    }

    /**
     * Does this expression only operate on (other) constants?
     * 
     * @return boolean indicating whether an expression is simple
     */
    public boolean isConstant()
    {
        return ConstantExprChecker.isSimple(this);
    }
    
    /**
     * Helper method to set this node as the parent to all children of the specified list.
     * 
     * @param list {@link List} of {@link AstNode}
     */
    protected void adoptChildren(List<? extends AstNode> list)
    {
        for (AstNode ast : list)
        {
            // Only the parent pointers change; the list itself is left as it is, and a null entry
            // throws.
            ast.setParent(this);
        }
    }
    
    /**
     * If oldChild is a child of this AstNode (has the same reference), the child is replaced with newChild and
     * the parent of newChild is set to this AstNode.
     * 
     * @param oldChild
     * @param newChild
     * @return boolean indicating whether the newChild was inserted (true) or not (false)
     */
    abstract boolean replaceChild(AstNode oldChild, AstNode newChild);
    
    /**
     * Finds oldChild with indexOf, which uses equals, and replaces only the first match. The old
     * child's parent field is left unchanged. The cast lets set accept any AstNode, so the caller
     * must pass a list whose element type fits newChild.
     */
    boolean replaceChild(List<? extends AstNode> list, AstNode oldChild, AstNode newChild)
    {
        if (list == null)
        {
            return false;
        }
        int index = list.indexOf(oldChild);
        if (index != -1)
        {
            ((List<AstNode>)list).set(index, newChild);
            newChild.setParent(this);
            return true;
        }
        return false;
    }

    abstract SequenceType getResultType();
    
    abstract boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars);

    
    /**
     * Lists match only when they have equal size and pairwise equivalent entries in order. A null
     * on either side, even on both, makes them differ. The shared map lets variable pairings from
     * earlier entries apply to later ones.
     */
    boolean equivalentLists(List<? extends AstNode> left, List<? extends AstNode> right, Map<Variable, Variable> equivalentVars)
    {
        if (left.size() != right.size())
        {
            return false;
        }
        for (int i = 0; i < left.size(); i++)
        {
            AstNode item = left.get(i);
            if (item == null || right.get(i) == null)
            {
                return false;
            }
            if (!item.isEquivalent(right.get(i), equivalentVars))
            {
                return false;
            }
        }
        return true;
    }
}
