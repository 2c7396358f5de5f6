/*
 * Base for selections built from an ordered list of child selections. The constructor stores the
 * list through setChildren. replaceChild checks the child list before the shared base parts, and
 * isEquivalentChildren needs both the children and the shared base state to match.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class CompositeSelection extends BaseSelection {
    private List<BaseSelection> children;

    CompositeSelection(XQToken token, Settings.OptionNode setting, List<BaseSelection> children) {
        super(token, setting);
        this.setChildren(children);
    }

    /**
     * Set children.
     *
     * @param children list of selection nodes to be set as children.
     */
    void setChildren(List<BaseSelection> children) {
        // The list is kept by reference, not copied.
        this.children = children;
        adoptChildren(children);
    }

    List<BaseSelection> getChildren() {
        // Read-only view over the stored list.
        return Collections.unmodifiableList(this.children);
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        if (replaceChild(children, oldChild, newChild)) {
            return true;
        }
        return super.replaceChild(oldChild, newChild);
    }

    boolean isEquivalentChildren(CompositeSelection o, Map<Variable, Variable> equivalentVars) {
        // Child lists are compared in order first, and the base-state comparison runs only if they
        // match.
        return equivalentLists(this.children, o.children, equivalentVars) && super.isSameAs(o, equivalentVars);
    }
}
