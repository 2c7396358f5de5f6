/*
 * Decides whether an expression tree may be moved by walking it in pre-order and combining child
 * results with AND. Every node constructor, transform, validate and constructor content node
 * aborts the walk by throwing the shared early-exit exception. A function call does the same when
 * it is non-deterministic or when the inherited visit returns false. mayMove turns that exception
 * into false, and one shared instance serves every call.
 */
package com.minetra.xquery.parser;

final class MayMoveWalker extends PreOrderWalker<Boolean, Void> {
    private static final MayMoveWalker INSTANCE = new MayMoveWalker();

    static boolean mayMove(XQueryAST node) {
        try {
            // The thrown WalkerEarlyExitException.INSTANCE ends the walk at once, so no further
            // nodes are visited, and the catch maps it to false.
            return node.accept(INSTANCE, null);
        }
        catch (WalkerEarlyExitException e) {
            return false;
        }
    }

    private MayMoveWalker() {
        super(true);
    }
    
    @Override
    public Boolean combine(XQueryAST aNode, XQueryAST bNode, Boolean a, Boolean b) {
        // A tree may move only if every part may, so one false child makes the whole result false.
        return a && b;
    }
    
    @Override
    public Boolean visitElementConstructor(ElementConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }
    
    @Override
    public Boolean visitAttributeConstr(AttributeConstrAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }
    
    @Override
    public Boolean visitCDataSection(CDataSectionAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }
    
    @Override
    public Boolean visitCommentConstructor(CommentConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }
    
    @Override
    public Boolean visitDocumentConstructor(DocumentConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }
    
    @Override
    public Boolean visitTextConstructor(TextConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }
    
    @Override
    public Boolean visitProcessingInstructionConstructor(ProcessingInstructionConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }
    
    @Override
    public Boolean visitTransform(TransformAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    @Override
    public Boolean visitComputedElementConstructor(CompElementConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    @Override
    public Boolean visitComputedAttributeConstructor(CompAttributeConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    @Override
    public Boolean visitComputedPIConstructor(CompPIConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    @Override
    public Boolean visitComputedNamespaceConstructor(CompNamespaceConstructorAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    @Override
    public Boolean visitValidate(ValidateAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    @Override
    public Boolean visitConstructorContent(ConstructorContentAST node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }
    
    @Override
    public Boolean visitFunctionCall(FunctionCallAST node, Void data) {
        // The non-deterministic test comes first, so the inherited visit is skipped for such
        // calls; any call that passes both tests yields true.
        if (node.isNonDeterministic() || !super.visitFunctionCall(node, data)) {
            throw WalkerEarlyExitException.INSTANCE;
        }
        return true;
    }
    
}
