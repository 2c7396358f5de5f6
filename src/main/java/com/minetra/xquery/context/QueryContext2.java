/*
 * Holds the per-evaluation variable bindings of an XQuery run as an array indexed by variable
 * address, and forwards everything else to a shared QueryContext. Every clone variant starts from
 * Object.clone, a shallow copy, so the static context, the pending order instruction and the score
 * and count flags carry over while only the bindings array is replaced as needed. Bindings are
 * written through setVar, read through getMultiVar, and combined by the clone methods. importInto
 * is the one path that swaps the static context, copying it for another session and rebinding each
 * sequence to the new context.
 */
package com.minetra.xquery.context;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.xquery.fts.search.SearchToken;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.pathexpr.OrderInfoHolder;
import com.minetra.xquery.TimerExpr.StopWatch;
import com.minetra.xquery.updates.Modification;

import java.io.PrintWriter;
import java.net.URI;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A cheap snapshot of the query context that contains the bindings of variables.
 * The static part of the context is shared between the clones.
 */
public class QueryContext2 implements Cloneable {
	/**
	 * static context of our query
	 */
	private QueryContext staticContext;

    /**
     * bindings of variables, indexed by variable address
     */
    private ContextSequence[] multiVars;

    /**
     * Pending order instruction; it is cleared when taken.
     */
    private OrderInfoHolder orderInstruction;

    /**
     * whether or not we need scores
     */
    private boolean requiredScore;
    
    /**
     * Set by setCount and cleared by clearCount; like the other fields it is copied into every
     * clone taken while it is set.
     */
    private boolean isCount;

    /**
     * The bindings array starts with every slot null, sized to the number of variable addresses;
     * setVar relies on that to detect repeated binding.
     */
    public QueryContext2(QueryContext staticContext, int numMultiVars) {
        this.multiVars = new ContextSequence[numMultiVars];
        this.staticContext = staticContext;
    }

    /**
     * Clones this context with its own copy of the bindings array
     */
    public QueryContext2 getVarClone() {
		// Object.clone copies only the array reference, so a new array is made here; later setVar
		// calls on the clone then leave this context's slots untouched, though the bound sequences
		// themselves are shared.
		try {
			QueryContext2 cloned=(QueryContext2)clone();
            cloned.multiVars = new ContextSequence[this.multiVars.length];
            System.arraycopy(this.multiVars, 0, cloned.multiVars, 0, this.multiVars.length);
			return cloned;
		}
		catch (CloneNotSupportedException e) {
			throw new MinetraXQueryInternalException("Cloning XQueryContext failed");
		}
    }

    public QueryContext2 clone(ContextSequence[] newBindings) {
        // defensive cloning
        try {
            QueryContext2 newContext = (QueryContext2)this.clone();
            // When the lengths match, the caller's array is adopted as is without a copy, so later
            // writes to it by either side are seen by the new context.
            if (multiVars.length == newBindings.length) {
                // newBindings contain all the vars, so reuse newBindings straight away
                newContext.multiVars = newBindings;
            }
            else {
                int newLength;
                // Both branches yield the larger length; slots past newBindings.length stay null
                // rather than taking this context's bindings, so with this length 5 and
                // newBindings length 3 the clone holds the three given bindings followed by two
                // nulls.
                if (multiVars.length>=newBindings.length) {
                    newLength = multiVars.length;
                }
                else {
                    newLength = multiVars.length>newBindings.length?multiVars.length:newBindings.length;
                }
                newContext.multiVars = new ContextSequence[newLength];
                for (int k = 0; k < newBindings.length; ++k) {
                    newContext.multiVars[k] = newBindings[k];
                }
            }
            return newContext;
        }
        catch (CloneNotSupportedException e) {
            throw new MinetraXQueryInternalException("Cloning of an XQueryContext failed.");
        }
    }

