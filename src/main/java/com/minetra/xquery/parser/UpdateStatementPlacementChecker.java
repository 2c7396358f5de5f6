/*
 * Classifies each expression as UPDATING, SIMPLE or VACUOUS and reports update-placement errors
 * through the ParseContext. Each visit returns the kind of its subtree; combine merges sibling
 * kinds, with VACUOUS as the neutral value, and reports a mix of updating and simple branches when
 * strict is on, taking the error code from mode. Operand positions such as conditions and binding
 * clauses go through checkUpdatingAllowed, and updating function bodies through
 * checkRequiresUpdating. Copy-modify expressions switch strict and mode for their modify clause
 * and reset them afterwards.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.functions.FunctionDefinition;
import com.minetra.xquery.functions.FunctionRegistry;

/**
 * Ensures that updating and simple statements are not mixed.
 */
public class UpdateStatementPlacementChecker extends ExprTreeVisitor<UpdateStatementPlacementChecker.Kind, Void> {

	/**
	 * When off, mixing is allowed, yet an updating body in a non-updating function and a simple
	 * modify clause are still reported.
	 */
	private boolean strict;

	/**
	 * Read only by combine, to choose between XUST0002 and XUST0001 when kinds mix.
	 */
	private Mode mode;

	private final ParseContext errorSink;

	enum Mode {
		REQUIRE_UPDATING, REQUIRE_SIMPLE
	}

	public enum Kind {
		UPDATING,
		SIMPLE,
		VACUOUS,
		;
	}

	/**
	 * SIMPLE is handed to the base visitor, and checking starts in REQUIRE_SIMPLE mode.
	 */
	public UpdateStatementPlacementChecker(ParseContext context, boolean strict) {
		super(Kind.SIMPLE);
		this.errorSink = context;
		this.strict = strict;
		this.mode = Mode.REQUIRE_SIMPLE;
	}

	@Override
	public Kind combine(final AstNode nodecontext, final AstNode bNode, Kind first, Kind second) {
		if (first == second) {
			return first;
		} else if (first == Kind.VACUOUS) {
			return second;
		} else if (second == Kind.VACUOUS) {
			return first;
		}
		// first == UPDATING, second == SIMPLE
		// or vice versa
		if (strict) {
			if (mode == Mode.REQUIRE_UPDATING) {
				errorSink.addError(bNode.getToken(), "XUST0002", "Update statement required (other at " + nodecontext.getToken() + ")");
			} else if (mode == Mode.REQUIRE_SIMPLE) {
				errorSink.addError(bNode.getToken(), "XUST0001", "Cannot mix update and regular statements in strict mode (other at " + nodecontext.getToken() + ")");
			}
		} else {
			// simply allow mixing in non-strict mode.
		}
        return Kind.UPDATING;
    }

	/**
	 * Reports an updating kind in strict mode only; SIMPLE and VACUOUS pass.
	 */
	private void checkUpdatingAllowed(final AstNode node, Kind kind) {
		if (kind == Kind.UPDATING && strict) {
			errorSink.addError(node.getToken(), "XUST0001", "Updating expression not allowed here");
		}
	}

	/**
	 * Only SIMPLE is reported, so a VACUOUS body, such as a lone call of the error function, is
	 * accepted; outside strict mode nothing is reported.
	 */
	private void checkRequiresUpdating(final AstNode node, Void data) {
		if (node.accept(this, data) == Kind.SIMPLE) {
			if (strict) {
				errorSink.addError(node.getToken(), "XUST0002", "Updating expression required here");
			} else {
				return;
			}
		}
	}

    @Override
    public Kind visit(final RootedExpr node, Void data) {
    	for (final FunctionDeclaration fd : node.getFunctions()) {
			fd.accept(this, data);
		}
    	for (VariableDecl variable : node.getVariableDeclarations()) {
    		variable.accept(this, data);
		}
        return node.getRootExpr().accept(this, data);
    }

    @Override
	public Kind visit(final FlworExpr node, Void data) {
        Kind flworKind = Kind.VACUOUS;
		for (AstNode a : node.getClauses()) {
			final Kind clauseKind = a.accept(this, data);
			checkUpdatingAllowed(a, clauseKind);
			if (flworKind == Kind.UPDATING || clauseKind == Kind.UPDATING) {
				flworKind = Kind.UPDATING;
			}
		}
        final Kind kind = node.getReturnClause().accept(this, data);
		if (flworKind == Kind.UPDATING) {
			return flworKind;
		}
		return kind;
	}

    @Override
	public Kind visit(final TypeSwitchExpr node, Void data) {
        final Kind expr = node.getChild().accept(this, data);
        checkUpdatingAllowed(node, expr);
        Kind kindCaseClause = Kind.VACUOUS;
        AstNode lastNode = node;
        for (VariableBindingExpr cc : node.getCases()) {
            Kind anotherCase = cc.getChild().accept(this, data);
            kindCaseClause = combine(lastNode, cc.getChild(), kindCaseClause, anotherCase);
            lastNode = cc.getChild();
        }

        Kind anotherCase = node.getDefaultCase().getChild().accept(this, data);
        kindCaseClause = combine(lastNode, node.getDefaultCase().getChild(), kindCaseClause, anotherCase);
		if (expr == Kind.UPDATING) {
			return expr;
		}
        return kindCaseClause;
	}

