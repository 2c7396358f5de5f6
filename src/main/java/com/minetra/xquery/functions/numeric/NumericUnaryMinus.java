/*
 * Negates a single numeric operand and keeps its kind of value. The operand's base type selects
 * whether the result is built as a double, float, decimal or integer value, and any other base
 * type is negated as a double.
 */
package com.minetra.xquery.functions.numeric;

import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.functions.SimpleFunction;
import com.minetra.xquery.types.XQueryDecimalValue;
import com.minetra.xquery.types.XQueryDoubleValue;
import com.minetra.xquery.types.XQueryFloatValue;
import com.minetra.xquery.types.XQueryIntegerValue;
import com.minetra.xquery.types.XQueryValueIf;

//! Unary minus.
public class NumericUnaryMinus
	extends SimpleFunction {

	private static final SequenceType[] SIGNATURE = new SequenceType[] { SequenceType.atomicSingleType((short) 450)};

	public boolean checkNargs(int n) {
		return (n == 1);
	}

	public XQueryValueIf call(ExprInfo invoker, XQueryContext context, XQueryValueIf[] args) {
		// Branching on the base type keeps each value's own precision. For example, a decimal
		// operand is negated with BigDecimal-style negate rather than going through a double.
		short type = args[0].getBaseType();
		if (type == 303) {
			return new XQueryDoubleValue(-args[0].asDouble());
		}
		else if (type == 302) {
			return new XQueryFloatValue(-args[0].asFloat());
		}
		else if (type == 304) {
			return new XQueryDecimalValue(args[0].asDecimal().negate());
		}
		else if (type == 305) {
			// The integer result is rebuilt with the operand's own node type code, so negating it
			// does not replace that code with a generic one.
			final short actualType = args[0].getNodeType();
			return XQueryIntegerValue.create(args[0].asInteger().negate(), actualType);
		}
		else {
			// Any base type not matched above is converted to a double and negated.
			return new XQueryDoubleValue(-args[0].asDouble());
		}
	}

	public SequenceType getResultType() {
		return SequenceType.atomicSingleType((short) 450);
	}

	public SequenceType[] getTypes(int n) {
		return SIGNATURE;
	}
}
