/*
 * Builds one process-wide table from qualified names to function objects and answers lookups by
 * name and argument count. Two static initializer blocks fill a HashMap once, when the class is
 * first initialized. The first block registers entries under qnInOP and qnInFN, and the second
 * registers entries under qnInMinetra. Callers then use find to get the registered object, or
 * functionExists to test for it; both read the same map and leave the arity decision to the
 * object's checkNargs. A key maps to one object only, so a name cannot hold different
 * implementations for different arities here, and every lookup of a name returns that same shared
 * instance.
 */
package com.minetra.xquery.functions;

import com.minetra.xquery.functions.accessors.BaseURI;
import com.minetra.xquery.functions.accessors.Data;
import com.minetra.xquery.functions.accessors.DocumentURI;
import com.minetra.xquery.functions.accessors.Nilled;
import com.minetra.xquery.functions.accessors.NodeKind;
import com.minetra.xquery.functions.accessors.NodeName;
import com.minetra.xquery.functions.accessors.StringFn;
import com.minetra.xquery.functions.bool.False;
import com.minetra.xquery.functions.bool.True;
import com.minetra.xquery.functions.context.CurrentDate;
import com.minetra.xquery.functions.context.CurrentDateTime;
import com.minetra.xquery.functions.context.CurrentTime;
import com.minetra.xquery.functions.context.DefaultCollation;
import com.minetra.xquery.functions.context.ImplicitTimeZone;
import com.minetra.xquery.functions.context.StaticBaseUri;
import com.minetra.xquery.functions.datetime.AdjustDateTimeToTimeZone;
import com.minetra.xquery.functions.datetime.DateTime;
import com.minetra.xquery.functions.datetime.arithmetic.AddDayTimeDurationToDate;
import com.minetra.xquery.functions.datetime.arithmetic.AddDayTimeDurationToDateTime;
import com.minetra.xquery.functions.datetime.arithmetic.AddDayTimeDurationToTime;
import com.minetra.xquery.functions.datetime.arithmetic.AddYearMonthDurationToDate;
import com.minetra.xquery.functions.datetime.arithmetic.AddYearMonthDurationToDateTime;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractDateTimesYieldingDayTimeDuration;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractDateTimesYieldingYearMonthDuration;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractDates;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractDayTimeDurationFromDate;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractDayTimeDurationFromDateTime;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractDayTimeDurationFromTime;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractTimes;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractYearMonthDurationFromDate;
import com.minetra.xquery.functions.datetime.arithmetic.SubtractYearMonthDurationFromDateTime;
import com.minetra.xquery.functions.datetime.duration.DivideDayTimeDuration;
import com.minetra.xquery.functions.datetime.duration.DivideYearMonthDuration;
import com.minetra.xquery.functions.datetime.duration.MultiplyDayTimeDuration;
import com.minetra.xquery.functions.datetime.duration.MultiplyYearMonthDuration;
import com.minetra.xquery.functions.datetime.extraction.DayFromDate;
import com.minetra.xquery.functions.datetime.extraction.DayFromDateTime;
import com.minetra.xquery.functions.datetime.extraction.DaysFromDuration;
import com.minetra.xquery.functions.datetime.extraction.HoursFromDateTime;
import com.minetra.xquery.functions.datetime.extraction.HoursFromDuration;
import com.minetra.xquery.functions.datetime.extraction.HoursFromTime;
import com.minetra.xquery.functions.datetime.extraction.MinutesFromDateTime;
import com.minetra.xquery.functions.datetime.extraction.MinutesFromDuration;
import com.minetra.xquery.functions.datetime.extraction.MinutesFromTime;
import com.minetra.xquery.functions.datetime.extraction.MonthFromDate;
import com.minetra.xquery.functions.datetime.extraction.MonthFromDateTime;
import com.minetra.xquery.functions.datetime.extraction.MonthsFromDuration;
import com.minetra.xquery.functions.datetime.extraction.SecondsFromDateTime;
import com.minetra.xquery.functions.datetime.extraction.SecondsFromDuration;
import com.minetra.xquery.functions.datetime.extraction.SecondsFromTime;
import com.minetra.xquery.functions.datetime.extraction.TimeZoneFromDate;
import com.minetra.xquery.functions.datetime.extraction.TimeZoneFromDateTime;
import com.minetra.xquery.functions.datetime.extraction.TimeZoneFromTime;
import com.minetra.xquery.functions.datetime.extraction.YearFromDate;
import com.minetra.xquery.functions.datetime.extraction.YearFromDateTime;
import com.minetra.xquery.functions.datetime.extraction.YearsFromDuration;
import com.minetra.xquery.functions.function.FunctionArity;
import com.minetra.xquery.functions.function.FunctionLookup;
import com.minetra.xquery.functions.function.FunctionName;
import com.minetra.xquery.functions.nodes.IsSameNode;
import com.minetra.xquery.functions.nodes.Lang;
import com.minetra.xquery.functions.nodes.LocalName;
import com.minetra.xquery.functions.nodes.Name;
import com.minetra.xquery.functions.nodes.NamespaceURI;
import com.minetra.xquery.functions.nodes.NodeAfter;
import com.minetra.xquery.functions.nodes.NodeBefore;
import com.minetra.xquery.functions.nodes.Root;
import com.minetra.xquery.functions.numeric.NumericArithmeticOp;
import com.minetra.xquery.functions.numeric.NumericFunc;
import com.minetra.xquery.functions.numeric.NumericUnaryMinus;
import com.minetra.xquery.functions.numeric.NumericUnaryPlus;
import com.minetra.xquery.functions.qname.FnQName;
import com.minetra.xquery.functions.qname.InScopePrefixes;
import com.minetra.xquery.functions.qname.LocalNameFromQName;
import com.minetra.xquery.functions.qname.NamespaceUriForPrefix;
import com.minetra.xquery.functions.qname.NamespaceUriFromQName;
import com.minetra.xquery.functions.qname.PrefixFromQName;
import com.minetra.xquery.functions.qname.ResolveQName;
import com.minetra.xquery.functions.seq.Concatenate;
import com.minetra.xquery.functions.seq.Count;
import com.minetra.xquery.functions.seq.DeepEqual;
import com.minetra.xquery.functions.seq.DistinctNodes;
import com.minetra.xquery.functions.seq.DistinctValues;
import com.minetra.xquery.functions.seq.Doc;
import com.minetra.xquery.functions.seq.DocAvailable;
import com.minetra.xquery.functions.seq.ElementWithId;
import com.minetra.xquery.functions.seq.ExactlyOne;
import com.minetra.xquery.functions.seq.Except;
import com.minetra.xquery.functions.seq.Id;
import com.minetra.xquery.functions.seq.IdRef;
import com.minetra.xquery.functions.seq.IndexOf;
import com.minetra.xquery.functions.seq.InsertBefore;
import com.minetra.xquery.functions.seq.Intersect;
import com.minetra.xquery.functions.seq.ItemAt;
import com.minetra.xquery.functions.seq.MinMax;
import com.minetra.xquery.functions.seq.OneOrMore;
import com.minetra.xquery.functions.seq.Remove;
import com.minetra.xquery.functions.seq.Reverse;
import com.minetra.xquery.functions.seq.SequenceNodeEqual;
import com.minetra.xquery.functions.seq.Subsequence;
import com.minetra.xquery.functions.seq.SumAvg;
import com.minetra.xquery.functions.seq.To;
import com.minetra.xquery.functions.seq.Union;
import com.minetra.xquery.functions.seq.ZeroOrOne;
import com.minetra.xquery.functions.string.CodePointEqual;
import com.minetra.xquery.functions.string.CodePointsToString;
import com.minetra.xquery.functions.string.Compare;
import com.minetra.xquery.functions.string.Concat;
import com.minetra.xquery.functions.string.Contains;
import com.minetra.xquery.functions.string.EncodeURI;
import com.minetra.xquery.functions.string.EndsWith;
import com.minetra.xquery.functions.string.EscapeHtmlUri;
import com.minetra.xquery.functions.string.EscapeURI;
import com.minetra.xquery.functions.string.LowerCase;
import com.minetra.xquery.functions.string.Matches;
import com.minetra.xquery.functions.string.NormalizeSpace;
import com.minetra.xquery.functions.string.NormalizeUnicode;
import com.minetra.xquery.functions.string.Replace;
import com.minetra.xquery.functions.string.StartsWith;
import com.minetra.xquery.functions.string.StringJoin;
import com.minetra.xquery.functions.string.StringLength;
import com.minetra.xquery.functions.string.StringPad;
import com.minetra.xquery.functions.string.StringToCodePoints;
import com.minetra.xquery.functions.string.Substring;
import com.minetra.xquery.functions.string.SubstringAfter;
import com.minetra.xquery.functions.string.SubstringBefore;
import com.minetra.xquery.functions.string.Tokenize;
import com.minetra.xquery.functions.string.Translate;
import com.minetra.xquery.functions.string.UpperCase;
import com.minetra.xquery.functions.minetra.ChildDocuments;
import com.minetra.xquery.functions.minetra.ChildURIs;
import com.minetra.xquery.functions.minetra.CreatedAt;
import com.minetra.xquery.functions.minetra.DebugOutput;
import com.minetra.xquery.functions.minetra.DocumentId;
import com.minetra.xquery.functions.minetra.DocumentName;
import com.minetra.xquery.functions.minetra.Evaluate;
import com.minetra.xquery.functions.minetra.Force;
import com.minetra.xquery.functions.minetra.FullPath;
import com.minetra.xquery.functions.minetra.GetNodesByKey;
import com.minetra.xquery.functions.minetra.GlobDocuments;
import com.minetra.xquery.functions.minetra.Highlight;
import com.minetra.xquery.functions.minetra.IfAbsent;
import com.minetra.xquery.functions.minetra.IfEmpty;
import com.minetra.xquery.functions.minetra.Java;
import com.minetra.xquery.functions.minetra.LastModified;
import com.minetra.xquery.functions.minetra.Parse;
import com.minetra.xquery.functions.minetra.Version;
import com.minetra.xquery.functions.minetra.VersionAttribute;
import com.minetra.xquery.functions.minetra.VersionIds;
import com.minetra.xquery.parser.NamespaceTable;
import com.minetra.xquery.updates.CreateLibraryFn;
import com.minetra.xquery.updates.InsertDocumentFn;
import com.minetra.xquery.updates.InsertFn;
import com.minetra.xquery.updates.MoveFn;
import com.minetra.xquery.updates.Put;
import com.minetra.xquery.updates.RemoveFn;
import com.minetra.xquery.updates.RemoveLibraryFn;
import com.minetra.xquery.updates.RenameToFn;
import com.minetra.xquery.updates.ReplaceNodeFn;
import com.minetra.xquery.updates.ReplaceValueFn;

