package com.minetra.core.index;

import com.google.common.collect.Lists;
import com.minetra.core.index.FullTextIndex.NodeCursor;
import com.minetra.core.index.MinetraIndex.ChangeType;
import com.minetra.core.index.fts.TermWithPositionCollector;
import com.minetra.core.index.fts.MinetraStandardAnalyzer;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomNode;
import com.minetra.error.MinetraAnalyzerIOException;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraAnalyzer;
import com.minetra.index.interfaces.MinetraAnalyzer.Operation;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;
import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer.ElementEntry;
import com.minetra.kernel.Session;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/** 
 * Utility class for full text tokenization.
 * 
 */
final class FTSpecBase {
	/**
	 * Instances are stateful: position and skipPosition carry over between calls for the same key,
	 * so one instance must not tokenize for two keys at once.
	 */
	private final int fullTextOptions;
	private final String analyzerClassName;
	private Analyzer analyzer;
	private int skipPosition;
	private int position;
	private DomElement lastIndexValue;
	private int lastSkipPosition;
	private int lastPosition;

	FTSpecBase(int fullTextOptions, String analyzerName) {
		this.fullTextOptions = fullTextOptions;
		this.analyzerClassName = analyzerName;
	}

	boolean hasOptionBit20() {
		return (fullTextOptions & 1 << 20) != 0;
	}

	boolean includesAttributes() {
		return (fullTextOptions & 1 << 21) != 0;
	}

	boolean hasOptionBit22() {
		return (fullTextOptions & 1 << 22) != 0;
	}

	boolean usesStartEndFlags() {
		return (fullTextOptions & 1 << 28) != 0;
	}

	boolean allowsLeadingWildcards() {
		return (fullTextOptions & 1 << 24) != 0;
	}

	boolean hasOptionBit25() {
		return (fullTextOptions & 1 << 25) != 0;
	}

	/**
	 * Bit 26 clear means legacy mode. In that mode each value starts counting positions at 0
	 * instead of continuing from earlier calls.
	 */
	private boolean hasLegacyPositions() {
		return (fullTextOptions & 1 << 26) == 0;
	}

	int getFullTextOptions() {
		return this.fullTextOptions;
	}

	String getAnalyzerClassName() {
		return this.analyzerClassName;
	}

	Analyzer getAnalyzer(Session session) {
		// The analyzer is created once and cached. Later calls reuse it whatever session they
		// pass, so the class is resolved through the first session's class loader.
		if (analyzer == null) {
			analyzer = createAnalyzer(
					session, analyzerClassName, fullTextOptions);
		}
		return analyzer;
	}

