/*
 * Keeps one process-wide table that maps the qualified name of each built-in operator or function
 * to a single BuiltinFunction object, and answers whether a call with a given name and argument
 * count can be served. The static block fills the map during class initialization, using
 * NamespaceResolver to build each key in the op, fn or minetra namespace. Both lookup and supports
 * do the same two-step check: fetch the object by QName, then ask its acceptsArity. Four objects
 * are also kept in public constants, so other code can reach exactly the instances the table holds
 * under doc, document, collection, root and error.
 */
package com.minetra.xDB_10_3_0;

import com.minetra.xquery.parser.NamespaceResolver;
import com.minetra.xquery.updates.CreateLibraryFn;
import com.minetra.xquery.updates.InsertFn;
import com.minetra.xquery.updates.MoveFn;
import com.minetra.xquery.updates.PutDocumentFn;
import com.minetra.xquery.updates.PutFunction;
import com.minetra.xquery.updates.RemoveFn;
import com.minetra.xquery.updates.RemoveLibraryFn;
import com.minetra.xquery.updates.RenameToFn;
import com.minetra.xquery.updates.ReplaceFn;
import com.minetra.xquery.updates.ReplaceValueOf;

import java.util.HashMap;

import javax.xml.namespace.QName;

/**
 * Static table from a function's QName to the object that implements it, covering the op, fn and
 * minetra namespaces. It is filled once by the static block and the class cannot be instantiated.
 */
public final class FunctionRegistry {
	/**
	 * Registered under both fn:doc and fn:document, so both names resolve to this one object and
	 * share whatever state it holds. As constructed, it differs from collectionFunction only by
	 * the boolean passed in.
	 */
	public static final DocFunction docFunction = new DocFunction(true);
	/**
	 * Registered under fn:collection. These constants are declared above the static block, and
	 * Java runs static initializers in textual order, so they are already set when the block puts
	 * them into the map.
	 */
	public static final DocFunction collectionFunction = new DocFunction(false);
	/**
	 * The same object as the fn:root entry, so holders of this constant and callers that look up
	 * fn:root get one instance.
	 */
	public static final RootFunction rootFunction = new RootFunction();
	/**
	 * The same object as the fn:error entry, so an identity comparison against this constant
	 * matches what lookup returns for fn:error with an accepted arity.
	 */
	public static final ErrorFunction errorFunction = new ErrorFunction();

	/**
	 * Private so that other classes cannot create instances; every member is static.
	 */
	private FunctionRegistry() {
	}

	/**
	 * Holds one entry per QName. QName equality uses the namespace URI and local part and ignores
	 * the prefix, so fn:replace and minetra:replace are distinct keys, while a second put with an
	 * equal QName would overwrite the first. Within this class only the static block writes here,
	 * and class initialization finishes before lookup or supports can read it. The field must stay
	 * above the static block so that it is non-null when the block runs.
	 */
	private static HashMap<QName, BuiltinFunction> functions = new HashMap<>();

	/**
	 * Returns the registered object only when the name is known and the object accepts nargs;
	 * otherwise it returns null, so a caller cannot tell an unknown name from a wrong argument
	 * count. Each name holds one object, so every arity of a name is decided by that object's
	 * acceptsArity. Example: lookup(fnName("concat"), 3) returns the Concat object if its
	 * acceptsArity(3) is true, and null if it is false.
	 */
	public static BuiltinFunction lookup(QName name, int nargs) {
		// Every call reads the same map, so repeated lookups of a name return the same stored
		// object.
		BuiltinFunction res = functions.get(name);
		// The null test comes first, so acceptsArity is only called on an entry that exists.
		if (res != null && res.acceptsArity(nargs)) {
			return res;
		}
		// Reached both when the name has no entry and when it has one that rejects nargs.
		return null;
	}

	/**
	 * Returns true if there is a builtin function with the specified name that
	 * supports the number of arguments.
	 */
	public static boolean supports(QName qname, int nargs) {
		// Gives the same answer as lookup(qname, nargs) != null, without handing out the object.
		BuiltinFunction func = functions.get(qname);
		if (func != null) {
			return func.acceptsArity(nargs);
		}
		// An unknown name reports false instead of throwing.
		return false;
	}

