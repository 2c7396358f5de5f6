/*
 * Turns a Java class into an XQuery function module. The constructor reflects over public methods,
 * public declared constructors and public static fields, and indexes each under both its XQuery
 * and Java name. resolveFunction picks an overload for the given argument SequenceTypes by scoring
 * every candidate of the right arity with matchDistance and rejecting a tie at the best score.
 * JavaParamType maps Java parameter types to SequenceTypes through typeMap and converts argument
 * sequences into Java values at call time, and wrapJavaValue turns a returned Java object into a
 * sequence of JavaObjectValue items.
 */
package com.minetra.xDB_10_5_11;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraAttrIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.BaseIterator;
import com.minetra.xquery.ConvertingSequenceExpr;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.context.QueryContext2;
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

public class JavaModule {
	/**
	 * Each name maps to a list because overloads share a name, and every public constructor
	 * registers under "new".
	 */
	private final HashMap<String, ArrayList<JavaMemberFunction>> functionsByName;
	/**
	 * A field is stored under both of its names, so getFields can return the same field twice when
	 * the names differ.
	 */
	private final HashMap<String, JavaStaticField> fieldsByName;
	
	private static final ImmutableMap<Class<?>, SequenceType> typeMap;
	
	private final String namespace;
	
	static {
		ImmutableMap.Builder<Class<?>, SequenceType> builder = ImmutableMap.builder();

		// Object maps to any single item, so an Object element type accepts every kind of item.
		builder.put(Object.class, SequenceType.ITEM_ONE);
				
		builder.put(Integer.TYPE, SequenceType.atomicSingleType(MinetraXQueryValueIf.INT));
		builder.put(Integer.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.INT));
		
