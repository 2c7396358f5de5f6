package com.minetra.xquery;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.AtomicValue;
import com.minetra.xDB_10_5_11.DoubleValue;
import com.minetra.xDB_10_5_11.FloatValue;
import com.minetra.xDB_10_5_11.FunctionItem;
import com.minetra.xDB_10_5_11.StringValue;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.Settings;
import com.minetra.xquery.pathexpr.PredicateExpr;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Internal abstract superclass for all calculations of XQueryExpressions.
 */
public abstract class ResultSequence {
  
  /**
   * Flags indicating which attributes need to be set for every item.
   * see getFlags()
   */
  public static final int FLAG_BIT_1 = 1;
  public static final int FLAG_BIT_2 = 2;
  public static final int FLAG_BIT_4 = 4;
  public static final int FLAG_BIT_8 = 8;

  private final ExprInfo exprInfo;
  protected final QueryContext2 context;

  /**
   * Convenience method.
   *
   * Fetches the session associated with this result sequence's context.
   */
  public Session getSession() {
    return context.getSession();
  }
  
  /**
   * Get the next item in the sequence. If the method returns null there are no more items.
   * The method must be reentrant, e.g. invocable again after a null is returned
   */
  public abstract XQueryValue nextItem();

  /**
   * Get a single item in the sequence. Returns null if the sequence is empty; if there is more than one item an
   * exception is thrown.
   */
  public XQueryValue getSingleItem() {
    // The second nextItem call only detects a surplus item. Either way this sequence is left
    // advanced.
    XQueryValue result = nextItem();
    if (result != null) {
      XQueryValue next = nextItem();
      if (next != null) {
        throw new MinetraXQueryTypeException(getExprInfo(), "XPTY0004", "Required at most one item in typed expression, but found more");
      }
    }
    return result;
  }
  
  /**
   * Return an <code>Iterable</code> that can be used to iterate over the items in this <code>ResultSequence</code>.
   * If <code>null</code> is returned the only way to iterate over the items available by calling <code>nextItem</code>.
   * By default this method returns <code>null</code>, optimized subclasses override it to return some optimized
   * <code>Iterator</code> implementation.
   */
  public Iterable<? extends XQueryValue> getItemIterable() {
    return null;
  }

  /**
   * return last item (!) of sequence inefficient impl for most result sequence, object caching value needs a better implementation..
   */
  public XQueryValue getLastItem() {
    XQueryValue result = null;
    XQueryValue value = null;

    // result trails value by one step, so the item before the terminating null is returned. An
    // empty sequence gives null. The whole sequence is consumed.
    do {
      result = value;
      value = nextItem();
    } while (value != null);
    return result;
  }

//--------------------------------------------------------------------------
// Position methods
//--------------------------------------------------------------------------
 
  private int positionOf(XQueryValue val, boolean decrement) {
    // Nodes give their int value. Numbers are rounded up for "<" bounds and down for "<=" bounds:
    // for 2.5, "position() < 2.5" gives ceiling 3 minus 1, so 2, and "position() <= 2.5" gives
    // floor 2.
    if (val.isNode()) {
      return val.asInt();
    } else if (val.isNumber()) {
      AtomicValue value = val.toAtomicValue();
      return decrement ? value.ceilingIntValue() : value.floorIntValue();
    } else {
      throw new MinetraXQueryTypeException(exprInfo, "FORG0006", "Comparing position() with non-numeric value in predicate");
    }
  }