    /**
     * Merges the bindings of this context with those of the given context,
     * preferring the non-null bindings of the given context.
     * @param context the context whose bindings take precedence
     * @return a clone holding the merged bindings
     */
    public QueryContext2 cloneAndPreserveOldBindings(QueryContext2 context) {
        // Worked example: this [a, null, c] and context [null, x, y, z] give [a, x, y, z]; slot 0
        // keeps a because context has null there, slot 1 takes x, slot 2 prefers y over c, and
        // slot 3 comes from the tail copy below.
        boolean contextMax = context.multiVars.length > this.multiVars.length;
        int maxSize = Math.max(context.multiVars.length, multiVars.length);
        ContextSequence[] newVars = new ContextSequence[maxSize];
        for (int k = 0; k < this.multiVars.length; k++) {
            if (multiVars[k] == null) {
                newVars[k] = (context.multiVars.length > k) ? context.multiVars[k] : null;
            }
            else {
                if (context.multiVars.length > k) {
                    if (context.multiVars[k] != null) {
                        newVars[k] = context.multiVars[k];
                    }
                    else {
                        newVars[k] = multiVars[k];
                    }
                }
                else {
                    newVars[k] = multiVars[k];
                }
            }
        }
        // Copy the bindings of context beyond the length of this context as well.
        if (contextMax) {
            for (int k = multiVars.length; k < context.multiVars.length; k++) {
                newVars[k] = context.multiVars[k];
            }
        }
        // newVars already has the final length, so clone sizes the result to it and copies it
        // rather than adopting it.
        return clone(newVars);
    }

    public QueryContext2 clone(ContextSequence[] newBindings, boolean preserveOldBindings) {
        if (preserveOldBindings) {
            // only non-null new bindings replace the existing ones
            QueryContext2 newContext = getVarClone();
            for (int k = 0; k < newBindings.length; k++) {
                if (newBindings[k] != null) {
                    newContext.multiVars[k] = newBindings[k];
                }
            }
            return newContext;
        }
        else {
            return this.clone(newBindings);
        }
    }

    public QueryContext2 clone(boolean needScore) {
        // Returns this object itself, not a copy, so a context that needs scores cannot be turned
        // back into one without them.
        if (requiredScore) // once scores are required, the context stays as it is
            return this;
        try {
            QueryContext2 newContext = (QueryContext2) this.clone();
            newContext.requiredScore = needScore;
            return newContext;
        } catch (CloneNotSupportedException e) {
            throw new MinetraXQueryInternalException("Cloning of an XQueryContext failed.");
        }
    }

	public Session getSession() {
		return staticContext.getSession();
	}

	public Iterator<?> getParam(QName name) {
		return staticContext.getParam(name);
	}

	public DomBasicLibraryChild getUserContext(boolean fallbackToDatabaseRoot) {
		return staticContext.getUserContext(fallbackToDatabaseRoot);
	}

	public DomLibrary getContextLibrary() {
		return staticContext.getContextLibrary();
	}

	public DomNode getContextNode() {
		return staticContext.getContextNode();
	}

	public String getBaseURI() {
		return staticContext.getBaseURI();
	}

	public DomDocument getCreationDocument() {
		return staticContext.getCreationDocument();
	}

	public void setVar(Variable var, ContextSequence value) {
        if (var != null) {
            int address = var.getAddress();
            // Each address may be bound only once per bindings array; with assertions off a second
            // call silently overwrites the slot. A null variable is ignored.
            assert multiVars[address] == null : multiVars[address];
            multiVars[address] = value;
        }
	}

	public ContextSequence getMultiVar(int index) {
		return multiVars[index];
	}

	public CachedVariable getDeclaredVar(int index) {
		return staticContext.getDeclaredVar(index);
	}

	public int getDeclaredVarsLength() {
		return staticContext.getDeclaredVarsLength();
	}

	public MinetraXQueryExtensionFunctionIf getExternalFunction(QName name) {
		return staticContext.getExternalFunction(name);
	}

	public List<XQueryFunctionDefinition> getFunctionList() {
		return staticContext.getFunctionList();
	}

	public QueryContext getStaticContext() {
		return staticContext;
	}

