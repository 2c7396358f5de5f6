/*
 * Carries per-scope state through XQuery evaluation. Expressions bind variables into array slots,
 * read them back by index, and derive child contexts through the clone variants instead of
 * changing a parent. Most variants copy the object with Object.clone and then choose how much of
 * the binding array to copy or replace. importInto instead rebuilds both the static context and
 * the bindings for another Session. Order instructions pass from producer to consumer through
 * putOrderInstruction and a one-shot takeOrderInstruction.
 */
package com.minetra.xquery.context;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.xquery.fts.search.Terms;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.parser.Variable;
import com.minetra.xquery.pathexpr.SortKeyComparator;
import com.minetra.xquery.TimerExpr;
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
 * Evaluation state for one query scope. It holds an array of variable bindings, indexed by
 * Variable.getAddress(), plus score, count and ordering flags. All other getters forward to the
 * StaticContext. Every clone variant is shallow, so clones share that StaticContext and whatever
 * accumulates in it, such as modifications, sub-contexts and timers.
 */
public class XQueryContext implements Cloneable {
    private StaticContext staticContext;
    /**
     * Null marks an unbound slot; the length is set at construction and changes only through
     * clone(Binding[]).
     */
    private Binding[] multiVars;
    private SortKeyComparator orderInstruction;
    private boolean requiredScore;
    private boolean isCount;

    /**
     * numMultiVars must exceed the highest variable address used, or setVar and getMultiVar throw
     * ArrayIndexOutOfBoundsException.
     */
    public XQueryContext(StaticContext staticContext, int numMultiVars) {
        this.multiVars = new Binding[numMultiVars];
        this.staticContext = staticContext;
    }

    /**
     * Copies the binding array, so setVar on the clone leaves this context's slots alone; the
     * Binding objects themselves remain shared.
     */
    public XQueryContext getVarClone() {
        try {
            XQueryContext cloned = (XQueryContext) this.clone();
            cloned.multiVars = new Binding[this.multiVars.length];
            System.arraycopy(this.multiVars, 0, cloned.multiVars, 0, this.multiVars.length);
            return cloned;
        } catch (CloneNotSupportedException csne) {
            throw new MinetraXQueryInternalException("Cloning XQueryContext failed");
        }
    }

    /**
     * When the lengths match, the caller's array is adopted by reference, so the caller's later
     * writes show up in the new context. Otherwise a new array of the larger length is filled from
     * newBindings only, dropping old bindings: current length 5 with 3 new bindings gives slots 0
     * to 2 filled and 3 and 4 null.
     */
    public XQueryContext clone(Binding[] newBindings) {
        try {
            XQueryContext newContext = (XQueryContext) this.clone();
            if (this.multiVars.length == newBindings.length) {
                newContext.multiVars = newBindings;
            } else {
                int newLength = this.multiVars.length >= newBindings.length ? this.multiVars.length : newBindings.length;
                newContext.multiVars = new Binding[newLength];

                for (int k = 0; k < newBindings.length; ++k) {
                    newContext.multiVars[k] = newBindings[k];
                }
            }

            return newContext;
        } catch (CloneNotSupportedException e) {
            throw new MinetraXQueryInternalException("Cloning of an XQueryContext failed.");
        }
    }

    /**
     * Fills only the empty slots of this context from the given one and never overwrites. It walks
     * the given context's length, so this array must be at least as long.
     */
    public void preserveOldBindings(XQueryContext context) {
        for (int k = 0; k < context.multiVars.length; ++k) {
            if (this.multiVars[k] == null) {
                this.multiVars[k] = context.multiVars[k];
            }
        }

    }

    /**
     * With preservation, it starts from a copy of the current bindings and overlays the non-null
     * new ones: current [x, y, null] and new [null, z] give [x, z, null]. newBindings must not be
     * longer than the current array. Without preservation, old bindings are dropped as in
     * clone(Binding[]).
     */
    public XQueryContext clone(Binding[] newBindings, boolean preserveOldBindings) {
        if (preserveOldBindings) {
            XQueryContext newContext = this.getVarClone();

            for (int k = 0; k < newBindings.length; ++k) {
                Binding binding = newBindings[k];
                if (binding != null) {
                    newContext.multiVars[k] = newBindings[k];
                }
            }

            return newContext;
        } else {
            return this.clone(newBindings);
        }
    }

    /**
     * When score is already required this same object is returned, so the flag never goes back
     * from true to false. Otherwise the copy gets needScore and shares the binding array, since
     * Object.clone is shallow.
     */
    public XQueryContext clone(boolean needScore) {
        if (this.requiredScore) {
            return this;
        } else {
            try {
                XQueryContext newContext = (XQueryContext) this.clone();
                newContext.requiredScore = needScore;
                return newContext;
            } catch (CloneNotSupportedException e) {
                throw new MinetraXQueryInternalException("Cloning of an XQueryContext failed.");
            }
        }
    }

    public Session getSession() {
        return this.staticContext.getSession();
    }

    public Iterator<?> getParam(QName name) {
        return this.staticContext.getParam(name);
    }

    public DomBasicLibraryChild getUserContext(boolean fallbackToDatabaseRoot) {
        return this.staticContext.getUserContext(fallbackToDatabaseRoot);
    }

