/*
 * Represents a descendant step in the path-expression parse tree. It stores the step's subtype and
 * QName on top of the PnodePath base with fixed type code 2, and answers true to both descendant
 * checks.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.index.interfaces.PathStep;

import javax.xml.namespace.QName;

/**
 * Pnode for descendants
 */
public class PnodeDesc extends PnodePath {

    public PnodeDesc(PnodePath leftChild, Pnode pred, short subtype, QName qname, boolean isNegated) {
        super((short) 2, leftChild, pred, isNegated);
        setSubtype(subtype);
        setQName(qname);
    }

    protected boolean isDESCNode() {
        return true;
    }

    protected boolean isDESCorDOSNode() {
        return true;
    }

    @Override
    public InodePathStep.Type getInodePathStepType() {
        // A descendant step maps to ANCESTOR for inode steps and step conditions, while
        // getEOPathNodeType still reports DESCENDANT.
        return InodePathStep.Type.ANCESTOR;
    }
    
    InodePathStepCondition.Type getInodePathStepConditionType() {
        return InodePathStepCondition.Type.ANCESTOR;
    }

    @Override
    PathStep.PathNodeType getEOPathNodeType() {
        return PathStep.PathNodeType.DESCENDANT;
    }

    protected String getTypeAsString() {
        return "descendant";
    }

    
}