		builder.put(Long.TYPE, SequenceType.atomicSingleType(MinetraXQueryValueIf.LONG));
		builder.put(Long.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.LONG));
		
		builder.put(Float.TYPE, SequenceType.atomicSingleType(MinetraXQueryValueIf.FLOAT));
		builder.put(Float.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.FLOAT));
		
		builder.put(Double.TYPE, SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE));
		builder.put(Double.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.DOUBLE));
		
		builder.put(String.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.STRING));
		
		builder.put(BigInteger.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.INTEGER));
		builder.put(BigDecimal.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.DECIMAL));
		
		builder.put(Boolean.TYPE, SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN));
		builder.put(Boolean.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.BOOLEAN));
		
		builder.put(Date.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME));
		
		builder.put(Calendar.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME));
		builder.put(GregorianCalendar.class, SequenceType.atomicSingleType(MinetraXQueryValueIf.DATE_TIME));
		
		
		builder.put(MinetraXQueryValueIf.class, SequenceType.ITEM_ONE);
		builder.put(MinetraNodeIf.class, SequenceType.NODE_ONE);
		
		builder.put(MinetraElementIf.class, SequenceType.nodeType(Node.ELEMENT_NODE, (short) 0));
		builder.put(MinetraAttrIf.class, SequenceType.nodeType(Node.ATTRIBUTE_NODE, (short) 0));
		builder.put(MinetraDocumentIf.class, SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 0));
		builder.put(MinetraXQueryFunctionIf.class, SequenceType.ANY_FUNCTION);
		
		builder.put(Node.class, SequenceType.NODE_ONE);
		
		builder.put(Element.class, SequenceType.nodeType(Node.ELEMENT_NODE, (short) 0));
		builder.put(Attr.class, SequenceType.nodeType(Node.ATTRIBUTE_NODE, (short) 0));
		builder.put(ProcessingInstruction.class, SequenceType.nodeType(Node.PROCESSING_INSTRUCTION_NODE, (short) 0));
		builder.put(Comment.class, SequenceType.nodeType(Node.COMMENT_NODE, (short) 0));
		builder.put(Document.class, SequenceType.nodeType(Node.DOCUMENT_NODE, (short) 0));
		builder.put(Text.class, SequenceType.nodeType(Node.TEXT_NODE, (short) 0));
		
		typeMap = builder.build();
	}
	
	public JavaModule(String namespace, final Class<?> clazz) {
		this.namespace = namespace;
		functionsByName = new HashMap<String, ArrayList<JavaMemberFunction>>();
		fieldsByName = new HashMap<String, JavaStaticField>();
		// getMethods includes inherited public methods, static and instance alike, so every one of
		// them is registered.
		Method[] methods = clazz.getMethods();
		for (Method method : methods) {
			registerFunction(new JavaMethodFunction(method));
		}
		// getDeclaredConstructors also returns non-public constructors, and the check below keeps
		// only the public ones.
		Constructor<?>[] constructors = clazz.getDeclaredConstructors();
		for (Constructor<?> constructor : constructors) {
			if (Modifier.isPublic(constructor.getModifiers())) {
				registerFunction(new JavaConstructorFunction(constructor));
			}
		}		
		Field[] fields = clazz.getFields();
		for (Field field : fields) {
			int modifiers = field.getModifiers();
			// getFields returns public fields, and only the static ones are exposed; instance
			// fields are skipped.
			if (Modifier.isStatic(modifiers)) {
				JavaStaticField javaField = JavaStaticField.fromField(namespace, field);
				registerField(javaField);				
			}
		}
	}
	
	private void registerField(JavaStaticField javaField) {
		fieldsByName.put(javaField.getJavaName(), javaField);
		fieldsByName.put(javaField.getXQueryName(), javaField);		
	}
	
	private void registerFunction(JavaMemberFunction javaFunc) {
		String xqname = javaFunc.getXQueryName();
		String jname = javaFunc.getJavaName();
		
		ArrayList<JavaMemberFunction> list = functionsByName.get(xqname);
		if (list == null) {
			list = new ArrayList<JavaMemberFunction>(3);
			functionsByName.put(xqname, list);
		}
		list.add(javaFunc);
		
		// When both names are equal the second add is skipped, so a function never appears twice
		// in one list.
		if (!xqname.equals(jname)) {
			list = functionsByName.get(jname);
			if (list == null) {
				list = new ArrayList<JavaMemberFunction>(3);
				functionsByName.put(jname, list);
			}
			list.add(javaFunc);
		}
	}
	
	/**
	 * A run of capitals gets one dash before it and is lowercased, with no dash at the start:
	 * "getFooBar" gives "get-foo-bar", "parseURLString" gives "parse-urlstring", and "Name" gives
	 * "name".
	 */
	public static String toDashCase(String name) {
		StringBuilder res = new StringBuilder(name.length()+2);
		boolean wasUpper = false;
		for (int i=0; i<name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (!wasUpper) {
					wasUpper = true;
					if (res.length()>0) {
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
	
	public JavaMemberFunction resolveFunction(XQueryStackTraceElement info, String name, SequenceType[] args) {
		ArrayList<JavaMemberFunction> list = functionsByName.get(name);
		// An unknown name returns null, just like a known name with no overload of the requested
		// arity.
		if (list == null) {
			return null;
		}
		
		int argc = args.length;
		ArrayList<FunctionMatch> matches = Lists.newArrayList();
		for (JavaMemberFunction func : list) {
			if (func.acceptsArgCount(argc)) {
				int distance = matchDistance(args, argc, func);
				matches.add(new FunctionMatch(func, distance));					
			}
		}
		
		// Sorting by ascending distance puts the best candidate first, and only the first two
		// entries matter afterwards.
		Collections.sort(matches, new Comparator<FunctionMatch>() {
			@Override
			public int compare(FunctionMatch o1, FunctionMatch o2) {
				return (o1.distance < o2.distance) ? -1: (o1.distance > o2.distance) ? 1 : 0;
			}
		});
		
		if (matches.size() == 0) {
			return null;
		} else {
			FunctionMatch first = matches.get(0);
			if (matches.size() == 1) {
				return first.function;
			}
			FunctionMatch second = matches.get(1);
			// A tie at the lowest distance cannot be settled, so it fails at parse time rather
			// than picking one arbitrarily.
			if (second.distance == first.distance) {
				String message = String.format(
						"Ambigous function match: " +
						"cannot disambiguate type of \n%s\n vs. \n%s\n " +
						"for argument types \n%s." +
						"\nAdd 'treat as' statemens to parameters" +
						" to get more concrete argument types.",
						first.function,
						second.function,
						Arrays.toString(args));
				throw new MinetraXQueryParseException(info, null, message);
			}
			return first.function;
		}
	}
	
	private static class FunctionMatch {
		FunctionMatch(JavaMemberFunction function, int distance) {
			this.function = function;
			this.distance = distance;
		}
		private final JavaMemberFunction function;
		private final int distance;

		@Override
		public String toString() {
			return function.toString() + "@" + distance;
		}
		
	}

	/**
	 * Scores how well the argument types fit the function's parameter types;
	 * a lower distance is a closer match.
	 */
	private int matchDistance(
		SequenceType[] args,
		int argc,
		JavaMemberFunction func
	) {
		// Penalties are weighted so a larger one outweighs any likely sum of smaller ones: 1000
		// for a node-kind mismatch on a non-atomic parameter, 100 for a schema-type mismatch, 50
		// when the argument is not a sequence subtype, 20 or 10 for cardinality pairs, and 1-point
		// tie-breakers.
		int distance = 0;
		SequenceType[] ftypes = func.getSignatures(argc);
		
		for (int i=0; i<argc; i++) {
			SequenceType ftype = ftypes[i];
			SequenceType argtype = args[i];
			// On success the position i is added, which is the same for every candidate at that
			// position, so only the 50 on failure separates overloads here.
			distance += argtype.isSubtypeOf(ftype)?i:50;
			distance += AtomicValue2.isSubtypeOf(argtype.getSchemaType(), ftype.getSchemaType()) ? 0 : 100;
			if (!ftype.isAtomic()) {
				distance += AtomicValue2.isSubtypeOf(argtype.getNodeType(), ftype.getNodeType()) ? 0 : 1000;
			} else {
				// For atomic parameters a different node type costs only one point instead of the
				// 1000 used for node parameters.
				distance += ftype.getNodeType() == argtype.getNodeType() ? 0: 1;
			}
			// An equal schema type saves one point, so among parameters that otherwise accept the
			// argument, the one with the same schema type wins.
			distance += ftype.getSchemaType() == argtype.getSchemaType() ? 0 : 1;
			// a Date parameter takes its dateTime through a Calendar, so a Calendar overload wins a tie
			distance += func.paramTypes[i].clazz == Date.class ? 1 : 0;
			// Cardinality codes are compared pairwise: with parameter code 0, argument codes 1 or
			// 2 add 20 and code 3 adds 10; with parameter code 1, codes 0 or 3 add 20 and code 2
			// adds 10; other pairs add nothing.
			if (ftype.getCardinality() == 0) {
				switch (argtype.getCardinality()) {
				case 1:
				case 2:
					distance += 20;
					break;
				case 3:
					distance += 10;
					break;
				default:
					break;					
				}
			} else if (ftype.getCardinality() == 1) {
				switch (argtype.getCardinality()) {
				case 0:
				case 3:
					distance += 20;
					break;
				case 2:
					distance += 10;
					break;
				default:
					break;					
				}
			}
		}
		return distance;
	}
	
	public JavaStaticField getField(String name) {
		return fieldsByName.get(name);
	}
	
	public Collection<JavaStaticField> getFields() {
		return fieldsByName.values();
	}
	
    public static ResultSequence wrapJavaValue(
		ExprInfo info,
		QueryContext2 context,
		Object object
	) {
		Iterator<?> res;
		// A returned Iterator is used as it is, so reading the sequence advances the Java object's
		// own iterator and it can be read only once.
		if (object instanceof Iterator<?>) {
			res = (Iterator<?>) object;
		} else if (object instanceof Iterable<?>) {
			res = ((Iterable<?>) object).iterator();
		} else if (object instanceof Object[]) {
			// Primitive arrays such as int[] are not Object[], so they fall through and become a
			// single item.
			res = Arrays.asList((Object[]) object).iterator();			
		} else if (object instanceof Enumeration<?>) {
			res = new EnumerationIterator(object);
		} else {
			// null is not handled separately here and becomes a one-element iterator that holds
			// null.
			res = Collections.singleton(object).iterator();
		}
		
		return new JavaValueSequence(info, context, res);
	}
    
	/**
	 * Adapts an Enumeration returned by Java code to the Iterator that JavaValueSequence reads.
	 */
	private static final class EnumerationIterator extends BaseIterator<Object> {
    	
        private EnumerationIterator(Object object) {
            this.enumeration = (Enumeration<?>) object;
        }

        @Override
        public boolean hasNext() {
            return enumeration.hasMoreElements();
        }

        @Override
        public Object next() {
            return enumeration.nextElement();
        }

        private final Enumeration<?> enumeration;
    }
    
	/**
	 * Holds the XQuery type of a parameter, how its argument sequence is packed into a Java value,
	 * and clazz, the element or component class that also drives array creation and the Date
	 * conversion.
	 */
	public static final class JavaParamType {
    	private final SequenceType sequenceType;
    	private final short collectionType;
    	private final Class<?> clazz;
    	
    	private JavaParamType(SequenceType type, short collectionType, Class<?> clazz) {
    		sequenceType = type;
    		this.collectionType = collectionType;
    		this.clazz = clazz;
    	}
    	
    	/**
    	 * A single value.
    	 */
    	public static final short SINGLE = 1;
    	
    	/**
    	 * An enumeration.
    	 */
    	public static final short ENUMERATION = 2;
    	
    	/**
    	 * A java.util.List.
    	 */
    	public static final short LIST = 3;

    	/**
    	 * An array.
    	 */
    	public static final short ARRAY = 4;

    	/**
    	 * A java.util.Set.
    	 */
    	public static final short SET = 5;
    	
    	/**
    	 * Parameterized collections take their element class from the type argument, while raw
    	 * collections and arrays get cardinality 1. For raw collections the element class becomes
    	 * Object; for arrays it is the component type. For example, List<String> is matched by the
    	 * ArrayList check and gives LIST with a STRING sequence type merged with cardinality 1.
    	 */
    	public static JavaParamType fromType(Type paramType) {
    		short collectionType = SINGLE;
    		short cardinality = 0;
    		Class<?> clazz = null;
    		if (paramType instanceof ParameterizedType) {
    			ParameterizedType ptype = (ParameterizedType) paramType;
    			Type type = ptype.getRawType();
    			if (type instanceof Class<?>) {
    				clazz = (Class<?>) type;
    				// The checks ask whether the declared type can hold the concrete class, in
    				// this order, so a declared type that is a supertype of several (Object is
    				// one) takes the first, ENUMERATION.
    				if (clazz.isAssignableFrom(ArgumentEnumeration.class)) {
    					collectionType = ENUMERATION;
    				} else if (clazz.isAssignableFrom(ArrayList.class)) {
    					collectionType = LIST;
    				} else if (clazz.isAssignableFrom(HashSet.class)) {
    					collectionType = SET;
    				}
    				if (collectionType != SINGLE) {
    					Type atype = ptype.getActualTypeArguments()[0];
    					// A wildcard such as List<? extends Node> uses its first upper bound,
    					// Node, and a bound that is not a Class leaves the raw type in clazz.
    					if (atype instanceof WildcardType) {
    						WildcardType wtype = (WildcardType) atype;
    						Type upperBound = wtype.getUpperBounds()[0];
    						if (upperBound instanceof Class<?>) {
    							clazz = (Class<?>) upperBound;
    						}
    					} else if (atype instanceof Class<?>) {
    						clazz = (Class<?>) atype;
    					}
	    				cardinality = 1;
    				}
    			}
    		} else if (paramType instanceof Class<?>) {
    			clazz = (Class<?>) paramType;
				if (clazz.isArray()) {
					clazz = clazz.getComponentType();
					cardinality = 1;
					collectionType = ARRAY;
				} else if (clazz.isAssignableFrom(ArgumentEnumeration.class)) {
					collectionType = ENUMERATION;
					cardinality = 1;
					clazz = Object.class;
				} else if (clazz.isAssignableFrom(ArrayList.class)) {
					collectionType = LIST;
					cardinality = 1;
					clazz = Object.class;
				} else if (clazz.isAssignableFrom(HashSet.class)) {
					collectionType = SET;
					cardinality = 1;
					clazz = Object.class;
				}
    		}

    		// clazz is still null for types that are neither a Class nor a parameterized type with
    		// a Class raw type, such as type variables, and these are treated as Object.
    		if (clazz == null) {
    			clazz = Object.class;
    		}

    		// The lookup uses the exact class, so classes not listed, including subclasses of
    		// listed ones, become opaque Java-value types named by their class.
    		SequenceType seqType = typeMap.get(clazz);
    		if (seqType == null) {
    			seqType = typeForClassName(clazz.getName());
    		}
    		
    		seqType = seqType.withCardinalityMerged(cardinality);
    		return new JavaParamType(seqType, collectionType, clazz);
    	}
    	
    	public static SequenceType typeForClassName(String className) {
    		return SequenceType.create(
    				XQueryValueIf.JAVA_VALUE,
    				new QName(className),
    				(short) 0,
    				(short) 0);
    	}
    	
    	public Object toJavaArgument(ResultSequence arg) {
    		Object res = null;
    		XQueryValue value;
			switch (collectionType) {
    		// Only the first item is read, and any further items in the argument sequence are left
    		// unread.
    		case SINGLE:
    			value = arg.nextItem();
    			res = toDateIfNeeded(toJavaValue(sequenceType, value));
    			break;
    		case ENUMERATION:
    			// Converts items lazily as the Java code pulls them, instead of collecting the
    			// sequence first.
    			return new ArgumentEnumeration(arg, sequenceType);
    		case LIST:
    		case ARRAY:
    		{
    			ArrayList<Object> l = new ArrayList<Object>();
    			while ((value = arg.nextItem()) != null) {
    				l.add(toDateIfNeeded(toJavaValue(sequenceType, value)));
    			}
    			if (collectionType == ARRAY) {
    				// Array.set unboxes values when clazz is primitive, so an int[] parameter is
    				// filled from the Integer values that asInt gives.
    				Object arr = Array.newInstance(clazz, l.size());
    				for (int i = 0; i < l.size(); i++) {
    					Array.set(arr, i, l.get(i));
    				}
    				res = arr;
    			} else {
    				res = l;
    			}
    			break;
    		}
    		case SET:
			{
    			HashSet<Object> s = new HashSet<Object>();
				while ((value = arg.nextItem()) != null) {
    				s.add(toDateIfNeeded(toJavaValue(sequenceType, value)));
    			}
    			res = s;
    			break;
    		}			
    		}
			return res;
    	}
    	
    	private Object toDateIfNeeded(Object v) {
    		// A dateTime arrives from toJavaValue as a Calendar, and a Date parameter needs it
    		// converted through getTime.
    		if (clazz == Date.class && v instanceof Calendar) {
    			return ((Calendar) v).getTime();
    		}
    		return v;
    	}
    	
    	/**
    	 * Uses a one-item lookahead: hasNext stores the next item in pendingItem, and the empty
    	 * flag stops further reads once the inner sequence has returned null. next without a prior
    	 * hasNext reads the inner sequence directly. It is an inner class so that it can use the
    	 * outer toDateIfNeeded.
    	 */
    	private final class ArgumentEnumeration extends BaseIterator<Object> implements Enumeration<Object> {
    		private ArgumentEnumeration(ResultSequence inner, SequenceType itemType) {
    			this.innerSequence = inner;
    			this.itemType = itemType;
    		}
    		private final ResultSequence innerSequence;
    		private final SequenceType itemType;
    		private boolean empty;
    		private XQueryValue pendingItem;
    		
    		@Override
    		public boolean hasNext() {
    			if (pendingItem != null)
    				return true;
    			if (empty)
    				return false;
    			pendingItem = innerSequence.nextItem();
    			if (pendingItem == null) {
    				empty = true;
    			}
    			return pendingItem != null;
    		}
    		
    		@Override
    		public Object next() {
    			Object res;
    			if (pendingItem != null) {
    				res = toDateIfNeeded(toJavaValue(itemType, pendingItem));
    				pendingItem = null;
    			} else {
    				res = toDateIfNeeded(toJavaValue(itemType, innerSequence.nextItem()));
    			}
    			return res;
    		}

			@Override
			public boolean hasMoreElements() {
				return hasNext();
			}

			@Override
			public Object nextElement() {
				return next();
			}
    	}

		public SequenceType getSequenceType() {
			return sequenceType;
		}

		public short getCollectionType() {
			return collectionType;
		}
    }
	
    public static Object toJavaValue(SequenceType type, XQueryValue value) {
		// A Java-value parameter type gets the wrapped Java object if there is one, and otherwise
		// receives the XQuery item unchanged.
		if (type.getNodeType() == XQueryValueIf.JAVA_VALUE) {
			if (value instanceof JavaObjectValue) {
				return ((JavaObjectValue) value).getValue();
			} else {
				return value;
			}
		}
		switch (type.getSchemaType()) {
			case MinetraXQueryValueIf.BOOLEAN:
				return value.asBoolean();
			case MinetraXQueryValueIf.FLOAT:
				return value.asFloat();
			case MinetraXQueryValueIf.DOUBLE:
				return value.asDouble();
			case MinetraXQueryValueIf.DECIMAL:
				return value.asDecimal();
			case MinetraXQueryValueIf.INTEGER:
				return value.asInteger();
			case MinetraXQueryValueIf.LONG:
				return value.asLong();
			case MinetraXQueryValueIf.INT:
				return value.asInt();
			case MinetraXQueryValueIf.STRING:
				return value.asString();
			case MinetraXQueryValueIf.DATE_TIME:
				return value.asCalendar();
			default:
				// Other schema types go by kind: node types get the DOM node, and anything else
				// gets the XQuery item itself.
				if (type.isNode()) {
					return value.getDomNode();
				} else {
					return value;
				}
		}
	}

	/**
	 * Wraps a Java iterator as a lazy XQuery sequence, where coerceItem makes each element a
	 * JavaObjectValue as it is read.
	 */
	public static class JavaValueSequence extends ConvertingSequenceExpr {

		public JavaValueSequence(ExprInfo info, QueryContext2 context, Iterator<?> it) {
			super(info, context, "unexpected problem with value in java module call: {0}");
			this.it = it;
		}

		@Override
		public int getFlags() {
			return 0;
		}
		
		private final Iterator<?> it;

		@Override
		protected Iterator<?> getSequence() {
			return it;
		}

		@Override
		protected XQueryValue coerceItem(Object object) {
			return new JavaObjectValue(object);
		}			
	}
	
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Checks only the name and arity, so true does not mean resolveFunction will succeed, because
	 * type ties can still make it throw.
	 */
	public boolean hasFunction(String localPart, int i) {
		ArrayList<JavaMemberFunction> list = functionsByName.get(localPart);
		if (list == null) {
			return false;
		}
		for (JavaMemberFunction func : list) {
			if (func.argCount == i)
				return true;
		}
		return false;
	}
}
