/*
 * Resolves query option settings for the engine. Options form a singly linked chain of OptionNode:
 * pushOption puts a node in front for scoped options and restoreOptions drops such nodes, while
 * setOption appends at the tail and also records the raw text in optionValues. A lookup walks from
 * a node towards the tail, so the nearest match wins, and only when nothing matches is the
 * QueryContext2 asked. Debug text written without a context collects in an in-memory buffer that
 * flushDebugOutput hands on and then replaces.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.index.interfaces.PathStep;
import com.minetra.lucene.subpath.SubPathUtils;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xDB_10_5_11.DayTimeDuration;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.PathStepImpl;
import com.minetra.xquery.parser.NamespaceContext2.PrefixScope;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * The options in use in a query, kept as a linked list of option nodes.
 * Pushing an option puts a new node in front of the list; options not found
 * in the list are looked up in the query context.
 */
public class Settings {

	/**
	 * TRACE_OUTPUT has no entry in typeByQName, so typeOf never yields it; it is reached only by
	 * passing it to getDebugWriter or getWriter.
	 */
	public enum Type {
		TRACE_OUTPUT(new QName(  "na"                          )),
		QUERYPLAN_DEBUG(MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG        ),
		QUERYPLAN_TRACE(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE, "queryplan-trace", "minetra")),
		PATHEXPR_DEBUG(MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG          ),
		INDEX_DEBUG(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG                ),
		FTS_ANALYZER_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_ANALYZER_CLASS  ),
		RETURN_BLOBS(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE, "return-blobs", "minetra")),
		IMPLICIT_TZ(MinetraXQueryQueryIf.IMPLICIT_TIMEZONE                ),
		MAX_TR_DEPTH(MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH  ),
		IGNORE_INDEXES(MinetraXQueryQueryIf.MINETRA_IGNORE_INDEXES          ),
		USE_INDEXES(MinetraXQueryQueryIf.MINETRA_USE_INDEXES                ),
		FTS_CONJUNCTION(MinetraXQueryQueryIf.MINETRA_FTS_IMPLICIT_CONJUNCTION),
		PARALLEL(MinetraXQueryQueryIf.MINETRA_PARALLEL                      ),
		OPTIMIZER_DEBUG(MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG        ),
		FTS_SIMILARITY_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_SIMILARITY_CLASS ),
		FTS_THESAURUS_CLASS(MinetraXQueryQueryIf.MINETRA_FTS_THESAURUS_CLASS ),
		INDEX_PATHS_VALUES(new QName(MinetraXQueryQueryIf.MINETRA_FUNCTION_NAMESPACE, "index-paths-values", "minetra")),
		PROFILE(MinetraXQueryQueryIf.MINETRA_PROFILE ),
		RESULTS_WINDOW_SIZE(MinetraXQueryQueryIf.MINETRA_RESULTS_WINDOW_SIZE                ),
		PARALLEL_LUCENE(MinetraXQueryQueryIf.MINETRA_PARALLEL_LUCENE                        ),
		IGNORE_EMPTY_FULL_TEXT_CLAUSES(MinetraXQueryQueryIf.MINETRA_IGNORE_EMPTY_FULL_TEXT_CLAUSES                 ),
		RETURN_ALL_VERSIONS(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_ALL_VERSIONS               ),
		RETURN_VERSIONS_AT_DATE(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_AT_DATE              ),
		RETURN_VERSIONS_BEFORE_DATE(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_BEFORE_DATE            ),
		RETURN_VERSIONS_AFTER_DATE(MinetraXQueryQueryIf.MINETRA_OPTION_RETURN_VERSIONS_AFTER_DATE             ),
		;
		private final QName qname;

		private Type(final QName qname) {
			this.qname = qname;
		}

		public QName getQName() {
			return qname;
		}
	}

	private static final Map<QName, Type> typeByQName = buildOptionTypeMap();
	/**
	 * Used only to pick the context's debug and statistics streams; only the four debug kinds have
	 * entries, so for any other kind the lookup gives null.
	 */
	private static final Map<Type, QName> qnameByType = buildTypeQNameMap();
	
	private PrintWriter debugWriter;

	private StringWriter textBuffer;

	/**
	 * Raw text by option name, filled by setOption and setOptionInScope, including names that have
	 * no kind; pushOption leaves it untouched.
	 */
	private final Map<QName, String> optionValues;

	/**
	 * Guava's builder rejects a repeated key at build time, so listing one name twice makes class
	 * initialisation fail.
	 */
	private static Map<QName, Type> buildOptionTypeMap() {
		final ImmutableMap.Builder<QName, Type> builder = ImmutableMap.builder();
		
		builder.put(MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG, Type.OPTIMIZER_DEBUG);
		builder.put(MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG, Type.QUERYPLAN_DEBUG);
		builder.put(Type.QUERYPLAN_TRACE.getQName(), Type.QUERYPLAN_TRACE);
		builder.put(MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG, Type.PATHEXPR_DEBUG);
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

	private static Map<Type, QName> buildTypeQNameMap() {
		final ImmutableMap.Builder<Type, QName> builder = ImmutableMap.builder();
		
		builder.put(Type.INDEX_DEBUG, MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG);
		builder.put(Type.OPTIMIZER_DEBUG, MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG);
		builder.put(Type.PATHEXPR_DEBUG, MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG);
		builder.put(Type.QUERYPLAN_DEBUG, MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG);
	
		return builder.build();
	}

	public static Type typeOf(final QName optionname) {
		return typeByQName.get(optionname);
	}

	private OptionNode optionHead;

	public Settings() {
		this.optionHead = new OptionNode(null, null, null);
		this.textBuffer = new StringWriter();
		this.debugWriter = new PrintWriter(textBuffer, true);
		this.optionValues = Maps.newHashMapWithExpectedSize(5); 
	}

	public OptionNode getOptionHead() {
		return optionHead;
	}

	/**
	 * The text is stored before the kind check, so unknown names are still kept. A known one
	 * becomes a node at the very tail, behind every pushed node and behind the null-typed start
	 * node, so any pushed node of the same kind shadows it.
	 */
	public void setOption(final QName optionname, final String value) {
		optionValues.put(optionname, value);
		final Type type = typeOf(optionname);
		if (type == null) {
			return;
		}
		OptionNode sett = new OptionNode(type, value, null);
		OptionNode tmp = optionHead;
		while (tmp.next != null) {
			tmp = tmp.next;
		}
		tmp.next = sett;
	}

	/**
	 * A writer obtained from getDebugWriter before this swap keeps writing into the old buffer,
	 * which is no longer read.
	 */
	public void flushDebugOutput(final PrintWriter stream) {
		stream.print(textBuffer.toString());
		// make the writers point to a new stringbuffer
		textBuffer = new StringWriter();
		debugWriter = new PrintWriter(textBuffer, true);
	}

	public Map<QName, String> getOptionValues() {
		return optionValues;
	}

	/**
	 * Pushing first lets index path values be parsed against scope; the raw text is then recorded
	 * as setOption does.
	 */
	public void setOptionInScope(final QName optionname, final String value, final PrefixScope scope) {
		pushOption(optionname, value, scope);

		optionValues.put(optionname, value);
	}

	/**
	 * The new node shadows older nodes of the same kind until restoreOptions returns to an earlier
	 * head. Unknown names are dropped. Index path values are parsed now, while the prefix scope of
	 * the declaration is at hand; every other kind keeps its text.
	 */
	public void pushOption(final QName optionname, final String value, final PrefixScope scope) {
    	final Type type = typeOf(optionname);
		if (type == null) {
			return;
		}
		Object actual = value;
		if (type == Type.INDEX_PATHS_VALUES) {
			actual = parsePathValues(value, scope);
		}
		optionHead = new OptionNode(type, actual, optionHead);
    }

	/**
	 * Giving back a head saved with getOptionHead removes every node pushed since then; tail nodes
	 * added by setOption stay reachable behind it.
	 */
	public void restoreOptions(OptionNode old) {
		this.optionHead = old;
	}

	/**
	 * Spaces around commas and at both ends are dropped: " a/b , x:c " gives "a/b" and "x:c", each
	 * parsed into its own step list, in order.
	 */
	private static List<List<PathStep>> parsePathValues(final String option, final PrefixScope scope) {
		final String[] split = option.trim().split("\\s*,\\s*");
		final List<List<PathStep>> values = Lists.newArrayListWithExpectedSize(split.length);
		for (int i = 0; i < split.length; i++) {
			values.add(parsePathSteps(split[i], scope));
		}
		return values;
	}

	private static List<PathStep> parsePathSteps(final String path, final PrefixScope scope) {
		List<PathStep> result = Lists.newArrayList();
		final Iterable<PathStep> steps = SubPathUtils.parseStepsAllowingPrefixes(path, true);
		for (PathStep step : steps) {
			PathStep.PathNodeType type = step.getPathNodeType();
	
			QName qname = step.getQName();
	
			String localPart = qname.getLocalPart();
			// A local part that still holds a colon, such as "x:c", is a prefixed name and is
			// expanded through scope; the step keeps its parsed node type either way.
			if (localPart != null && localPart.contains(":")) {
				assert "".equals(qname.getNamespaceURI());
				qname = scope.expandQName(localPart);
			}
	
			result.add(new PathStepImpl(qname, type));
		}
		return result;
	}

	/**
	 * Inner class, so each node reads the enclosing object's current debugWriter. Only next
	 * changes after construction, when setOption links a new tail.
	 */
	public class OptionNode {
		private final Type type;
		private final Object value;
		private OptionNode next;

		public OptionNode(final Type type, final Object value, final OptionNode next) {
			this.type = type;
			this.value = value;
			this.next = next;
		}

		/**
		 * An option absent from both the chain and the context reads as false.
		 */
		public boolean getBoolean(QueryContext2 context, final Type sType) {
			String val = getString(context, sType);
			if (val == null) {
				return false;
			}
			return TypeConverter.parseBoolean(val);
		}

		/**
		 * Fits kinds whose value is text; a pushed INDEX_PATHS_VALUES node holds a parsed list and
		 * is read with getIndexPathsValues.
		 */
		public String getString(QueryContext2 context, final Type sType) {
			return (String) lookupOption(context, sType);
		}

		/**
		 * When no node of kind sType lies between here and the tail, a null context gives null.
		 */
		private Object lookupOption(final QueryContext2 context, final Type sType) {
			OptionNode current = this;
			while (current != null && current.type != sType) {
				current = current.next;
			}

			if (current == null) {
				if (context != null) {
					return context.getOption(sType);
				} else {
					return null;
				}
			} else {
				return current.value;
			}
		}

		/**
		 * A missing or empty IMPLICIT_TZ falls back to the JVM default zone's offset at this
		 * instant, turned from milliseconds into seconds: a zone one hour ahead gives 3600000 ms,
		 * so 3600 seconds go into the DayTimeDuration whose text is returned.
		 */
		public String getImplicitTimeZone(QueryContext2 context) {
			String tz = getString(context, Type.IMPLICIT_TZ);
			if (tz == null || tz.length() == 0) {
				int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
				tz = new DayTimeDuration(0, 0, 0, offset, 0).toString();
			}
			return tz;
		}

		/**
		 * With both streams the result writes to each through a TeeWriter, with one that one is
		 * returned, and with neither the result is null.
		 */
		public PrintWriter getWriter(final QueryContext2 context, final Type purpose) {
			PrintWriter statisticsStream = getStatisticsWriter(context, purpose);
			PrintWriter debugStream = getDebugWriter(context, purpose);
			if (debugStream != null && statisticsStream != null) {
				return new PrintWriter(new TeeWriter(debugStream, statisticsStream));
			} else {
				return statisticsStream != null ? statisticsStream : debugStream;
			}
		}

		private PrintWriter getStatisticsWriter(final QueryContext2 context, final Type purpose) {
			return context == null ? null : context.getStatisticsStream(qnameByType.get(purpose));
		}

		/**
		 * Without a context, output goes to the in-memory writer that flushDebugOutput drains.
		 */
		public PrintWriter getDebugWriter(final QueryContext2 context, final Type purpose) {
			// Trace output skips the on/off check below.
			if (purpose == Type.TRACE_OUTPUT) {
				return context != null ? context.getDebugStream(qnameByType.get(purpose)) : debugWriter;
			}
			final String outstr = getString(context, purpose);

			if (isDisabled(outstr)) {
				return null;

			} else if (context != null) {
				return context.getDebugStream(qnameByType.get(purpose));

			} else {
				return debugWriter;
			}
		}

		public List<List<PathStep>> getIndexPathsValues(QueryContext2 context) {
			final Object value = lookupOption(context, Type.INDEX_PATHS_VALUES);
			// Set through setOption or only in the context, the value is still text; it is parsed
			// here with the predefined prefixes alone.
			if (value instanceof String) {
				return parsePathValues((String) value, new NamespaceContext2(null).getScope());
			}
			return (List<List<PathStep>>) value;
		}

		/**
		 * So "FALSE" switches output off, while "no" or "00" leave it on.
		 */
		private boolean isDisabled(final String outstr) {
			return outstr == null || outstr.length() == 0 || "false".equalsIgnoreCase(outstr) || "0".equals(outstr);
		}

		/**
		 * The context must be non-null here. Static-context options are applied first, then the
		 * chain from newest push to oldest; a kind pushed twice is applied only from its newest
		 * node, the one lookupOption finds.
		 */
		public void applyOptions(MinetraXQueryQueryIf query, QueryContext2 context) {
			Map<Type, String> options = context.getStaticContext().getOptions();
			if (options != null) {
				for (final Map.Entry<Type, String> e : options.entrySet()) {
					query.setOption(e.getKey().qname, e.getValue());
				}
			}
			OptionNode current = this;
			// The walk ends at the first null-typed node, the start node from the constructor, so
			// tail nodes appended by setOption are not applied here.
			while (current != null && current.type != null) {
				// Index path values may be a parsed list, which the String cast would reject. The
				// reference test holds for the first node of each kind, since lookupOption without
				// a context returns that node's value.
				if (current.type != Type.INDEX_PATHS_VALUES && lookupOption(null, current.type) == current.value) {
					query.setOption(current.type.qname, (String) current.value);
				}
				current = current.next;
			}
		}

	}

}
