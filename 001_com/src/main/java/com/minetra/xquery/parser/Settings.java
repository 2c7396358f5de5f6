/*
 * Keeps the query options in force while a query is compiled, as a stack of OptionFrame nodes
 * linked from newest to oldest. pushOption turns an option QName into a Type through a static
 * table, drops names the table lacks, parses index-path values into step lists and puts a new
 * frame on top; getCurrentOptions and restoreOptions let a caller save and later return to an
 * earlier top. Lookups start at a frame and walk toward the root, then fall back to the
 * XQueryContext. Debug output goes to context streams, or without a context to an in-memory buffer
 * that drainTo empties.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.index.interfaces.PathStep;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xDB_10_3_0.DayTimeDuration;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * Currently active settings for optimizer
 */
public class Settings
{

    public static enum Type
    {
        /**
         * used internally
         */
        TRACE_OUTPUT(new QName("na")),
        /**
         * Debugging on contexts
         */
        QUERYPLAN_DEBUG(MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG),
        /**
         * Tracing query execution
         */
        QUERYPLAN_TRACE(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE,"queryplan-trace","minetra")),
        /**
         *  Debugging of path expressions
         */
        PATHEXPR_DEBUG(MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG),
        /**
         * Debugging of indexes
         */
        INDEX_DEBUG(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG),
        /**
         * Set FTS analyzer to use.
         */
        FTS_ANALYZER_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_ANALYZER_CLASS),
        RETURN_BLOBS(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE,"return-blobs","minetra")),
        /**
         * Timezone to assume for time values that lack it.
         */
        IMPLICIT_TZ(MinetraXQueryQueryIf.IMPLICIT_TIMEZONE),
        /**
         * Maximum number of tail recursions to execute.
         */
        MAX_TR_DEPTH(MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH),
        /**
         * If true, queries do not use indexes.
         */
        IGNORE_INDEXES(MinetraXQueryQueryIf.MINETRA_IGNORE_INDEXES),
        /**
         * If true, queries use "and" as an implicit conjunction in full text search clauses
         */
        FTS_CONJUNCTION(MinetraXQueryQueryIf.MINETRA_FTS_IMPLICIT_CONJUNCTION),
        /**
         * Enable parallel query execution capability.
         */
        PARALLEL(MinetraXQueryQueryIf.MINETRA_PARALLEL),

        OPTIMIZER_DEBUG(MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG),

        FTS_SIMILARITY_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_SIMILARITY_CLASS),
        FTS_THESAURUS_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_THESAURUS_CLASS),

        INDEX_PATHS_VALUES(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE,"index-paths-values","minetra")),

        PROFILE(MinetraXQueryQueryIf.MINETRA_PROFILE),

        RESULTS_WINDOW_SIZE(MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE),

        PARALLEL_LUCENE(MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE),

        IGNORE_EMPTY_FULL_TEXT_CLAUSES(MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES)
        ;
        ;

        public QName getQName()
        {
            return qname;
        }

        private Type(QName name)
        {
            qname=name;
        }

        private final QName qname;
    }

    /**
     * Builds the table typeFor reads. TRACE_OUTPUT has no entry, so that kind can never be pushed
     * by name. Guava's builder rejects duplicate keys at build time, so two kinds given the same
     * QName would make class initialization fail.
     */
    private static Map<QName,Type> buildOptionTypeMap()
    {
        final ImmutableMap.Builder<QName,Type> builder=new ImmutableMap.Builder<QName,Type>();
        builder.put(MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG,Type.OPTIMIZER_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG,Type.QUERYPLAN_DEBUG);
        builder.put(Type.QUERYPLAN_TRACE.getQName(),Type.QUERYPLAN_TRACE);
        builder.put(MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG,Type.PATHEXPR_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG,Type.INDEX_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_ANALYZER_CLASS,Type.FTS_ANALYZER_CLASS);
        builder.put(Type.RETURN_BLOBS.getQName(),Type.RETURN_BLOBS);
        builder.put(MinetraXQueryQueryIf.IMPLICIT_TIMEZONE,Type.IMPLICIT_TZ);
        builder.put(MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH,Type.MAX_TR_DEPTH);
        builder.put(MinetraXQueryQueryIf.MINETRA_IGNORE_INDEXES,Type.IGNORE_INDEXES);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_IMPLICIT_CONJUNCTION,Type.FTS_CONJUNCTION);
        builder.put(MinetraXQueryQueryIf.MINETRA_PARALLEL,Type.PARALLEL);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_SIMILARITY_CLASS,Type.FTS_SIMILARITY_CLASS);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_THESAURUS_CLASS,Type.FTS_THESAURUS_CLASS);
        builder.put(Type.INDEX_PATHS_VALUES.getQName(),Type.INDEX_PATHS_VALUES);
        builder.put(MinetraXQueryQueryIf.MINETRA_PROFILE,Type.PROFILE);
        builder.put(MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE,Type.RESULTS_WINDOW_SIZE);
        builder.put(MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE,Type.PARALLEL_LUCENE);
        builder.put(MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES,Type.IGNORE_EMPTY_FULL_TEXT_CLAUSES);
        return builder.build();
    }

    /**
     * Only the four debug kinds have an entry; for any other purpose, TRACE_OUTPUT included, the
     * lookup in getDebugWriter yields null and that null is what getDebugStream receives.
     */
    private static Map<Type,QName> buildTypeQNameMap()
    {
        final ImmutableMap.Builder<Type,QName> builder=new ImmutableMap.Builder<Type,QName>();
        builder.put(Type.INDEX_DEBUG,MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG);
        builder.put(Type.OPTIMIZER_DEBUG,MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG);
        builder.put(Type.PATHEXPR_DEBUG,MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG);
        builder.put(Type.QUERYPLAN_DEBUG,MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG);
        return builder.build();
    }

    private static final Map<QName,Type> optionTypesByQName=buildOptionTypeMap();
    private static final Map<Type,QName> qnamesByOptionType=buildTypeQNameMap();

    /**
     * Returns null for a QName with no option kind; pushOption relies on that to skip unknown
     * options.
     */
    public static Type typeFor(QName qname)
    {
        return optionTypesByQName.get(qname);
    }

    /**
     * Raw string values of every option given through setOption, including names typeFor does not
     * know.
     */
    private final Map<QName,String> externalOptions=Maps.newHashMapWithExpectedSize(5);

    private StringWriter debugBuffer=new StringWriter();
    private PrintWriter traceWriter=new PrintWriter(debugBuffer,true);

    /**
     * One binding of an option kind to a value, linked to the frame pushed before it; the root
     * frame has a null type and value. Nothing in this class reassigns a frame's fields after
     * construction, so a saved frame stays a valid snapshot.
     */
    public class OptionFrame
    {
        private final Type type;
        private final Object value;
        private OptionFrame parent;

        public OptionFrame(Type type,Object value,OptionFrame parent)
        {
            this.type=type;
            this.value=value;
            this.parent=parent;
        }

        public boolean getBooleanOption(XQueryContext context,Type type)
        {
            final String val=getStringOption(context,type);
            return val==null?false:TypeConverter.parseBoolean(val);
        }

        /**
         * INDEX_PATHS_VALUES frames hold a List, so that kind must be read through
         * getIndexPathValues or this cast fails.
         */
        public String getStringOption(XQueryContext context,Type type)
        {
            return (String)findOption(context,type);
        }

        /**
         * The first matching frame from this one toward the root wins, so after pushing
         * IGNORE_INDEXES "true" and then "false" the result is "false". Only when no frame matches
         * is the context asked; with a null context the result is null.
         */
        private Object findOption(XQueryContext context,final Type type)
        {
            OptionFrame current=this;
            while(current!=null&&current.type!=type)
            {
                current=current.parent;
            }
            if(current==null)
            {
                if(context!=null) return context.getOption(type);
                else return null;
            }
            return current.value;
        }

        public String getImplicitTimeZone(XQueryContext context)
        {
            String tz=getStringOption(context,Type.IMPLICIT_TZ);
            if(tz==null)
            {
                //get the default TZ from the machine we're running on
                final int offset=(TimeZone.getDefault().getOffset(System.currentTimeMillis()))/1000;
                // getOffset gives milliseconds for the current instant, daylight saving included,
                // and the division turns them into seconds: 3600000 ms becomes 3600, passed in the
                // fourth position with every other field zero.
                tz=new DayTimeDuration(0,0,0,offset,0).toString();
            }
            return tz;
        }

        /**
         * TRACE_OUTPUT always yields a writer. Other purposes yield null when their option is
         * absent, empty, "false" in any case, or "0", so callers must check for null; otherwise
         * the writer is the context's stream, or the internal trace writer without a context.
         */
        public PrintWriter getDebugWriter(XQueryContext context,Type purpose)
        {
            if(purpose==Type.TRACE_OUTPUT)
            {
                return context!=null?context.getDebugStream(qnamesByOptionType.get(purpose)):traceWriter;
            }
            final String outstr=getStringOption(context,purpose);
            if(isEmptyOrFalse(outstr)) return null;
            if(context!=null) return context.getDebugStream(qnamesByOptionType.get(purpose));
            return traceWriter;
        }

        @SuppressWarnings("unchecked")
        public List<List<PathStep>> getIndexPathValues(XQueryContext context)
        {
            return (List<List<PathStep>>)findOption(context,Type.INDEX_PATHS_VALUES);
        }

        /**
         * "FALSE" and "0" count as off, but other words such as "no" count as on.
         */
        private boolean isEmptyOrFalse(String outstr)
        {
            return outstr==null||outstr.length()==0||"false".equalsIgnoreCase(outstr)||"0".equals(outstr);
        }

        /**
         * Needs a non-null context, unlike the lookups. Static-context options go to the query
         * first, then frame values: a frame is sent only when findOption from the top resolves to
         * that very value object, so each kind sends just its newest value, e.g. with
         * IGNORE_INDEXES "false" above "true" only "false" is set. INDEX_PATHS_VALUES is skipped
         * because its value is a List, and the walk stops at the root frame, whose type is null.
         */
        public void applyOptions(MinetraXQueryQueryIf query,XQueryContext context)
        {
            final Map<Type,String> options=context.getStaticContext().getOptions();
            if(options!=null)
            {
                for(Map.Entry<Type,String> e:options.entrySet())
                {
                    query.setOption(e.getKey().qname,e.getValue());
                }
            }
            for(OptionFrame current=this;current!=null&&current.type!=null;current=current.parent)
            {
                if(current.type!=Type.INDEX_PATHS_VALUES&&findOption(null,current.type)==current.value) query.setOption(current.type.qname,(String)current.value);
            }
        }
    }

    private OptionFrame currentOptions=new OptionFrame(null,null,null);

    public OptionFrame getCurrentOptions()
    {
        return currentOptions;
    }

    /**
     * Both buffer and writer are replaced, so a writer handed out by getDebugWriter before the
     * drain keeps writing into the old buffer, which later drains do not see.
     */
    public void drainTo(PrintWriter stream)
    {
        stream.print(debugBuffer.toString());
        debugBuffer=new StringWriter();
        traceWriter=new PrintWriter(debugBuffer,true);
    }

    /**
     * Returns the live map itself, so caller changes show in later reads.
     */
    public Map<QName,String> getExternalOptions()
    {
        return externalOptions;
    }

    /**
     * Records the value even when pushOption drops it as unknown.
     */
    public void setOption(QName qname,String value,NamespaceScopes.NamespaceScope namespaces)
    {
        pushOption(qname,value,namespaces);
        externalOptions.put(qname,value);

    }

    /**
     * Builds a new top frame instead of changing an existing one, so a frame saved earlier through
     * getCurrentOptions is unaffected.
     */
    public void pushOption(QName qname,String value,NamespaceScopes.NamespaceScope namespaces)
    {
        final Type type=typeFor(qname);
        if(type==null) return; //we ignore unknown options here
        Object actual=value;
        if(type==Type.INDEX_PATHS_VALUES)
        {
            actual=parsePathOptions(value,namespaces);
        }
        currentOptions=new OptionFrame(type,actual,currentOptions);
    }

    public void restoreOptions(OptionFrame old)
    {
        currentOptions=old;
    }

    private static List<List<PathStep>> parsePathOptions(String option,NamespaceScopes.NamespaceScope namespaces)
    {
        // Trims, then splits on commas with any spaces around them: " /a/b , //c/@d " gives "/a/b"
        // and "//c/@d". An empty option yields one path with no steps.
        final String[] split=option.trim().split("\\s*,\\s*");
        final List<List<PathStep>> values=Lists.newArrayListWithExpectedSize(split.length);
        for(int i=0;i<split.length;i++)
        {
            values.add(parsePathSteps(split[i],namespaces));
        }
        return values;
    }

    private static List<PathStep> parsePathSteps(String path,NamespaceScopes.NamespaceScope namespaces)
    {
        final List<PathStep> result=Lists.newArrayList();
        final String[] steps=path.split("/");
        // Starts at -1 so the empty token before a leading slash brings it to 0 and "/a" is a
        // child step. For "//c/@d" the tokens "", "", "c", "@d" raise it to 1, so c is DESCENDANT,
        // then it resets and @d becomes ATTRIBUTE named d. A relative "a" stays at -1 and is
        // CHILD; trailing slashes vanish because split drops trailing empty tokens.
        int slashes=-1;
        for(String step:steps)
        {
            if(step.length()==0)
            {
                slashes++;
                continue;
            }
            final boolean attr=step.startsWith("@");
            final QName qname=namespaces.toQName(attr?step.substring(1):step);
            // A double slash takes precedence, so "//@x" gives a DESCENDANT step named x rather
            // than an ATTRIBUTE step.
            final PathStep.PathNodeType type=slashes==1?PathStep.PathNodeType.DESCENDANT:(attr?PathStep.PathNodeType.ATTRIBUTE:PathStep.PathNodeType.CHILD);
            result.add(new PathStepImpl(qname,type));
            slashes=0;
        }
        return result;
    }
}
