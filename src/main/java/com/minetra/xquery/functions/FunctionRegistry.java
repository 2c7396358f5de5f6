/*
 * Builds one static map, once at class initialization, from each built-in function or operator
 * QName to a single BuiltinFunction object, and answers lookups against it by name and argument
 * count. The static block fills the map with keys made by four NamespaceContext2 helpers: opQName
 * for operators, fnQName for standard functions, mathQName for math functions and minetraQName for
 * extension and update functions. getFunction and hasFunction only read the map, and both leave
 * the arity decision to the stored object's acceptsArgCount. Four public constants are also map
 * entries, so code holding them reaches the very objects that lookups return.
 */
package com.minetra.xquery.functions;

import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xDB_10_5_11.AddDurationToDateFunction;
import com.minetra.xDB_10_5_11.AddDurationToDateTimeFunction;
import com.minetra.xDB_10_5_11.AddDurationToTimeFunction;
import com.minetra.xDB_10_5_11.AddYearMonthDurationToDateFunction;
import com.minetra.xDB_10_5_11.AddYearMonthDurationToDateTimeFunction;
import com.minetra.xDB_10_5_11.AdjustTimezoneFunction;
import com.minetra.xDB_10_5_11.BaseUriFunction;
import com.minetra.xDB_10_5_11.CollectionDocuments;
import com.minetra.xDB_10_5_11.CollectionUris;
import com.minetra.xDB_10_5_11.CurrentDateFunction;
import com.minetra.xDB_10_5_11.CurrentDateTimeFunction;
import com.minetra.xDB_10_5_11.CurrentTimeFunction;
import com.minetra.xDB_10_5_11.UnorderedFunction;
import com.minetra.xDB_10_5_11.DateRangeAt;
import com.minetra.xDB_10_5_11.DateRangeBetween;
import com.minetra.xDB_10_5_11.DateRangeFrom;
import com.minetra.xDB_10_5_11.DateRangeUntil;
import com.minetra.xDB_10_5_11.DateTimeConstructorFunction;
import com.minetra.xDB_10_5_11.DayFromDate;
import com.minetra.xDB_10_5_11.DayFromDateTime;
import com.minetra.xDB_10_5_11.DayFromDuration;
import com.minetra.xDB_10_5_11.DebugPrint;
import com.minetra.xDB_10_5_11.DefaultCollationFunction;
import com.minetra.xDB_10_5_11.SubtractTimeDuration;
import com.minetra.xDB_10_5_11.SubtractDurations;
import com.minetra.xDB_10_5_11.DocLastModifiedFunction;
import com.minetra.xDB_10_5_11.DocumentCreated;
import com.minetra.xDB_10_5_11.NodeId;
import com.minetra.xDB_10_5_11.NodeName;
import com.minetra.xDB_10_5_11.ElementNamespaceFunction;
import com.minetra.xDB_10_5_11.EvaluateFunction;
import com.minetra.xDB_10_5_11.FalseFunction;
import com.minetra.xDB_10_5_11.Filter;
import com.minetra.xDB_10_5_11.Fold;
import com.minetra.xDB_10_5_11.ForEach;
import com.minetra.xDB_10_5_11.FormatDateFunction;
import com.minetra.xDB_10_5_11.FormatIntegerFunction;
import com.minetra.xDB_10_5_11.FormatNumberFunction;
import com.minetra.xDB_10_5_11.FunctionArity;
import com.minetra.xDB_10_5_11.FunctionLookup;
import com.minetra.xDB_10_5_11.FunctionName;
import com.minetra.xDB_10_5_11.NodeIdFunction;
import com.minetra.xDB_10_5_11.GlobDocumentsFunction;
import com.minetra.xDB_10_5_11.HasChildNodesFunction;
import com.minetra.xDB_10_5_11.HighlightFunction;
import com.minetra.xDB_10_5_11.HoursFromDateTime;
import com.minetra.xDB_10_5_11.HoursFromDuration;
import com.minetra.xDB_10_5_11.HoursFromTime;
import com.minetra.xDB_10_5_11.EmptyCoalesceFunction;
import com.minetra.xDB_10_5_11.NonEmptyCoalesceFunction;
import com.minetra.xDB_10_5_11.ImplicitTimezoneFunction;
import com.minetra.xDB_10_5_11.IndexKeyLookupFunction;
import com.minetra.xDB_10_5_11.DistinctNodesFunction;
import com.minetra.xDB_10_5_11.InScopePrefixes;
import com.minetra.xDB_10_5_11.JavaCallFunction;
import com.minetra.xDB_10_5_11.LangMatchFunction;
import com.minetra.xDB_10_5_11.LocalNameFromQName;
import com.minetra.xDB_10_5_11.LocalNameFunction;
import com.minetra.xDB_10_5_11.MaterializeFunction;
import com.minetra.xDB_10_5_11.MathFunction;
import com.minetra.xDB_10_5_11.MetadataKeysFunction;
import com.minetra.xDB_10_5_11.MinutesFromDateTime;
import com.minetra.xDB_10_5_11.MinutesFromDuration;
import com.minetra.xDB_10_5_11.MinutesFromTime;
import com.minetra.xDB_10_5_11.MonthFromDate;
import com.minetra.xDB_10_5_11.MonthFromDateTime;
import com.minetra.xDB_10_5_11.MonthFromDuration;
import com.minetra.xDB_10_5_11.AddTimeDuration;
import com.minetra.xDB_10_5_11.AddDurations;
import com.minetra.xDB_10_5_11.NodeNameFunction2;
import com.minetra.xDB_10_5_11.NamespaceUriForPrefix;
import com.minetra.xDB_10_5_11.NamespaceUriFromQName;
import com.minetra.xDB_10_5_11.NamespaceUriFunction;
import com.minetra.xDB_10_5_11.NilledFunction;
import com.minetra.xDB_10_5_11.NodeFollowsFunction;
import com.minetra.xDB_10_5_11.NodeFullPathFunction;
import com.minetra.xDB_10_5_11.NodeIsSameFunction;
import com.minetra.xDB_10_5_11.NodeKindFunction;
import com.minetra.xDB_10_5_11.NodeNameFunction;
import com.minetra.xDB_10_5_11.NodePrecedesFunction;
import com.minetra.xDB_10_5_11.NumberFunction;
import com.minetra.xDB_10_5_11.NumericArithmetic;
import com.minetra.xDB_10_5_11.NumericNegation;
import com.minetra.xDB_10_5_11.NumericRounding;
import com.minetra.xDB_10_5_11.NumericUnaryPlus;
import com.minetra.xDB_10_5_11.ParseXmlFragment;
import com.minetra.xDB_10_5_11.ParseXmlFunction;
import com.minetra.xDB_10_5_11.PathFunction;
import com.minetra.xDB_10_5_11.PrefixFromQName;
import com.minetra.xDB_10_5_11.QNameConstructor;
import com.minetra.xDB_10_5_11.ResolveQName;
import com.minetra.xDB_10_5_11.RootFunction;
import com.minetra.xDB_10_5_11.SecondsFromDateTime;
import com.minetra.xDB_10_5_11.SecondsFromDuration;
import com.minetra.xDB_10_5_11.SecondsFromTime;
import com.minetra.xDB_10_5_11.SerializeToString;
import com.minetra.xDB_10_5_11.StaticBaseUriFunction;
import com.minetra.xDB_10_5_11.StringFunction;
import com.minetra.xDB_10_5_11.SubtractDatesFunction;
import com.minetra.xDB_10_5_11.SubtractDateTimesFunction;
import com.minetra.xDB_10_5_11.SubtractDatesToYearMonthFunction;
import com.minetra.xDB_10_5_11.SubtractDurationFromDateFunction;
import com.minetra.xDB_10_5_11.SubtractDurationFromDateTimeFunction;
import com.minetra.xDB_10_5_11.SubtractDurationFromTimeFunction;
import com.minetra.xDB_10_5_11.SubtractTimesFunction;
import com.minetra.xDB_10_5_11.AddDateDuration;
import com.minetra.xDB_10_5_11.AddDateTimeDuration;
import com.minetra.xDB_10_5_11.TimezoneFromDate;
import com.minetra.xDB_10_5_11.TimezoneFromDateTime;
import com.minetra.xDB_10_5_11.TimezoneFromTime;
import com.minetra.xDB_10_5_11.TrueFunction;
import com.minetra.xDB_10_5_11.UnparsedTextAvailableFunction;
import com.minetra.xDB_10_5_11.UnparsedTextFunction;
import com.minetra.xDB_10_5_11.UnparsedTextLinesFunction;
import com.minetra.xDB_10_5_11.UriCollectionFunction;
import com.minetra.xDB_10_5_11.VersionFunction;
import com.minetra.xDB_10_5_11.VersionIdFunction;
import com.minetra.xDB_10_5_11.VersionIdsFunction;
import com.minetra.xDB_10_5_11.VersionPropertyFunction;
import com.minetra.xDB_10_5_11.VersionUtcDateFunction;
import com.minetra.xDB_10_5_11.YearFromDate;
import com.minetra.xDB_10_5_11.YearFromDateTime;
import com.minetra.xDB_10_5_11.YearFromDuration;
import com.minetra.xDB_10_5_11.ZipWith;
import com.minetra.xquery.functions.seq.AvailableEnvironmentVariables;
import com.minetra.xquery.functions.seq.BinaryOperatorFunction;
import com.minetra.xquery.functions.seq.Combine;
import com.minetra.xquery.functions.seq.Data;
import com.minetra.xquery.functions.seq.DeepEqual;
import com.minetra.xquery.functions.seq.DistinctNodes;
import com.minetra.xquery.functions.seq.DistinctValues;
import com.minetra.xquery.functions.seq.Doc;
import com.minetra.xquery.functions.seq.DocAvailable;
import com.minetra.xquery.functions.seq.EffectiveBoolean;
import com.minetra.xquery.functions.seq.ParentAxis;
import com.minetra.xquery.functions.seq.EnvProperty;
import com.minetra.xquery.functions.seq.ExactlyOne;
import com.minetra.xquery.functions.seq.Except;
import com.minetra.xquery.functions.seq.Head;
import com.minetra.xquery.functions.seq.IdLookup;
import com.minetra.xquery.functions.seq.IdrefFunction;
import com.minetra.xquery.functions.seq.IndexOfFunction;
import com.minetra.xquery.functions.seq.InsertBeforeFunction;
import com.minetra.xquery.functions.seq.SetOperationFunction2;
import com.minetra.xquery.functions.seq.ItemAtFunction;
import com.minetra.xquery.functions.seq.MinMaxFunction;
import com.minetra.xquery.functions.seq.OneOrMoreFunction;
import com.minetra.xquery.functions.seq.RemoveAtFunction;
import com.minetra.xquery.functions.seq.ReverseFunction;
import com.minetra.xquery.functions.seq.DeepEqualFunction;
import com.minetra.xquery.functions.seq.SubsequenceFunction;
import com.minetra.xquery.functions.seq.SumAvgFunction;
import com.minetra.xquery.functions.seq.TailFunction;
import com.minetra.xquery.functions.seq.SetOperationFunction;
import com.minetra.xquery.functions.seq.ZeroOrOne;
import com.minetra.xquery.functions.string.AnalyzeStringFunction;
import com.minetra.xquery.functions.string.CodePointsToStringFunction;
import com.minetra.xquery.functions.string.CompareFunction;
import com.minetra.xquery.functions.string.ConcatFunction;
import com.minetra.xquery.functions.string.ContainsFunction;
import com.minetra.xquery.functions.string.EndsWithFunction;
import com.minetra.xquery.functions.string.EncodeForUriFunction;
import com.minetra.xquery.functions.string.EscapeUriFunction;
import com.minetra.xquery.functions.string.LowerCaseFunction;
import com.minetra.xquery.functions.string.MatchesFunction;
import com.minetra.xquery.functions.string.EncodeForUri;
import com.minetra.xquery.functions.string.NormalizeUnicode;
import com.minetra.xquery.functions.string.Replace;
import com.minetra.xquery.functions.string.StartsWithFunction;
import com.minetra.xquery.functions.string.StringEqualFunction;
import com.minetra.xquery.functions.string.StringJoin;
import com.minetra.xquery.functions.string.StringLength;
import com.minetra.xquery.functions.string.StringPad;
import com.minetra.xquery.functions.string.StringToCodepoints;
import com.minetra.xquery.functions.string.SubstringAfter;
import com.minetra.xquery.functions.string.SubstringBefore;
import com.minetra.xquery.functions.string.Substring;
import com.minetra.xquery.functions.string.TokenizeFunction;
import com.minetra.xquery.functions.string.TranslateFunction;
import com.minetra.xquery.functions.string.UpperCaseFunction;
import com.minetra.xquery.functions.string.UriEncodeFunction;
import com.minetra.xquery.parser.NamespaceContext2;
import com.minetra.xquery.types.XQueryValueIf;
import com.minetra.xquery.updates.CreateLibraryFn;
import com.minetra.xquery.updates.DeleteLibrary;
import com.minetra.xquery.updates.DeleteNodes;
import com.minetra.xquery.updates.InsertDocumentFunction;
import com.minetra.xquery.updates.InsertFn;
import com.minetra.xquery.updates.MoveFunction;
import com.minetra.xquery.updates.PutFunction;
import com.minetra.xquery.updates.RenameFunction;
import com.minetra.xquery.updates.ReplaceFunction;
import com.minetra.xquery.updates.ReplaceValueOfFunction;