	// Comparison codes: 0 = equal, 1 = greater-than, 2 = less-than.
	// Arithmetic codes: 0 = add, 1 = subtract, 2 = multiply, 3 = divide, 4 = integer divide, 5 = mod.
	static {

		// Comparison entries pass the comparison code first, and a second short that is the same
		// across a group. For example, numeric-equal, numeric-add and numeric-mod all pass 450,
		// and the three dateTime comparisons all pass 337.
		functions.put(NamespaceResolver.opName("anyURI-equal"),
				new ComparisonFunction((short) 0, (short) 331));
		functions.put(NamespaceResolver.opName("base64Binary-equal"), new ComparisonFunction((short) 0,
				(short) 334));
		functions.put(NamespaceResolver.opName("boolean-equal"), new ComparisonFunction((short) 0,
				(short) 301));
		// Boolean has equal, greater-than and less-than entries, while anyURI, base64Binary and
		// hexBinary get only an equal entry. In this table, therefore, only code 0 is paired with
		// 331, 334 or 335.
		functions.put(NamespaceResolver.opName("boolean-greater-than"), new ComparisonFunction((short) 1,
				(short) 301));
		functions.put(NamespaceResolver.opName("boolean-less-than"), new ComparisonFunction((short) 2,
				(short) 301));
		// op:concatenate is backed by CombineFunction, not by the Concat class registered later as
		// fn:concat.
		functions.put(NamespaceResolver.opName("concatenate"), new CombineFunction());
		functions.put(NamespaceResolver.opName("hexBinary-equal"), new ComparisonFunction((short) 0,
				(short) 335));

		functions.put(NamespaceResolver.opName("node-after"), new NodeFollowsFunction());
		functions.put(NamespaceResolver.opName("node-before"), new NodePrecedesFunction());

		// Each of the three set operators union, except and intersect gets its own class. The
		// comparisons, by contrast, share one class and are told apart by constructor codes.
		functions.put(NamespaceResolver.opName("union"), new SetOpFunction());
		functions.put(NamespaceResolver.opName("except"), new TwoArgSequenceFunction());
		functions.put(NamespaceResolver.opName("intersect"), new SetOperationFunction());
		functions.put(NamespaceResolver.opName("is-same-node"), new NodeEqualsFunction());

		functions.put(NamespaceResolver.opName("NOTATION-equal"), new ComparisonFunction((short) 0,
				(short) 333));
		functions
				.put(NamespaceResolver.opName("QName-equal"), new ComparisonFunction((short) 0, (short) 332));
		// Arithmetic uses the second code list from the comment above the block. For example,
		// op:numeric-divide resolves to ArithmeticOperatorFunction with codes (3, 450) and
		// op:numeric-integer-divide to (4, 450), so only the first value separates them.
		functions.put(NamespaceResolver.opName("numeric-add"), new ArithmeticOperatorFunction(
				(short) 0, (short) 450));
		functions.put(NamespaceResolver.opName("numeric-subtract"), new ArithmeticOperatorFunction(
				(short) 1, (short) 450));
		functions.put(NamespaceResolver.opName("numeric-multiply"), new ArithmeticOperatorFunction(
				(short) 2, (short) 450));
		functions.put(NamespaceResolver.opName("numeric-divide"), new ArithmeticOperatorFunction(
				(short) 3, (short) 450));
		functions.put(NamespaceResolver.opName("numeric-integer-divide"), new ArithmeticOperatorFunction(
				(short) 4, (short) 450));
		functions.put(NamespaceResolver.opName("numeric-mod"), new ArithmeticOperatorFunction(
				(short) 5, (short) 450));
		// Unary plus and minus have their own classes and do not go through the arithmetic codes.
		functions.put(NamespaceResolver.opName("numeric-unary-plus"), new UnaryPlusFunction());
		functions.put(NamespaceResolver.opName("numeric-unary-minus"), new NegateFunction());

		// The numeric comparisons pair codes 0, 1 and 2 with the same 450 used by numeric
		// arithmetic above.
		functions.put(NamespaceResolver.opName("numeric-equal"), new ComparisonFunction((short) 0,
				(short) 450));
		functions.put(NamespaceResolver.opName("numeric-greater-than"), new ComparisonFunction(
				(short) 1, (short) 450));
		functions.put(NamespaceResolver.opName("numeric-less-than"), new ComparisonFunction((short) 2,
				(short) 450));

		functions.put(NamespaceResolver.opName("to"), new PairExprFunction());

		// op:duration-equal has only an equal entry. Ordering entries exist only for the
		// yearMonthDuration and dayTimeDuration groups, which pass 345 and 346.
		functions.put(NamespaceResolver.opName("duration-equal"), new ComparisonFunction((short) 0,
				(short) 336));
		functions.put(NamespaceResolver.opName("yearMonthDuration-equal"), new ComparisonFunction((short) 0,
				(short) 345));
		functions.put(NamespaceResolver.opName("yearMonthDuration-less-than"), new ComparisonFunction(
				(short) 2, (short) 345));
		functions.put(NamespaceResolver.opName("yearMonthDuration-greater-than"), new ComparisonFunction(
				(short) 1, (short) 345));
		functions.put(NamespaceResolver.opName("dayTimeDuration-equal"), new ComparisonFunction((short) 0,
				(short) 346));
		functions.put(NamespaceResolver.opName("dayTimeDuration-less-than"), new ComparisonFunction(
				(short) 2, (short) 346));
		functions.put(NamespaceResolver.opName("dayTimeDuration-greater-than"), new ComparisonFunction(
				(short) 1, (short) 346));

		functions.put(NamespaceResolver.opName("dateTime-equal"), new ComparisonFunction((short) 0,
				(short) 337));
		functions.put(NamespaceResolver.opName("dateTime-less-than"), new ComparisonFunction((short) 2,
				(short) 337));
		functions.put(NamespaceResolver.opName("dateTime-greater-than"), new ComparisonFunction(
				(short) 1, (short) 337));

		functions.put(NamespaceResolver.opName("date-equal"), new ComparisonFunction((short) 0,
				(short) 339));
		functions.put(NamespaceResolver.opName("date-less-than"), new ComparisonFunction((short) 2,
				(short) 339));
		functions.put(NamespaceResolver.opName("date-greater-than"), new ComparisonFunction((short) 1,
				(short) 339));
		// These two subtraction entries are registered again in the fn namespace further down with
		// fresh instances. Either prefix resolves, each to its own object.
		functions.put(NamespaceResolver.opName("subtract-dateTimes-yielding-yearMonthDuration"),
				new SubtractDateTimesYieldingYearMonthDuration());
		functions.put(NamespaceResolver.opName("subtract-dateTimes-yielding-dayTimeDuration"),
				new SubtractDateTimesYieldingDayTimeDuration());

		functions.put(NamespaceResolver.opName("time-equal"), new ComparisonFunction((short) 0,
				(short) 338));
		functions.put(NamespaceResolver.opName("time-less-than"), new ComparisonFunction((short) 2,
				(short) 338));
		functions.put(NamespaceResolver.opName("time-greater-than"), new ComparisonFunction((short) 1,
				(short) 338));

		functions.put(NamespaceResolver.opName("gYearMonth-equal"), new ComparisonFunction((short) 0,
				(short) 340));
		functions.put(NamespaceResolver.opName("gYear-equal"), new ComparisonFunction((short) 0,
				(short) 341));
		functions.put(NamespaceResolver.opName("gMonthDay-equal"), new ComparisonFunction((short) 0,
				(short) 342));
		functions.put(NamespaceResolver.opName("gMonth-equal"), new ComparisonFunction((short) 0,
				(short) 344));
		functions.put(NamespaceResolver.opName("gDay-equal"), new ComparisonFunction((short) 0, (short) 343));

		// Duration addition and subtraction reuse ArithmeticOperatorFunction with codes 0 and 1
		// plus the group value 345 or 346. Multiplying or dividing a duration uses a dedicated
		// class instead.
		functions.put(NamespaceResolver.opName("add-yearMonthDurations"), new ArithmeticOperatorFunction(
				(short) 0, (short) 345));

		functions.put(NamespaceResolver.opName("subtract-yearMonthDurations"), new ArithmeticOperatorFunction(
				(short) 1, (short) 345));

		functions.put(NamespaceResolver.opName("multiply-yearMonthDuration"), new MultiplyYearMonthDurationFunction());

		functions.put(NamespaceResolver.opName("divide-yearMonthDuration"), new DivideYearMonthDurationFunction());

		functions.put(NamespaceResolver.opName("add-dayTimeDurations"), new ArithmeticOperatorFunction(
				(short) 0, (short) 346));

		functions.put(NamespaceResolver.opName("subtract-dayTimeDurations"), new ArithmeticOperatorFunction(
				(short) 1, (short) 346));

		functions.put(NamespaceResolver.opName("multiply-dayTimeDuration"), new MultiplyDayTimeDurationFunction());

		functions.put(NamespaceResolver.opName("divide-dayTimeDuration"), new DivideDayTimeDurationFunction());

		functions.put(NamespaceResolver.opName("subtract-dates"), new SubtractDatesFunction());

		// subtract-dates and subtract-dates-yielding-dayTimeDuration each get a separate
		// SubtractDatesFunction instance, so both names run the same class but share no object
		// state.
		functions.put(NamespaceResolver.opName("subtract-dates-yielding-dayTimeDuration"), new SubtractDatesFunction());

		functions.put(NamespaceResolver.opName("subtract-times"), new SubtractTimesFunction());

		// Each pairing of a date or time with a duration to add or subtract has its own class,
		// with no shared code argument.
		functions
				.put(NamespaceResolver.opName("add-yearMonthDuration-to-dateTime"), new AddYearMonthDurationToDateTime());
		functions.put(NamespaceResolver.opName("add-dayTimeDuration-to-dateTime"), new AddDayTimeDurationToDateTime());
		functions.put(NamespaceResolver.opName("subtract-yearMonthDuration-from-dateTime"),
				new SubtractYearMonthDurationFromDateTime());
		functions.put(NamespaceResolver.opName("subtract-dayTimeDuration-from-dateTime"),
				new SubtractDayTimeDurationFromDateTime());
		functions.put(NamespaceResolver.opName("add-yearMonthDuration-to-date"), new AddYearMonthDurationToDate());
		functions.put(NamespaceResolver.opName("add-dayTimeDuration-to-date"), new AddDayTimeDurationToDate());
		functions.put(NamespaceResolver.opName("subtract-yearMonthDuration-from-date"),
				new SubtractYearMonthDurationFromDate());
		functions.put(NamespaceResolver.opName("subtract-dayTimeDuration-from-date"),
				new SubtractDayTimeDurationFromDate());
		functions.put(NamespaceResolver.opName("add-dayTimeDuration-to-time"), new AddDayTimeDurationToTime());
		functions.put(NamespaceResolver.opName("subtract-dayTimeDuration-from-time"),
				new SubtractDayTimeDurationFromTime());

		// The fn rounding entries share NumericRoundingFunction and differ only by the short
		// passed in: abs 0, floor 1, ceiling 2, round 3 and round-half-to-even 4.
		functions.put(NamespaceResolver.fnName("abs"), new NumericRoundingFunction((short) 0));
		// fn:avg and fn:sum share SumAvgFunction: avg passes true and sum passes false.
		functions.put(NamespaceResolver.fnName("avg"), new SumAvgFunction(true));
		functions.put(NamespaceResolver.fnName("boolean"), new BooleanFunction());
		functions.put(NamespaceResolver.fnName("base-uri"), new BaseUriFunction());
		functions.put(NamespaceResolver.fnName("ceiling"), new NumericRoundingFunction((short) 2));
		// The string functions are named by their fully qualified class names from the
		// functions.string package rather than imported.
		functions.put(NamespaceResolver.fnName("codepoints-to-string"),
				new com.minetra.xquery.functions.string.CodepointsToString());
		functions.put(NamespaceResolver.fnName("codepoint-equal"), new com.minetra.xquery.functions.string.CodepointEqual());
		// Uses the shared constant rather than a new instance, so the table and the public field
		// hold the same object.
		functions.put(NamespaceResolver.fnName("collection"), collectionFunction);
		functions.put(NamespaceResolver.fnName("compare"), new com.minetra.xquery.functions.string.Compare());
		functions.put(NamespaceResolver.fnName("concat"), new com.minetra.xquery.functions.string.Concat());
		functions.put(NamespaceResolver.fnName("contains"), new com.minetra.xquery.functions.string.Contains());
		functions.put(NamespaceResolver.fnName("copy"), new DocumentFunction());
		functions.put(NamespaceResolver.fnName("count"), new AtomizeFunction());
		functions.put(NamespaceResolver.fnName("data"), new DataFunction());
		functions.put(NamespaceResolver.fnName("dateTime"), new DateTimeConstructorFunction());
		functions.put(NamespaceResolver.fnName("deep-equal"), new DeepEqualFunction());
		functions.put(NamespaceResolver.fnName("default-collation"), new DefaultCollationFunction());
		functions.put(NamespaceResolver.fnName("distinct-nodes"), new SequenceWrapperFunction());
		functions.put(NamespaceResolver.fnName("distinct-values"), new DistinctValuesFunction());
		// fn:doc and fn:document map to the same docFunction object.
		functions.put(NamespaceResolver.fnName("doc"), docFunction);
		functions.put(NamespaceResolver.fnName("doc-available"), new DocAvailableFunction());
		functions.put(NamespaceResolver.fnName("document"), docFunction);
		functions.put(NamespaceResolver.fnName("document-uri"), new DocumentUriFunction());
		functions.put(NamespaceResolver.fnName("ends-with"), new com.minetra.xquery.functions.string.EndsWith());
		// Shares the errorFunction constant.
		functions.put(NamespaceResolver.fnName("error"), errorFunction); 
		// encode-for-uri and iri-to-uri share EncodeForUri. The first passes false and iri-to-uri
		// passes true, so that flag is the only difference between the two entries.
		functions.put(NamespaceResolver.fnName("encode-for-uri"), new com.minetra.xquery.functions.string.EncodeForUri(false));
		functions.put(NamespaceResolver.fnName("escape-uri"), new com.minetra.xquery.functions.string.EscapeUri());
		functions.put(NamespaceResolver.fnName("escape-html-uri"), new com.minetra.xquery.functions.string.EscapeHtmlUri());
		functions.put(NamespaceResolver.fnName("exactly-one"), new ExactlyOneFunction());
		functions.put(NamespaceResolver.fnName("QName"), new QNameConstructorFunction());
		functions.put(NamespaceResolver.fnName("false"), new FalseFunction());
		functions.put(NamespaceResolver.fnName("floor"), new NumericRoundingFunction((short) 1));
		functions.put(NamespaceResolver.fnName("iri-to-uri"), new com.minetra.xquery.functions.string.EncodeForUri(true));
		functions.put(NamespaceResolver.fnName("local-name-from-QName"), new LocalNameFromQNameFunction());
		functions.put(NamespaceResolver.fnName("namespace-uri-from-QName"), new NamespaceUriFromQNameFunction());
		functions.put(NamespaceResolver.fnName("namespace-uri-for-prefix"), new NamespaceUriForPrefixFunction());
		functions.put(NamespaceResolver.fnName("id"), new IdFunction());
		functions.put(NamespaceResolver.fnName("element-with-id"), new IdLookupFunction());
		functions.put(NamespaceResolver.fnName("idref"), new IdrefFunction());
		functions.put(NamespaceResolver.fnName("implicit-timezone"), new ImplicitTimezoneFunction());
		functions.put(NamespaceResolver.fnName("index-of"), new IndexOfFunction());
		functions.put(NamespaceResolver.fnName("in-scope-prefixes"), new InScopePrefixesFunction());
		// This key is in the fn namespace, so it does not collide with the minetra insert-before
		// entry, which uses InsertFn.
		functions.put(NamespaceResolver.fnName("insert-before"), new InsertBeforeFunction());
		functions.put(NamespaceResolver.fnName("item-at"), new ItemAtFunction());
		functions.put(NamespaceResolver.fnName("lang"), new LangFunction());
		functions.put(NamespaceResolver.fnName("local-name"), new LocalNameFunction());
		functions.put(NamespaceResolver.fnName("lower-case"), new com.minetra.xquery.functions.string.LowerCase());
		functions.put(NamespaceResolver.fnName("matches"), new com.minetra.xquery.functions.string.Matches());
		// max passes false and min passes true to the one MinMaxFunction class.
		functions.put(NamespaceResolver.fnName("max"), new MinMaxFunction(false));
		functions.put(NamespaceResolver.fnName("min"), new MinMaxFunction(true));
		functions.put(NamespaceResolver.fnName("name"), new NodeNameFunction2());
		functions.put(NamespaceResolver.fnName("namespace-uri"), new NamespaceUriFunction());
		functions.put(NamespaceResolver.fnName("nilled"), new NilledFunction());
		functions.put(NamespaceResolver.fnName("node-kind"), new NodeKindFunction());
		functions.put(NamespaceResolver.fnName("node-name"), new NodeNameFunction());
		functions.put(NamespaceResolver.fnName("normalize-space"), new com.minetra.xquery.functions.string.NormalizeSpace());
		functions.put(NamespaceResolver.fnName("normalize-unicode"),
				new com.minetra.xquery.functions.string.NormalizeUnicode());
		functions.put(NamespaceResolver.fnName("number"), new NumberCastFunction());
		functions.put(NamespaceResolver.fnName("one-or-more"), new OneOrMoreFunction());
		// The ParseXmlFunction class is also registered as minetra:parse, as a separate instance.
		functions.put(NamespaceResolver.fnName("parse-xml"), new ParseXmlFunction());
		functions.put(NamespaceResolver.fnName("prefix-from-QName"), new PrefixFromQNameFunction());
		functions.put(NamespaceResolver.fnName("remove"), new RemoveAtFunction());
		functions.put(NamespaceResolver.fnName("replace"), new com.minetra.xquery.functions.string.Replace());
		functions.put(NamespaceResolver.fnName("resolve-QName"), new ResolveQNameFunction());
		functions.put(NamespaceResolver.fnName("resolve-uri"), new ResolveUriFunction());
		functions.put(NamespaceResolver.fnName("reverse"), new ReverseFunction());
		// Shares the rootFunction constant.
		functions.put(NamespaceResolver.fnName("root"), rootFunction);
		functions.put(NamespaceResolver.fnName("round"), new NumericRoundingFunction((short) 3));
		functions.put(NamespaceResolver.fnName("round-half-to-even"), new NumericRoundingFunction(
				(short) 4));
		functions.put(NamespaceResolver.fnName("sequence-node-identical"), new DeepEqualFunction2());
		functions.put(NamespaceResolver.fnName("starts-with"), new com.minetra.xquery.functions.string.StartsWith());
		functions.put(NamespaceResolver.fnName("static-base-uri"), new StaticBaseUriFunction()); 
		functions.put(NamespaceResolver.fnName("string"), new StringFunction());
		functions.put(NamespaceResolver.fnName("string-join"), new com.minetra.xquery.functions.string.StringJoin());
		functions.put(NamespaceResolver.fnName("string-length"), new com.minetra.xquery.functions.string.StringLength());
		functions.put(NamespaceResolver.fnName("string-pad"), new com.minetra.xquery.functions.string.StringPad());
		functions.put(NamespaceResolver.fnName("string-to-codepoints"),
				new com.minetra.xquery.functions.string.StringToCodepoints());
		functions.put(NamespaceResolver.fnName("subsequence"), new SubsequenceFunction());
		functions.put(NamespaceResolver.fnName("substring"), new com.minetra.xquery.functions.string.Substring());
		functions.put(NamespaceResolver.fnName("substring-after"), new com.minetra.xquery.functions.string.SubstringAfter());
		functions.put(NamespaceResolver.fnName("substring-before"), new com.minetra.xquery.functions.string.SubstringBefore());
		functions.put(NamespaceResolver.fnName("sum"), new SumAvgFunction(false));
		functions.put(NamespaceResolver.fnName("tokenize"), new com.minetra.xquery.functions.string.Tokenize());
		functions.put(NamespaceResolver.fnName("trace"), new TraceFunction());
		functions.put(NamespaceResolver.fnName("translate"), new com.minetra.xquery.functions.string.Translate());
		functions.put(NamespaceResolver.fnName("true"), new TrueFunction());
		functions.put(NamespaceResolver.fnName("zero-or-one"), new ZeroOrOneFunction());
		functions.put(NamespaceResolver.fnName("upper-case"), new com.minetra.xquery.functions.string.UpperCase());

		functions.put(NamespaceResolver.fnName("current-dateTime"), new CurrentDateTimeFunction());
		functions.put(NamespaceResolver.fnName("current-date"), new CurrentDateFunction());
		functions.put(NamespaceResolver.fnName("current-time"), new CurrentTimeFunction());
		functions.put(NamespaceResolver.fnName("function-name"), new FunctionNameFunction());
		functions.put(NamespaceResolver.fnName("function-arity"), new FunctionArityFunction());
		functions.put(NamespaceResolver.fnName("function-lookup"), new FunctionLookupFunction());

		functions.put(NamespaceResolver.fnName("years-from-duration"), new YearFromDateTimeFunction());
		functions.put(NamespaceResolver.fnName("months-from-duration"), new MonthsFromDurationFunction());
		functions.put(NamespaceResolver.fnName("days-from-duration"), new DaysFromDurationFunction());
		functions.put(NamespaceResolver.fnName("hours-from-duration"), new HoursFromDurationFunction());
		functions.put(NamespaceResolver.fnName("minutes-from-duration"), new MinutesFromDurationFunction());
		functions.put(NamespaceResolver.fnName("seconds-from-duration"), new SecondsFromDurationFunction());

		functions.put(NamespaceResolver.fnName("year-from-dateTime"), new YearFromDateFunction2());
		functions.put(NamespaceResolver.fnName("month-from-dateTime"), new MonthFromDateTimeFunction());
		functions.put(NamespaceResolver.fnName("day-from-dateTime"), new DayFromDateTimeFunction());
		functions.put(NamespaceResolver.fnName("hours-from-dateTime"), new HoursFromDateTimeFunction());
		functions.put(NamespaceResolver.fnName("minutes-from-dateTime"), new MinutesFromDateTimeFunction());
		functions.put(NamespaceResolver.fnName("seconds-from-dateTime"), new SecondsFromDateTimeFunction());
		functions.put(NamespaceResolver.fnName("timezone-from-dateTime"), new TimezoneFromDateTimeFunction());

		functions.put(NamespaceResolver.fnName("year-from-date"), new YearFromDateFunction());
		functions.put(NamespaceResolver.fnName("month-from-date"), new MonthFromDateFunction());
		functions.put(NamespaceResolver.fnName("day-from-date"), new DayFromDateFunction());
		functions.put(NamespaceResolver.fnName("timezone-from-date"), new TimezoneFromDateFunction());

		functions.put(NamespaceResolver.fnName("hours-from-time"), new HoursFromTimeFunction());
		functions.put(NamespaceResolver.fnName("minutes-from-time"), new MinutesFromTimeFunction());
		functions.put(NamespaceResolver.fnName("seconds-from-time"), new SecondsFromTimeFunction());
		functions.put(NamespaceResolver.fnName("timezone-from-time"), new TimezoneFromTimeFunction());

		// Fresh instances, distinct from the op-namespace entries with the same local names.
		functions.put(NamespaceResolver.fnName("subtract-dateTimes-yielding-yearMonthDuration"),
				new SubtractDateTimesYieldingYearMonthDuration());
		functions.put(NamespaceResolver.fnName("subtract-dateTimes-yielding-dayTimeDuration"),
				new SubtractDateTimesYieldingDayTimeDuration());
		// The adjust-to-timezone entries share AdjustToTimezoneFunction and differ by a short.
		// That short equals the value passed by the matching comparisons above: 339 for date, 337
		// for dateTime and 338 for time.
		functions.put(NamespaceResolver.fnName("adjust-date-to-timezone"),
				new AdjustToTimezoneFunction((short) 339));
		functions.put(NamespaceResolver.fnName("adjust-dateTime-to-timezone"), new AdjustToTimezoneFunction(
				(short) 337));
		functions.put(NamespaceResolver.fnName("adjust-time-to-timezone"), new AdjustToTimezoneFunction((short) 338));

		// fn:put is the only update-style entry in the fn namespace. Every other class imported
		// from the updates package is registered under a minetra name below.
		functions.put(NamespaceResolver.fnName("put"), new PutFunction());
		// From here to the end of the block, every key is built with minetraName.
		functions.put(NamespaceResolver.minetraName("document-name"), new NodeNameFunction3());
		functions.put(NamespaceResolver.minetraName("document-id"), new NodeIdFunction());
		functions.put(NamespaceResolver.minetraName("full-path"), new NodeFullPathFunction());
		functions.put(NamespaceResolver.minetraName("parse"), new ParseXmlFunction());
		functions.put(NamespaceResolver.minetraName("evaluate"), new EvaluateFunction());
		// if-absent and if-empty use two different classes.
		functions.put(NamespaceResolver.minetraName("if-absent"), new IfEmptyFunction());
		functions.put(NamespaceResolver.minetraName("if-empty"), new IfEmptyNodeFunction());
		functions.put(NamespaceResolver.minetraName("force"), new SequenceBufferFunction());
		
		functions.put(NamespaceResolver.minetraName("get-nodes-by-key"), new IndexLookupFunction());
		functions.put(NamespaceResolver.minetraName("java"), new JavaCallFunction());
		functions.put(NamespaceResolver.minetraName("highlight"), new HighlightFunction());

		functions.put(NamespaceResolver.minetraName("version"), new VersionLibraryFunction());
		functions.put(NamespaceResolver.minetraName("version-property"), new VersionPropertyFunction());
		functions.put(NamespaceResolver.minetraName("version-ids"), new VersionIdsFunction());

		functions.put(NamespaceResolver.minetraName("debug-out"), new DebugFunction());
		functions.put(NamespaceResolver.minetraName("created-at"), new LibraryCreatedFunction());
		functions.put(NamespaceResolver.minetraName("last-modified"), new LastModifiedFunction());
		functions.put(NamespaceResolver.minetraName("child-documents"), new LibraryChildrenFunction());
		functions.put(NamespaceResolver.minetraName("glob-documents"), new DocFunction2());
		functions.put(NamespaceResolver.minetraName("child-uris"), new LibraryChildPathsFunction());

		// Each update entry is its own object from the updates package, registered only in the
		// minetra namespace.
		functions.put(NamespaceResolver.minetraName("create-library"), new CreateLibraryFn());
		// InsertFn is one class configured by InsertionType: insert-after passes AFTER and
		// insert-before passes BEFORE.
		functions.put(NamespaceResolver.minetraName("insert-after"), new InsertFn(InsertFn.InsertionType.AFTER));
		functions.put(NamespaceResolver.minetraName("insert-before"), new InsertFn(InsertFn.InsertionType.BEFORE));
		functions.put(NamespaceResolver.minetraName("insert-document"), new PutDocumentFn());
		functions.put(NamespaceResolver.minetraName("insert-into"), new InsertFn(InsertFn.InsertionType.INTO_AS_LAST));
		// insert-into and insert-into-as-last both pass INTO_AS_LAST, as two separate instances,
		// so the two names behave the same.
		functions.put(NamespaceResolver.minetraName("insert-into-as-last"), new InsertFn(InsertFn.InsertionType.INTO_AS_LAST));
		functions.put(NamespaceResolver.minetraName("insert-into-as-first"), new InsertFn(InsertFn.InsertionType.INTO_AS_FIRST));
		functions.put(NamespaceResolver.minetraName("move"), new MoveFn());
		functions.put(NamespaceResolver.minetraName("rename-to"), new RenameToFn());
		// remove and delete are two separate RemoveFn instances, so the two names are aliases that
		// share no object.
		functions.put(NamespaceResolver.minetraName("remove"), new RemoveFn());
		functions.put(NamespaceResolver.minetraName("delete"), new RemoveFn());
		functions.put(NamespaceResolver.minetraName("remove-library"), new RemoveLibraryFn());
		// minetra:replace is the update ReplaceFn. It does not collide with fn:replace, which uses
		// the string Replace class, because the namespaces differ.
		functions.put(NamespaceResolver.minetraName("replace"), new ReplaceFn());
		// The last entry. Once the block ends the map is complete, and nothing in this class adds
		// to it afterwards.
		functions.put(NamespaceResolver.minetraName("replace-value-of"), new ReplaceValueOf());
	}

}