import java.util.HashMap;

import javax.xml.namespace.QName;

public final class FunctionLibrary {
    /**
     * The private constructor means the class is never instantiated; its only state is in static
     * fields that are filled during class initialization.
     */
    private FunctionLibrary() {
    }

    // Shared instances, also registered under several names below.
    public static final Doc DOC_FUNCTION = new Doc(true);
    /**
     * This is the same class as DOC_FUNCTION but built with false, and it is registered only under
     * qnInFN "collection".
     */
    public static final Doc COLLECTION_FUNCTION = new Doc(false);
    /**
     * ROOT_FUNCTION is the object stored under qnInFN "root"; code holding this field gets the
     * same instance that a lookup of that name returns.
     */
    public static final Root ROOT_FUNCTION = new Root();
    /**
     * ERROR_FUNCTION is the object stored under qnInFN "error", shared in the same way as the
     * fields above.
     */
    public static final ErrorFunction ERROR_FUNCTION = new ErrorFunction();

    /**
     * Keys are javax.xml.namespace.QName, whose equals and hashCode compare namespace URI and
     * local part but ignore the prefix, so a lookup matches whatever prefix the caller's name
     * carries. Java runs static field initializers and static blocks in source order. This map and
     * the shared fields above must therefore stay declared before the blocks that read them. No
     * method of this class writes to the map after initialization.
     */
    private static HashMap<QName, FunctionIf> functions = new HashMap<>();

