/*
 * Base for full-text selection nodes that hold a list of child selections, and it keeps the
 * children's parent links, child replacement and equivalence in one place.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class CompositeNode extends FtSelectionNode {
    
    private List<FtSelectionNode> children;
    
    CompositeNode(XQToken token, Settings.OptionNode setting, List<FtSelectionNode> children) {
        super(token, setting);
        setChildren(children);
    }
    
    void setChildren(List<FtSelectionNode> children) {
        this.children = children;
        setParentOf(children);
    }
    
    List<FtSelectionNode> getChildren() {
        // Callers get a read-only view, so changes must go through setChildren or replaceChild,
        // which keep the parent links in step.
        return Collections.unmodifiableList(children);
    }
    
    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        if (replaceInList(children, oldChild, newChild))
            return true;
        
        return super.replaceChild(oldChild, newChild);
    }
    
    
    /**
     * This is not an override of isEquivalent; it compares the child lists and then the state
     * checked by the inherited isEquivalent.
     */
    boolean isEquivalentTo(CompositeNode o, Map<Variable, Variable> equivalentVars) {
        return isEquivalentList(children, o.children, equivalentVars) && super.isEquivalent(o, equivalentVars);
    }
    
}
