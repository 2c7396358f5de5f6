/*
 * Keeps a query's options in two forms: a flat map from option QName to raw string, and a linked
 * chain of Setting nodes that each hold one recognised option type and its value. pushOption puts
 * a new node at the head of the chain, so it shadows older values of the same type, and
 * restoreOptionChain puts a saved head back, which gives scoped overrides. setOption appends at
 * the tail instead, behind every existing node. Lookups walk from a node toward its parents and
 * fall back to the ExprContext when no node matches. Debug output goes to the context's streams,
 * or to an internal buffer that flushTo drains when there is no context.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.PathStep.PathNodeType;
import com.minetra.lucene.subpath.SubpathParser;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xDB_10_5_13.TimeOffsetValue;
import com.minetra.xquery.ConfigFactory;
import com.minetra.xquery.context.ExprContext;
import com.minetra.xquery.parser.Scopes.NamespaceScope;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.namespace.QName;

public class Settings {

    /**
     * Each constant carries the QName under which its option is set. TRACE_OUTPUT is left out of
     * typeByName, so typeOf never returns it, and it is only used as a debug purpose.
     */
    public static enum Type {
        TRACE_OUTPUT(new QName("na")),
        QUERYPLAN_DEBUG(MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG),
        QUERYPLAN_TRACE(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE, "queryplan-trace", "minetra")),
        PATHEXPR_DEBUG(MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG),
        INDEX_DEBUG(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG),
        FTS_ANALYZER_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_ANALYZER_CLASS),
        RETURN_BLOBS(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE, "return-blobs", "minetra")),
        IMPLICIT_TZ(MinetraXQueryQueryIf.IMPLICIT_TIMEZONE),
        MAX_TR_DEPTH(MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH),
        IGNORE_INDEXES(MinetraXQueryQueryIf.MINETRA_IGNORE_INDEXES),
        USE_INDEXES(MinetraXQueryQueryIf.MINETRA_USE_INDEXES),
        FTS_CONJUNCTION(MinetraXQueryQueryIf.MINETRA_FTS_IMPLICIT_CONJUNCTION),
        PARALLEL(MinetraXQueryQueryIf.MINETRA_PARALLEL),
        OPTIMIZER_DEBUG(MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG),
        SERVER_INDEX_DEBUG(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE, "server-index-debug", "minetra")),
        FTS_SIMILARITY_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_SIMILARITY_CLASS),
        FTS_THESAURUS_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_THESAURUS_CLASS),
        INDEX_PATHS_VALUES(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE, "index-paths-values", "minetra")),
        PROFILE(MinetraXQueryQueryIf.MINETRA_PROFILE),
        RESULTS_WINDOW_SIZE(MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE),
        PARALLEL_LUCENE(MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE),
        IGNORE_EMPTY_FULL_TEXT_CLAUSES(MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES),
        RETURN_ALL_VERSIONS(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_ALL_VERSIONS),
        RETURN_VERSIONS_AT_DATE(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_AT_DATE),
        RETURN_VERSIONS_BEFORE_DATE(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_BEFORE_DATE),
        RETURN_VERSIONS_AFTER_DATE(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_AFTER_DATE);

        private final QName qname;

        private Type(QName name) {
            qname = name;
        }

        public QName getQName() {
            return qname;
        }
    }

    /**
     * Covers the other 25 types. ImmutableMap.Builder.build rejects duplicate keys, so two types
     * sharing a QName would make class initialisation fail.
     */
    private static final Map<QName, Type> typeByName = buildTypeByName();
    /**
     * Only five debug types have an entry. For any other purpose, including TRACE_OUTPUT, get
     * returns null and the context stream methods receive a null name.
     */
    private static final Map<Type, QName> nameByType = buildNameByType();

    /**
     * Collects debug output when no ExprContext is available. The PrintWriter auto-flushes on
     * println into this buffer.
     */
    private StringWriter buffer = new StringWriter();
    private PrintWriter bufferWriter = new PrintWriter(buffer, true);
    /**
     * Records every name passed through setOption or setScopedOption, recognised or not. A
     * repeated name keeps its last value.
     */
    private final Map<QName, String> options = Maps.newHashMapWithExpectedSize(5);

    private static Map<QName, Type> buildTypeByName() {
        ImmutableMap.Builder<QName, Type> builder = ImmutableMap.builder();
        builder.put(MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG, Type.OPTIMIZER_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG, Type.QUERYPLAN_DEBUG);
        builder.put(Type.QUERYPLAN_TRACE.getQName(), Type.QUERYPLAN_TRACE);
        builder.put(MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG, Type.PATHEXPR_DEBUG);
        builder.put(Type.SERVER_INDEX_DEBUG.getQName(), Type.SERVER_INDEX_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG, Type.INDEX_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_ANALYZER_CLASS, Type.FTS_ANALYZER_CLASS);
        builder.put(Type.RETURN_BLOBS.getQName(), Type.RETURN_BLOBS);
        builder.put(MinetraXQueryQueryIf.IMPLICIT_TIMEZONE, Type.IMPLICIT_TZ);
        builder.put(MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH, Type.MAX_TR_DEPTH);
        builder.put(MinetraXQueryQueryIf.MINETRA_IGNORE_INDEXES, Type.IGNORE_INDEXES);
        builder.put(MinetraXQueryQueryIf.MINETRA_USE_INDEXES, Type.USE_INDEXES);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_IMPLICIT_CONJUNCTION, Type.FTS_CONJUNCTION);
        builder.put(MinetraXQueryQueryIf.MINETRA_PARALLEL, Type.PARALLEL);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_SIMILARITY_CLASS, Type.FTS_SIMILARITY_CLASS);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_THESAURUS_CLASS, Type.FTS_THESAURUS_CLASS);
        builder.put(Type.INDEX_PATHS_VALUES.getQName(), Type.INDEX_PATHS_VALUES);
        builder.put(MinetraXQueryQueryIf.MINETRA_PROFILE, Type.PROFILE);
        builder.put(MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE, Type.RESULTS_WINDOW_SIZE);
        builder.put(MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE, Type.PARALLEL_LUCENE);
        builder.put(MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES, Type.IGNORE_EMPTY_FULL_TEXT_CLAUSES);
        builder.put(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_ALL_VERSIONS, Type.RETURN_ALL_VERSIONS);
        builder.put(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_AT_DATE, Type.RETURN_VERSIONS_AT_DATE);
        builder.put(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_BEFORE_DATE, Type.RETURN_VERSIONS_BEFORE_DATE);
        builder.put(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_AFTER_DATE, Type.RETURN_VERSIONS_AFTER_DATE);
        return builder.build();
    }

    private static Map<Type, QName> buildNameByType() {
        ImmutableMap.Builder<Type, QName> builder = ImmutableMap.builder();
        builder.put(Type.INDEX_DEBUG, MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG);
        builder.put(Type.OPTIMIZER_DEBUG, MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG);
        builder.put(Type.PATHEXPR_DEBUG, MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG);
        builder.put(Type.QUERYPLAN_DEBUG, MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG);
        builder.put(Type.SERVER_INDEX_DEBUG, Type.SERVER_INDEX_DEBUG.getQName());
        return builder.build();
    }

    /**
     * Returns null for names outside typeByName, and callers use that null to skip chain handling.
     */
    public static Type typeOf(QName name) {
        return typeByName.get(name);
    }

    /**
     * Starts as a sentinel node with null type and value. copySettingsTo stops its walk at the
     * first node whose type is null.
     */
    private Setting optionChain = new Setting(null, null, null);

    public Setting getOptionChain() {
        return optionChain;
    }

    /**
     * The raw string always goes into the map. Only recognised names also get a chain node,
     * appended at the tail so any value pushed with pushOption is found first during lookup.
     * INDEX_PATHS_VALUES is stored here as its unparsed string.
     */
    public void setOption(QName name, String value) {
        options.put(name, value);
        Type type = typeOf(name);
        if (type == null) {
            return;
        }
        Setting sett = new Setting(type, value, null);
        Setting tmp = optionChain;
        // Walks to the node with no parent, which costs time linear in the chain length.
        while (tmp.parent != null) {
            tmp = tmp.parent;
        }
        tmp.parent = sett;
    }

    /**
     * Writes the buffered text and then starts an empty buffer. A PrintWriter obtained earlier
     * keeps writing into the old buffer, which this object no longer reaches.
     */
    public void flushTo(PrintWriter stream) {
        stream.print(buffer.toString());
        buffer = new StringWriter();
        bufferWriter = new PrintWriter(buffer, true);
    }

    /**
     * Returns the live map, so a caller's changes affect later reads.
     */
    public Map<QName, String> getOptions() {
        return options;
    }

    /**
     * Pushes onto the chain first, then records the value in the flat map.
     */
    public void setScopedOption(QName name, String value, NamespaceScope scope) {
        pushOption(name, value, scope);
        options.put(name, value);
    }

    /**
     * The new node becomes the head and shadows any older value of its type. To undo the override,
     * save getOptionChain before the call and pass it to restoreOptionChain afterwards.
     * INDEX_PATHS_VALUES is parsed into step lists now, so prefixes resolve against the scope in
     * force at push time.
     */
    public void pushOption(QName name, String value, NamespaceScope scope) {
        Type type = typeOf(name);
        if (type == null) {
            return;
        }
        Object actual = value;
        if (type == Type.INDEX_PATHS_VALUES) {
            actual = parseIndexPaths(value, scope);
        }
        optionChain = new Setting(type, actual, optionChain);
    }

    public void restoreOptionChain(Setting old) {
        this.optionChain = old;
    }

    /**
     * Trims the whole option, then splits on commas with any surrounding whitespace. For example "
     * /a/b , //c " gives "/a/b" and "//c", each parsed separately. An empty option still yields
     * one empty path, because split returns a single empty string.
     */
    private static List<List<PathStep>> parseIndexPaths(String option, NamespaceScope scope) {
        String[] split = option.trim().split("\\s*,\\s*");
        List<List<PathStep>> values = Lists.newArrayListWithExpectedSize(split.length);
        for (int i = 0; i < split.length; i++) {
            values.add(parsePath(split[i], scope));
        }
        return values;
    }

    /**
     * A step whose local part still holds a colon, such as "p:item", has kept its prefix
     * unresolved. The assert checks that such a step has no namespace yet, and the scope then
     * builds the full QName. Steps without a colon are copied with their QName and node type
     * unchanged.
     */
    private static List<PathStep> parsePath(String path, NamespaceScope scope) {
        List<PathStep> result = Lists.newArrayList();
        Iterable<PathStep> steps = SubpathParser.parse(path, true);
        Iterator<PathStep> it = steps.iterator();
        while (it.hasNext()) {
            PathStep step = it.next();
            PathNodeType type = step.getPathNodeType();
            QName qname = step.getQName();
            String localPart = qname.getLocalPart();
            if (localPart != null && localPart.contains(":")) {
                assert "".equals(qname.getNamespaceURI());
                qname = scope.resolveQName(localPart);
            }
            result.add(new PathStepImpl(qname, type));
        }
        return result;
    }

    /**
     * One link of the option chain. The class is non-static so getDebugWriter can reach the
     * enclosing object's bufferWriter. The parent field is mutable only so setOption can append at
     * the tail.
     */
    public class Setting {
        private final Type type;
        private final Object value;
        private Setting parent;

        public Setting(Type newType, Object actual, Setting parent) {
            this.type = newType;
            this.value = actual;
            this.parent = parent;
        }

        /**
         * A missing value counts as disabled. Otherwise the string's meaning is decided by
         * ConfigFactory.parseBoolean.
         */
        public boolean isEnabled(ExprContext context, Type sType) {
            String val = lookup(context, sType);
            if (val == null) {
                return false;
            }
            return ConfigFactory.parseBoolean(val);
        }

        /**
         * Casts to String, so INDEX_PATHS_VALUES pushed through pushOption must be read with
         * getIndexPathsValues instead.
         */
        public String lookup(ExprContext context, Type sType) {
            return (String)lookupOption(context, sType);
        }

        /**
         * Returns the value of the nearest node of the requested type. Only when no node matches
         * does it ask the context, or return null without one. A matched node holding null still
         * returns null and does not consult the context.
         */
        private Object lookupOption(ExprContext context, Type sType) {
            Setting current = this;
            while (current != null && current.type != sType) {
                current = current.parent;
            }
            if (current == null) {
                return context != null ? context.getOption(sType) : null;
            }
            return current.value;
        }

        /**
         * A missing or empty option falls back to the JVM default zone's offset at this moment, in
         * seconds. For example, a zone one hour ahead of UTC gives 3600, with the other
         * TimeOffsetValue fields zero, so the result can change across daylight-saving shifts.
         */
        public String lookupImplicitTimezone(ExprContext context) {
            String tz = lookup(context, Type.IMPLICIT_TZ);
            if (tz == null || tz.length() == 0) {
                int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
                tz = new TimeOffsetValue(0, 0, 0, offset, 0).toString();
            }
            return tz;
        }

        /**
         * When both streams exist, writes go to both through a TeeWriter wrapped in a new,
         * non-auto-flushing PrintWriter. When only one exists it is returned as is, and when
         * neither exists the result is null.
         */
        public PrintWriter getDebugStream(ExprContext context, Type purpose) {
            PrintWriter statisticsStream = getStatisticsWriter(context, purpose);
            PrintWriter debugStream = getDebugWriter(context, purpose);
            if (debugStream != null && statisticsStream != null) {
                return new PrintWriter(new TeeWriter(debugStream, statisticsStream));
            } else {
                return statisticsStream != null ? statisticsStream : debugStream;
            }
        }

        /**
         * Needs a context, because statistics streams come only from it.
         */
        private PrintWriter getStatisticsWriter(ExprContext context, Type purpose) {
            return context == null ? null : context.getStatisticsStream(nameByType.get(purpose));
        }

        /**
         * TRACE_OUTPUT always gets a stream, whatever its option value. Other purposes get one
         * only when their option is set and not falsy, taken from the context if present and from
         * bufferWriter otherwise.
         */
        private PrintWriter getDebugWriter(ExprContext context, Type purpose) {
            if (purpose == Type.TRACE_OUTPUT) {
                return context != null ? context.getDebugStream(nameByType.get(purpose)) : bufferWriter;
            }
            String outstr = lookup(context, purpose);
            if (isFalsy(outstr)) {
                return null;
            }
            if (context != null) {
                return context.getDebugStream(nameByType.get(purpose));
            }
            return bufferWriter;
        }

        /**
         * Yields the parsed step lists only when the value came through pushOption, since
         * setOption stores a string.
         */
        @SuppressWarnings("unchecked")
        public List<List<PathStep>> getIndexPathsValues(ExprContext context) {
            return (List<List<PathStep>>)lookupOption(context, Type.INDEX_PATHS_VALUES);
        }

        /**
         * Only null, empty, "false" in any letter case, and "0" disable output. A value such as
         * "off" or "no" enables it.
         */
        private boolean isFalsy(String outstr) {
            return outstr == null || outstr.length() == 0
                    || "false".equalsIgnoreCase(outstr)
                    || "0".equals(outstr);
        }

        /**
         * Copies the static context's options first and then the chain, starting at this node. The
         * context must not be null, because its static context is read immediately. The seen set
         * makes only the nearest value of each type reach the query, and the walk ends at the
         * sentinel's null type.
         */
        public void copySettingsTo(MinetraXQueryQueryIf query, ExprContext context) {
            Map<Type, String> options = context.getStaticContext().getOptions();
            if (options != null) {
                for (Map.Entry<Type, String> e : options.entrySet()) {
                    query.setOption(e.getKey().qname, e.getValue());
                }
            }
            Setting current = this;
            Set<Type> seen = EnumSet.noneOf(Type.class);
            while (current != null && current.type != null) {
                if (seen.add(current.type) && current.type != Type.INDEX_PATHS_VALUES) { //List<List<PathStep>> cannot be passed down
                    query.setOption(current.type.qname, (String)current.value);
                }
                current = current.parent;
            }
        }
    }
}