	// Create an Analyzer from a given class name.
	public static Analyzer createAnalyzer(Session session,
	    String analyzerClassName, int flags) {
		// With no class name, the built-in analyzer is used and receives the option flags. A named
		// class gets no flags and needs an accessible no-argument constructor.
		if (analyzerClassName == null) {
			return new MinetraStandardAnalyzer(flags);
		}

		try {
			Class<?> clazz = session.classForName(analyzerClassName);
			return (Analyzer) clazz.newInstance();
		} catch (ClassNotFoundException e) {
	    throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
		} catch (InstantiationException e) {
	    throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED,e);
		} catch (IllegalAccessException e) {
	    // Uses the same error code as a class that cannot be found, not the code used for
	    // instantiation failures.
	    throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND,e);
		}

	}

	/** 
	 * Tokenize node (and descendants) for indexing.
	 * 
	 * @param node		node that must be tokenized.
	 * @param skipJobs	node that is already tokenized and must be withheld from the
	 * 							tokenization result.
	 * @param index		index for which the tokenization is performed.
	 * @param type		determines if a node must be added to the tokenization
	 *							result or subtracted from the tokenization result
	 * @param	key		Used to keep track of position values
	 * @return	the modifications holding the included and the skipped tokens
	 * 	
	 */
	Object tokenizeNode(DomNode node, DomNode skipJobs, MinetraIndexIf index,
			ChangeType type, DomElement key, boolean includeInResult, boolean skipInResult) {
		// Index type 11 uses a separate tokenizer that creates ElementEntries
		if (index.getType() == MinetraIndexIf.MULTI_PATH_INDEX) {
			return tokenizeWithPaths(node, skipJobs, index, type, includeInResult, skipInResult);
		}
		
		Session session = node.getSession();
		updatePositions(key, skipJobs != null);
		
		Analyzer analyzer = getAnalyzer(session);
		if (analyzer instanceof MinetraAnalyzer) {
			return tokenizeWithStreams(node, skipJobs, index, type,
			    includeInResult, skipInResult);
		} else {
			return tokenizeNodes(node, skipJobs, includeInResult, skipInResult);
		} 
	}

	/**
	 * Positions are compared by identity of the key. A different IndexValue object restarts both
	 * counters at 0, even if it is equal in content.
	 */
	private void updatePositions(DomElement indexValue, boolean jobInDetected) {
		if (lastIndexValue != indexValue) {
			position = 0;
			lastPosition = position;
			skipPosition = 0;
			lastSkipPosition = skipPosition;
			lastIndexValue = indexValue;
		}
		// If the last tokenization advanced the position, skip one slot. For example, a value that
		// ended at 4 makes the next value of the same key start at 5, so phrases cannot match
		// across two values.
		if (lastPosition != position) {
			position++;
			lastPosition = position;
		}
		// The skip position only advances when a skip node is given
		// and it has changed since it was last recorded.
		if (jobInDetected && lastSkipPosition != skipPosition) {
			skipPosition++;
			lastSkipPosition = skipPosition;
		}
	}

	private com.minetra.core.index.FTSpecBase.EntryModifications tokenizeWithPaths(
			DomNode node, DomNode skipJobs, MinetraIndexIf index, ChangeType type,
			boolean includeIn, boolean skipIn) {
		Analyzer analyzer = getAnalyzer(node.getSession());
		if (! (analyzer instanceof MinetraIndexWithPathsAnalyzer)) {
			throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, 
					"Given analyzer is not an instance of IndexWithPathsAnalyzer");
		}

		MinetraIndexWithPathsAnalyzer minetraAnalyzer = (MinetraIndexWithPathsAnalyzer) analyzer;
		EntryModifications result = new EntryModifications();
		boolean addition = type == ChangeType.ADD;

		// With a skipped descendant, the include pass uses the phase that matches the change type.
		// The skip pass further down uses the opposite phase.
		Operation operation1 = skipJobs== null ? (addition) ? Operation.ADD : Operation.REMOVE
				: (addition) ? Operation.ADD_DESCENDANT_ADD_PHASE
						: Operation.REMOVE_DESCENDANT_REMOVE_PHASE;

		if (includeIn) {
			Collection<ElementEntry> tokens1 = minetraAnalyzer.tokensFromNode(null, node, skipJobs, index,	operation1);
			result.includeEntries = tokens1;
		} 

		if (skipJobs != null && skipIn) {
			// Handle the opposite phase for the skipped descendant
			Operation operation2 = (addition) ? Operation.ADD_DESCENDANT_REMOVE_PHASE
					: Operation.REMOVE_DESCENDANT_ADD_PHASE;
			Collection<ElementEntry> tokens2 = minetraAnalyzer.tokensFromNode(null, node, skipJobs, index,	operation2);
			result.skipEntries = tokens2;
		}

		return result;
	}

	private com.minetra.core.index.FTSpecBase.TermModifications tokenizeWithStreams(
			DomNode node, DomNode skipJobs, MinetraIndexIf index, ChangeType type, 
			boolean includeIn, boolean skipIn) {
		MinetraAnalyzer analyzer = (MinetraAnalyzer) getAnalyzer(node.getSession());
		TermModifications result = new TermModifications();
		boolean addition = type == ChangeType.ADD;

		Operation operation1 = skipJobs== null ? (addition) ? Operation.ADD : Operation.REMOVE
				: (addition) ? Operation.ADD_DESCENDANT_ADD_PHASE
						: Operation.REMOVE_DESCENDANT_REMOVE_PHASE;

		boolean legacyPositions = hasLegacyPositions();
		if (includeIn) {
			TokenStream ts = analyzer.tokenStreamFromNode(null, node, skipJobs, index,	operation1);
			position = TermWithPositionCollector.collectTerms(ts, result.includeTerms, legacyPositions, position, usesStartEndFlags());
		}
		// Set even when includeIn is false, so it then reports the position left by earlier calls.
		result.includePosition = position;

		if (skipJobs != null && skipIn) {
			// Handle the opposite phase for the skipped descendant
			Operation operation2 = (addition) ? Operation.ADD_DESCENDANT_REMOVE_PHASE
					: Operation.REMOVE_DESCENDANT_ADD_PHASE;
			TokenStream ts = analyzer.tokenStreamFromNode(null, node, skipJobs,	index, operation2);
			skipPosition = TermWithPositionCollector.collectTerms(ts, result.skipTerms, legacyPositions,	skipPosition, usesStartEndFlags());
			// A fresh result starts at 0, so this amounts to the new skip position.
			result.skipPositionCount += skipPosition;
		}

		return result;
	}

	// Tokenize node and collect all tokens and skip tokens, either with
	// positions starting at 0 (legacy positions) or continuing from the
	// positions of earlier calls.
	TermModifications tokenizeNodes(DomNode node, DomNode skipJobs, 
			boolean includeIn, boolean skipIn) {
		// The legacy path always tokenizes both lists and ignores includeIn and skipIn.
		if (hasLegacyPositions()) {
			return collectNodeTokens(node, skipJobs);
		} else {
			return tokenizeNodeStream(node, skipJobs, includeIn, skipIn);
		}
	}

	/** 
	 * Tokenize node and collect all tokens and skip tokens
	 * 
	 * @param node		node that must be tokenized.
	 * @param skipJobs	node is already tokenized and must be withheld from the 
	 * 					tokenization result.
	 * @return			collection of tokens and the collection with skipped 
	 * 					tokens
	 */
	TermModifications collectNodeTokens(DomNode node, DomNode skipJobs) {
		TermModifications result = new TermModifications();
		NodeCursor ref = new NodeCursor(node);
		boolean includeAttrs = includesAttributes();
		Session session = node.getSession();
		String nextValue = null;
		
		int currentPos = 0;
		while ((nextValue = FullTextIndex.readValue(node, null, ref, includeAttrs)) != null) {
			currentPos = appendTerms(result.includeTerms, nextValue, session, currentPos);
		}
		result.includePosition = currentPos;

		if (skipJobs != null) {
			// The first loop used up the cursor, so the skip pass needs a new one and restarts at
			// position 0.
			ref = new NodeCursor(node);
			currentPos = 0;
			while ((nextValue = FullTextIndex.readValue(node, skipJobs, ref, includeAttrs)) != null) {
				currentPos = appendTerms(result.skipTerms, nextValue, session, currentPos);
			}
			result.skipPositionCount = currentPos;
		}
		return result;
	}

	/** 
	 * Tokenize node continuing from the current positions
	 * 
	 * @param node		node that must be tokenized
	 * @param skipJobs	node is already tokenized and must be withheld from the
	 * 							tokenization result.
	 * @return			collection of tokens and the collection with skipped
	 * 					tokens
	 */
	TermModifications tokenizeNodeStream(DomNode node, DomNode skipJobs,
	    boolean includeIn, boolean skipIn) {
		TermModifications result = new TermModifications();
		if (includeIn) {
			position = appendNodeTerms(node, null, result.includeTerms, position);
		}
		result.includePosition = position;

		if (skipJobs != null && skipIn) {
			skipPosition = appendNodeTerms(node, skipJobs, result.skipTerms,
			    skipPosition);
			result.skipPositionCount = skipPosition;
		}
		return result;
	}

	// write the terms of the node values (and attribute values) to words
	private int appendNodeTerms(DomNode node, DomNode skipJobs, List<TermWithPosition> words,
	    int initPosition) {
		Session session = node.getSession();
		NodeCursor ref = new NodeCursor(node);
		String nextValue = null;
		int position = initPosition;
		// Passes false so that only text is read here. Attributes are handled by the separate loop
		// below when bit 21 is set.
		while ((nextValue = FullTextIndex.readValue(node, skipJobs, ref, false)) != null) {
			position = appendTerms(words, nextValue, session, position);
		}
		if (includesAttributes()) {
			ref = new NodeCursor(node);
			while ((nextValue = FullTextIndex.readAttributeValue(node, skipJobs, ref)) != null) {
				// Each attribute value starts one slot after the previous value, so a phrase
				// cannot span two attribute values. Attributes are read after all text values.
				position++;
				position = appendTerms(words, nextValue, session, position);
			}
		}
		return position;
	}

	// convert value to TermWithPosition entries for the include and skip lists
	TermModifications tokenizeValue(String value, boolean continously, 
			Session session, DomElement key, boolean includeIn, boolean skipIn) {
		TermModifications result = new TermModifications();
		updatePositions(key, continously);
		// Here continously stands for the presence of a skip node, both for the position update
		// and for the skip list.
		int currentPos = hasLegacyPositions() ? 0 : position;

		if (includeIn) {
			position = appendTerms(result.includeTerms, value, session, currentPos);
			result.includePosition = position;
		}

		if (continously && skipIn) {
			currentPos = hasLegacyPositions() ? 0 : skipPosition;
			skipPosition = appendTerms(result.skipTerms, value, session, currentPos);
			result.skipPositionCount = skipPosition;
		}

		return result;
	}

	// convert value to TermWithPosition entries and write them to list
	private int appendTerms(final List<TermWithPosition> list, String value, 
			Session session, int initPosition) {
		final boolean allowLeadingWildcards = allowsLeadingWildcards();
		final boolean legacyPositions = hasLegacyPositions();
		final boolean usesStartEndFlags = usesStartEndFlags();

		TokenStream ts = createTokenStream(value, session);
		int position = TermWithPositionCollector.forEachTerm(ts, legacyPositions, initPosition, new TermWithPositionCollector.TermCallback() {
			@Override
			public void accept(String term, int pos, float weight,
					boolean isComponent, boolean startFlag, boolean endFlag) {
				List<String> termList = FullTextIndex.termVariants(
						term, allowLeadingWildcards);
				// One analyzer term may expand to several variants. All of them share the term's
				// position.
				for (String normTerm: termList) {
					TermWithPosition nextTwp;
					if (usesStartEndFlags) {
						nextTwp = new TermWithPosition(normTerm, pos, startFlag, endFlag);
					} else {
						nextTwp = new TermWithPosition(normTerm, pos);
					}
					list.add(nextTwp);
				}
			}});
		return position;
	}

	private TokenStream createTokenStream(String text, Session session) {
		Reader reader = new StringReader(text);
		try {
			return getAnalyzer(session).tokenStream(null, reader);
		} catch (IOException e) {
			// The IOException is not attached to the thrown exception.
			throw new MinetraAnalyzerIOException();
		}
	}

	// abstract class to keep track of changes to index.
	abstract static class Modifications {
		enum FullTextInclusion {
			INCLUDE,
			SKIP;
		}

		abstract Collection<?> getTokens(FullTextInclusion useWithSkip);
		abstract int getPosition(FullTextInclusion useWithSkip);
		
	}

	// Class to keep track of changes as terms with positions
	static class TermModifications extends Modifications {
		private final List<TermWithPosition> includeTerms = Lists.newArrayList();
		private int includePosition;
		private final List<TermWithPosition> skipTerms = Lists.newArrayList();
		private int skipPositionCount;

		List<TermWithPosition> getTerms(FullTextInclusion useWithSkip) {
			if (FullTextInclusion.INCLUDE == useWithSkip) {
				return includeTerms;
			}
			// Any value other than INCLUDE is treated as SKIP once assertions are disabled.
			assert useWithSkip == FullTextInclusion.SKIP;
			return skipTerms;
		}

		@Override
		int getPosition(FullTextInclusion useWithSkip) {
			if (FullTextInclusion.INCLUDE == useWithSkip) {
				return includePosition;
			} 
			assert useWithSkip == FullTextInclusion.SKIP;
			return skipPositionCount;
		}

		@Override
		public String toString() {
			return new StringBuilder()
				.append("NoSkip - ").append(includePosition).append(" ").append(includeTerms).append("\n")
				.append("Skip - ").append(skipPositionCount).append(" ").append(skipTerms).toString();
		}

		@Override
    	Collection getTokens(FullTextInclusion useWithSkip) {
	    	return getTerms(useWithSkip);
    	}
	}

	// Class to keep track of changes as ElementEntries
	private static class EntryModifications extends Modifications {
		/**
		 * These stay null when the corresponding pass was not requested.
		 */
		private Collection<ElementEntry> includeEntries;
		private Collection<ElementEntry> skipEntries;

		@Override
		Collection<ElementEntry> getTokens(FullTextInclusion useWithSkip) {
			if (useWithSkip == FullTextInclusion.INCLUDE) {
				return includeEntries;
			} 
			assert useWithSkip == FullTextInclusion.SKIP;
			return skipEntries;
		}

		@Override
		int getPosition(FullTextInclusion useWithSkip) {
			// Element entries carry no running position, so this is always 0.
			return 0;
		}
	}
}
