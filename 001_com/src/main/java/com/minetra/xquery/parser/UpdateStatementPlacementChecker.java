/*
 * Classifies each expression of a parsed XQuery tree as updating, simple or vacuous and reports
 * misplaced updating expressions as XUST errors through the ParseContext. Branch-like nodes such
 * as if, switch and argument lists fold their children's kinds with combineKinds, where vacuous
 * gives way to the other kind and a clash counts as updating, reported only in strict mode.
 * Positions that must not update go through checkNotUpdating, and bodies of updating functions
 * through checkUpdatingRequired. The mode field picks the error code for a clash and is switched
 * around the modify clause of a copy-modify expression; the base visitor is built with SIMPLE.
 */
package com.minetra.xquery.parser;

import com.minetra.xDB_10_3_0.FunctionRegistry;

public class UpdateStatementPlacementChecker extends VisitorBase<UpdateStatementPlacementChecker.Kind,Void>
{
    /**
     * VACUOUS fits either context; calls to the error function and declarations get it.
     */
    public enum Kind
    {
        UPDATING,SIMPLE,VACUOUS
    }

    enum Mode
    {
        REQUIRE_UPDATING,REQUIRE_SIMPLE
    }

    private final ParseContext errorReporter;
    /**
     * When false, clashes and misplacements go unreported, except a modify clause that is simple.
     */
    private boolean strict;
    private Mode mode;

    public UpdateStatementPlacementChecker(ParseContext context,boolean strict)
    {
        super(Kind.SIMPLE);
        this.errorReporter=context;
        this.strict=strict;
        this.mode=Mode.REQUIRE_SIMPLE;
    }

    /**
     * Equal kinds pass through and VACUOUS yields: (VACUOUS, SIMPLE) gives SIMPLE. SIMPLE against
     * UPDATING is reported at bNode, naming nodecontext's location, only when strict, and gives
     * UPDATING either way.
     */
    @Override
    public Kind combineKinds(AstNode2 nodecontext,AstNode2 bNode,UpdateStatementPlacementChecker.Kind left,UpdateStatementPlacementChecker.Kind right)
    {
        if(left==right) return left;
        if(left==Kind.VACUOUS) return right;
        if(right==Kind.VACUOUS) return left;
        if(strict)
        {
            if(mode==Mode.REQUIRE_UPDATING)
            {
                errorReporter.addError(bNode.getLocation(),"XUST0002","Update statement required (other at "+nodecontext.getLocation()+")");
            }
            else if(mode==Mode.REQUIRE_SIMPLE)
            {
                errorReporter.addError(bNode.getLocation(),"XUST0001","Cannot mix update and regular statements in strict mode (other at "+nodecontext.getLocation()+")");
            }
        }
        return Kind.UPDATING;
    }

    /**
     * Visiting runs the node's own checks too; only UPDATING fails, VACUOUS passes.
     */
    private void checkNotUpdating(AstNode2 node,Void data)
    {
        if(node.accept(this,data)==Kind.UPDATING&&strict)
        {
            errorReporter.addError(node.getLocation(),"XUST0001","Updating expression not allowed here");
        }
    }

    /**
     * Only SIMPLE fails, so a body that is just an error call passes.
     */
    private void checkUpdatingRequired(AstNode2 node,Void data)
    {
        if(node.accept(this,data)==UpdateStatementPlacementChecker.Kind.SIMPLE&&strict)
        {
            errorReporter.addError(node.getLocation(),"XUST0002","Updating expression required here");
        }
    }

    /**
     * Declarations are visited for their own errors only; the module's kind is its body's kind.
     */
    @Override
    public Kind visit(ModuleLikeExpr node,Void data)
    {
        for(FunctionDeclaration fd:node.getFunctionDeclarations())
        {
            fd.accept(this,data);
        }
        for(VariableDecl var:node.getVariableDeclarations())
        {
            var.accept(this,data);
        }
        return node.getQueryBody().accept(this,data);
    }

    @Override
    public Kind visit(FlworExpr node,Void data)
    {
        for(AstNode2 child:node.getClauses())
        {
            checkNotUpdating(child,data);
        }
        return node.getReturnClause().accept(this,data);
    }

    /**
     * Starts VACUOUS and folds each case, then the default; previous holds the last branch so a
     * clash message names where the other kind came from.
     */
    @Override
    public Kind visit(SwitchExpr node,Void data)
    {
        checkNotUpdating(node.getExpr(),data);
        Kind kind=Kind.VACUOUS;
        AstNode2 previous=node;
        for(ForClause2 cc:node.getCaseClauses())
        {
            final Kind other=cc.getExpr().accept(this,data);
            kind=combineKinds(previous,cc.getExpr(),kind,other);
            previous=cc.getExpr();
        }
        kind=combineKinds(previous,node.getDefaultClause().getExpr(),kind,node.getDefaultClause().getExpr().accept(this,data));
        return kind;
    }