    static {
        // Operator entries registered under qnInOP. In every ComparisonOp entry the first argument
        // follows the name suffix: 0 with "-equal", 1 with "-greater-than" and 2 with
        // "-less-than". The second argument is the same for all entries that name the same type,
        // for example 301 for the three boolean entries, so a new entry for an existing type
        // should reuse that type's value.
        functions.put(NamespaceTable.qnInOP("anyURI-equal"), new ComparisonOp((short) 0, (short) 331));
        functions.put(NamespaceTable.qnInOP("base64Binary-equal"), new ComparisonOp((short) 0, (short) 334));
        functions.put(NamespaceTable.qnInOP("boolean-equal"), new ComparisonOp((short) 0, (short) 301));
        functions.put(NamespaceTable.qnInOP("boolean-greater-than"), new ComparisonOp((short) 1, (short) 301));
        functions.put(NamespaceTable.qnInOP("boolean-less-than"), new ComparisonOp((short) 2, (short) 301));
        // The sequence and node operators from here on get their own classes and take no code
        // values, unlike the coded ComparisonOp entries around them.
        functions.put(NamespaceTable.qnInOP("concatenate"), new Concatenate());
        functions.put(NamespaceTable.qnInOP("hexBinary-equal"), new ComparisonOp((short) 0, (short) 335));
        functions.put(NamespaceTable.qnInOP("node-after"), new NodeAfter());
        functions.put(NamespaceTable.qnInOP("node-before"), new NodeBefore());
        // Union, except and intersect are registered as separate classes, each under its own
        // operator name.
        functions.put(NamespaceTable.qnInOP("union"), new Union());
        functions.put(NamespaceTable.qnInOP("except"), new Except());
        functions.put(NamespaceTable.qnInOP("intersect"), new Intersect());
        functions.put(NamespaceTable.qnInOP("is-same-node"), new IsSameNode());
        // NOTATION and QName have only an equal entry, each with its own second value, so no
        // ordering lookup exists for these names.
        functions.put(NamespaceTable.qnInOP("NOTATION-equal"), new ComparisonOp((short) 0, (short) 333));
        functions.put(NamespaceTable.qnInOP("QName-equal"), new ComparisonOp((short) 0, (short) 332));
        // The first NumericArithmeticOp argument follows the operation in the name: 0 add, 1
        // subtract, 2 multiply, 3 divide, 4 integer-divide and 5 mod. All six numeric entries pass
        // 450 as the second value.
        functions.put(NamespaceTable.qnInOP("numeric-add"), new NumericArithmeticOp((short) 0, (short) 450));
        functions.put(NamespaceTable.qnInOP("numeric-subtract"), new NumericArithmeticOp((short) 1,
                (short) 450));
        functions.put(NamespaceTable.qnInOP("numeric-multiply"), new NumericArithmeticOp((short) 2,
                (short) 450));
        functions.put(NamespaceTable.qnInOP("numeric-divide"), new NumericArithmeticOp((short) 3,
                (short) 450));
        functions.put(NamespaceTable.qnInOP("numeric-integer-divide"), new NumericArithmeticOp((short) 4,
                (short) 450));
        functions.put(NamespaceTable.qnInOP("numeric-mod"), new NumericArithmeticOp((short) 5,
                (short) 450));
        // The unary sign operators use dedicated classes rather than a NumericArithmeticOp code.
        functions.put(NamespaceTable.qnInOP("numeric-unary-plus"), new NumericUnaryPlus());
        functions.put(NamespaceTable.qnInOP("numeric-unary-minus"), new NumericUnaryMinus());
        // The numeric comparisons reuse 450 from the arithmetic entries above, together with the
        // same 0, 1 and 2 operator codes used by every ComparisonOp.
        functions.put(NamespaceTable.qnInOP("numeric-equal"), new ComparisonOp((short) 0, (short) 450));
        functions.put(NamespaceTable.qnInOP("numeric-greater-than"), new ComparisonOp((short) 1,
                (short) 450));
        functions.put(NamespaceTable.qnInOP("numeric-less-than"), new ComparisonOp((short) 2,
                (short) 450));
        // The range operator has its own class, To, and takes no codes.
        functions.put(NamespaceTable.qnInOP("to"), new To());
        // duration-equal uses 336, a value separate from the 345 and 346 used by the
        // yearMonthDuration and dayTimeDuration entries that follow, and it has only an equal
        // entry.
        functions.put(NamespaceTable.qnInOP("duration-equal"), new ComparisonOp((short) 0, (short) 336));
        functions.put(NamespaceTable.qnInOP("yearMonthDuration-equal"), new ComparisonOp((short) 0,
                (short) 345));
        // Registration order inside a block does not affect lookup. Only a repeated key matters,
        // because HashMap.put replaces the earlier value for an equal key.
        functions.put(NamespaceTable.qnInOP("yearMonthDuration-less-than"),
                new ComparisonOp((short) 2, (short) 345));
        functions.put(NamespaceTable.qnInOP("yearMonthDuration-greater-than"),
                new ComparisonOp((short) 1, (short) 345));
        functions.put(NamespaceTable.qnInOP("dayTimeDuration-equal"), new ComparisonOp((short) 0, (short) 346));
        functions.put(NamespaceTable.qnInOP("dayTimeDuration-less-than"), new ComparisonOp((short) 2,
                (short) 346));
        functions.put(NamespaceTable.qnInOP("dayTimeDuration-greater-than"),
                new ComparisonOp((short) 1, (short) 346));
        // The dateTime, date and time comparisons use 337, 339 and 338. The same three values are
        // passed to AdjustDateTimeToTimeZone further down for the matching types.
        functions.put(NamespaceTable.qnInOP("dateTime-equal"), new ComparisonOp((short) 0, (short) 337));
        functions.put(NamespaceTable.qnInOP("dateTime-less-than"), new ComparisonOp((short) 2, (short) 337));
        functions.put(NamespaceTable.qnInOP("dateTime-greater-than"), new ComparisonOp((short) 1,
                (short) 337));
        functions.put(NamespaceTable.qnInOP("date-equal"), new ComparisonOp((short) 0, (short) 339));
        functions.put(NamespaceTable.qnInOP("date-less-than"), new ComparisonOp((short) 2, (short) 339));
        functions.put(NamespaceTable.qnInOP("date-greater-than"), new ComparisonOp((short) 1, (short) 339));
        // Both dateTime subtraction classes are registered again under qnInFN further down, as
        // separate instances of the same classes.
        functions.put(NamespaceTable.qnInOP("subtract-dateTimes-yielding-yearMonthDuration"),
                new SubtractDateTimesYieldingYearMonthDuration());
        functions.put(NamespaceTable.qnInOP("subtract-dateTimes-yielding-dayTimeDuration"),
                new SubtractDateTimesYieldingDayTimeDuration());
        functions.put(NamespaceTable.qnInOP("time-equal"), new ComparisonOp((short) 0, (short) 338));
        functions.put(NamespaceTable.qnInOP("time-less-than"), new ComparisonOp((short) 2, (short) 338));
        functions.put(NamespaceTable.qnInOP("time-greater-than"), new ComparisonOp((short) 1, (short) 338));
        // Each of the five g-types has only an equal entry with its own value. gMonth and gDay are
        // listed out of numeric order, so match a value by the name next to it, not by its
        // position.
        functions.put(NamespaceTable.qnInOP("gYearMonth-equal"), new ComparisonOp((short) 0, (short) 340));
        functions.put(NamespaceTable.qnInOP("gYear-equal"), new ComparisonOp((short) 0, (short) 341));
        functions.put(NamespaceTable.qnInOP("gMonthDay-equal"), new ComparisonOp((short) 0, (short) 342));
        functions.put(NamespaceTable.qnInOP("gMonth-equal"), new ComparisonOp((short) 0, (short) 344));
        functions.put(NamespaceTable.qnInOP("gDay-equal"), new ComparisonOp((short) 0, (short) 343));
        // Duration addition and subtraction reuse NumericArithmeticOp with operator codes 0 and 1.
        // These entries differ from the numeric ones only in the second value, 345 here and 346
        // for the dayTimeDuration pair. Multiplying and dividing durations use dedicated classes
        // instead.
        functions.put(NamespaceTable.qnInOP("add-yearMonthDurations"), new NumericArithmeticOp((short) 0, (short) 345));
        functions.put(NamespaceTable.qnInOP("subtract-yearMonthDurations"), new NumericArithmeticOp((short) 1, (short) 345));
        functions.put(NamespaceTable.qnInOP("multiply-yearMonthDuration"), new MultiplyYearMonthDuration());
        functions.put(NamespaceTable.qnInOP("divide-yearMonthDuration"), new DivideYearMonthDuration());
        functions.put(NamespaceTable.qnInOP("add-dayTimeDurations"), new NumericArithmeticOp((short) 0, (short) 346));
        functions.put(NamespaceTable.qnInOP("subtract-dayTimeDurations"), new NumericArithmeticOp((short) 1, (short) 346));
        functions.put(NamespaceTable.qnInOP("multiply-dayTimeDuration"), new MultiplyDayTimeDuration());
        functions.put(NamespaceTable.qnInOP("divide-dayTimeDuration"), new DivideDayTimeDuration());
        // Two separate SubtractDates instances back subtract-dates and
        // subtract-dates-yielding-dayTimeDuration. Both names run the same class, but unlike doc
        // and document they are not the same object.
        functions.put(NamespaceTable.qnInOP("subtract-dates"), new SubtractDates());
        functions.put(NamespaceTable.qnInOP("subtract-dates-yielding-dayTimeDuration"), new SubtractDates());
        functions.put(NamespaceTable.qnInOP("subtract-times"), new SubtractTimes());
        // Each pairing of a date, dateTime or time with a duration has its own class here, with no
        // code values; the add and subtract variants are distinct classes.
        functions.put(NamespaceTable.qnInOP("add-yearMonthDuration-to-dateTime"), new AddYearMonthDurationToDateTime());
        functions.put(NamespaceTable.qnInOP("add-dayTimeDuration-to-dateTime"), new AddDayTimeDurationToDateTime());
        functions.put(NamespaceTable.qnInOP("subtract-yearMonthDuration-from-dateTime"), new SubtractYearMonthDurationFromDateTime());
        functions.put(NamespaceTable.qnInOP("subtract-dayTimeDuration-from-dateTime"), new SubtractDayTimeDurationFromDateTime());
        functions.put(NamespaceTable.qnInOP("add-yearMonthDuration-to-date"), new AddYearMonthDurationToDate());
        functions.put(NamespaceTable.qnInOP("add-dayTimeDuration-to-date"), new AddDayTimeDurationToDate());
        functions.put(NamespaceTable.qnInOP("subtract-yearMonthDuration-from-date"), new SubtractYearMonthDurationFromDate());
        functions.put(NamespaceTable.qnInOP("subtract-dayTimeDuration-from-date"), new SubtractDayTimeDurationFromDate());
        functions.put(NamespaceTable.qnInOP("add-dayTimeDuration-to-time"), new AddDayTimeDurationToTime());
        functions.put(NamespaceTable.qnInOP("subtract-dayTimeDuration-from-time"), new SubtractDayTimeDurationFromTime());

        // Function entries registered under qnInFN. The NumericFunc argument follows the name: 0
        // abs, 1 floor, 2 ceiling, 3 round and 4 round-half-to-even.
        functions.put(NamespaceTable.qnInFN("abs"), new NumericFunc((short) 0));
        // SumAvg is shared by avg and sum: true is passed for avg and false for sum.
        functions.put(NamespaceTable.qnInFN("avg"), new SumAvg(true));
        // Fully qualified because the simple name Boolean could resolve to the implicitly imported
        // java.lang.Boolean, and a single-type import of this class would shadow that name across
        // the whole file.
        functions.put(NamespaceTable.qnInFN("boolean"), new com.minetra.xquery.functions.seq.Boolean());
        functions.put(NamespaceTable.qnInFN("base-uri"), new BaseURI());
        functions.put(NamespaceTable.qnInFN("ceiling"), new NumericFunc((short) 2));
        functions.put(NamespaceTable.qnInFN("codepoints-to-string"), new CodePointsToString());
        functions.put(NamespaceTable.qnInFN("codepoint-equal"), new CodePointEqual());
        // collection gets the shared COLLECTION_FUNCTION rather than a fresh instance.
        functions.put(NamespaceTable.qnInFN("collection"), COLLECTION_FUNCTION);
        functions.put(NamespaceTable.qnInFN("compare"), new Compare());
        functions.put(NamespaceTable.qnInFN("concat"), new Concat());
        functions.put(NamespaceTable.qnInFN("contains"), new Contains());
        functions.put(NamespaceTable.qnInFN("copy"), new Copy());
        functions.put(NamespaceTable.qnInFN("count"), new Count());
        functions.put(NamespaceTable.qnInFN("data"), new Data());
        functions.put(NamespaceTable.qnInFN("dateTime"), new DateTime());
        functions.put(NamespaceTable.qnInFN("deep-equal"), new DeepEqual());
        functions.put(NamespaceTable.qnInFN("default-collation"), new DefaultCollation());
        functions.put(NamespaceTable.qnInFN("distinct-nodes"), new DistinctNodes());
        functions.put(NamespaceTable.qnInFN("distinct-values"), new DistinctValues());
        // doc and document both map to DOC_FUNCTION, so the same object answers both names.
        functions.put(NamespaceTable.qnInFN("doc"), DOC_FUNCTION);
        functions.put(NamespaceTable.qnInFN("doc-available"), new DocAvailable());
        functions.put(NamespaceTable.qnInFN("document"), DOC_FUNCTION);
        functions.put(NamespaceTable.qnInFN("document-uri"), new DocumentURI());
        functions.put(NamespaceTable.qnInFN("ends-with"), new EndsWith());
        functions.put(NamespaceTable.qnInFN("error"), ERROR_FUNCTION);
        // EncodeURI is shared by two names: false is passed for encode-for-uri and true for
        // iri-to-uri.
        functions.put(NamespaceTable.qnInFN("encode-for-uri"), new EncodeURI(false));
        functions.put(NamespaceTable.qnInFN("escape-uri"), new EscapeURI());
        functions.put(NamespaceTable.qnInFN("escape-html-uri"), new EscapeHtmlUri());
        functions.put(NamespaceTable.qnInFN("exactly-one"), new ExactlyOne());
        functions.put(NamespaceTable.qnInFN("QName"), new FnQName());
        functions.put(NamespaceTable.qnInFN("false"), new False());
        functions.put(NamespaceTable.qnInFN("floor"), new NumericFunc((short) 1));
        functions.put(NamespaceTable.qnInFN("iri-to-uri"), new EncodeURI(true));
        functions.put(NamespaceTable.qnInFN("local-name-from-QName"), new LocalNameFromQName());
        functions.put(NamespaceTable.qnInFN("namespace-uri-from-QName"), new NamespaceUriFromQName());
        functions.put(NamespaceTable.qnInFN("namespace-uri-for-prefix"), new NamespaceUriForPrefix());
        functions.put(NamespaceTable.qnInFN("id"), new Id());
        functions.put(NamespaceTable.qnInFN("element-with-id"), new ElementWithId());
        functions.put(NamespaceTable.qnInFN("idref"), new IdRef());
        functions.put(NamespaceTable.qnInFN("implicit-timezone"), new ImplicitTimeZone());
        functions.put(NamespaceTable.qnInFN("index-of"), new IndexOf());
        functions.put(NamespaceTable.qnInFN("in-scope-prefixes"), new InScopePrefixes());
        functions.put(NamespaceTable.qnInFN("insert-before"), new InsertBefore());
        functions.put(NamespaceTable.qnInFN("item-at"), new ItemAt());
        functions.put(NamespaceTable.qnInFN("lang"), new Lang());
        functions.put(NamespaceTable.qnInFN("local-name"), new LocalName());
        functions.put(NamespaceTable.qnInFN("lower-case"), new LowerCase());
        functions.put(NamespaceTable.qnInFN("matches"), new Matches());
        // MinMax takes true for min and false for max. The flag selects min when set, so swapping
        // the two lines would swap the results of max and min.
        functions.put(NamespaceTable.qnInFN("max"), new MinMax(false));
        functions.put(NamespaceTable.qnInFN("min"), new MinMax(true));
        functions.put(NamespaceTable.qnInFN("name"), new Name());
        functions.put(NamespaceTable.qnInFN("namespace-uri"), new NamespaceURI());
        functions.put(NamespaceTable.qnInFN("nilled"), new Nilled());
        functions.put(NamespaceTable.qnInFN("node-kind"), new NodeKind());
        functions.put(NamespaceTable.qnInFN("node-name"), new NodeName());
        functions.put(NamespaceTable.qnInFN("normalize-space"), new NormalizeSpace());
        functions.put(NamespaceTable.qnInFN("normalize-unicode"), new NormalizeUnicode());
        // Fully qualified for the same reason as Boolean above: an unqualified Number could
        // resolve to java.lang.Number.
        functions.put(NamespaceTable.qnInFN("number"), new com.minetra.xquery.functions.nodes.Number());
        functions.put(NamespaceTable.qnInFN("one-or-more"), new OneOrMore());
        // Parse is registered again under qnInMinetra("parse") as a separate instance. Both names
        // reach the same code.
        functions.put(NamespaceTable.qnInFN("parse-xml"), new Parse());
        functions.put(NamespaceTable.qnInFN("prefix-from-QName"), new PrefixFromQName());
        functions.put(NamespaceTable.qnInFN("remove"), new Remove());
        functions.put(NamespaceTable.qnInFN("replace"), new Replace());
        functions.put(NamespaceTable.qnInFN("resolve-QName"), new ResolveQName());
        functions.put(NamespaceTable.qnInFN("resolve-uri"), new ResolveURI());
        functions.put(NamespaceTable.qnInFN("reverse"), new Reverse());
        // root maps to the shared ROOT_FUNCTION, the same object exposed by the public field.
        functions.put(NamespaceTable.qnInFN("root"), ROOT_FUNCTION);
        // round and round-half-to-even are two NumericFunc objects that differ only in their code,
        // 3 and 4.
        functions.put(NamespaceTable.qnInFN("round"), new NumericFunc((short) 3));
        functions.put(NamespaceTable.qnInFN("round-half-to-even"), new NumericFunc((short) 4));
        functions.put(NamespaceTable.qnInFN("sequence-node-identical"), new SequenceNodeEqual());
        functions.put(NamespaceTable.qnInFN("starts-with"), new StartsWith());
        functions.put(NamespaceTable.qnInFN("static-base-uri"), new StaticBaseUri());
        functions.put(NamespaceTable.qnInFN("string"), new StringFn());
        functions.put(NamespaceTable.qnInFN("string-join"), new StringJoin());
        functions.put(NamespaceTable.qnInFN("string-length"), new StringLength());
        functions.put(NamespaceTable.qnInFN("string-pad"), new StringPad());
        functions.put(NamespaceTable.qnInFN("string-to-codepoints"), new StringToCodePoints());
        functions.put(NamespaceTable.qnInFN("subsequence"), new Subsequence());
        functions.put(NamespaceTable.qnInFN("substring"), new Substring());
        functions.put(NamespaceTable.qnInFN("substring-after"), new SubstringAfter());
        functions.put(NamespaceTable.qnInFN("substring-before"), new SubstringBefore());
        // sum is the false form of SumAvg; the true form is registered under avg.
        functions.put(NamespaceTable.qnInFN("sum"), new SumAvg(false));
        functions.put(NamespaceTable.qnInFN("tokenize"), new Tokenize());
        functions.put(NamespaceTable.qnInFN("trace"), new Trace());
        functions.put(NamespaceTable.qnInFN("translate"), new Translate());
        functions.put(NamespaceTable.qnInFN("true"), new True());
        functions.put(NamespaceTable.qnInFN("zero-or-one"), new ZeroOrOne());
        functions.put(NamespaceTable.qnInFN("upper-case"), new UpperCase());
        functions.put(NamespaceTable.qnInFN("current-dateTime"), new CurrentDateTime());
        functions.put(NamespaceTable.qnInFN("current-date"), new CurrentDate());
        functions.put(NamespaceTable.qnInFN("current-time"), new CurrentTime());
        functions.put(NamespaceTable.qnInFN("function-name"), new FunctionName());
        functions.put(NamespaceTable.qnInFN("function-arity"), new FunctionArity());
        functions.put(NamespaceTable.qnInFN("function-lookup"), new FunctionLookup());
        // Each duration and date/time component accessor is its own class with no constructor
        // arguments, registered one per name.
        functions.put(NamespaceTable.qnInFN("years-from-duration"), new YearsFromDuration());
        functions.put(NamespaceTable.qnInFN("months-from-duration"), new MonthsFromDuration());
        functions.put(NamespaceTable.qnInFN("days-from-duration"), new DaysFromDuration());
        functions.put(NamespaceTable.qnInFN("hours-from-duration"), new HoursFromDuration());
        functions.put(NamespaceTable.qnInFN("minutes-from-duration"), new MinutesFromDuration());
        functions.put(NamespaceTable.qnInFN("seconds-from-duration"), new SecondsFromDuration());
        functions.put(NamespaceTable.qnInFN("year-from-dateTime"), new YearFromDateTime());
        functions.put(NamespaceTable.qnInFN("month-from-dateTime"), new MonthFromDateTime());
        functions.put(NamespaceTable.qnInFN("day-from-dateTime"), new DayFromDateTime());
        functions.put(NamespaceTable.qnInFN("hours-from-dateTime"), new HoursFromDateTime());
        functions.put(NamespaceTable.qnInFN("minutes-from-dateTime"), new MinutesFromDateTime());
        functions.put(NamespaceTable.qnInFN("seconds-from-dateTime"), new SecondsFromDateTime());
        functions.put(NamespaceTable.qnInFN("timezone-from-dateTime"), new TimeZoneFromDateTime());
        functions.put(NamespaceTable.qnInFN("year-from-date"), new YearFromDate());
        functions.put(NamespaceTable.qnInFN("month-from-date"), new MonthFromDate());
        functions.put(NamespaceTable.qnInFN("day-from-date"), new DayFromDate());
        functions.put(NamespaceTable.qnInFN("timezone-from-date"), new TimeZoneFromDate());
        functions.put(NamespaceTable.qnInFN("hours-from-time"), new HoursFromTime());
        functions.put(NamespaceTable.qnInFN("minutes-from-time"), new MinutesFromTime());
        functions.put(NamespaceTable.qnInFN("seconds-from-time"), new SecondsFromTime());
        functions.put(NamespaceTable.qnInFN("timezone-from-time"), new TimeZoneFromTime());
        // These keys are qnInFN names, distinct from the qnInOP keys with the same local part only
        // as long as those two helpers give different namespace URIs. Each registration holds its
        // own instance.
        functions.put(NamespaceTable.qnInFN("subtract-dateTimes-yielding-yearMonthDuration"),
                new SubtractDateTimesYieldingYearMonthDuration());
        functions.put(NamespaceTable.qnInFN("subtract-dateTimes-yielding-dayTimeDuration"),
                new SubtractDateTimesYieldingDayTimeDuration());
        // AdjustDateTimeToTimeZone takes the value used by the comparison entries of the matching
        // type: 339 for date, 337 for dateTime and 338 for time. Keep these pairs in step if the
        // comparison values change.
        functions.put(NamespaceTable.qnInFN("adjust-date-to-timezone"), new AdjustDateTimeToTimeZone((short) 339));
        functions.put(NamespaceTable.qnInFN("adjust-dateTime-to-timezone"), new AdjustDateTimeToTimeZone((short) 337));
        functions.put(NamespaceTable.qnInFN("adjust-time-to-timezone"), new AdjustDateTimeToTimeZone((short) 338));
        // put is registered under qnInFN in this block, while the other classes from the updates
        // package go under qnInMinetra in the next block.
        functions.put(NamespaceTable.qnInFN("put"), new Put());
    }