    @Override
	public Kind visit(final TypeswitchExpr node, Void data) {
        final Kind expr = node.getChild().accept(this, data);
        checkUpdatingAllowed(node, expr);
        Kind kindCaseClause = Kind.VACUOUS;
        AstNode lastNode = node;
        for (CaseClause cc : node.getClauses()) {
            Kind anotherCase = cc.getChild().accept(this, data);
            kindCaseClause = combine(lastNode, cc.getChild(), kindCaseClause, anotherCase);
            lastNode = cc.getChild();
        }

        Kind defaultKind = node.getDefaultClause().accept(this, data);
        kindCaseClause = combine(lastNode, node.getDefaultClause(), kindCaseClause, defaultKind);
		if (expr == Kind.UPDATING) {
			return expr;
		}
		return kindCaseClause;
	}

    @Override
	public Kind visit(final IfNode node, Void data) {
        final Kind cond = node.getCondition().accept(this, data);
        checkUpdatingAllowed(node, cond);
        Kind thenKind = node.getThenClause().accept(this, data);
        Kind elseKind = node.getElseClause().accept(this, data);
        thenKind = combine(node.getThenClause(), node.getElseClause(), thenKind, elseKind);
		if (cond == Kind.UPDATING) {
			return cond;
		}
		return thenKind;
	}

    @Override
	public Kind visit(final SequenceExpr2 node, Void data) {
    	Kind lastKind = Kind.VACUOUS;
    	AstNode lastNode = node;
		for (AstNode a : node.getChildren()) {
			final Kind kind = a.accept(this, data);
			lastKind = combine(lastNode, a, lastKind, kind);
            lastNode = a;
		}
        return lastKind;
    }

    @Override
	public Kind visit(final ItemWrapperExpr node, Void data) {
        checkUpdatingAllowed(node, node.getChild().accept(this, data));
		return Kind.UPDATING;
    }

    @Override
	public Kind visit(final ScopedBinaryExpr node, Void data) {
        checkUpdatingAllowed(node, node.getLeftOperand().accept(this, data));
        checkUpdatingAllowed(node, node.getRightOperand().accept(this, data));
        return Kind.UPDATING;
    }

    @Override
	public Kind visit(final ValueBinaryExpr node, Void data) {
        checkUpdatingAllowed(node, node.getLeftOperand().accept(this, data));
        checkUpdatingAllowed(node, node.getRightOperand().accept(this, data));
		return Kind.UPDATING;
    }

    @Override
	public Kind visit(final InsertNode node, Void data) {
        checkUpdatingAllowed(node, node.getLeftOperand().accept(this, data));
        checkUpdatingAllowed(node, node.getRightOperand().accept(this, data));
		return Kind.UPDATING;
    }

    @Override
	public Kind visit(final FunctionCallNode node, Void data) {
        super.visit(node, data);
        final FunctionDefinition definition = node.getFunctionDefinition();
        if (definition.getBuiltinFunction() != null) {
            if (definition.getBuiltinFunction().isUpdating()) {
                return Kind.UPDATING;
            } else if (definition.getBuiltinFunction() == FunctionRegistry.errorFunction) {
                return Kind.VACUOUS;
            } else {
                return Kind.SIMPLE;
            }
        } else {
            if (definition.getUserFunction().isUpdating()) {
                return (Kind.UPDATING);
            } else {
                return (Kind.SIMPLE);
            }
        }
    }

    @Override
	public Kind visit(FunctionDeclaration node, Void data) {
        if (node.functionContext.isExternal()) {
            if (node.functionContext.isUpdating()) {
                // we cannot know what the external function
                // evaluates to...
                return Kind.UPDATING;
            } else {
                return Kind.SIMPLE;
            }
        } else {
            if (node.functionContext.isUpdating()) {
                if (strict) {
                    if (node.functionContext.getResultType() != null) {
                        errorSink.addError(node.getToken(), "XUST0028", "Functions cannot be both updating and declare a return type");
                    }
                }
                checkRequiresUpdating(node.getBody(), data);
                return Kind.UPDATING;
            } else {
                Kind result = node.getBody().accept(this, data);
                if (result == Kind.UPDATING) {
                    errorSink.addError(node.getToken(), "XUST0001", "Updating expressions only allowed in functions declared as updating");
                }
                return result;
            }
        }
	}

    @Override
	public Kind visit(VariableDecl node, Void data) {
        // Declarations are checked inside but add no kind to their surroundings.
        super.visit(node, data);
        return Kind.VACUOUS;
	}

    @Override
	public Kind visit(final CopyModifyExpr node, Void data) {
        for (VariableBinding copyClause : node.getCopyClauses()) {
            copyClause.accept(this, data);
	    }
        // the modify clause is always checked in strict mode and must be updating
        mode = Mode.REQUIRE_UPDATING;
        boolean old = strict;
        strict = true;
        Kind modKind = node.getModification().accept(this, data);
        strict = old;
        if (modKind == Kind.SIMPLE) {
            errorSink.addError(node.getModification().getToken(), "XUST0002", "Modify clause of transform must only contain updating expressions");
        }
        mode = Mode.REQUIRE_SIMPLE;
        modKind = node.getReturnExpr().accept(this, data);
        // The error for an updating return is placed at the modify clause's token.
        if (strict && modKind == Kind.UPDATING) {
            errorSink.addError(node.getModification().getToken(), "XUST0001",
                    "Return clause of copy-modify statement must not contain updating expressions");
        }
        return modKind;
	}
}
