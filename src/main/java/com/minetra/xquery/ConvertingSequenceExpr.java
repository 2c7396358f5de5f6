package com.minetra.xquery;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.util.CachingIterable;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Abstract base class for type converting ResultSequence implementations.
 */
public abstract class ConvertingSequenceExpr extends ResultSequence {
	private final Object[] formatArgs;
	private final String messageFormat;
	private final Iterable<XQueryValue> items;
	private NodeTreeIterator childIterator;
	private Iterator<XQueryValue> iterator2;

	/**
	 * Both nextItem and getItemIterable read from the single items object, which wraps one
	 * ItemIterator over getSequence(). formatArgs fill placeholders {1} onward of messageFormat,
	 * because {0} is reserved for the class name of the rejected item.
	 */
	public ConvertingSequenceExpr(ExprInfo exprInfo, QueryContext2 context, String messageFormat, Object... formatArgs) {
		super(exprInfo, context);
		this.items = new CachingIterable<XQueryValue>(new ItemIterator());
		this.messageFormat = messageFormat;
		this.formatArgs = formatArgs;
	}

    /**
     * Implementations override getSequence() to return the input sequence that will be used to get the result from
     */
    protected abstract Iterator<?> getSequence();

	/**
	 * Node items are flattened. Each DomBasicLibraryChild is replaced by what a NodeTreeIterator over it
	 * yields, and a node that yields nothing is passed over. Other items are returned as they are,
	 * and null marks the end.
	 */
	@Override
	public XQueryValue nextItem() {
		XQueryValue child;

		// see if there is an existing child
		if (childIterator != null) {
			child = nextFromChild();
			if (child != null) {
				return child;
			}
		}

		if (iterator2 == null) {
            iterator2 = items.iterator();
        }

		XQueryValue item;
		do {
			// loop thru our resultsequence itor
			item =  iterator2.hasNext() ? iterator2.next() : null;
			
			if (item instanceof DomBasicLibraryChild) {
				// create a new NodeTreeIterator
				childIterator = new NodeTreeIterator(getExprInfo(), this.context, true, false, (DomBasicLibraryChild) item);
				child = nextFromChild();
				if (child != null) {
					// return the first child
					return child;
				}
			}
			else {
				return item;
			}
		} while (item != null);
		return null;
	}

    private XQueryValue nextFromChild() {
		XQueryValue child;
		// A drained child iterator is dropped so that the next call resumes the outer sequence.
		child = this.childIterator.nextItem();
		if (child == null) {
			this.childIterator = null;
		}
		return child;
	}

	/**
	 * @param input the object to be converted to a value
	 * @return the converted value, or null if there is no direct conversion
	 */
	protected XQueryValue coerceItem(final Object input) {
		return null;
	}

	@Override
	public Iterable<? extends XQueryValue> getItemIterable() {
		return items;
	}

    private final class ItemIterator implements Iterator {
        private XQueryValue pending;

		@Override
		public boolean hasNext() {
			// pending holds a converted item between hasNext and next, so repeated hasNext calls
			// consume nothing. convertNext returns null only at the end of input, because a failed
			// conversion throws.
			if (pending != null) {
				return true;
			}
			pending = convertNext();
			return pending != null;
		}

		public XQueryValue nextValue() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			assert pending != null;

			final XQueryValue result = pending;
			pending = null;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

        private XQueryValue convertNext() {
            final Object item = fetchRawItem();
            if (item == null) {
                return null;
            }
			XQueryValue value = AtomicValue2.fromObject(item, context);
            if (value == null) {
				value = coerceItem(item);
            }
            if (value == null) {
                // Example: with the format "class \"{0}\" is not a legal value for external
                // variable {1}" and one format argument, messageArgs becomes [item class name,
                // that argument].
                final Object[] messageArgs = new Object[formatArgs.length + 1];
                messageArgs[0] = item.getClass().getName();
                System.arraycopy(formatArgs, 0, messageArgs, 1, formatArgs.length);
                throw new MinetraXQueryTypeException(getExprInfo(), null, MessageFormat.format(messageFormat, messageArgs));
            }
			return value;
		}

        private Object fetchRawItem() {
            // getSequence() is called on every step, so implementations must return the same
            // iterator each time rather than a fresh one.
            while (getSequence().hasNext()) {
            	// filter out null values, there may be null valued instances in the input
                final Object item = getSequence().next();
                if (item != null) {
                    return item;
                }
            }
            return null;
        }

		@Override
		public Object next() {
			return nextValue();
		}
	}
}