    @Override
    public Kind visit(IfExpr node,Void data)
    {
        checkNotUpdating(node.getCondition(),data);
        final Kind result=node.getThenClause().accept(this,data);
        return combineKinds(node.getThenClause(),node.getElseClause(),result,node.getElseClause().accept(this,data));
    }

    /**
     * An argument list with no children stays VACUOUS.
     */
    @Override
    public Kind visit(ArgsExpr node,Void data)
    {
        Kind result=Kind.VACUOUS;
        AstNode2 previous=node;
        for(AstNode2 child:node.getChildren())
        {
            result=combineKinds(previous,child,result,child.accept(this,data));
            previous=child;
        }
        return result;
    }

    @Override
    public Kind visit(UnaryExprA node,Void data)
    {
        checkNotUpdating(node.getExpr(),data);
        return Kind.UPDATING;
    }

    @Override
    public Kind visit(ReplaceExpr node,Void data)
    {
        checkNotUpdating(node.getLeft(),data);
        checkNotUpdating(node.getRight(),data);
        return Kind.UPDATING;
    }

    @Override
    public Kind visit(RenameExpr node,Void data)
    {
        checkNotUpdating(node.getLeft(),data);
        checkNotUpdating(node.getRight(),data);
        return Kind.UPDATING;
    }

    @Override
    public Kind visit(InsertExpr node,Void data)
    {
        checkNotUpdating(node.getLeft(),data);
        checkNotUpdating(node.getRight(),data);
        return Kind.UPDATING;
    }

    /**
     * The result depends only on the called function, not on its arguments: updating builtins are
     * UPDATING, the error function is VACUOUS so it fits either branch, other builtins are SIMPLE,
     * and user functions follow their updating flag.
     */
    @Override
    public Kind visit(FunctionCallExpr node,Void data)
    {
        super.visit(node,data);
        if(node.isBuiltin())
        {
            if(node.builtinFunction.isUpdating()) return Kind.UPDATING;
            if(node.builtinFunction==FunctionRegistry.errorFunction)
            {
                return Kind.VACUOUS;
            }
            else
            {
                return Kind.SIMPLE;
            }
        }
        else
        {
            return node.userFunction.isUpdating()?Kind.UPDATING:Kind.SIMPLE;
        }
    }

    /**
     * External functions have no body to check, so their flag decides. Other declarations check
     * their body against the flag and return VACUOUS, so they never sway a fold.
     */
    @Override
    public Kind visit(FunctionDeclaration node,Void data)
    {
        if(node.userFunction.isExternal())
        {
            return node.userFunction.isUpdating()?Kind.UPDATING:Kind.SIMPLE;
        }
        else
        {
            if(node.userFunction.isUpdating())
            {
                if(strict&&node.userFunction.getResultType()!=null)
                {
                    errorReporter.addError(node.getLocation(),"XUST0028","Functions cannot be both updating and declare a return type");
                }
                checkUpdatingRequired(node.getBody(),data);
            }
            else
            {
                checkNotUpdating(node.getBody(),data);
            }
            return Kind.VACUOUS;
        }
    }

    @Override
    public Kind visit(VariableDecl node,Void data)
    {
        super.visit(node,data);
        return Kind.VACUOUS;
    }

    @Override
    public Kind visit(MergeFileLock node,Void data)
    {
        for(LetClause cc:node.getCopyBindings())
        {
            cc.accept(this,data);
        }

        // Inside the modify clause a clash reports XUST0002, and a simple modify clause is
        // reported whatever strict was; the return clause is then checked in REQUIRE_SIMPLE mode
        // and gives the expression's kind.
        mode=Mode.REQUIRE_UPDATING;
        //always check children in strict mode
        final boolean backup=strict;
        strict=true;
        Kind modKind=node.getModifyExpr().accept(this,data);
        strict=backup;

        if(modKind==Kind.SIMPLE)
        {
            errorReporter.addError(node.getModifyExpr().getLocation(),"XUST0002","Modify clause of transform must only contain updating expressions");
        }

        mode=Mode.REQUIRE_SIMPLE;
        modKind=node.getReturnExpr().accept(this,data);
        if(strict&&modKind==Kind.UPDATING)
        {
            errorReporter.addError(node.getModifyExpr().getLocation(),"XUST0001","Return clause of copy-modify statement must not contain updating expressions");
        }
        return modKind;
    }
}
