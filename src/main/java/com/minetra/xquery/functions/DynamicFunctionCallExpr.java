/*
 * Evaluates a call to a function item computed at runtime. When the result object is created, it
 * evaluates the target expression, takes its first value and checks that it is a function whose
 * arity matches the argument count. The first getNext then builds a concrete call: a user
 * function, a built-in, a Java module function chosen by argument types, or, if none applies and
 * an argument exists, a cast of the first argument to the definition's name. Later calls stream
 * values from that inner result. The ordering flag is stored on the expression by createResult and
 * read while the result is being built.
 */
package com.minetra.xquery.functions;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryUserException;
import com.minetra.xquery.CastExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.UnaryExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.java.JavaModule;
import com.minetra.xquery.parser.FunctionIdentifier;
import com.minetra.xquery.types.XQueryFunction;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Collections;

import javax.xml.namespace.QName;

public class DynamicFunctionCallExpr extends UnaryExpr {

  private final XQueryExpr[] args;
  /**
   * Each createResult overwrites this flag. A result that has not yet resolved its function reads
   * whatever value was set last.
   */
  private boolean orderedResult;
  /**
   * This flag is passed unchanged to the CastExpr built for the constructor-function case.
   */
  private final boolean firstArgStringLiteral;

  public DynamicFunctionCallExpr( ExprInfo info, XQueryExpr expr, XQueryExpr[] args, boolean firstArgStringLiteral ) {
    super( info, expr );
    this.args = args;
    this.firstArgStringLiteral = firstArgStringLiteral;
  }

  public String getElementName() {
    return "dynamic-function-call";
  }

  public XQueryResult createResult( XQueryContext context, boolean ordered ) {
    // This must be set before the result is constructed, because the constructor and the later
    // resolution both read it.
    this.orderedResult = ordered;
    return new DynamicFunctionCallExprResult( info, context );
  }

  public SequenceType getType() {
    // This reports the type of the expression that yields the function item, not the called
    // function's result type.
    return expr.getType();
  }

  private final class DynamicFunctionCallExprResult extends XQueryResult {

    private XQueryFunction function;
    private XQueryResult functionCallResult;
    private XQueryResult castResult;

    public DynamicFunctionCallExprResult( ExprInfo info, XQueryContext context ) {
      super( info, context );
      XQueryResult result = expr.createResult( context, orderedResult );
      // Only the first value is used, and any further values of the target expression are ignored.
      XQueryValueIf value = result.getNext();
      if( value == null ) {
        throw new MinetraXQueryErrorException(expr.getInfo(), "XPTY0004", "Function not found");
      } else if( value.isFunction() ) {
        function = (XQueryFunction) value.asFunction();
        if (function.getArity() != args.length) {
          throw new MinetraXQueryErrorException(info, "XPTY0004", "Expected number of arguments: "+function.getArity());
        }
      } else {
        throw new MinetraXQueryErrorException(expr.getInfo(), "XPTY0004", "Not a function item");
      }

      // With both inner results null, the first getNext goes straight to resolution.
      functionCallResult = null;
      castResult = null;
    }

    public XQueryValueIf getNext() {
      // first step: return the values of the function call
      if( functionCallResult != null ) {
        XQueryValueIf next = functionCallResult.getNext();
        // Once the inner result is exhausted, the field is cleared and null is returned. The next
        // call then finds nothing left to resolve and also returns null.
        if( next == null ) {
          functionCallResult = null;
        }

        return next;
      }
      // second step: return the values of the cast
      if( castResult != null ) {
        XQueryValueIf next = castResult.getNext();
        if( next == null ) {
          castResult = null;
        }
        return next;
      } else {
        // resolve the function and return that result
        if( function != null ) {
          FunctionCallExpr funcCall = null;
          FunctionDefinition functionDefinition = function.getFunctionDefinition();

          // Built-ins that depend on the context are rejected with FOFL0001, carrying the
          // function's local name in the functions namespace.
          if (function.isContextDependentBuiltin()) {
            throw new MinetraXQueryUserException(DynamicFunctionCallExpr.this.info, "FOFL0001", "Context dependent function not allowed/supported", new QName("http://www.w3.org/2005/xpath-functions", function.getName().getLocalPart()), Collections.emptyList());
          }

          if( functionDefinition.getUserFunction() != null ) {
            funcCall = new FunctionCallExpr(DynamicFunctionCallExpr.this.info, functionDefinition.getUserFunction(), DynamicFunctionCallExpr.this.args, functionDefinition.isImported());
          } else if( functionDefinition.getBuiltinFunction() != null ) {
            funcCall = new FunctionCallExpr(DynamicFunctionCallExpr.this.info, functionDefinition.getBuiltinFunction(), function.getName(), args);
          } else if( functionDefinition.getJavaModule() != null ) {
            JavaModule mod = functionDefinition.getJavaModule();
            // The array holds each argument's static type, so the Java module can pick an overload
            // matching them. A null from getFunction means no overload fits.
            SequenceType[] st = new SequenceType[functionDefinition.getArgc()];
            for( int i=0; i<args.length; i++ )
              st[i] = args[i].getType();

            FunctionIf javaFunc = mod.getFunction(DynamicFunctionCallExpr.this.info, function.getName().getLocalPart(), st);
            if( javaFunc == null )
              throw new MinetraXQueryErrorException(expr.getInfo(), "XPTY0004", "Argument types do not match Java Function "+ new FunctionIdentifier(function.getName(), function.getArity()).toString());
            funcCall = new FunctionCallExpr(DynamicFunctionCallExpr.this.info, javaFunc, function.getName(), args);
          }
          // keep the bindings of the context the function was defined in
          if (!function.getContext().equals(context)) {
            context.preserveOldBindings(function.getContext());
          }

          if( funcCall != null ) {
            functionCallResult = funcCall.createResult( context, orderedResult );
          } else if( args.length > 0 ) {
            XQueryExpr arg = args[ 0 ];
            CastExpr castExpr = new CastExpr(DynamicFunctionCallExpr.this.info, functionDefinition.getQName(), functionDefinition.getScope(), functionDefinition.getSchemaManager(), arg, true, firstArgStringLiteral);
            castResult = castExpr.createResult( context, orderedResult );
          } else {
            throw new MinetraXQueryErrorException(expr.getInfo(), "XPTY0004", "Function not found: " + new FunctionIdentifier(function.getName(), function.getArity()).toString());
          }

          // Clearing the function makes resolution happen only once per result.
          function = null;

          if( functionCallResult != null || castResult != null ) {
            // This recursion returns the first inner value straight away. An empty inner result is
            // cleared there, and null comes back.
            return getNext();
          }
        }

        return null;
      }
    }

    public int getProperties() {
      // The result declares no properties.
      return 0;
    }
  }
}