  /**
   * Returns -1 when the predicate acts as a boolean true, 0 when it selects nothing, and otherwise
   * the highest 1-based position that is selected.
   */
  public int evaluatePredicate(PredicateExpr.PredicateType predType) {
    int position = -1;
    XQueryValue val;
    try {
      val = nextItem();
    } catch (MinetraXQueryTypeException e) {
      // An XPTY0019 raised while evaluating the predicate is reported as XPTY0020, keeping its
      // info and message.
      if ("XPTY0019".equals(e.getW3CCode())) {
        throw new MinetraXQueryTypeException(e.getInfo(), "XPTY0020", e.getMessage());
      }
      throw e;
    }
    if (val == null) {
      //empty sequence selects nothing
      return 0;
    }

    switch (predType) {
      case NORMAL:
        if (val.isNode()) {
          //order of check is important here, if one item then result may be numeric node 
          //value should be interpreted as a boolean so we return it as a boolean predicate
          return -1;
        } else if (nextItem() != null) {
          //if sequence starts with non-node, the value must be a singleton
          //XPTY0020: The VALUE of a predicate (that is, the expression within the square brackets) must be either a singleton numeric value or a non-numeric value of a type for which a value of true or false can be computed using the rules of section 15.3.1 Formal Semantics of fn:boolean (boolean Functions).
          throw new MinetraXQueryTypeException(exprInfo, "FORG0006", "Illegal value as predicate, sequence does not start with a node and has more than one element" + val.getXQueryTypeName());
        } else if (val.isNumber()) {
          position = val.toAtomicValue().asExactInt();
        } else {
          switch(val.getNodeType()) {
            case MinetraXQueryValueIf.BOOLEAN:
              // -1 tells the caller to treat the predicate as true. 0 selects no items.
              return (val.asBoolean())?-1:0;
            case MinetraXQueryValueIf.STRING:
            case MinetraXQueryValueIf.ANY_URI:
            case MinetraXQueryValueIf.UNTYPED_ATOMIC:
              return (val.asString().length()==0)?0:-1;
            default: 
              throw new MinetraXQueryTypeException(exprInfo, "FORG0006", "Illegal value as predicate, sequence is a singleton value of type " + val.getXQueryTypeName());
          }
        }
        break;
      case LT_UNI:
        position = positionOf(val, true) - 1;
        break;
      case LE_UNI:
        position = positionOf(val, false);
        break;
      // A general comparison holds if any item satisfies it, so the largest bound wins. For
      // "position() < (2, 4)": max 4, minus 1, gives 3.
      case LT_MULTI:
        {
          position = positionOf(val, true);
          while ((val = nextItem()) != null) {
            int pos = positionOf(val, true);
            if (pos>position) {
              position = pos;
            }
          }
          position--;
        }
        break;
      // Same as LT_MULTI but without the final decrement. For "position() <= (2, 4)" this gives 4.
      case LE_MULTI:
        {
          position = positionOf(val, false);
          while ((val = nextItem()) != null) {
            int pos = positionOf(val, false);
            if (pos>position) {
              position = pos;
            }
          }
        }
        break;
      default:
        throw new MinetraXQueryInternalException("Unexpected predicate subtype " + predType);
    }
    // Zero or negative bounds become 0, so -1 only comes from the boolean branches above.
    return (position > 0 ? position : 0);
  }
  

//--------------------------------------------------------------------------
// Misc methods
//--------------------------------------------------------------------------

  /**
   * Returns the effective boolean value of the sequence.
   */
  public boolean getBooleanValue() {
    // An empty sequence is false. A leading node makes it true without reading further items.
    XQueryValue val = nextItem();
    if (val == null) {
      return false;
    }
    if (val.isNode()) {
      return true;
    }
    // A second item is read only when the first is not a node. A non-node sequence must be a
    // singleton.
    if (nextItem() != null) {
      throw new MinetraXQueryTypeException(exprInfo, "FORG0006", "Illegal input value to fn:boolean/calculation of effective boolean value, sequence has more than one element and does not start with a node");
    }
    if (val.isNumber()) {
      int typeCode = val.getDataModelType();
      if (typeCode == MinetraXQueryValueIf.FLOAT || typeCode == MinetraXQueryValueIf.DOUBLE) {
        // floating point values: NaN is false
        return !Float.isNaN(val.asFloat()) && !val.toNumericValue().isZero();
      } else if (typeCode == MinetraXQueryValueIf.DECIMAL || typeCode == MinetraXQueryValueIf.INTEGER) {
        return !val.toNumericValue().isZero();
      } else {
        return !val.toNumericValue().isZero();
      }
    }
    switch(val.getNodeType()) {
      case MinetraXQueryValueIf.BOOLEAN:
        return val.asBoolean();
      case MinetraXQueryValueIf.STRING:
      case MinetraXQueryValueIf.ANY_URI:
      case MinetraXQueryValueIf.UNTYPED_ATOMIC:
        return val.asString().length() != 0;
      default:
        throw new MinetraXQueryTypeException(exprInfo, "FORG0006", "Illegal input value to fn:boolean/calculation of effective boolean value, sequence is a singleton value of type " + val.getXQueryTypeName());
    }
  }
  
