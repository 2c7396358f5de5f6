package com.minetra.xquery.java;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraAttrIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.AbstractIterableIterator;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ExternalResult;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryResult;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.types.XQueryJavaValue;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A JavaModule is a declaration in the prolog of an XQuery. It declares
 * the use of java functions and variables through a namespace, mimicking
 * an XQuery module.
 */
public class JavaModule {

	/**
	 * Keyed by both the XQuery name and the Java name of each member. A list holds all overloads
	 * under that key; every constructor is filed under "new" and under the class name.
	 */
	private final HashMap<String, ArrayList<JavaXQueryFunction>> functions = new HashMap<String, ArrayList<JavaXQueryFunction>>();
	private final HashMap<String, JavaXQueryVariable> variables = new HashMap<String, JavaXQueryVariable>();

	/**
	 * XQuery types corresponding to Java classes.
	 */
	private static final ImmutableMap<Class<?>, SequenceType> CLASSES;
	static {
		// Lookups in this table use the exact class, so a subclass that is not listed falls back
		// to JavaTypeComprehension.javaType. ImmutableMap.Builder.build() throws on a duplicate
		// key, so each class may be put only once.
		final ImmutableMap.Builder<Class<?>, SequenceType> builder = ImmutableMap.builder();
		builder.put(Object.class, SequenceType.ITEM_ONE);
		builder.put(int.class, SequenceType.atomicSingleType((short) 307));
		builder.put(Integer.class, SequenceType.atomicSingleType((short) 307));
		builder.put(long.class, SequenceType.atomicSingleType((short) 306));
		builder.put(Long.class, SequenceType.atomicSingleType((short) 306));
		builder.put(float.class, SequenceType.atomicSingleType((short) 302));
		builder.put(Float.class, SequenceType.atomicSingleType((short) 302));
		builder.put(double.class, SequenceType.atomicSingleType((short) 303));
		builder.put(Double.class, SequenceType.atomicSingleType((short) 303));
		builder.put(String.class, SequenceType.atomicSingleType((short) 318));
		builder.put(BigInteger.class, SequenceType.atomicSingleType((short) 305));
		builder.put(BigDecimal.class, SequenceType.atomicSingleType((short) 304));
		builder.put(boolean.class, SequenceType.atomicSingleType((short) 301));
		builder.put(Boolean.class, SequenceType.atomicSingleType((short) 301));
		builder.put(Date.class, SequenceType.atomicSingleType((short) 337));
		builder.put(Calendar.class, SequenceType.atomicSingleType((short) 337));
		builder.put(GregorianCalendar.class, SequenceType.atomicSingleType((short) 337));

		builder.put(MinetraXQueryValueIf.class, SequenceType.ITEM_ONE);
		builder.put(MinetraNodeIf.class, SequenceType.NODE_ONE);
		builder.put(MinetraElementIf.class, SequenceType.nodeType(Node.ELEMENT_NODE, (short) 0));
		builder.put(MinetraAttrIf.class, SequenceType.nodeType(Node.ATTRIBUTE_NODE, (short) 0));
		builder.put(MinetraDocumentIf.class, SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 0));