    public DomLibrary getContextLibrary() {
        return this.staticContext.getContextLibrary();
    }

    public DomNode getContextNode() {
        return this.staticContext.getContextNode();
    }

    public String getBaseURI() {
        return this.staticContext.getBaseURI();
    }

    public DomDocument getCreationDocument() {
        return this.staticContext.getCreationDocument();
    }

    /**
     * A null variable is ignored. The assertion rejects binding a filled slot only when assertions
     * are enabled; otherwise the slot is overwritten.
     */
    public void setVar(Variable var, Binding value) {
        if (var != null) {
            int address = var.getAddress();

            assert this.multiVars[address] == null : this.multiVars[address];

            this.multiVars[address] = value;
        }

    }

    public Binding getMultiVar(int index) {
        return this.multiVars[index];
    }

    public DeclaredVar getDeclaredVar(int index) {
        return this.staticContext.getDeclaredVar(index);
    }

    public MinetraXQueryExtensionFunctionIf getExternalFunction(QName name) {
        return this.staticContext.getExternalFunction(name);
    }

    public List<UserFunctionDef> getFunctionList() {
        return this.staticContext.getFunctionList();
    }

    public StaticContext getStaticContext() {
        return this.staticContext;
    }

    public GregorianCalendar getCurrentTime(String timeZone) {
        return this.staticContext.getCurrentTime(timeZone);
    }

    public Map<URI, DomDocument> getURLMap() {
        return this.staticContext.getURLMap();
    }

    public void addSubContext(String ns, XQueryContext context) {
        this.staticContext.addSubContext(ns, context);
    }

    public XQueryContext getSubContext(String ns) {
        return this.staticContext.getSubContext(ns);
    }

    /**
     * Returns whatever StaticContext.setNewModificationList returns; the swap affects every
     * context that shares that StaticContext.
     */
    public List<Modification> swapModificationList(List<Modification> newList) {
        return this.staticContext.setNewModificationList(newList);
    }

    public void addModification(Modification modification, XQueryStackTraceElement info) {
        this.staticContext.addModification(modification, info);
    }

    public List<Modification> getModifications() {
        return this.staticContext.getModifications();
    }

    /**
     * Clears the pending instruction, so a second call returns null until putOrderInstruction runs
     * again.
     */
    public SortKeyComparator takeOrderInstruction() {
        SortKeyComparator retval = this.orderInstruction;
        this.orderInstruction = null;
        return retval;
    }

    public void putOrderInstruction(SortKeyComparator orderInstruction) {
        this.orderInstruction = orderInstruction;
    }

    /**
     * The count flag lives on this object; clones taken later copy its current value, but later
     * changes do not reach clones already taken.
     */
    public void setCount() {
        this.isCount = true;
    }

    public void clearCount() {
        this.isCount = false;
    }

    public boolean isCount() {
        return this.isCount;
    }

    public void pauseAllTimers(int varnum) {
        this.staticContext.pauseAllTimers(varnum);
    }

    public void resumeAllTimers(int varnum) {
        this.staticContext.resumeAllTimers(varnum);
    }

    public void setTimer(String label, TimerExpr.StopWatch timer) {
        this.staticContext.setTimer(label, timer);
    }

    public boolean getPreserveTypes() {
        return this.staticContext.getPreserveTypes();
    }

    public MinetraXQueryPolicyIf getSecurityPolicy() {
        return this.staticContext.getSecurityPolicy();
    }

    /**
     * Unlike the other clone variants, this one gives the copy its own StaticContext and a
     * per-session copy of every non-null binding. Null slots stay null.
     */
    public XQueryContext importInto(Session session, boolean disableParallelExecution) {
        try {
            // The new StaticContext is installed before the bindings are imported, so each
            // Binding.importInto receives a context that already points to it.
            XQueryContext context = (XQueryContext) this.clone();
            context.staticContext = this.staticContext.importInto(session, disableParallelExecution);
            context.multiVars = new Binding[this.multiVars.length];

            for (int i = 0; i < this.multiVars.length; ++i) {
                if (this.multiVars[i] != null) {
                    context.multiVars[i] = this.multiVars[i].importInto(context);
                }
            }

            return context;
        } catch (CloneNotSupportedException e) {
            throw new MinetraException(2, e);
        }
    }

    public boolean getRequiredScore() {
        return this.requiredScore;
    }

    public Collection<Terms> getFullTextSearchTokens() {
        return this.staticContext.getFullTextSearchTokens();
    }

    /**
     * Adds into the collection the StaticContext hands out, so the tokens are seen by every
     * context that shares it; that collection must accept additions.
     */
    public void addFullTextSearchTokens(Collection<Terms> tokens) {
        this.getFullTextSearchTokens().addAll(tokens);
    }

    public String getOption(Settings.Type sType) {
        return this.staticContext.getOption(sType);
    }

    public PrintWriter getDebugStream() {
        return this.staticContext.getDebugStream();
    }

    public PrintWriter getDebugStream(QName name) {
        return this.staticContext.getDebugStream(name);
    }

    @Override
    public String toString() {
        // Shows the query text held by the shared StaticContext, so every clone prints the same
        // text.
        return "Context for:\n" + this.staticContext.getQueryText();
    }
}
