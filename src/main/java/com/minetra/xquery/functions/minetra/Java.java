/*
 * Lets a query call a user-supplied extension class. The first argument names the class, which is
 * checked against the context's security policy, loaded through the session and created with its
 * no-argument constructor. The remaining arguments are turned into one iterator each and passed to
 * the extension's call method in a single call. All of this happens while the result is built;
 * iterating the result only walks the flattened values the extension returned.
 */
package com.minetra.xquery.functions.minetra;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExternalResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.MinetraXQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.FunctionIf;
import com.minetra.xquery.functions.SequenceFlattener;
import com.minetra.xquery.types.XQueryValueIf;

import java.util.Iterator;

/** 
 * Implements the minetra:java() method.
 */
public class Java implements FunctionIf {

    public Java() {}

    public XQueryResult createResult(final ExprInfo info, final XQueryContext context, final boolean ordered, final XQueryExpr[] args) {
        final XQueryResult res = new MinetraJavaResult(info, context, args);
        return res;
    }

    /**
     * Requires the class name plus at least one argument for the function.
     */
    public boolean checkNargs(final int argc) {
        return argc > 1;
    }

	static private class MinetraJavaResult extends ExternalResult {
	    
        private final SequenceFlattener userValues;
        
        /**
         * Loads and calls the extension while the result is constructed, not while it is iterated.
         */
        MinetraJavaResult(final ExprInfo info, final XQueryContext context, final XQueryExpr[] args) {
            // Error message template passed to ExternalResult, with {0} standing for a class name.
            super(info, context, "class \"{0}\" not a legal result in minetra:java call");
            
            final MinetraXQueryExtensionFunctionIf function;
            
            // Only the first value of the class-name argument is used; an empty sequence raises
            // XPTY0004 before the policy is consulted.
            XQueryResult result = args[0].createResult(context, true);
            final XQueryValueIf value = result.getValue();
            if (value == null) {
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as classname in minetra:java call");
            }
            final String name = value.asString();
            
            // The policy is checked on the name before the class is loaded, so a refused class is
            // never loaded or instantiated.
            if(!context.getSecurityPolicy().allowMinetraJava(name)) {
                throw new MinetraXQuerySecurityException(info, "Query not allowed to instantiate " + name);
            }
            
            try {
                // Loaded through the session, then created with its no-argument constructor. Each
                // failure becomes an minetra:java error that names the class.
                final Class<?> userClass = context.getSession().classForName(name);
                final Object instance = userClass.newInstance();
                // The cast is checked here, so an instance of the wrong type raises
                // ClassCastException and is reported by the last catch below.
                function = (MinetraXQueryExtensionFunctionIf) instance;
            } catch (final ClassNotFoundException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not found in minetra:java call");
            } catch (final InstantiationException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not instantiable in minetra:java call");
            } catch (final IllegalAccessException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not accessible in minetra:java call");
            } catch (final ClassCastException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" in minetra:java call does not implement MinetraXQueryExtensionFunctionIf");
            }
            
            // One slot per argument after the class name: with three arguments, args[1] and
            // args[2] fill slots 0 and 1.
            @SuppressWarnings("unchecked")
            final Iterator<? extends MinetraXQueryValueIf>[] userResult = new MinetraXQueryResult[args.length-1];
            for (int i = 1; i<args.length; i++) {
                // Each argument is created with ordered set to true before being wrapped for the
                // extension.
                result = args[i].createResult(context, true);
                userResult[i-1] = MinetraXQueryResult.create(result);
            }
            
            // Whatever array the extension returns is wrapped in a SequenceFlattener, which
            // getSequence hands to ExternalResult for iteration.
            final Object[] callResult = function.call(userResult);
            userValues = new SequenceFlattener(callResult);
        }
        
        public int getProperties() {
			return 0;
		}
        
        protected Iterator<?> getSequence() {
            return userValues;
        }
	}

    public SequenceType getResultType() {
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating() {
        return false;
    }

    /**
     * Reported as non-deterministic, like minetra:highlight, which also hands its arguments to an
     * extension.
     */
    public boolean isNonDeterministic() {
        return true;
    }

}
