package com.minetra.xquery;

import com.google.common.base.Predicate;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.parser.Variable;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * This is the base class of all nodes in the plan tree.
 */
public abstract class XQueryExpr implements PlanVisitable {
    /**
     * Enumeration of high level Expr types.
     */
    enum ExprType {
        XQueryQuery, ForExpr, XQueryExpr
    }
    
    /** The exprInfo of the Expr. */
    protected final ExprInfo exprInfo;

    /** Constructor */
    protected XQueryExpr(ExprInfo info) {
        // The assignment runs before the assertion, and the assertion only runs with assertions
        // enabled. Callers must still pass a non-null info, because getSettings, getLine and
        // subclasses dereference it.
        exprInfo = info;
        assert info != null : "ExprInfo may not be null";
    }

    /**
     * Return settings that apply to this expression.
     * 
     * @return OptionNode for this expression.
     */
    public Settings.OptionNode getSettings() {
        return exprInfo.getSettings();
    }

    /**
     * Evaluate the expression. This can be done normally (xqxhive ordering) or using DOM document order.
     * 
     * @param context
     *            DynamicContext for this expression.
     * @param DOMOrdering
     *            Both order and duplicate removal will apply, this should only be done if explicitly requested or needed
     *            to guarantee correct result.
     * @return ResultSequence object that should represent the result.
     */
    public abstract ResultSequence evaluate(QueryContext2 context, boolean DOMOrdering);

    /**
     * Return the number of items in the result sequence.
     * 
     * @param context
     *            QueryContext2 for this expression.
     * @return Size of result.
     */
    public long getCount(QueryContext2 context) {
        // Count mode is switched on only for this one evaluation, and it is cleared before the
        // count is read from the returned sequence. If evaluate throws, clearCount is not reached.
        context.setCount();
        ResultSequence result = evaluate(context, false);
        context.clearCount();
        return result.getCount();
    }

    /**
     * Get a sequence type object representing the data type of the value returned by this class. This can be more
     * liberal than the actually required value.
     * 
     * @return SequenceType object representing the type of this expression.
     */
    public abstract SequenceType getSequenceType();

    /**
     * Return linenumber where this expr was parsed from.
     */
    public final int getLine() {
        return exprInfo.getLineNumber();
    }

    /**
     * Get the ExprInfo object of this Expr.
     */
    public final ExprInfo getExprInfo() {
        return exprInfo;
    }

    /**
     * Get the effective boolean value for this expression.
     * 
     * @param context
     *            DynamicContext for this expression.
     */
    protected boolean effectiveBoolean(QueryContext2 context) {
        // Uses plain evaluation order, without DOM ordering or duplicate removal. Subclasses such
        // as AndOrExpr override this to avoid building the full sequence.
        ResultSequence res = evaluate(context, false);
        return res.getBooleanValue();
    }

    /**
     * Get a character representation of this type, for use in toString or debugging.
     */
    public String toDisplayString() {
        return "...";
    }

    /**
     * Default implementation: write no attributes.
     */
    @Override
    public void visitAttributes(PlanVisitor.AttributeSink sink) {}

    /**
     * Implementation that searches for PlanVisitable fields, arrays of PlanVisitable and collections holding
     * PlanVisitable objects in this class and its XQueryExpr super classes.
     */
    @Override
    public void visitChildren(PlanVisitor visitor) {
        // Reflective walk over the fields declared by this class and by each superclass that is
        // still an XQueryExpr, including XQueryExpr's own fields. Static fields of a matching type
        // are visited too. A null single field is passed to the visitor as null. Array and
        // collection fields must be non-null. Null collection elements are skipped.
        try {
            // recursively loop over all super classes
            Class<?> clazz = this.getClass();
            while (clazz != null) {
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    Class<?> type = field.getType();
                    if (PlanVisitable.class.isAssignableFrom(type)) {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        visitor.visit((PlanVisitable) field.get(this));
                    } else if (type.isArray()
                            && PlanVisitable.class.isAssignableFrom(type.getComponentType())) {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        PlanVisitable[] array = (PlanVisitable[]) field.get(this);
                        for (PlanVisitable child : array) {
                            visitor.visit(child);
                        }
                    } else if (Collection.class.isAssignableFrom(type)) {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        Collection<?> collection = (Collection<?>) field.get(this);
                        for (Object object : collection) {
                            if (object != null
                                    && PlanVisitable.class.isAssignableFrom(object.getClass())) {
                                visitor.visit((PlanVisitable) object);
                            }
                        }
                    }
                }
                clazz = clazz.getSuperclass();
                // The walk stops at the first superclass outside the XQueryExpr hierarchy, which
                // is Object for XQueryExpr itself.
                if (!XQueryExpr.class.isAssignableFrom(clazz)) {
                    clazz = null;
                }
            }
        } catch (IllegalAccessException e) {
            // ignore accessing of visible instance fields is ok
        }

    }

    /**
     * Apply given predicate to all fields of type XQueryExpr and array of XQueryExpr.
     */
    public <T> void applyToChildren(Predicate<XQueryExpr> predicate) {
        // Same field walk as visitChildren, but only single XQueryExpr fields and XQueryExpr
        // arrays are covered. Collections are not, and the predicate's return value is ignored.
        try {
            // recursively loop over all super classes
            Class<?> clazz = this.getClass();
            while (clazz != null) {
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    Class<?> fieldType = field.getType();
                    if (XQueryExpr.class.isAssignableFrom(fieldType)) {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        predicate.apply((XQueryExpr) field.get(this));
                    } else if (fieldType.isArray()
                            && XQueryExpr.class.isAssignableFrom(fieldType.getComponentType())) {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        XQueryExpr[] exprs = (XQueryExpr[]) field.get(this);
                        for (XQueryExpr e : exprs) {
                            predicate.apply(e);
                        }
                    }
                }
                clazz = clazz.getSuperclass();
                if (!XQueryExpr.class.isAssignableFrom(clazz)) {
                    clazz = null;
                }
            }
        } catch (IllegalAccessException e) {
            // ignore accessing of visible instance fields is ok
        }
    }

    /**
     * A missing variable maps to address -1.
     */
    protected static int getAddress(Variable variable) {
        return variable != null ? variable.getAddress() : -1;
    }
}
