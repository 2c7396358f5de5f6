/*
 * Binary node with a context operand and a name operand, dispatched to visitMetadata. Its result
 * type is a single atomic value of type code 347. It matches another metadata node when both of
 * their sides match under the same variable mapping.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Map;

class MetadataAST extends BinaryAST {
    MetadataAST(XQToken token, Settings.OptionNode setting, XQueryAST context, XQueryAST name) {
        super(token, setting, context, name); 
    }
    
    @Override
    public <R, D> R accept(ASTVisitor<R, D> visitor, D data) {
        return visitor.visitMetadata(this, data);
    }

    @Override
    SequenceType getResultType() {
        return SequenceType.atomicType((short) 347, (short) 1);
    }
    
    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof MetadataAST) {
            MetadataAST o = (MetadataAST)other;
            return super.sidesMatch(o, equivalentVars);
        }
        return false;
    }
}
