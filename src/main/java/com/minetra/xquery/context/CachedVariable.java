package com.minetra.xquery.context;

import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;

import java.util.ArrayList;
import java.util.List;

/**
 * A lazy-evaluatable, cached variable expression.
 *
 */
public class CachedVariable implements Cloneable {
	private final VariableDeclaration definition;
	private final QueryContext2 evalContext;
	private ResultSequence input;
	/**
	 * The list of items that is the result of evaluating this expression.
	 * Values of this list may lazily be added (if {@link #atEnd} is <code>false</code>).
	 */
	private List<XQueryValue> cache;
	/**
	 * Wether {@link #cache} is complete, i.e. no more values will be added to
	 * it.
	 */
	private boolean atEnd;
	/**
	 * Whether the item iterable of {@link #input} has been stored in the
	 * {@link #iterable} field.
	 */
	private boolean iterableCached;
	/**
	 * The item iterable of {@link #input}.
	 */
	private Iterable<? extends XQueryValue> iterable;
	private int valueKind;

	CachedVariable(VariableDeclaration varDef, QueryContext2 evalContext) {
		this.definition = varDef;
		this.evalContext = evalContext;
	}

    public VariableDeclaration getDefinition() {
        return definition;
    }

    /**
     * The expression is evaluated once. After close, input is null but atEnd is true, so it is
     * never evaluated again. The cloned context gets a fresh array of numVars variable slots for
     * the declaration's own variables.
     */
    private void initInput() {
		if (input == null && !atEnd) {
			final XQueryExpr expr = definition.getExpr();
			final QueryContext2 newContext = evalContext.clone(new LazySequence[definition.getNumVars()]);
			input = expr.evaluate(newContext, true);
			cache = new ArrayList<XQueryValue>();
		}
	}

	/**
	 * Items already fetched come from the cache; otherwise input is pulled until the index is
	 * reached. Example: with 2 cached items, index 4 fetches three more. Negative indexes and
	 * indexes past the end return null.
	 */
	public XQueryValue itemAt(final int index) {
		initInput();
		if (index < 0) {
			return null;
		}
		XQueryValue value;
		if (index < cache.size()) {
			value = cache.get(index);
		} else if (atEnd) {
			return null;
		} else {
			do {
				value = fetchNext();
				if (value == null) {
					return null;
				}
			} while (index >= cache.size());
		}
		return value;
	}

	/**
	 * Gets the next item from the {@link #input}.
	 *
	 * @return The next item from the input
	 */
	private XQueryValue fetchNext() {
		final XQueryValue item = input.nextItem();
		if (item == null) {
			// close only once the input is exhausted
			close();
            return null;
		}
		cache.add(item);
		return item;
	}

	/**
	 * The iterable and flags are captured before input is dropped, so getIterable and getValueKind
	 * still answer afterwards.
	 */
	private void close() {
		atEnd = true;
		if (!iterableCached) {
			iterable = input.getItemIterable();
			iterableCached = true;
		}
		valueKind = input.getFlags();
		input = null;
	}

	public Iterable<? extends XQueryValue> getIterable() {
        initInput();
		if (!iterableCached) {
			iterable = input.getItemIterable();
			iterableCached = true;
		}
		return iterable;
	}

	public long getCount() {
		fetchAll();
		return cache.size();
	}

	public int getValueKind() {
        if (atEnd) {
            return valueKind;
        }
        // Before the end, the flags come from the live input, which this call may create.
        initInput();
        return input.getFlags(); 
	}

	SequenceType getSequenceType() {
		return definition.getExpr().getSequenceType();
	}

    /**
     * fetchAll runs first so that the copy holds the complete value. Function items are rejected
     * with error 1016, and every other item is rebound to the session. Object.clone is shallow, so
     * the cache and iterable of the copy are replaced with new lists.
     */
    CachedVariable copyForSession(Session session) {
        fetchAll();
        try {
            final CachedVariable dv = (CachedVariable) clone();
            final ArrayList<XQueryValue> contentsCopy = new ArrayList<XQueryValue>(cache.size());
            for (XQueryValue value : cache) {
                if (value.isFunction()) {
                    throw new MinetraException(MinetraException.PARALLEL_JOB_REJECTED,
                            "Variable declaration of function items not allowed for parallel xquery execution");
                } else {
                    contentsCopy.add(value.withSession(session));
                }
            }
            dv.cache = contentsCopy;
            if (iterable != null) {
                final ArrayList<XQueryValue> list = new ArrayList<XQueryValue>();
                for (XQueryValue value : iterable) {
                    list.add(value.withSession(session));
                }
                dv.iterable = list;
            }
            return dv;
        }
        catch (CloneNotSupportedException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    void fetchAll() {
		if (!atEnd) {
            initInput();
            XQueryValue value;
			while ((value = input.nextItem()) != null) {
                cache.add(value);
            }
            // close only once the input is exhausted
            close();
		}
	}
}