import java.util.HashMap;

import javax.xml.namespace.QName;

/**
 * Registry of the built-in XQuery functions and operators, looked up by
 * QName and argument count.
 */
public final class FunctionRegistry
{
    /**
     * Static initialization follows textual order, so this constant and the three after it are
     * built before functionTable and the static block below; that order is why the block can store
     * them directly. The block stores docFunction under both fn:doc and fn:document, so those two
     * names resolve to one shared object.
     */
    public static final Doc docFunction = new Doc(Doc.FunctionType.DOC);
    /**
     * Same Doc class as docFunction, told apart only by the COLLECTION function type given here.
     * This is the object stored under fn:collection, so a lookup of that name returns this exact
     * instance.
     */
    public static final Doc collectionFunction = new Doc(Doc.FunctionType.COLLECTION);
    /**
     * Stored under fn:root. Exposing it as a constant lets other code use the same object that a
     * lookup of fn:root returns, without building a QName or going through the map.
     */
    public static final RootFunction rootFunction = new RootFunction();
    /**
     * The only value registered for fn:error. Like the other constants it must stay declared above
     * the static block, or the block would not find it already built when storing it.
     */
    public static final ErrorFunction errorFunction = new ErrorFunction();

    /**
     * Private and empty: the class holds only static state, so no instance is created from outside
     * and all use goes through the static members.
     */
    private FunctionRegistry()
    { }

