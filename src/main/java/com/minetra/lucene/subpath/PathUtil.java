package com.minetra.lucene.subpath;

import com.google.common.collect.ImmutableList;
import com.minetra.core.Loggers;
import com.minetra.index.interfaces.PathStep;
import com.minetra.index.interfaces.PathStep.PathNodeType;
import com.minetra.lucene.interfaces.ExternallyOptimizableConditionIf;
import com.minetra.xquery.pathexpr.PathStepImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import org.slf4j.Logger;

/**
 * General utility for dealing with paths.
 */
public final class PathUtil {
	private static final Logger LOGGER = Loggers.getQueryLogger();
	/**
	 * String constant for wildcard.
	 */
	private static final String WILDCARD_STR = "*";
	/**
	 * Wildcard QName.
	 */
	public static final QName WILDCARD_QNAME = new QName(WILDCARD_STR);
	/**
	 * Prefix of every field name.
	 */
	public static final String DEFAULT_FIELD_NAME = "<>";
	/**
	 * Every positional field name starts with this prefix; toPositionalFieldName returns exactly
	 * this for null or empty steps.
	 */
	public static final String DEFAULT_FIELD_NAME_SLASH = DEFAULT_FIELD_NAME + "/";
	/**
	 * Length of {@link #DEFAULT_FIELD_NAME}.
	 */
	public static final int DEFAULT_FIELD_LENGTH = 2;

	private PathUtil() { }

	/**
	 * Parse a path and return a list of {@link PathStep} that
	 * represents the path.
	 * <p>
	 * Supported are child::, @, and the // (descendant-or-self::) axes.
	 * Predicates (between [...]) are not supported.
	 * Supported qualified names are {uri}localname.
	 *
	 * @param pathStr a subpath string
	 * @return list of {@link PathStep}
	 */
	public static Iterable<PathStep> parseSubPath(String pathStr)
	{
		return new PathExpressionParser(pathStr).parse3();
	}

	/**
	 * @param fieldName
	 * @return The PathSteps, if fieldname can be parsed, otherwise
	 * return null
	 */
	public static Iterable<PathStep> parseFieldName(String fieldName)
	{
		// Null and names without the prefix give null rather than a parse error.
		if (fieldName == null || !fieldName.startsWith(DEFAULT_FIELD_NAME))
		{
			return null;
		}
		
		return new PositionParser(fieldName).parse3();
	}
	
	/**
	 * Converts the PathStep to a fieldname, and puts that in the given
	 * StringBuilder. eg @x:test[100] is turned in @{x}test<100>
	 */
	public static void pathStepToFieldName(PathStep step, boolean usePos, StringBuilder sb)
	{
		QName name = step.getQName();
		PathStep.PathNodeType nodeType = step.getPathNodeType();
		int pos = step.getPosition();

		// A step without a QName adds only the trailing '/'.
		if (name != null)
		{
			if (nodeType == PathStep.PathNodeType.ATTRIBUTE) 
			{
				sb.append('@');
			}
			// A name with both parts "*" would print as "{*}*" through QName.toString(), so it is
			// written as "*" instead.
			if (WILDCARD_STR.equals(name.getNamespaceURI())
					&& WILDCARD_STR.equals(name.getLocalPart()))
			{
		    	sb.append(WILDCARD_QNAME);
			}
			else
			{
				// Use expanded QName
				sb.append(name.toString());
			}
			
			// Always put a position index.
	        sb.append('<');
			// A position is written only when requested and non-negative, so every named step
			// carries one. Position 3 gives "a<3>/" and position -1 gives "a<0>/".
			if (pos >= 0 && usePos) 
			{
				sb.append(pos);
			} 
			else
			{
				sb.append('0');
			}
	        sb.append('>');
	        if (nodeType == PathStep.PathNodeType.DESCENDANT_OR_SELF) {
	        	// We put in an extra '/' when there is 'descendant-or-self::' in the path
	        	sb.append('/');
	        }
		}
        sb.append('/');
	}
	