  /**
   * Returns the count of the values in the sequence. Can be overridden by optimized implementations
   */
  public long getCount() {
    // Consumes every item, so the sequence cannot be read again afterwards.
    long res = 0;
    while (nextItem() != null) {
      res++;
    }
    return res;
  }


  /**
   * Return the value at a specific index position. returns null if index position is not found
   */
  public XQueryValue itemAt(long index) {
    // Positions are 1-based. An index of 0 or less returns null without consuming anything.
    // Otherwise up to index items are consumed, e.g. itemAt(3) reads three items.
    if (index <= 0) {
      return null;
    }
    for (long i = 1; i < index; i++) {
      if (nextItem() == null) {
        return null;
      }
    }
    return nextItem();
  }

  /**
   * Return this, with the items before the given 1-based position consumed, or an empty result sequence if the
   * sequence ends before that position.
   */
  public ResultSequence skipTo(long position) {
    // Consumes position - 1 items. For a position of 1 or less this returns this unchanged.
    for (long i = 1; i < position; i++) {
      if (nextItem() == null) {
        return new EmptyResult(exprInfo, context);
      }
    }
    return this;
  }

  /**
   * Return a new sequence that starts at the 1-based startPosition and then returns at most length items.
   */
  public ResultSequence subsequence(long startPosition, long length) {
    // Every branch consumes this sequence. For subsequence(3, 2), two items are skipped and a
    // LimitIterator caps the rest at 2.
    if (length <= 0) {
      return new EmptyResult(exprInfo, context);
    } else if (length == 1) {
      return ConstantResult.create(exprInfo, context, itemAt(startPosition));
    } else {
      return new LimitIterator(skipTo(startPosition), length);
    }
  }

  /**
   * Get an integer with set bits that indicates which domain values are set for every object. For
   * example getFlags() == (ResultSequence.FLAG_BIT_1 + ResultSequence.FLAG_BIT_4) is true when bit 1 and bit 4 are set.
   */
  public abstract int getFlags();

  /**
   * Return true if this ResultSequence atomizes.
   */
  public boolean isAtomizing() {
    return false;
  }

  /**
   * Return a result sequence that atomizes nodes.
   */
  public ResultSequence atomize() {
    return new AtomizingSequence(this);
  }

  /**
   * Flattens items whose Java value is an Iterator. Any other Java value is returned as the
   * atomized item.
   */
  private static class AtomizingSequence extends ResultSequence {

    private final ResultSequence inner;
    private Iterator iterator;
    private boolean atEnd;
    private boolean indexKeysUsed;

    public AtomizingSequence(ResultSequence sequence) {
      super(sequence.exprInfo, sequence.context);
      this.inner = sequence;
      // The index-key decision and its debug line are made once, at construction.
      if(inner.usesIndexKeys()) {
        indexKeysUsed = true;
        PrintWriter writer = inner.exprInfo.getSettings().getDebugWriter(inner.context, Settings.Type.INDEX_DEBUG);
        if (writer != null) {
          writer.println(inner.getExprInfo() + "Using index keys for atomization.");
        }
      }
    }

    public XQueryValue nextItem() {
      if (atEnd) {
        return null;
      } else {
        // Pulls inner items until one yields a value or an iterator that still has elements.
        // Exhausted iterators are skipped.
        while (iterator == null || !iterator.hasNext()) {
          XQueryValue next = inner.nextItem();
          if (next == null) {
            // Once the end is reached, later calls return null without touching inner again.
            atEnd = true;
            return null;
          }
          if(indexKeysUsed) {
            // The pulled item is not used here. The value comes from inner's getAtomizedItem for
            // the item just read.
            return inner.getAtomizedItem();
          }
          Object value = next.getJavaValue();
          if (value instanceof Iterator) {
            this.iterator = (Iterator)value;
          } else {
            return (XQueryValue) value;
          }
        }
        return (XQueryValue) iterator.next();
      }
    }

