/*
 * Visitor that reports whether a whole expression tree holds only node kinds it accepts. Child
 * results are joined with a logical AND. Each rejected node kind throws the shared
 * WalkerEarlyExitException, which stops the walk at once, and check catches it and returns false.
 * A function call passes only when it is not updating and the base visit also gives true.
 */
package com.minetra.xquery.parser;

final class AllTrueChecker extends VisitorBase<Boolean,Void> {
	/**
	 * The visitor keeps no per-call state, so one shared instance serves every check call.
	 */
	private static final AllTrueChecker INSTANCE = new AllTrueChecker();
	
	
	static boolean check(AstNode2 node) {
		try {
			return node.accept(INSTANCE,null).booleanValue();
		} catch (WalkerEarlyExitException e) {
			return false;
		}
	}
	
	private AllTrueChecker() {
		super(true);
	}
	
	/**
	 * Results of two nodes are merged with AND, so a single false result makes the whole answer
	 * false.
	 */
	@Override
	public Boolean combine(AstNode2 aNode, AstNode2 bNode, Boolean a, Boolean b) {
		return a && b;
	}

	/**
	 * Each rejecting overload throws instead of returning false, so the rest of the tree is not
	 * walked.
	 */
	@Override
	public Boolean visit(ElementConstructorExpr node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(QNameTest node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(StringLiteral node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(ParenthesizedExpr node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(UnaryExprB node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(AttributeConstructor node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(CommentConstructor node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(DocumentConstructor node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(FilterExpr node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(PathExpr2 node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(UnionExpr node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(NamespaceExpr node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(PiConstructor node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(TextConstructor node, Void data) {
		throw WalkerEarlyExitException.INSTANCE;
	}

	@Override
	public Boolean visit(FunctionCallExpr node, Void data) {
		// Because of the short-circuit, super.visit runs only for non-updating calls; the call is
		// rejected when the node is updating or when the base result is false.
		if (node.isUpdating() || !super.visit(node, data)) {
			throw WalkerEarlyExitException.INSTANCE;
		}
		return true;
	}

}