	/**
	 * Converts an Iterable of <code>PathStep</code> to an XPath string.
	 *
	 * @param steps The PathSteps for which to create the string representation.
	 * @param leadingSlash If true, a leading '/' is added to the string.
	 * @param positions If true, positions (e.g. '[1]') are added after elements. 
	 * @return XPath String representation of the PathSteps
	 */
	public static String convertToXPath(Iterable<PathStep> steps, boolean leadingSlash, boolean positions)
	{
		StringBuilder sb = new StringBuilder();
		if (leadingSlash) 
			sb.append('/');
		
		for (PathStep ps : steps)
		{
			QName name = ps.getQName();
			PathStep.PathNodeType nodeType = ps.getPathNodeType();

			if (name != null)
			{
				// Descendant axes get a doubled slash, so steps a then descendant-or-self b give
				// "/a//b/" with leadingSlash. Every step ends with '/', even an unnamed one.
				if (nodeType == PathStep.PathNodeType.DESCENDANT_OR_SELF
						|| nodeType == PathStep.PathNodeType.DESCENDANT)
				{
					// We put in an extra '/' when there is 'descendant::' in the path
					sb.append('/');
				}
				else if (nodeType == PathStep.PathNodeType.ATTRIBUTE)
				{
					sb.append('@');
				}
				sb.append(name.toString());
				// Position -1 means none; position 2 adds "[2]".
				if (positions && ps.getPosition() > -1)
				{
					sb.append('[').append(ps.getPosition()).append(']');
				}
			}
			sb.append('/');
		}
		LOGGER.trace("convertToXPath {}", sb);
		return sb.toString();
	}
	
	/**
	 * Fetches the {@link SubPathInfo} instances (tuples containing
	 * a subpath and the corresponding list of PathSteps) whose paths match
	 * the given steps.
	 * <p>
	 * The method returns the most specific matching subpathinfo and, if
	 * requested, the second most specific one.
	 *
	 * @param steps the steps to match
	 * @param subPathInfos An Iterable of SubPathInfo's, typically an Iterable
	 * 			of all SubPathInfo's in a MultivalueData instance.
	 * @param needSecondMostSpecific tell if needs second most specific subpathinfo
	 * 
	 * @return An Iterable of SubPathInfo's instances that were matched. Contains
	 * 			1 or 2 entries. Returns null if no subPathInfo matches.
	 */
	public static Iterable<SubPathInfo> getMatchingPaths(Iterable<PathStep> steps,
		Iterable<SubPathInfo> subPathInfos, boolean needSecondMostSpecific)
	{
		SubPathInfo mostSpecificPathInfo = null;
		SubPathInfo secondMostSpecificPathInfo = null;
		Iterable<PathStep> mostSpecificPathSteps = null;
		Iterable<PathStep> secondMostSpecificPathSteps = null;
		
		for (SubPathInfo pathInfo : subPathInfos)
		{
			Iterable<PathStep> spSteps = pathInfo.getSteps();
			if (matches(spSteps, steps))
			{
				// Ties count as more specific, so among equally specific matches the later one
				// wins and the earlier moves to second place. The first match always wins, since
				// null ranks lowest.
				if (isMoreSpecific(spSteps, mostSpecificPathSteps) >= 0)
				{
					secondMostSpecificPathInfo = mostSpecificPathInfo;
					secondMostSpecificPathSteps = mostSpecificPathSteps;
					mostSpecificPathSteps = spSteps;
					mostSpecificPathInfo = pathInfo;
				}
				else if (needSecondMostSpecific && isMoreSpecific(spSteps, secondMostSpecificPathSteps) >= 0)
				{
					secondMostSpecificPathInfo = pathInfo;
					secondMostSpecificPathSteps = spSteps;
				}
			}
		}
		if (mostSpecificPathInfo == null) return null;
		if (needSecondMostSpecific && secondMostSpecificPathInfo != null)
			return ImmutableList.of(mostSpecificPathInfo, secondMostSpecificPathInfo);
		else
			return ImmutableList.of(mostSpecificPathInfo);
	}
	