    public int getFlags() {
      // Atomized output adds bits 1, 2 and 4 to the inner flags.
      return inner.getFlags() | FLAG_BIT_1 | FLAG_BIT_2 | FLAG_BIT_4;
    }

    /**
     * Already atomizing, so no second wrapper is added.
     */
    public ResultSequence atomize() {
      return this;
    }

    public boolean isAtomizing() {
      return true;
    }
  }
   
  /**
   * Return a new result sequence that is 'typed' to be of the specified sequence
   * type, or a compatible subtype.
   */
  public final ResultSequence checkType(ExprInfo subinfo, String formatString, SequenceType type, boolean allowTypePromotion) {
    return checkTypeWithCode(subinfo, formatString, new Object[0], type, allowTypePromotion, "XPTY0004");
  }

  /**
   * Return a new result sequence that is 'typed' to be of the specified sequence
   * type, or a compatible subtype.
   */
  public final ResultSequence checkTypeWithArgs(ExprInfo subinfo, String formatString, Object[] formatArgs, SequenceType type, boolean allowTypePromotion) {
    return checkTypeWithCode(subinfo, formatString, formatArgs, type, allowTypePromotion, "XPTY0004");
  }

  /**
   * Return a new result sequence that is 'typed' to be of the specified sequence
   * type, or a compatible subtype.
   */
  public final ResultSequence checkTypeWithCode(ExprInfo subinfo, String formatString, Object[] formatArgs, SequenceType type, boolean allowTypePromotion, String w3cCode) {
    // No wrapper is added, so no cardinality or item checks and no error code apply.
    if (type.isItemStar()) {
      //any sequence matches, no checking needed
      return this;
    } else {
      return new TypedSequence(this, subinfo, formatString, formatArgs, type, allowTypePromotion, w3cCode);
    }
  }

  /**
   * Checks cardinality once, on the first nextItem call, and checks or converts each item as it is
   * returned.
   */
  private static class TypedSequence extends ResultSequence {
    private final SequenceType type;
    private final ResultSequence inner;
    private boolean checked;
    private XQueryValue pending;
    private final String formatString;
    private final boolean allowTypePromotion;
    private boolean empty;
    private final Object[] formatArguments;
    private final String w3cCode;

    public TypedSequence(ResultSequence inner, ExprInfo subinfo, String formatString, Object[] formatArguments, SequenceType type, boolean allowTypePromotion, String anw3cCode) {
      super(subinfo, inner.context);
      this.inner = inner;
      this.formatString = formatString;
      this.formatArguments = formatArguments;
      this.type = type;
      this.allowTypePromotion = allowTypePromotion;
      this.w3cCode = anw3cCode;
      // Cardinality code 1 skips the cardinality check entirely.
      if(type.getCardinality() == 1) {
        // no cardinality check for cardinality code 1
        checked = true;
      }
    }

