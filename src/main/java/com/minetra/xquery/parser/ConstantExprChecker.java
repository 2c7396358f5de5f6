/*
 * Decides whether an expression tree is simple by walking it with one shared visitor. The results
 * of child visits are ANDed together. Each node kind that is not allowed throws the shared
 * early-exit exception, which stops the walk at once. isSimple catches that exception and returns
 * false. A function call is allowed only when it has no side effects, its children pass, and its
 * declaration (if any) does not have the marked token type.
 */
package com.minetra.xquery.parser;

final class ConstantExprChecker extends ExprTreeVisitor<Boolean, Void> {
    /**
     * One instance is shared by every isSimple call.
     */
    private static final ConstantExprChecker INSTANCE = new ConstantExprChecker();

    static boolean isSimple(AstNode node) {
        try {
            // An early-exit throw from any depth of the tree lands in the catch below, so one
            // rejected node rejects the whole tree.
            return node.accept(INSTANCE, null);
        } catch (WalkerEarlyExitException e) {
            return false;
        }
    }

    private ConstantExprChecker() {
        super(true);
    }

    @Override
    public Boolean combine(AstNode aNode, AstNode bNode, Boolean a, Boolean b) {
        // A subtree is simple only when both parts are; for example, true and false gives false.
        return a && b;
    }

    public Boolean visit(ElementConstructor node, Void data) {
        // Throwing the shared exception instead of returning false ends the walk at the first
        // rejected node, without visiting its siblings.
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(ComputedNodeExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(StringLiteralExpr2 node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(GroupExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(WrapperExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(ParenthesizedExpr2 node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(NamedStep node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(CopyModifyExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(RangeExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(DistinctExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(SequenceExpr4 node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(NamespaceDeclExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(CastExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(TextLiteralExpr node, Void data) {
        throw WalkerEarlyExitException.INSTANCE;
    }

    public Boolean visit(FunctionCallNode node, Void data) {
        // token type 258 marks a declaration that makes the call non-simple
        if (!node.isSideEffecting() && super.visit(node, data)
                && (node.getFunctionDeclaration() == null || node.getFunctionDeclaration().getType() != 258)) {
            // A call is simple only if it is not side-effecting and its arguments are simple. A call
            // with no declaration passes this test.
            return true;
        }
        // Any failed condition above unwinds the whole walk, so isSimple reports false.
        throw WalkerEarlyExitException.INSTANCE;
    }
}