		builder.put(Node.class, SequenceType.NODE_ONE);
		builder.put(Element.class, SequenceType.nodeType(Node.ELEMENT_NODE, (short) 0));
		builder.put(Attr.class, SequenceType.nodeType(Node.ATTRIBUTE_NODE, (short) 0));
		builder.put(ProcessingInstruction.class, SequenceType.nodeType(Node.PROCESSING_INSTRUCTION_NODE, (short) 0));
		builder.put(Comment.class, SequenceType.nodeType(Node.COMMENT_NODE, (short) 0));
		builder.put(Document.class, SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 0));
		builder.put(Text.class, SequenceType.nodeType(Node.TEXT_NODE, (short) 0));
		CLASSES = builder.build();
	}

	private final String namespace;

	/**
	 * Construct a JavaModule for the supplied namespace URI, based on the supplied
	 * Java class.
	 *
	 * @param namespace the namespace URI for the java "module".
	 * @param clazz     the Java class that should be 'instantiated' as an XQuery module.
	 */
	public JavaModule(final String namespace, final Class<?> clazz) {
		this.namespace = namespace;

		// getMethods returns public methods only, including inherited ones such as those of
		// Object. Static and instance methods are both registered.
		final Method[] methods = clazz.getMethods();
		for (final Method m : methods) {
			this.addFunction(new JavaXQueryMethod(m));
		}
		// Only public constructors are exposed, even though getDeclaredConstructors also returns
		// non-public ones.
		final Constructor<?>[] constructors = clazz.getDeclaredConstructors();
		for (final Constructor<?> c : constructors) {
			if (Modifier.isPublic(c.getModifiers())) {
				this.addFunction(new JavaXQueryConstructor(c));
			}
		}
		final Field[] fields = clazz.getFields();
		for (final Field f : fields) {
			final int modifiers = f.getModifiers();
			// Instance fields are skipped; only public static fields become XQuery variables.
			if (Modifier.isStatic(modifiers)) {
				final JavaXQueryVariable jvar = JavaXQueryVariable.construct(f);
				this.addVariable(jvar);
			}
		}
	}

	private void addVariable(final JavaXQueryVariable jvar) {
		// When both names are equal, the second put replaces the entry with the same object.
		this.variables.put(jvar.getJavaName(), jvar);
		this.variables.put(jvar.getXQueryName(), jvar);
	}

	private void addFunction(final JavaXQueryFunction jfunc) {
		final String xqname = jfunc.getXQueryName();
		final String jname = jfunc.getJavaName();
		ArrayList<JavaXQueryFunction> list = this.functions.get(xqname);
		if (list == null) {
			list = new ArrayList<JavaXQueryFunction>(3);
			this.functions.put(xqname, list);
		}
		list.add(jfunc);
		// This guard stops the same function from being added twice to one list. A duplicate would
		// tie with itself in getFunction and raise the ambiguity error.
		if (!xqname.equals(jname)) {
			list = this.functions.get(jname);
			if (list == null) {
				list = new ArrayList<JavaXQueryFunction>(3);
				this.functions.put(jname, list);
			}
			list.add(jfunc);
		}
	}

	/**
	 * Transform a java method/field name to an XQuery name. Basic rule:
	 * convert CamelCase to javascript-style.
	 * I.e.:
	 * <pre>
	 * javaToXQueryName("required") = "required"
	 * javaToXQueryName("imposedOnUs") = "imposed-on-us"
	 * </pre>
	 *
	 * @param name java (camelcase) style name.
	 * @return xquery (javascript-style) name.
	 */
	public static String javaToXQueryName(final String name) {
		// Worked example: "getURLName" becomes "get-urlname", because only the U of the URLN run
		// gets a dash. A leading capital gets no dash, so "Foo" becomes "foo".
		final StringBuilder res = new StringBuilder(name.length() + 2);
		// a '-' is only inserted before the first capital of a run of capitals
		boolean wasUpper = false;
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (!wasUpper) {
					wasUpper = true;
					if (res.length() > 0) {
						res.append('-');
					}
				}
			} else {
				wasUpper = false;
			}
			res.append(Character.toLowerCase(c));
		}
		return res.toString();
	}

	public JavaXQueryFunction getFunction(final XQueryStackTraceElement info, final String name, final SequenceType[] args) {
		final ArrayList<JavaXQueryFunction> list = this.functions.get(name);
		if (list == null) return null;

		// Overloads are only considered when their arity equals argc exactly. Every other overload
		// is dropped before scoring.
		final int argc = args.length;
		final ArrayList<FunctionMatch> matches = Lists.newArrayList();
		for (final JavaXQueryFunction func : list) {
			if (func.checkNargs(argc)) {
				final int distance = this.calculateTypeDistance(args, argc, func);
				matches.add(new FunctionMatch(func, distance));
			}
		}
		// The sort is stable and ascending, so the lowest distance is the best match.
		Collections.sort(matches, new Comparator<FunctionMatch>() {
			public int compare(final FunctionMatch o1, final FunctionMatch o2) {
				return o1.distance < o2.distance ? -1 : (o1.distance > o2.distance ? 1 : 0);
			}
		});
		if (matches.size() == 0) {
			return null;
		}
		FunctionMatch first = matches.get(0);
		if (matches.size() == 1) {
			return first.function;
		}
		FunctionMatch second = matches.get(1);
		// Only the two best candidates are compared. An equal lowest distance raises an error
		// instead of picking one arbitrarily.
		if (second.distance == first.distance) {
			String message = String.format(
					"Ambigous function match: cannot disambiguate type of \n%s\n vs. \n%s\n for argument types \n%s.\n"
					+ "Add 'treat as' statemens to parameters to get more concrete argument types.", first.function, second.function, Arrays.toString(args));
			throw new MinetraXQueryParseException(info, null, message);
		}
		return first.function;
	}

	private static class FunctionMatch {
		private final JavaXQueryFunction function;
		private final int distance;
		FunctionMatch(final JavaXQueryFunction function, final int distance) {
			this.function = function;
			this.distance = distance;
		}
		@Override
		public String toString() {
			return function.toString() + "@" + distance;
		}
	}

	/**
	 * Scores how far the argument types are from a candidate's formal types; lower is better. Per
	 * argument, a SequenceType match adds its position i, otherwise 50. A schema-type mismatch
	 * adds 100, and a node-type mismatch against a non-atomic formal adds 1000. Unequal type codes
	 * add 1 each. Cardinality mismatches add 10 or 20. Worked example: two arguments that match
	 * exactly, with equal codes and cardinalities, give 0 + 1 = 1.
	 */
	private int calculateTypeDistance(final SequenceType[] args, final int argc, final JavaXQueryFunction func) {
		int distance = 0;
		SequenceType[] ftypes = func.getTypes(argc);
		for (int i = 0; i < argc; i++) {
			SequenceType ftype = ftypes[i];
			SequenceType argtype = args[i];
			distance += argtype.isSubtypeOf(ftype) ? i : 50; // mostly matters, with some order preference
			distance += XQueryValue.matchesType(argtype.getSchemaType(), ftype.getSchemaType()) ? 0 : 100; // schematype match is important
			if (!ftype.isAtomic()) { // lesser important are atomic vs. node (if node is expected)
				distance += XQueryValue.matchesType(argtype.getNodeType(), ftype.getNodeType()) ? 0 : 1000; // prefer exact nodetype match
			} else {
				distance += (ftype.getNodeType() == argtype.getNodeType()) ? 0 : 1;
			}
			distance += (ftype.getSchemaType() == argtype.getSchemaType()) ? 0 : 1;
			distance += (func.types[i].clazz == Date.class) ? 1 : 0; // a Calendar overload wins a tie with Date
			// The penalty depends on the pair of cardinality codes. Formal 0 costs 20 for actual 1
			// or 2, and 10 for actual 3. Formal 1 costs 20 for actual 0 or 3, and 10 for actual 2.
			// Other formal codes add nothing.
			if (ftype.getCardinality() == 0) {
				switch(argtype.getCardinality()) {
				case 1:
				case 2:
					distance += 20;
					break;
				case 3:
					distance += 10;
					break;
				}
			} else if (ftype.getCardinality() == 1) {
				switch(argtype.getCardinality()) {
				case 0:
				case 3:
					distance += 20;
					break;
				case 2:
					distance += 10;
					break;
				}
			}
		}
		return distance;
	}

	/**
	 * Get a variable by name
	 *
	 * @param qn the name of the variable, as a Java or XQuery name (either).
	 * @return if the variable was not found, null is returned. Otherwise the variable value.
	 */
	public JavaXQueryVariable getVariable(final String qn) {
		return this.variables.get(qn);
	}

	/**
	 * A variable whose Java and XQuery names differ is stored under two keys, so it appears twice
	 * in this view.
	 */
	public Collection<JavaXQueryVariable> getVariables() {
		return this.variables.values();
	}

	public static XQueryResult createXQResult(final ExprInfo info, final XQueryContext context, final Object object) {
		final Iterator<?> res;
		// The order of these checks decides how a result is spread. An Iterator is used as is, and
		// Iterable and Enumeration are walked. A reference array is split into items. A primitive
		// array is not an Object[], so it becomes a single item, as does any other object. A null
		// object yields one null item.
		if (object instanceof Iterator) {
			res = (Iterator<?>) object;
		} else if (object instanceof Iterable) {
			res = ((Iterable<?>) object).iterator();
		} else if (object instanceof Object[]) {
			res = Arrays.asList((Object[]) object).iterator();
		} else if (object instanceof Enumeration) {
			res = new EnumerationIterator(object);
		} else {
			res = Collections.singleton(object).iterator();
		}
		return new JXQModuleResult(info, context, res);
	}

	/**
	 * Convert an XQuery value to a Java value, using the supplied sequence type's hints.
	 *
	 * @param st  the sequence type
	 * @param val the xqueryvalue
	 * @return a java object corresponding to the given xquery value.
	 */
	public static Object xqueryToJava(final SequenceType st, final XQueryValueIf val) {
		// Node type 401 is what javaType assigns to classes missing from CLASSES. A wrapped value
		// is unwrapped back to its Java object, and any other value is passed as the XQuery value
		// itself.
		if (st.getNodeType() == 401) {
			if (val instanceof XQueryJavaValue) {
				return ((XQueryJavaValue) val).getValue();
			} else {
				return val;
			}
		}
		switch (st.getSchemaType()) {
		case 301:
			return val.asBoolean();
		case 302:
			return val.asFloat();
		case 303:
			return val.asDouble();
		case 304:
			return val.asDecimal();
		case 307:
			return val.asInt();
		case 306:
			return val.asLong();
		case 305:
			return val.asInteger();
		case 318:
			return val.asString();
		case 337:
			return val.asCalendar();
		// Schema types without a conversion arrive as a node when the type is a node type,
		// otherwise as the XQuery value unchanged.
		default:
			if (st.isNode()) {
				return val.asNode();
			}
			return val;
		}
	}

	private static final class EnumerationIterator extends AbstractIterableIterator<Object> {
		private final Enumeration<?> e;

		private EnumerationIterator(final Object object) {
			this.e = (Enumeration<?>) object;
		}

		public boolean hasNext() {
			return this.e.hasMoreElements();
		}

		public Object next() {
			return this.e.nextElement();
		}
	}

	/**
	 * An XQueryResult that returns items from a java.util.Iterator.
	 */
	public static class JXQModuleResult extends ExternalResult {
		private final Iterator<?> it;

		/**
		 * @param info    information of the q expression.
		 * @param context query execution context
		 * @param it      a java Iterator from which items can be taken.
		 */
		public JXQModuleResult(final ExprInfo info, final XQueryContext context, final Iterator<?> it) {
			super(info, context, "unexpected problem with value in java module call: {0}");
			this.it = it;
		}

		public int getProperties() {
			return 0;
		}

		protected Iterator<?> getSequence() {
			return this.it;
		}

		@Override
		protected XQueryValueIf handleConversionError(final Object o) {
			return new XQueryJavaValue(o);
		}
	}

	/**
	 * Describes how one Java parameter or return type is mapped. It holds the XQuery sequence
	 * type, how a sequence is packed into Java (the COLLECTION_* codes), and the element class.
	 */
	public final static class JavaTypeComprehension {
		private final SequenceType type;
		private final short collectionType;
		private final Class<?> clazz;

		/**
		 * A collection is a singular java/xquery object.
		 */
		public static final short COLLECTION_NONE = 1;
		/**
		 * A collection is a java iterator, an xquery sequence.
		 */
		public static final short COLLECTION_ITERATOR_ITERABLE = 2;
		/**
		 * A collection is a java collection. XQuery sequence.
		 */
		public static final short COLLECTION_COLLECTION = 3;
		/**
		 * A collection is a java array. XQuery sequence.
		 */
		public static final short COLLECTION_ARRAY = 4;
		/**
		 * A collection is a set; an exclusive java collection.
		 */
		public static final short COLLECTION_SET = 5;

		private JavaTypeComprehension(final SequenceType type, final short collectionType, final Class<?> clazz) {
			this.type = type;
			this.collectionType = collectionType;
			this.clazz = clazz;
		}

		/**
		 * Collections and arrays get cardinality 1 and single values get 0. A type that cannot be
		 * resolved to a class falls back to Object.
		 */
		public static JavaTypeComprehension fromType(final Type paramType) {
			short collectionType = COLLECTION_NONE;
			short cardinality = 0;
			Class<?> clazz = null;

			if (paramType instanceof ParameterizedType) {
				final ParameterizedType ptype = (ParameterizedType) paramType;
				final Type type = ptype.getRawType();
				if (type instanceof Class) {
					clazz = (Class) type;
					// This check comes first, so any supertype of ConvertingIterator lands here,
					// including Object, Iterator and Enumeration. A plain Object parameter
					// therefore receives a lazy iterator.
					if (clazz.isAssignableFrom(ConvertingIterator.class)) {
						collectionType = COLLECTION_ITERATOR_ITERABLE;
					} else if (clazz.isAssignableFrom(ArrayList.class)) {
						collectionType = COLLECTION_COLLECTION;
					} else if (clazz.isAssignableFrom(HashSet.class)) {
						collectionType = COLLECTION_SET;
					}
					if (collectionType == COLLECTION_NONE) { // its neither a supported array or iterator collection; it's
															 // a parameterized single value
					} else { // it is a collection; we need a single (the first) type argument, if possible
						// Only the first type argument is used. For a wildcard the first upper
						// bound is taken, so "? extends Node" gives Node and "?" gives Object. Any
						// other kind of argument leaves clazz as the raw type.
						final Type atype = ptype.getActualTypeArguments()[0];
						if (atype instanceof WildcardType) {
							final WildcardType wtype = (WildcardType) atype;
							final Type upperBound = wtype.getUpperBounds()[0];
							if (upperBound instanceof Class) {
								clazz = (Class) upperBound;
							}
						} else if (atype instanceof Class) {
							clazz = (Class) atype;
						}
						cardinality = 1;
					}
				}
			} else if (paramType instanceof Class) {
				clazz = (Class) paramType;
				// For arrays the element class is kept, so convert can build an array of that
				// exact component type.
				if (clazz.isArray()) {
					clazz = clazz.getComponentType();
					cardinality = 1;
					collectionType = COLLECTION_ARRAY;
				} else if (clazz.isAssignableFrom(ConvertingIterator.class)) {
					collectionType = COLLECTION_ITERATOR_ITERABLE;
					cardinality = 1;
					clazz = Object.class;
				} else if (clazz.isAssignableFrom(ArrayList.class)) {
					collectionType = COLLECTION_COLLECTION;
					cardinality = 1;
					clazz = Object.class;
				} else if (clazz.isAssignableFrom(HashSet.class)) {
					collectionType = COLLECTION_SET;
					cardinality = 1;
					clazz = Object.class;
				}
			}
			if (clazz == null) clazz = Object.class; // for instance a type variable

			SequenceType st = CLASSES.get(clazz); // now we have a class, look for it in known registry
			if (st == null) { // unknown type?
				st = JavaTypeComprehension.javaType(clazz.getName());
			}

			// The cardinality is 1 for the collection and array cases above and 0 otherwise.
			st = st.withCardinalityMerged(cardinality); // use the found cardinality
			return new JavaTypeComprehension(st, collectionType, clazz);
		}

		public static SequenceType javaType(final String classname) {
			return SequenceType.create((short) 401, new QName(classname),
					(short) 0, (short) 0);
		}

		/**
		 * Drains arg according to the collection type. Only the iterator case stays lazy; lists,
		 * sets and arrays read every item up front.
		 */
		public Object convert(final XQueryResult arg) {
			Object res = null;
			XQueryValueIf val;
			switch (this.collectionType) {
			case COLLECTION_NONE:
				// Only the first item is read; any further items are left unread.
				val = arg.getNext();
				res = toDateIfNeeded(xqueryToJava(this.type, val));
				break;
			case COLLECTION_ITERATOR_ITERABLE:
				return new ConvertingIterator(arg, this.type);
			case COLLECTION_ARRAY:
			case COLLECTION_COLLECTION:
				final ArrayList<Object> l = new ArrayList<Object>();
				while ((val = arg.getNext()) != null) {
					l.add(toDateIfNeeded(xqueryToJava(this.type, val)));
				}
				if (this.collectionType == COLLECTION_ARRAY) {
					// Reflection requires an array of the declared element class, so a String[]
					// parameter must get a String[] rather than an Object[].
					final Object arr = Array.newInstance(this.clazz, l.size());
					for (int i = 0; i < l.size(); i++) {
						Array.set(arr, i, l.get(i));
					}
					res = arr;
				} else {
					res = l;
				}
				break;
			case COLLECTION_SET:
				final HashSet<Object> s = new HashSet<Object>();
				while ((val = arg.getNext()) != null) {
					s.add(toDateIfNeeded(xqueryToJava(this.type, val)));
				}
				res = s;
				break;
			}
			return res;
		}

		private Object toDateIfNeeded(final Object v) {
			if (this.clazz == Date.class && v instanceof Calendar) {
				return ((Calendar) v).getTime();
			}
			return v;
		}

		/**
		 * Converts items lazily, one per next() call. It implements Enumeration as well, so it can
		 * fill Iterator or Enumeration parameters.
		 */
		private final class ConvertingIterator extends AbstractIterableIterator<Object>
				implements Enumeration<Object> {
			private final XQueryResult inner;
			private final SequenceType st;

			private boolean empty; // has inner returned null yet, exausting it?
			private XQueryValueIf tmp; // a value at the head of iterator

			private ConvertingIterator(final XQueryResult inner, final SequenceType st) {
				this.inner = inner;
				this.st = st;
			}

			public boolean hasNext() {
				// The head item is buffered in tmp, so repeated hasNext calls do not consume
				// items. The empty flag stops getNext from being called again after inner reported
				// its end.
				if (this.tmp != null) return true;
				if (this.empty) return false;

				this.tmp = this.inner.getNext();
				if (this.tmp == null) {
					this.empty = true; // inner is exhausted; do not ask it again
				}
				return this.tmp != null;
			}

			public Object next() {
				final Object res;
				if (this.tmp != null) {
					res = toDateIfNeeded(xqueryToJava(this.st, this.tmp));
					this.tmp = null;
				} else {
					res = toDateIfNeeded(xqueryToJava(this.st, this.inner.getNext()));
				}
				return res;
			}

			public boolean hasMoreElements() {
				return this.hasNext();
			}

			public Object nextElement() {
				return this.next();
			}
		}

		public SequenceType getSequenceType() {
			return this.type;
		}

		/**
		 * Returns the collection type in use by this
		 * JavaTypeComprehension. The return value is one of the
		 * type constants COLLECTION_NONE,
		 * COLLECTION_ITERATOR_ITERABLE, COLLECTION_ARRAY,
		 * COLLECTION_COLLECTION or COLLECTION_SET.
		 */
		public short getCollectionType() {
			return this.collectionType;
		}

	}

	/**
	 * An exact arity match is required here, the same rule that checkNargs applies.
	 */
	public boolean hasFunction(final String localPart, final int argc) {
		final ArrayList<JavaXQueryFunction> list = this.functions.get(localPart);
		if (list == null) {
			return false;
		}
		for (final JavaXQueryFunction func : list) {
			if (func.argc == argc) {
				return true;
			}
		}
		return false;
	}

	public String getNamespace() {
		return this.namespace;
	}

}