	public GregorianCalendar getCurrentTime(String timeZone) {
		return staticContext.getCurrentTime(timeZone);
	}

	public Map<URI, DomDocument> getURLMap() {
		return staticContext.getURLMap();
	}

	public void addSubContext(String ns, QueryContext2 context) {
		staticContext.addSubContext(ns, context);
	}

	public QueryContext2 getSubContext(String ns) {
		return staticContext.getSubContext(ns);
	}

	public List<Modification> swapModificationList(List<Modification> newList) {
		return staticContext.swapModifications(newList);
	}

	public void addModification(Modification modification, XQueryStackTraceElement info) {
		staticContext.addModification(modification,info);
	}

	public List<Modification> getModifications() {
		return staticContext.getModifications();
	}
	
	/**
	 * @return the pending order instruction, which is cleared,
	 * null if none
	 */
	public OrderInfoHolder takeOrderInstruction(){
		// Reading and clearing together make the instruction a one-shot handoff: a second take
		// returns null until putOrderInstruction is called again.
		OrderInfoHolder retval = orderInstruction;
		orderInstruction = null;
		return retval;
	}

	public void putOrderInstruction(OrderInfoHolder orderInstruction) {
		this.orderInstruction = orderInstruction;
	}
	
	public void setCount() {
		isCount = true;
	}
	
	public void clearCount() {
		isCount = false;
	}
	
	public boolean isCount() {
		return isCount;
	}

	/**
	 * Timer state lives in the shared static context, so pausing or resuming through any clone
	 * affects all of them.
	 */
	public void pauseAllTimers(int varnum) {
		staticContext.pauseAllTimers(varnum);
	}

	public void resumeAllTimers(int varnum) {
		staticContext.resumeAllTimers(varnum);
	}

	public void setTimer(String label, StopWatch timer) {
		staticContext.setTimer(label,timer);
	}

	public boolean getPreserveTypes() {
		return staticContext.getPreserveTypes();
	}

	public MinetraXQueryPolicyIf getSecurityPolicy() {
		return staticContext.getSecurityPolicy();
	}

    public QueryContext2 importInto(Session session, boolean disableParallelExecution) {
        // Passes false and null for the last two arguments of the full overload.
        return importInto(session,disableParallelExecution,false,null);
    }
	
	public QueryContext2 importInto(Session session, boolean disableParallelExecution, boolean declaredVariablesEvaluated, boolean[] usedVarAddresses) {
		try {
			// The static context is replaced before the loop because rebind receives the new
			// context, so rebound sequences see the session copy; null slots stay null.
			QueryContext2 context = (QueryContext2)clone();
			context.staticContext = staticContext.copyForSession(session, disableParallelExecution,declaredVariablesEvaluated,usedVarAddresses);
            context.multiVars = new ContextSequence[multiVars.length];
            for (int i = 0; i<multiVars.length; i++) {
                if(multiVars[i]!=null) {
                    context.multiVars[i]= multiVars[i].rebind(context);
                }
            }
			return context;
		}
		catch(CloneNotSupportedException e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
		}
	}

	public boolean getRequiredScore() {
		return requiredScore;
	}

	public Collection<SearchToken> getFullTextSearchTokens() {
		return staticContext.getFullTextSearchTokens();
	}

	public void addFullTextSearchTokens(Collection<SearchToken> tokens) {
		// Adds to the collection held by the shared static context, so the tokens become visible
		// to every clone sharing it.
		getFullTextSearchTokens().addAll(tokens);
	}

	public String getOption(Settings.Type sType) {
		return staticContext.getOption(sType);
	}

	public PrintWriter getDebugStream() {
		return staticContext.getDebugStream();
	}

	public PrintWriter getDebugStream(QName name) {
		return staticContext.getDebugStream(name);
	}

	public PrintWriter getStatisticsStream(QName name) {
		return staticContext.getStatisticsStream(name);
	}

	@Override
	public String toString() {
		// Shows only the query text of the static context, not the bindings.
		return "Context for:\n"+staticContext.getQueryText();
	}
}