    /**
     * Key equality follows javax.xml.namespace.QName, which compares namespace URI and local part
     * and ignores the prefix. Names sharing a local part, such as replace, remove or
     * insert-before, stay separate keys only as long as their helpers give different namespace
     * URIs. HashMap.put replaces the value of an equal key, so if two puts below ever produced
     * equal QNames the later object would win with no error. Each key holds one object, so every
     * arity of a name must be accepted by that one object's acceptsArgCount.
     */
    private static HashMap<QName,BuiltinFunction> functionTable = new HashMap<QName,BuiltinFunction>();

    static {

        // comparisons: kind (0 equal, 1 greater-than, 2 less-than) and operand type code
        functionTable.put(NamespaceContext2.opQName("anyURI-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.ANY_URI));
        // Every equality operator passes kind 0 and a type code that picks the operand type. Most
        // codes come from MinetraXQueryValueIf, while the numeric entries further down use
        // XQueryValueIf.NUMERIC instead.
        functionTable.put(NamespaceContext2.opQName("base64Binary-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.BASE64_BINARY));
        // Boolean gets all three kinds, 0, 1 and 2, in the three puts starting here. Types such as
        // anyURI, base64Binary, hexBinary, NOTATION and QName get only kind 0, so the map holds no
        // ordering operator for them and such a lookup returns null.
        functionTable.put(NamespaceContext2.opQName("boolean-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.BOOLEAN));
        functionTable.put(NamespaceContext2.opQName("boolean-greater-than"), new ValueComparisonFunction((short)1, MinetraXQueryValueIf.BOOLEAN));
        functionTable.put(NamespaceContext2.opQName("boolean-less-than"), new ValueComparisonFunction((short)2, MinetraXQueryValueIf.BOOLEAN));
        // concatenate is keyed by opQName, not fnQName, so only a lookup that builds an
        // operator-namespace QName finds it.
        functionTable.put(NamespaceContext2.opQName("concatenate"), new Combine());
        functionTable.put(NamespaceContext2.opQName("hexBinary-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.HEX_BINARY));
        // node-after and node-before each have their own class with no constructor argument, so a
        // change to one entry leaves the other untouched.
        functionTable.put(NamespaceContext2.opQName("node-after"), new NodeFollowsFunction());
        functionTable.put(NamespaceContext2.opQName("node-before"), new NodePrecedesFunction());
        // union, except and intersect are three separate objects of three classes; each is found
        // by its operator key alone, and argument count is checked afterwards by that object
        // through acceptsArgCount.
        functionTable.put(NamespaceContext2.opQName("union"), new SetOperationFunction());
        functionTable.put(NamespaceContext2.opQName("except"), new Except());
        functionTable.put(NamespaceContext2.opQName("intersect"), new SetOperationFunction2());
        functionTable.put(NamespaceContext2.opQName("is-same-node"), new NodeIsSameFunction());
        // NOTATION and QName register equality only, both with kind 0 and their own
        // MinetraXQueryValueIf type codes.
        functionTable.put(NamespaceContext2.opQName("NOTATION-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.NOTATION));
        functionTable.put(NamespaceContext2.opQName("QName-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.QNAME));
        // The six numeric arithmetic operators share NumericArithmetic and differ only in the
        // operation constant. All pass XQueryValueIf.NUMERIC as the operand type, the same code
        // the numeric comparisons below use, so the two groups agree on which values they cover.
        functionTable.put(NamespaceContext2.opQName("numeric-add"), new NumericArithmetic(NumericArithmetic.ADD, XQueryValueIf.NUMERIC));
        functionTable.put(NamespaceContext2.opQName("numeric-subtract"), new NumericArithmetic(NumericArithmetic.SUBTRACT, XQueryValueIf.NUMERIC));
        functionTable.put(NamespaceContext2.opQName("numeric-multiply"), new NumericArithmetic(NumericArithmetic.MULTIPLY, XQueryValueIf.NUMERIC));
        functionTable.put(NamespaceContext2.opQName("numeric-divide"), new NumericArithmetic(NumericArithmetic.DIVIDE, XQueryValueIf.NUMERIC));
        functionTable.put(NamespaceContext2.opQName("numeric-integer-divide"), new NumericArithmetic(NumericArithmetic.IDIV, XQueryValueIf.NUMERIC));
        functionTable.put(NamespaceContext2.opQName("numeric-mod"), new NumericArithmetic(NumericArithmetic.MODULO, XQueryValueIf.NUMERIC));
        // Unary plus and unary minus each have a class of their own and take no constructor
        // arguments, unlike the binary operators just above.
        functionTable.put(NamespaceContext2.opQName("numeric-unary-plus"), new NumericUnaryPlus());
        functionTable.put(NamespaceContext2.opQName("numeric-unary-minus"), new NumericNegation());
        // Numeric comparisons follow the kind codes given in the comment above the block: 0 for
        // equal, 1 for greater-than, 2 for less-than. A swapped short would register the wrong
        // comparison under the right name, since only the value passed here decides it.
        functionTable.put(NamespaceContext2.opQName("numeric-equal"), new ValueComparisonFunction((short)0, XQueryValueIf.NUMERIC));
        functionTable.put(NamespaceContext2.opQName("numeric-greater-than"), new ValueComparisonFunction((short)1, XQueryValueIf.NUMERIC));
        functionTable.put(NamespaceContext2.opQName("numeric-less-than"), new ValueComparisonFunction((short)2, XQueryValueIf.NUMERIC));
        // The range operator to is registered as an operator key with no constructor arguments.
        functionTable.put(NamespaceContext2.opQName("to"), new BinaryOperatorFunction());
        // duration-equal gets only kind 0, while the yearMonthDuration and dayTimeDuration
        // subtypes that follow also get the ordering kinds.
        functionTable.put(NamespaceContext2.opQName("duration-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.DURATION));
        // yearMonthDuration registers all three kinds, with less-than listed before greater-than;
        // the short value, not the position of the put, decides which comparison each name gets.
        functionTable.put(NamespaceContext2.opQName("yearMonthDuration-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.YEAR_MONTH_DURATION));
        functionTable.put(NamespaceContext2.opQName("yearMonthDuration-less-than"), new ValueComparisonFunction((short)2, MinetraXQueryValueIf.YEAR_MONTH_DURATION));
        functionTable.put(NamespaceContext2.opQName("yearMonthDuration-greater-than"), new ValueComparisonFunction((short)1, MinetraXQueryValueIf.YEAR_MONTH_DURATION));
        // dayTimeDuration mirrors the yearMonthDuration entries, with its own type code and the
        // same three kinds in the same order.
        functionTable.put(NamespaceContext2.opQName("dayTimeDuration-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.DAY_TIME_DURATION));
        functionTable.put(NamespaceContext2.opQName("dayTimeDuration-less-than"), new ValueComparisonFunction((short)2, MinetraXQueryValueIf.DAY_TIME_DURATION));
        functionTable.put(NamespaceContext2.opQName("dayTimeDuration-greater-than"), new ValueComparisonFunction((short)1, MinetraXQueryValueIf.DAY_TIME_DURATION));
        // From dateTime onward the comparisons pass a third argument, true. Every date, time and
        // g-type comparison uses this three-argument form, while the duration, numeric and other
        // comparisons above use the two-argument form.
        functionTable.put(NamespaceContext2.opQName("dateTime-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.DATE_TIME, true));
        functionTable.put(NamespaceContext2.opQName("dateTime-less-than"), new ValueComparisonFunction((short)2, MinetraXQueryValueIf.DATE_TIME, true));
        functionTable.put(NamespaceContext2.opQName("dateTime-greater-than"), new ValueComparisonFunction((short)1, MinetraXQueryValueIf.DATE_TIME, true));
        // date registers equal, less-than and greater-than with the same true flag as dateTime,
        // keeping the date and dateTime groups built alike.
        functionTable.put(NamespaceContext2.opQName("date-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.DATE, true));
        functionTable.put(NamespaceContext2.opQName("date-less-than"), new ValueComparisonFunction((short)2, MinetraXQueryValueIf.DATE, true));
        functionTable.put(NamespaceContext2.opQName("date-greater-than"), new ValueComparisonFunction((short)1, MinetraXQueryValueIf.DATE, true));

        // arithmethic
        functionTable.put(NamespaceContext2.opQName("subtract-dateTimes-yielding-yearMonthDuration"), new SubtractDatesToYearMonthFunction());
        // The same two subtract-dateTimes names are registered again under fnQName further down,
        // each time with a new object, so the operator and function forms never share an instance.
        functionTable.put(NamespaceContext2.opQName("subtract-dateTimes-yielding-dayTimeDuration"), new SubtractDateTimesFunction());

        // time gets all three kinds, like date and dateTime, and also passes true.
        functionTable.put(NamespaceContext2.opQName("time-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.TIME, true));
        functionTable.put(NamespaceContext2.opQName("time-less-than"), new ValueComparisonFunction((short)2, MinetraXQueryValueIf.TIME, true));
        functionTable.put(NamespaceContext2.opQName("time-greater-than"), new ValueComparisonFunction((short)1, MinetraXQueryValueIf.TIME, true));
        // The five g-types, gYearMonth, gYear, gMonthDay, gMonth and gDay, register equality only,
        // each with kind 0 and true; a less-than or greater-than lookup for them returns null.
        functionTable.put(NamespaceContext2.opQName("gYearMonth-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.G_YEAR_MONTH, true));
        functionTable.put(NamespaceContext2.opQName("gYear-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.G_YEAR, true));
        functionTable.put(NamespaceContext2.opQName("gMonthDay-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.G_MONTH_DAY, true));
        functionTable.put(NamespaceContext2.opQName("gMonth-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.G_MONTH, true));
        functionTable.put(NamespaceContext2.opQName("gDay-equal"), new ValueComparisonFunction((short)0, MinetraXQueryValueIf.G_DAY, true));
        // Duration addition and subtraction reuse NumericArithmetic with a duration type code in
        // place of NUMERIC, so that class serves three operand families across the map: numeric,
        // yearMonthDuration and dayTimeDuration.
        functionTable.put(NamespaceContext2.opQName("add-yearMonthDurations"), new NumericArithmetic(NumericArithmetic.ADD, MinetraXQueryValueIf.YEAR_MONTH_DURATION));
        functionTable.put(NamespaceContext2.opQName("subtract-yearMonthDurations"), new NumericArithmetic(NumericArithmetic.SUBTRACT, MinetraXQueryValueIf.YEAR_MONTH_DURATION));
        functionTable.put(NamespaceContext2.opQName("multiply-yearMonthDuration"), new AddDurations());
        functionTable.put(NamespaceContext2.opQName("divide-yearMonthDuration"), new SubtractDurations());
        // The dayTimeDuration add and subtract entries mirror the yearMonthDuration ones above,
        // changing only the type code.
        functionTable.put(NamespaceContext2.opQName("add-dayTimeDurations"), new NumericArithmetic(NumericArithmetic.ADD, MinetraXQueryValueIf.DAY_TIME_DURATION));
        functionTable.put(NamespaceContext2.opQName("subtract-dayTimeDurations"), new NumericArithmetic(NumericArithmetic.SUBTRACT, MinetraXQueryValueIf.DAY_TIME_DURATION));
        functionTable.put(NamespaceContext2.opQName("multiply-dayTimeDuration"), new AddTimeDuration());
        functionTable.put(NamespaceContext2.opQName("divide-dayTimeDuration"), new SubtractTimeDuration());
        // subtract-dates and subtract-dates-yielding-dayTimeDuration get two distinct
        // SubtractDatesFunction objects built the same way, so both names act alike while sharing
        // no instance.
        functionTable.put(NamespaceContext2.opQName("subtract-dates"), new SubtractDatesFunction());
        functionTable.put(NamespaceContext2.opQName("subtract-dates-yielding-dayTimeDuration"), new SubtractDatesFunction());
        functionTable.put(NamespaceContext2.opQName("subtract-times"), new SubtractTimesFunction());
        // The dateTime and date groups each register add and subtract for both duration kinds,
        // four names per group, all with no constructor arguments.
        functionTable.put(NamespaceContext2.opQName("add-yearMonthDuration-to-dateTime"), new AddYearMonthDurationToDateTimeFunction());
        functionTable.put(NamespaceContext2.opQName("add-dayTimeDuration-to-dateTime"), new AddDurationToDateTimeFunction());
        functionTable.put(NamespaceContext2.opQName("subtract-yearMonthDuration-from-dateTime"), new AddDateTimeDuration());
        functionTable.put(NamespaceContext2.opQName("subtract-dayTimeDuration-from-dateTime"), new SubtractDurationFromDateTimeFunction());
        functionTable.put(NamespaceContext2.opQName("add-yearMonthDuration-to-date"), new AddYearMonthDurationToDateFunction());
        functionTable.put(NamespaceContext2.opQName("add-dayTimeDuration-to-date"), new AddDurationToDateFunction());
        functionTable.put(NamespaceContext2.opQName("subtract-yearMonthDuration-from-date"), new AddDateDuration());
        functionTable.put(NamespaceContext2.opQName("subtract-dayTimeDuration-from-date"), new SubtractDurationFromDateFunction());
        // Only dayTimeDuration operations are registered for time values; no yearMonthDuration
        // entry exists for time, so a lookup of such a name returns null.
        functionTable.put(NamespaceContext2.opQName("add-dayTimeDuration-to-time"), new AddDurationToTimeFunction());
        functionTable.put(NamespaceContext2.opQName("subtract-dayTimeDuration-from-time"), new SubtractDurationFromTimeFunction());

        // functions
        functionTable.put(NamespaceContext2.fnQName("abs"), new NumericRounding(NumericRounding.ABS));
        // From here on the keys come from fnQName, so these entries are found only through the
        // standard function namespace.
        functionTable.put(NamespaceContext2.fnQName("analyze-string"), new AnalyzeStringFunction());
        // avg and sum share SumAvgFunction and differ only by the boolean: true for avg here,
        // false for sum further down.
        functionTable.put(NamespaceContext2.fnQName("avg"), new SumAvgFunction(true));
        functionTable.put(NamespaceContext2.fnQName("boolean"), new EffectiveBoolean());
        functionTable.put(NamespaceContext2.fnQName("base-uri"), new BaseUriFunction());
        // abs, ceiling, floor, round and round-half-to-even all share NumericRounding, each picked
        // by the mode constant passed in.
        functionTable.put(NamespaceContext2.fnQName("ceiling"), new NumericRounding(NumericRounding.CEILING));
        functionTable.put(NamespaceContext2.fnQName("codepoints-to-string"), new CodePointsToStringFunction());
        functionTable.put(NamespaceContext2.fnQName("codepoint-equal"), new StringEqualFunction());
        // Stores the public collectionFunction constant rather than a new object, so the map and
        // any outside holder share one instance.
        functionTable.put(NamespaceContext2.fnQName("collection"), collectionFunction);
        functionTable.put(NamespaceContext2.fnQName("compare"), new CompareFunction());
        functionTable.put(NamespaceContext2.fnQName("concat"), new ConcatFunction());
        functionTable.put(NamespaceContext2.fnQName("contains"), new ContainsFunction());
        functionTable.put(NamespaceContext2.fnQName("copy"), new CopyFunction());
        functionTable.put(NamespaceContext2.fnQName("count"), new Data());
        functionTable.put(NamespaceContext2.fnQName("data"), new UnorderedFunction());
        functionTable.put(NamespaceContext2.fnQName("dateTime"), new DateTimeConstructorFunction());
        functionTable.put(NamespaceContext2.fnQName("deep-equal"), new DeepEqual());
        functionTable.put(NamespaceContext2.fnQName("default-collation"), new DefaultCollationFunction());
        functionTable.put(NamespaceContext2.fnQName("distinct-nodes"), new DistinctNodes());
        functionTable.put(NamespaceContext2.fnQName("distinct-values"), new DistinctValues());
        // doc and document both store docFunction; replacing either entry with a new Doc would
        // split them into two objects.
        functionTable.put(NamespaceContext2.fnQName("doc"), docFunction);
        functionTable.put(NamespaceContext2.fnQName("doc-available"), new DocAvailable());
        functionTable.put(NamespaceContext2.fnQName("document"), docFunction);
        functionTable.put(NamespaceContext2.fnQName("document-uri"), new ElementNamespaceFunction());
        functionTable.put(NamespaceContext2.fnQName("ends-with"), new EndsWithFunction());
        functionTable.put(NamespaceContext2.fnQName("environment-variable"), new EnvProperty());
        functionTable.put(NamespaceContext2.fnQName("available-environment-variables"), new AvailableEnvironmentVariables());
        // Stores the public errorFunction constant, so fn:error lookups and direct users of the
        // constant reach the same object.
        functionTable.put(NamespaceContext2.fnQName("error"), errorFunction);
        // encode-for-uri and iri-to-uri share UriEncodeFunction and differ only by the boolean:
        // false here, true for iri-to-uri.
        functionTable.put(NamespaceContext2.fnQName("encode-for-uri"), new UriEncodeFunction(false));
        functionTable.put(NamespaceContext2.fnQName("escape-uri"), new EscapeUriFunction());
        functionTable.put(NamespaceContext2.fnQName("escape-html-uri"), new EncodeForUriFunction());
        functionTable.put(NamespaceContext2.fnQName("exactly-one"), new ExactlyOne());
        functionTable.put(NamespaceContext2.fnQName("QName"), new QNameConstructor());
        functionTable.put(NamespaceContext2.fnQName("false"), new FalseFunction());
        functionTable.put(NamespaceContext2.fnQName("floor"), new NumericRounding(NumericRounding.FLOOR));
        // format-date, format-dateTime and format-time share FormatDateFunction and differ only by
        // the type code: DATE, DATE_TIME and TIME. format-time sits after format-number but
        // follows the same pattern.
        functionTable.put(NamespaceContext2.fnQName("format-date"), new FormatDateFunction(MinetraXQueryValueIf.DATE));
        functionTable.put(NamespaceContext2.fnQName("format-dateTime"), new FormatDateFunction(MinetraXQueryValueIf.DATE_TIME));
        functionTable.put(NamespaceContext2.fnQName("format-integer"), new FormatIntegerFunction());
        functionTable.put(NamespaceContext2.fnQName("format-number"), new FormatNumberFunction());
        functionTable.put(NamespaceContext2.fnQName("format-time"), new FormatDateFunction(MinetraXQueryValueIf.TIME));
        functionTable.put(NamespaceContext2.fnQName("generate-id"), new NodeIdFunction());
        functionTable.put(NamespaceContext2.fnQName("has-children"), new HasChildNodesFunction());
        functionTable.put(NamespaceContext2.fnQName("head"), new Head());
        // innermost and outermost share DistinctNodesFunction: false here for innermost, true for
        // outermost further down.
        functionTable.put(NamespaceContext2.fnQName("innermost"), new DistinctNodesFunction(false));
        functionTable.put(NamespaceContext2.fnQName("iri-to-uri"), new UriEncodeFunction(true));
        functionTable.put(NamespaceContext2.fnQName("id"), new IdLookup());
        functionTable.put(NamespaceContext2.fnQName("element-with-id"), new ParentAxis());
        functionTable.put(NamespaceContext2.fnQName("idref"), new IdrefFunction());
        functionTable.put(NamespaceContext2.fnQName("implicit-timezone"), new ImplicitTimezoneFunction());
        functionTable.put(NamespaceContext2.fnQName("index-of"), new IndexOfFunction());
        functionTable.put(NamespaceContext2.fnQName("in-scope-prefixes"), new InScopePrefixes());
        functionTable.put(NamespaceContext2.fnQName("insert-before"), new InsertBeforeFunction());
        functionTable.put(NamespaceContext2.fnQName("item-at"), new ItemAtFunction());
        functionTable.put(NamespaceContext2.fnQName("lang"), new LangMatchFunction());
        functionTable.put(NamespaceContext2.fnQName("local-name"), new LocalNameFunction());
        functionTable.put(NamespaceContext2.fnQName("local-name-from-QName"), new LocalNameFromQName());
        functionTable.put(NamespaceContext2.fnQName("lower-case"), new LowerCaseFunction());
        functionTable.put(NamespaceContext2.fnQName("matches"), new MatchesFunction());
        // max passes false and min passes true to MinMaxFunction, so the flag is true for min, not
        // max.
        functionTable.put(NamespaceContext2.fnQName("max"), new MinMaxFunction(false));
        functionTable.put(NamespaceContext2.fnQName("min"), new MinMaxFunction(true));
        functionTable.put(NamespaceContext2.fnQName("name"), new NodeNameFunction2());
        functionTable.put(NamespaceContext2.fnQName("namespace-uri"), new NamespaceUriFunction());
        functionTable.put(NamespaceContext2.fnQName("namespace-uri-from-QName"), new NamespaceUriFromQName());
        functionTable.put(NamespaceContext2.fnQName("namespace-uri-for-prefix"), new NamespaceUriForPrefix());
        functionTable.put(NamespaceContext2.fnQName("nilled"), new NilledFunction());
        functionTable.put(NamespaceContext2.fnQName("node-kind"), new NodeKindFunction());
        functionTable.put(NamespaceContext2.fnQName("node-name"), new NodeNameFunction());
        functionTable.put(NamespaceContext2.fnQName("normalize-space"), new EncodeForUri());
        functionTable.put(NamespaceContext2.fnQName("normalize-unicode"), new NormalizeUnicode());
        functionTable.put(NamespaceContext2.fnQName("number"), new NumberFunction());
        functionTable.put(NamespaceContext2.fnQName("one-or-more"), new OneOrMoreFunction());
        functionTable.put(NamespaceContext2.fnQName("outermost"), new DistinctNodesFunction(true));
        functionTable.put(NamespaceContext2.fnQName("parse-xml"), new ParseXmlFunction());
        functionTable.put(NamespaceContext2.fnQName("parse-xml-fragment"), new ParseXmlFragment());
        functionTable.put(NamespaceContext2.fnQName("path"), new PathFunction());
        functionTable.put(NamespaceContext2.fnQName("prefix-from-QName"), new PrefixFromQName());
        functionTable.put(NamespaceContext2.fnQName("remove"), new RemoveAtFunction());
        functionTable.put(NamespaceContext2.fnQName("replace"), new Replace());
        functionTable.put(NamespaceContext2.fnQName("resolve-QName"), new ResolveQName());
        functionTable.put(NamespaceContext2.fnQName("resolve-uri"), new ResolveUriFunction());
        functionTable.put(NamespaceContext2.fnQName("reverse"), new ReverseFunction());
        // Stores the public rootFunction constant rather than a new object.
        functionTable.put(NamespaceContext2.fnQName("root"), rootFunction);
        // round and round-half-to-even are two more NumericRounding modes, next to abs, ceiling
        // and floor above.
        functionTable.put(NamespaceContext2.fnQName("round"), new NumericRounding(NumericRounding.ROUND));
        functionTable.put(NamespaceContext2.fnQName("round-half-to-even"), new NumericRounding(NumericRounding.ROUND_HALF_TO_EVEN));
        functionTable.put(NamespaceContext2.fnQName("serialize"), new SerializeToString());
        functionTable.put(NamespaceContext2.fnQName("sequence-node-identical"), new DeepEqualFunction());
        functionTable.put(NamespaceContext2.fnQName("starts-with"), new StartsWithFunction());
        functionTable.put(NamespaceContext2.fnQName("static-base-uri"), new StaticBaseUriFunction());
        functionTable.put(NamespaceContext2.fnQName("string"), new StringFunction());
        functionTable.put(NamespaceContext2.fnQName("string-join"), new StringJoin());
        functionTable.put(NamespaceContext2.fnQName("string-length"), new StringLength());
        functionTable.put(NamespaceContext2.fnQName("string-pad"), new StringPad());
        functionTable.put(NamespaceContext2.fnQName("string-to-codepoints"), new StringToCodepoints());
        functionTable.put(NamespaceContext2.fnQName("subsequence"), new SubsequenceFunction());
        functionTable.put(NamespaceContext2.fnQName("substring"), new Substring());
        functionTable.put(NamespaceContext2.fnQName("substring-after"), new SubstringAfter());
        functionTable.put(NamespaceContext2.fnQName("substring-before"), new SubstringBefore());
        // sum passes false to SumAvgFunction, the counterpart of avg's true.
        functionTable.put(NamespaceContext2.fnQName("sum"), new SumAvgFunction(false));
        functionTable.put(NamespaceContext2.fnQName("tail"), new TailFunction());
        functionTable.put(NamespaceContext2.fnQName("tokenize"), new TokenizeFunction());
        functionTable.put(NamespaceContext2.fnQName("trace"), new TraceFunction());
        functionTable.put(NamespaceContext2.fnQName("translate"), new TranslateFunction());
        functionTable.put(NamespaceContext2.fnQName("true"), new TrueFunction());
        functionTable.put(NamespaceContext2.fnQName("unparsed-text"), new UnparsedTextFunction());
        functionTable.put(NamespaceContext2.fnQName("unparsed-text-available"), new UnparsedTextAvailableFunction());
        functionTable.put(NamespaceContext2.fnQName("unparsed-text-lines"), new UnparsedTextLinesFunction());
        functionTable.put(NamespaceContext2.fnQName("upper-case"), new UpperCaseFunction());
        functionTable.put(NamespaceContext2.fnQName("uri-collection"), new UriCollectionFunction());
        functionTable.put(NamespaceContext2.fnQName("zero-or-one"), new ZeroOrOne());

        // The three current-* functions each have their own class and take no constructor
        // arguments.
        functionTable.put(NamespaceContext2.fnQName("current-dateTime"), new CurrentDateTimeFunction());
        functionTable.put(NamespaceContext2.fnQName("current-date"), new CurrentDateFunction());
        functionTable.put(NamespaceContext2.fnQName("current-time"), new CurrentTimeFunction());

        // Higher-order entries: function-name, function-arity, function-lookup, filter, for-each
        // and for-each-pair each have their own class, while the two folds share one.
        functionTable.put(NamespaceContext2.fnQName("function-name"), new FunctionName());
        functionTable.put(NamespaceContext2.fnQName("function-arity"), new FunctionArity());
        functionTable.put(NamespaceContext2.fnQName("function-lookup"), new FunctionLookup());
        functionTable.put(NamespaceContext2.fnQName("filter"), new Filter());
        // fold-left passes true and fold-right passes false to Fold; that flag alone tells the two
        // folds apart.
        functionTable.put(NamespaceContext2.fnQName("fold-left"), new Fold(true));
        functionTable.put(NamespaceContext2.fnQName("fold-right"), new Fold(false));
        functionTable.put(NamespaceContext2.fnQName("for-each-pair"), new ZipWith());
        functionTable.put(NamespaceContext2.fnQName("for-each"), new ForEach());

        // Duration components: one class per component, none taking constructor arguments.
        functionTable.put(NamespaceContext2.fnQName("years-from-duration"), new YearFromDuration());
        functionTable.put(NamespaceContext2.fnQName("months-from-duration"), new MonthFromDuration());
        functionTable.put(NamespaceContext2.fnQName("days-from-duration"), new DayFromDuration());
        functionTable.put(NamespaceContext2.fnQName("hours-from-duration"), new HoursFromDuration());
        functionTable.put(NamespaceContext2.fnQName("minutes-from-duration"), new MinutesFromDuration());
        functionTable.put(NamespaceContext2.fnQName("seconds-from-duration"), new SecondsFromDuration());

        // dateTime components, including timezone, again with one class per name.
        functionTable.put(NamespaceContext2.fnQName("year-from-dateTime"), new YearFromDateTime());
        functionTable.put(NamespaceContext2.fnQName("month-from-dateTime"), new MonthFromDateTime());
        functionTable.put(NamespaceContext2.fnQName("day-from-dateTime"), new DayFromDateTime());
        functionTable.put(NamespaceContext2.fnQName("hours-from-dateTime"), new HoursFromDateTime());
        functionTable.put(NamespaceContext2.fnQName("minutes-from-dateTime"), new MinutesFromDateTime());
        functionTable.put(NamespaceContext2.fnQName("seconds-from-dateTime"), new SecondsFromDateTime());
        functionTable.put(NamespaceContext2.fnQName("timezone-from-dateTime"), new TimezoneFromDateTime());

        // date and time components follow the same one-class-per-name pattern; date has no hour,
        // minute or second entries, and time has no year, month or day entries.
        functionTable.put(NamespaceContext2.fnQName("year-from-date"), new YearFromDate());
        functionTable.put(NamespaceContext2.fnQName("month-from-date"), new MonthFromDate());
        functionTable.put(NamespaceContext2.fnQName("day-from-date"), new DayFromDate());
        functionTable.put(NamespaceContext2.fnQName("timezone-from-date"), new TimezoneFromDate());
        functionTable.put(NamespaceContext2.fnQName("hours-from-time"), new HoursFromTime());
        functionTable.put(NamespaceContext2.fnQName("minutes-from-time"), new MinutesFromTime());
        functionTable.put(NamespaceContext2.fnQName("seconds-from-time"), new SecondsFromTime());
        functionTable.put(NamespaceContext2.fnQName("timezone-from-time"), new TimezoneFromTime());

        // Function-namespace twins of the two operator entries registered above, each built as a
        // new object.
        functionTable.put(NamespaceContext2.fnQName("subtract-dateTimes-yielding-yearMonthDuration"), new SubtractDatesToYearMonthFunction());
        functionTable.put(NamespaceContext2.fnQName("subtract-dateTimes-yielding-dayTimeDuration"), new SubtractDateTimesFunction());

        // The three adjust-*-to-timezone functions share AdjustTimezoneFunction and differ by type
        // code, DATE, DATE_TIME or TIME, the same codes the format functions use.
        functionTable.put(NamespaceContext2.fnQName("adjust-date-to-timezone"), new AdjustTimezoneFunction(MinetraXQueryValueIf.DATE));
        functionTable.put(NamespaceContext2.fnQName("adjust-dateTime-to-timezone"), new AdjustTimezoneFunction(MinetraXQueryValueIf.DATE_TIME));
        functionTable.put(NamespaceContext2.fnQName("adjust-time-to-timezone"), new AdjustTimezoneFunction(MinetraXQueryValueIf.TIME));

        // The fourteen math entries share MathFunction and differ only in the short passed in,
        // numbered 0 to 13 in the order listed; a new entry given a code already in use would be
        // built exactly like that earlier one.
        functionTable.put(NamespaceContext2.mathQName("pi"), new MathFunction((short)0));
        functionTable.put(NamespaceContext2.mathQName("exp"), new MathFunction((short)1));
        functionTable.put(NamespaceContext2.mathQName("exp10"), new MathFunction((short)2));
        functionTable.put(NamespaceContext2.mathQName("log"), new MathFunction((short)3));
        functionTable.put(NamespaceContext2.mathQName("log10"), new MathFunction((short)4));
        functionTable.put(NamespaceContext2.mathQName("pow"), new MathFunction((short)5));
        functionTable.put(NamespaceContext2.mathQName("sqrt"), new MathFunction((short)6));
        functionTable.put(NamespaceContext2.mathQName("sin"), new MathFunction((short)7));
        functionTable.put(NamespaceContext2.mathQName("cos"), new MathFunction((short)8));
        functionTable.put(NamespaceContext2.mathQName("tan"), new MathFunction((short)9));
        functionTable.put(NamespaceContext2.mathQName("asin"), new MathFunction((short)10));
        functionTable.put(NamespaceContext2.mathQName("acos"), new MathFunction((short)11));
        functionTable.put(NamespaceContext2.mathQName("atan"), new MathFunction((short)12));
        functionTable.put(NamespaceContext2.mathQName("atan2"), new MathFunction((short)13));

        // put uses fnQName, while every other update entry below uses minetraQName.
        functionTable.put(NamespaceContext2.fnQName("put"), new PutFunction());

        // Extension entries use minetraQName keys, so a call in any other namespace never reaches
        // them.
        functionTable.put(NamespaceContext2.minetraQName("document-name"), new NodeName());
        functionTable.put(NamespaceContext2.minetraQName("document-id"), new NodeId());
        functionTable.put(NamespaceContext2.minetraQName("full-path"), new NodeFullPathFunction());
        // parse is a second name for ParseXmlFunction alongside fn:parse-xml; the two are separate
        // objects built the same way.
        functionTable.put(NamespaceContext2.minetraQName("parse"), new ParseXmlFunction());
        functionTable.put(NamespaceContext2.minetraQName("evaluate"), new EvaluateFunction());
        // if-absent and if-empty have two different classes, so each entry can change alone.
        functionTable.put(NamespaceContext2.minetraQName("if-absent"), new EmptyCoalesceFunction());
        functionTable.put(NamespaceContext2.minetraQName("if-empty"), new NonEmptyCoalesceFunction());
        functionTable.put(NamespaceContext2.minetraQName("force"), new MaterializeFunction());
        functionTable.put(NamespaceContext2.minetraQName("get-nodes-by-key"), new IndexKeyLookupFunction());
        functionTable.put(NamespaceContext2.minetraQName("java"), new JavaCallFunction());
        functionTable.put(NamespaceContext2.minetraQName("highlight"), new HighlightFunction());
        functionTable.put(NamespaceContext2.minetraQName("version"), new VersionFunction());
        // version-property and version-date-property share VersionPropertyFunction and differ only
        // by type code, STRING or DATE_TIME.
        functionTable.put(NamespaceContext2.minetraQName("version-property"), new VersionPropertyFunction(MinetraXQueryValueIf.STRING));
        functionTable.put(NamespaceContext2.minetraQName("version-date-property"), new VersionPropertyFunction(MinetraXQueryValueIf.DATE_TIME));
        functionTable.put(NamespaceContext2.minetraQName("version-ids"), new VersionIdsFunction());
        functionTable.put(NamespaceContext2.minetraQName("debug-out"), new DebugPrint());
        functionTable.put(NamespaceContext2.minetraQName("created-at"), new DocumentCreated());
        functionTable.put(NamespaceContext2.minetraQName("last-modified"), new DocLastModifiedFunction());
        functionTable.put(NamespaceContext2.minetraQName("child-documents"), new CollectionDocuments());
        functionTable.put(NamespaceContext2.minetraQName("glob-documents"), new GlobDocumentsFunction());
        functionTable.put(NamespaceContext2.minetraQName("child-uris"), new CollectionUris());
        // The four collection date entries, at, before, after and between, each map to their own
        // DateRange class with no constructor arguments.
        functionTable.put(NamespaceContext2.minetraQName("collection-at-date"), new DateRangeAt());
        functionTable.put(NamespaceContext2.minetraQName("collection-before-date"), new DateRangeUntil());
        functionTable.put(NamespaceContext2.minetraQName("collection-after-date"), new DateRangeFrom());
        functionTable.put(NamespaceContext2.minetraQName("collection-between-dates"), new DateRangeBetween());
        functionTable.put(NamespaceContext2.minetraQName("version-date"), new VersionUtcDateFunction());
        functionTable.put(NamespaceContext2.minetraQName("version-id"), new VersionIdFunction());
        functionTable.put(NamespaceContext2.minetraQName("get-metadata-keys"), new MetadataKeysFunction());

        // Update entries start here, all keyed by minetraQName.
        functionTable.put(NamespaceContext2.minetraQName("create-library"), new CreateLibraryFn());
        // insert-after, insert-before and the insert-into forms share InsertFn and are chosen by
        // InsertionType. This insert-before is a separate key from fn:insert-before, which maps to
        // InsertBeforeFunction.
        functionTable.put(NamespaceContext2.minetraQName("insert-after"), new InsertFn(InsertFn.InsertionType.AFTER));
        functionTable.put(NamespaceContext2.minetraQName("insert-before"), new InsertFn(InsertFn.InsertionType.BEFORE));
        functionTable.put(NamespaceContext2.minetraQName("insert-document"), new InsertDocumentFunction());
        // insert-into and insert-into-as-last both pass INTO_AS_LAST, so the two names are built
        // alike, each as its own object.
        functionTable.put(NamespaceContext2.minetraQName("insert-into"), new InsertFn(InsertFn.InsertionType.INTO_AS_LAST));
        functionTable.put(NamespaceContext2.minetraQName("insert-into-as-last"), new InsertFn(InsertFn.InsertionType.INTO_AS_LAST));
        functionTable.put(NamespaceContext2.minetraQName("insert-into-as-first"), new InsertFn(InsertFn.InsertionType.INTO_AS_FIRST));
        functionTable.put(NamespaceContext2.minetraQName("move"), new MoveFunction());

        functionTable.put(NamespaceContext2.minetraQName("rename-to"), new RenameFunction());

        // remove and delete each get a new DeleteNodes object built the same way. This remove is a
        // separate key from fn:remove, which maps to RemoveAtFunction.
        functionTable.put(NamespaceContext2.minetraQName("remove"), new DeleteNodes());
        functionTable.put(NamespaceContext2.minetraQName("delete"), new DeleteNodes());
        functionTable.put(NamespaceContext2.minetraQName("remove-library"), new DeleteLibrary());

        // The extension replace is the update ReplaceFunction, while fn:replace above is
        // Replace. Only the namespace decides which one a call reaches.
        functionTable.put(NamespaceContext2.minetraQName("replace"), new ReplaceFunction());
        // replace-value-of is its own key and class, distinct from the extension replace just
        // above.
        functionTable.put(NamespaceContext2.minetraQName("replace-value-of"), new ReplaceValueOfFunction());


    }

    /**
     * Returns the stored object only when its name is registered and that object accepts nargs.
     * For example, a lookup of fn:root with count n returns rootFunction when
     * rootFunction.acceptsArgCount(n) is true, and null otherwise. A null result covers both an
     * unknown name and a known name with an unaccepted count, so a caller that must tell those
     * apart needs another check. The same object comes back on every call, not a copy, so it is
     * shared by every caller.
     */
    public static BuiltinFunction getFunction(QName name, int nargs)
    {
        // HashMap.get returns null for an absent key, and also for a null name, since no null key
        // is ever put into the map.
        BuiltinFunction res = functionTable.get(name);
        // The null test has to come first; calling acceptsArgCount on a missing entry would throw
        // NullPointerException.
        if (res != null && res.acceptsArgCount(nargs)) {
            return res;
        }
        // Reached for an unknown name and for a known name whose object rejects nargs alike.
        return null;
    }

    /**
     * Gives the same answer as getFunction(name, nargs) != null, reading the map once and asking
     * the stored object about the count; it suits callers that need the answer but not the object.
     */
    public static boolean hasFunction(QName name, int nargs)
    {
        BuiltinFunction function = functionTable.get(name);
        if (function != null) {
            // A registered name still yields false when its object rejects nargs, so true means
            // this name with this argument count is supported, not just the name.
            return function.acceptsArgCount(nargs);
        }
        // Reached only for a name with no entry, including a null name.
        return false;
    }
}