	/**
	 * Determines if steps matches partially the given pattern.
	 * @param pattern the pattern for the match
	 * @param steps the path steps to check if they match the pattern
	 * @return true if steps matches partially the pattern
	 */
	public static boolean matches(Iterable<PathStep> pattern, Iterable<PathStep> steps)
	{
		if (isDescendantOrSelfWildcard(pattern) && !steps.iterator().hasNext())
		{
			// A path like '//*' matches the document.
			return true;
		}
		Iterator<String> it = SubPathMatcher.matchPaths(pattern, steps, SubPathMatcher.nonPositionalComparator,
			SubPathMatcher.<Void>getStringNoPositionSerializer(), false);
		// Any match counts; the matched strings themselves are not used.
		return it.hasNext();
	}
	
	/**
	 * Compares how specific two paths are.
	 * @param first the first path, null is least specific
	 * @param second the second path, null is least specific
	 * @return 0 if both paths are equally specific
	 *         positive number if first is more specific than second
	 *         negative number if second is more specific than first
	 */
	public static int isMoreSpecific(Iterable<PathStep> first, Iterable<PathStep> second)
	{
		// Two nulls are equal, and null loses to any non-null path.
		if (first == null) return second == null ? 0 : -1;
		if (second == null) return 1;

		int firstWeight = getPathWeight(first);
		int secondWeight = getPathWeight(second);
		
		if (firstWeight == secondWeight) return 0;
		
		return firstWeight > secondWeight ? 1 : -1;
	}
	
	private static int getPathWeight(Iterable<PathStep> path)
	{
		// steps that cause more weight are: non-wildcards
		// steps that cause less weight are: wildcard and descendant axis
		// larger weight to be more specific
		int priority = 0;
		for (PathStep step : path) {
			PathStep.PathNodeType type = step.getPathNodeType();
			if (type == PathStep.PathNodeType.DESCENDANT
					|| type == PathStep.PathNodeType.DESCENDANT_OR_SELF) {
				priority -= 20;
				continue;
			}
			QName name = step.getQName();
			if (WILDCARD_QNAME.equals(name))
			{
				// '*' weight
				priority -= 5;
			}
			else if (WILDCARD_STR.equals(name.getLocalPart())
					|| WILDCARD_STR.equals(name.getNamespaceURI()))
			{
				// 'ns1:*' weight
				priority += 5;
			}
			else
			{
				// non-wildcards make a XPath more specific
				priority += 10;
			}
		}
		return priority;
	}
	
	
	/**
	 * True only for exactly two steps: descendant-or-self, then a child "*" step. The && chain
	 * also guards each next() call with hasNext().
	 */
	private static boolean isDescendantOrSelfWildcard(Iterable<PathStep> steps) {
		Iterator<PathStep> it = steps.iterator();
		return it.hasNext()
			&& it.next().getPathNodeType() == PathNodeType.DESCENDANT_OR_SELF
			&& it.hasNext()
			&& isWildcard(it.next())
			&& !it.hasNext();
	}
	
	/**
	 * QName equality compares namespace and local part, so "{ns}*" and "{*}*" are not a bare
	 * wildcard.
	 */
	private static boolean isWildcard(PathStep step) {
		return step.getPathNodeType() == PathNodeType.CHILD
			&& WILDCARD_QNAME.equals(step.getQName());
	}

	/**
	 * Create an field name in complete form. e.g. always starting
	 * with a document id. ("<>/" is document level)
	 *
	 * @param pathSteps PathSteps to use for fieldname.
	 * @return Fieldname
	 */
	public static String toPositionalFieldName(Iterable<PathStep> pathSteps)
	{
		// For child steps a (position 1) then b (no position), the result is "<>/a<1>/b<0>/".
		StringBuilder result = new StringBuilder(DEFAULT_FIELD_NAME_SLASH);
		if (pathSteps != null)
			for (PathStep step : pathSteps)
				pathStepToFieldName(step,true,result);
		return result.toString();
	}
	