    @Override
    public XQueryValue nextItem() {
      if(empty) {
        // no more items
        return null;
      }
      XQueryValue next;
      if (pending == null) {
        next = inner.nextItem();
        if(!checked) {
          if(next == null) {
            if(!type.isEmptyAllowed()) {
              throw new MinetraXQueryTypeException(super.exprInfo, w3cCode, MessageFormat.format(formatString, formatArguments) + " - required at least one item in typed expression, but found none");
            }
          } else {
            // Cardinality code 4 rejects any item.
            if(type.getCardinality() == 4) {
              throw new MinetraXQueryTypeException(super.exprInfo, w3cCode, MessageFormat.format(formatString, formatArguments) + " - required an empty sequence in typed expression, but found an item");
            } else if(!type.allowsMany()) {
              //check next item
              pending = inner.nextItem();
              if(pending != null) {
                throw new MinetraXQueryTypeException(super.exprInfo, w3cCode, MessageFormat.format(formatString, formatArguments) + " - required at most one item in typed expression, but found more");
              }
              // A lone item was confirmed, so the next call returns null without reading inner
              // again.
              empty = true;
            }
          }
          checked = true;
        }
      } else {
        next = pending;
        pending = null;
      }
      if(next == null) {
        // all done
        return null;
      } else if (type.matchesValue(next)) {
        return next;
      }  else if (allowTypePromotion && type.isAtomic()) {
        XQueryValue converted = convertToSchemaType(next, type.getSchemaType(), super.exprInfo);
        if(converted != null) {
          return converted;
        }
      }
      // function test with subtype handling
      if(next.isFunction() && type.isFunction()) {
        FunctionItem functionItem = (FunctionItem)next.asFunction();
        functionItem.setSequenceType(type);
        return functionItem;
      }
      throw new MinetraXQueryTypeException(super.exprInfo, w3cCode, MessageFormat.format(formatString, formatArguments) + " - value \"" + next + "\" of type " + next.getXQueryTypeName() + " does not match " + type.toString() + (allowTypePromotion ? ", type promotion failed":""));
    }

    /**
     * Returns null when no rule applies or the cast throws. The caller then raises the type error.
     */
    private static XQueryValue convertToSchemaType(XQueryValue value, short expectedType, XQueryStackTraceElement info) {
      try {
        // values of these types are cast to the expected type
        if (value.getTypeCode() == MinetraXQueryValueIf.UNTYPED_ATOMIC || value.getTypeCode() == MinetraXQueryValueIf.ANY_TYPE || value.getTypeCode() == MinetraXQueryValueIf.UNTYPED) {
          // Code 332 is never cast to. Code 450 is cast to 303 instead.
          if(expectedType == MinetraXQueryValueIf.QNAME) {
            return null;
          } else if (expectedType == XQueryValueIf.NUMERIC) {
            return CastExpr.castValue(value, MinetraXQueryValueIf.DOUBLE, null, info);
          }
          return CastExpr.castValue(value, expectedType, null, info);
        

        } else if(expectedType == MinetraXQueryValueIf.DOUBLE && value.isNumber()) {
          //promotion to xs:double
          return new DoubleValue(value.asDouble());
        } else if(expectedType == MinetraXQueryValueIf.FLOAT && value.isKindOf(MinetraXQueryValueIf.DECIMAL)) {
          //promotion to xs:float, we lose some precision here...
          return new FloatValue(value.asFloat());
        } else if (expectedType == MinetraXQueryValueIf.STRING && value.isKindOf(MinetraXQueryValueIf.ANY_URI)) {
          //promotion to xs:string
          return new StringValue(value.asString());
        }

      } catch (MinetraXQueryException e)
      {
        //cast failed but it is ok as we fall back to an exception in the caller of this method.
      }
      return null;

    }

    @Override
    public int getFlags() {
      return inner.getFlags();
    }
  }

  public final ExprInfo getExprInfo() {
    return exprInfo;
  }

  /**
   * Returns <code>true</code> if any predicate should attach a score to result documents and nodes.
   */
  public final boolean getRequiredScore() {
    return context.getRequiredScore();
  }

  /**
   * -1 is the base default. Subclasses may override it.
   */
  public int getQueryResultSizeEstimation() {
    return -1;
  }

  public int getResultKind() {
    // Subclasses must override this. The base version always throws.
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "method should be overriden in subclasses");
  }

  /**
   * Create a new result sequence.
   */
  public ResultSequence(ExprInfo info, QueryContext2 aContext) {
    // These checks run only when assertions are enabled.
    assert info != null : "ExprInfo may not be null";
    assert aContext != null : "XQueryContext may not be null";
    this.exprInfo = info;
    this.context = aContext;
  }
  
  /**
   * AtomizingSequence calls getAtomizedItem only when this returns true. With the null default,
   * atomization would end after the first item, so override both together.
   */
  public boolean usesIndexKeys() {
    return false;
  }

  public XQueryValue getAtomizedItem() {
    return null;
  }
}