    static {
        // Registrations under qnInMinetra. This block runs after the one above. A QName equal to one
        // registered earlier would overwrite that entry.
        functions.put(NamespaceTable.qnInMinetra("document-name"), new DocumentName());
        functions.put(NamespaceTable.qnInMinetra("document-id"), new DocumentId());
        functions.put(NamespaceTable.qnInMinetra("full-path"), new FullPath());
        functions.put(NamespaceTable.qnInMinetra("parse"), new Parse());
        // Each qnInMinetra name gets a fresh instance, so none of these objects is shared with the
        // qnInFN block.
        functions.put(NamespaceTable.qnInMinetra("evaluate"), new Evaluate());
        functions.put(NamespaceTable.qnInMinetra("if-absent"), new IfAbsent());
        functions.put(NamespaceTable.qnInMinetra("if-empty"), new IfEmpty());
        functions.put(NamespaceTable.qnInMinetra("force"), new Force());
        functions.put(NamespaceTable.qnInMinetra("get-nodes-by-key"), new GetNodesByKey());
        functions.put(NamespaceTable.qnInMinetra("java"), new Java());
        functions.put(NamespaceTable.qnInMinetra("highlight"), new Highlight());
        functions.put(NamespaceTable.qnInMinetra("version"), new Version());
        functions.put(NamespaceTable.qnInMinetra("version-property"), new VersionAttribute());
        functions.put(NamespaceTable.qnInMinetra("version-ids"), new VersionIds());
        functions.put(NamespaceTable.qnInMinetra("debug-out"), new DebugOutput());
        functions.put(NamespaceTable.qnInMinetra("created-at"), new CreatedAt());
        functions.put(NamespaceTable.qnInMinetra("last-modified"), new LastModified());
        functions.put(NamespaceTable.qnInMinetra("child-documents"), new ChildDocuments());
        functions.put(NamespaceTable.qnInMinetra("glob-documents"), new GlobDocuments());
        functions.put(NamespaceTable.qnInMinetra("child-uris"), new ChildURIs());
        functions.put(NamespaceTable.qnInMinetra("create-library"), new CreateLibraryFn());
        // InsertFn is one class configured by InsertionType. The qnInMinetra insert-before here
        // and the qnInFN insert-before above are different keys only because their namespaces
        // differ.
        functions.put(NamespaceTable.qnInMinetra("insert-after"), new InsertFn(InsertFn.InsertionType.AFTER));
        functions.put(NamespaceTable.qnInMinetra("insert-before"), new InsertFn(InsertFn.InsertionType.BEFORE));
        functions.put(NamespaceTable.qnInMinetra("insert-document"), new InsertDocumentFn());
        functions.put(NamespaceTable.qnInMinetra("insert-into"), new InsertFn(InsertFn.InsertionType.INTO_AS_LAST));
        // insert-into and insert-into-as-last both pass INTO_AS_LAST, so the two names behave
        // alike, though each holds its own instance.
        functions.put(NamespaceTable.qnInMinetra("insert-into-as-last"), new InsertFn(InsertFn.InsertionType.INTO_AS_LAST));
        functions.put(NamespaceTable.qnInMinetra("insert-into-as-first"), new InsertFn(InsertFn.InsertionType.INTO_AS_FIRST));
        functions.put(NamespaceTable.qnInMinetra("move"), new MoveFn());
        functions.put(NamespaceTable.qnInMinetra("rename-to"), new RenameToFn());
        // remove and delete are two RemoveFn instances. This remove is a separate key from the
        // qnInFN "remove" that maps to the sequence Remove class.
        functions.put(NamespaceTable.qnInMinetra("remove"), new RemoveFn());
        functions.put(NamespaceTable.qnInMinetra("delete"), new RemoveFn());
        functions.put(NamespaceTable.qnInMinetra("remove-library"), new RemoveLibraryFn());
        // The qnInMinetra "replace" maps to ReplaceNodeFn, while the qnInFN "replace" maps to the
        // string Replace class. Both live in the map only because the two QNames differ in
        // namespace.
        functions.put(NamespaceTable.qnInMinetra("replace"), new ReplaceNodeFn());
        functions.put(NamespaceTable.qnInMinetra("replace-value-of"), new ReplaceValueFn());
    }

    /**
     * Looks up the single object for the name and returns it only when that object's checkNargs
     * accepts nargs; otherwise it returns null. Null therefore covers both an unknown name and a
     * known name called with a rejected arity. For example, a qnInFN "count" name with one
     * argument yields the Count instance when its checkNargs(1) is true, and null when it is
     * false. A non-null result is the shared registered instance, not a copy.
     */
    public static FunctionIf find(QName name, int nargs) {
        FunctionIf res = functions.get(name);
        // The && short-circuits, so checkNargs is never called when get returned null for an
        // unregistered name.
        if (res != null && res.checkNargs(nargs))
            return res;
        else
            return null;
    }

    /**
     * Gives the same answer as find(qname, nargs) != null, but repeats the lookup itself instead
     * of calling find. Both methods need the same change if the arity rule moves.
     */
    public static boolean functionExists(QName qname, int nargs) {
        FunctionIf func = functions.get(qname);
        if (func != null) {
            // The name is registered, so the result is exactly whatever the stored object's
            // checkNargs decides for this count.
            return func.checkNargs(nargs);
        }

        // Reached only when no object is stored under this QName, whatever nargs is.
        return false;
    }

}