	/**
	 * Appends a new path step to the given condition specific path steps
	 * if a QName is present in the condition. 
	 */
	public static Iterable<PathStep> getConditionSpecificPathSteps(ExternallyOptimizableConditionIf condition, Iterable<PathStep> pathSteps) {
		// The result wraps pathSteps without copying it, so later changes to pathSteps show
		// through. A null pathSteps gives only the attribute step.
		QName attrName = condition.getQName();
		return attrName == null 
			? pathSteps 
			: new CompositeIterable<PathStep>(pathSteps, new PathStepImpl(attrName, PathNodeType.ATTRIBUTE));
	}
	
	/**
	 * Returns true if the given steps contain an attribute step.
	 */
	public static boolean isAttribute(Iterable<PathStep> steps) {
		for (Iterator<PathStep> it = steps.iterator(); it.hasNext();) {
			PathStep step = it.next();
			if (step.getPathNodeType() == PathNodeType.ATTRIBUTE) {
				// An attribute step is expected to be the last step.
				assert !it.hasNext();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if the given steps point to a namespace declaration attribute.
	 */
	public static boolean isNamespaceDeclaration(Iterable<PathStep> steps) {
		for (Iterator<PathStep> it = steps.iterator(); it.hasNext();) {
			PathStep step = it.next();
			if (step.getPathNodeType() == PathNodeType.ATTRIBUTE) {
				QName qName = step.getQName();
				// Matches any attribute in the xmlns namespace URI as well as the unprefixed
				// "xmlns" attribute.
				if ("http://www.w3.org/2000/xmlns/".equals(qName.getNamespaceURI())
						|| ("".equals(qName.getNamespaceURI()) && "xmlns".equals(qName.getLocalPart()))) {
					assert !it.hasNext();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * An Iterable implementation having 1 or 2 iterables as input.
	 * Will make an Iterator for both iterables not null if necessary.
	 */
	public static class CompositeIterable<T> implements Iterable<T> {
		/**
		 * Either source may be null and is then skipped; toString joins both without a separator.
		 */
		private final Iterable<T> one;
		private final Iterable<T> two;

		public CompositeIterable(Iterable<T> one, Iterable<T> two) {
			this.one = one;
			this.two = two;
		}
		
		public CompositeIterable(Iterable<T> one, T nextItem) {
			// A null item adds nothing rather than a null element.
			this(one, nextItem == null ? null : ImmutableList.of(nextItem));
		}

		@Override
		public Iterator<T> iterator() {
			return new CompositeIterator<T>(one == null ? null : one.iterator(), two == null ? null : two.iterator());
		}
		
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			if (one != null) result.append(one);
			if (two != null) result.append(two);
			return result.toString();
		}
		
	}
	
	/**
	 * Simple Iterator implementation having two input iterators,
	 * either of which may be null. It will return the first input
	 * first, then the second input.
	 */
	public static class CompositeIterator<T> implements Iterator<T> {
		private final Iterator<T> one;
		private final Iterator<T> two;
		/**
		 * Number of sources taken so far: 0, 1 or 2. Null sources are passed over.
		 */
		private int i;
		private Iterator<T> current;
		
		public CompositeIterator(Iterator<T> one, Iterator<T> two) {
			this.one = one;
			this.two = two;
		}
		
		@Override
		public boolean hasNext() {
			// Moves to the next non-empty source. Repeated calls never move past an element, which
			// next() relies on.
			for(;;) {
				if (current == null) {
					if (i > 1) {
						return false;
					}
					current = (i == 0 ? one : two);
					++i;
				}
				else {
					if (current.hasNext()) {
						return true;
					}
					current = null;
				}
			}
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			assert current != null;
			return current.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
