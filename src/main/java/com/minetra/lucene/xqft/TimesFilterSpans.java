/*
 * Matches documents where the wrapped spans occur between minOccur and maxOccur times and, for
 * each such document, emits one merged match per combination of occurrences. next and skipTo both
 * end in advanceToMatch, which alternates between reading every occurrence of one document into
 * cachedPositions and enumerating combinations from that cache. A combination is one starting
 * occurrence plus a subset of the occurrences cached after it, picked by the set bits of a
 * BigInteger mask, with sizes growing from minOccur (at least one) up to maxOccur. The fields form
 * a cursor kept between calls, so doc, start, end and payload reflect the last successful advance.
 */
package com.minetra.lucene.xqft;

import com.minetra.xquery.fts.search.TimesFilterScorer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.search.spans.Spans;

/**
 * Spans that match documents in which the wrapped spans occur between minOccur and
 * maxOccur times, producing merged matches for each combination of occurrences.
 */
public class TimesFilterSpans extends SpansWithUnitInfo {

	private final Spans spans;
	private final int minOccur;
	private final int maxOccur;
	private boolean firstTime = true;
	private boolean more = true;

	/**
	 * True while the document in matchDoc still has combinations left to emit; advanceToMatch then
	 * resumes from the cache instead of reading a new document.
	 */
	private boolean existsPermutation;

	/**
	 * Occurrences of matchDoc not yet used as a starting occurrence; initPermutationsVars removes
	 * the head each time a new start is taken.
	 */
	private final List<MatchUnitInfo> cachedPositions = new ArrayList<MatchUnitInfo>();
	private MatchUnitInfo currentStartingPosition;
	private int currentPermutationLength;
	/**
	 * Bit i set selects cachedPositions.get(i); the mask only counts upward, so combinations of
	 * one length come out in increasing mask order.
	 */
	private BigInteger currentPermutation = BigInteger.valueOf(0);
	private int currentSourceLength;
	
	private MatchUnitInfo currentMergedMatch;
	private int matchDoc;
	
	private MatchUnitInfo[] matchUnitsInfo;
	
	TimesFilterSpans(Spans spans, int minOccur, int maxOccur) {
		this.spans = spans;
		this.minOccur = minOccur;
		this.maxOccur = maxOccur;
	}

	@Override
	public int doc() {
		return matchDoc;
	}

	@Override
	public int start() {
		return currentMergedMatch.getStart();
	}

	@Override
	public int end() {
		return currentMergedMatch.getEnd();
	}

	@Override
	public Collection<byte[]> getPayload() throws IOException {
		return currentMergedMatch.getPayload();
	}

	@Override
	public boolean isPayloadAvailable() {
		return currentMergedMatch.isPayloadAvailable();
	}

	@Override
	public long cost() {
		return spans.cost();
	}
	
	@Override
	boolean isContiguous() {
		return currentMergedMatch.isContiguous();
	}

	/**
	 * Advances to the next document that has a matching string, position or sub-Spans
	 * combination. The <code>doc()</code> method should be used to find out which
	 * document matches.
	 * 
	 * @return true if and only if a match was found
	 */
	@Override
	public boolean next() throws IOException {
		if (firstTime) {
			firstTime = false;
			if (!spans.next()) {
				more = false;
				return false;
			}
		}
		return advanceToMatch();
	}

	/**
	 * Advances to the first document after the current document that has a matching
	 * string, position or sub-Spans combination.
	 * 
	 * @return true if and only if such a document is found
	 */
	@Override
	public boolean skipTo(int target) throws IOException {
		// A pending combination set belongs to matchDoc, so it is dropped when the target lies
		// past that document.
		if (existsPermutation && matchDoc < target) {
			cachedPositions.clear();
			existsPermutation = false;
		}
		if (firstTime) {
			firstTime = false;
			if (!spans.skipTo(target)) {
				more = false;
				return false;
			}
		} else if (more && spans.doc() < target) {
			if (!spans.skipTo(target)) {
				more = false;
				return false;
			}
		}
		return advanceToMatch();
	}

	private boolean advanceToMatch() throws IOException {
		while (existsPermutation || nextSatisfyingTimesFilter()) {
			currentMergedMatch = nextMatchForDoc();
			// Null means every starting occurrence of this document is used up, so the cache is
			// discarded and the next qualifying document is read.
			if (currentMergedMatch != null) {
				return true;
			} else {
				cachedPositions.clear();
				existsPermutation = false;
			}
		}
		cachedPositions.clear();
		return false;
	}

	private boolean nextSatisfyingTimesFilter() throws IOException {
		while (more) {
			int count = 0;
			int oldDoc = spans.doc();
			int newDoc = oldDoc;
			matchDoc = oldDoc;
			boolean exists = true;
			// Reads every occurrence of the current document; the loop ends one occurrence into
			// the next document, or when the wrapped spans are exhausted, which also clears more.
			while (exists && newDoc == oldDoc) {
				++count;
				
				boolean isContiguous = spans instanceof SpansWithUnitInfo ?
						 ((SpansWithUnitInfo)spans).isContiguous() : true;
				
				cachedPositions.add(new MatchUnitInfo(spans.start(), spans.end(), -1,
						isContiguous, spans.isPayloadAvailable(), spans.getPayload()));
				
				exists = spans.next();
				newDoc = exists ? spans.doc() : -1;
				more = exists;
			}
			// Example: with minOccur 2 and maxOccur 3, a document with four occurrences is
			// rejected, while one with two or three is accepted.
			existsPermutation = count >= minOccur && count <= maxOccur;
			if (existsPermutation) {
				initPermutationsVars();
				return true;
			}
			// A rejected document's occurrences are dropped before the next document is read.
			cachedPositions.clear();
		}
		return false;
	}
	
	private void initPermutationsVars(){
		currentStartingPosition = cachedPositions.remove(0);
		// The starting occurrence already counts as one, so minOccur 3 gives length 2, and
		// minOccur 0 or 1 begins with the starting occurrence alone.
		currentPermutationLength = (minOccur <= 1 ? 0 : minOccur - 1);
		currentPermutation = BigInteger.valueOf(0);
		currentSourceLength = cachedPositions.size();
		matchUnitsInfo = new MatchUnitInfo[currentPermutationLength+1];
	}
	
	private MatchUnitInfo nextMatchForDoc() {
		MatchUnitInfo result;
		// When one start is exhausted, initPermutationsVars takes the next cached occurrence as
		// the start, so a combination is not produced twice.
		while ((result = nextPermutationWithCurrentStartingPosition()) == null && cachedPositions.size() > 0) {
			initPermutationsVars();
		}
		
		return result;
	}
	
	private MatchUnitInfo nextPermutationWithCurrentStartingPosition() {
		MatchUnitInfo result;
		while ((result = nextPermutationWithCurrentStartingPositionAndCurrenPermutationLength()) == null) {
			++currentPermutationLength;
			// Stops once a combination would exceed maxOccur units or would need more occurrences
			// than remain after the start.
			if (currentPermutationLength >= maxOccur || currentPermutationLength > currentSourceLength) {
				return null;
			}
			currentPermutation = BigInteger.valueOf(0);
			matchUnitsInfo = new MatchUnitInfo[currentPermutationLength+1];
		}
		
		return result;
	}
	
	private MatchUnitInfo nextPermutationWithCurrentStartingPositionAndCurrenPermutationLength() {
		// A mask with a bit at or above currentSourceLength would index past the cache; with three
		// cached entries, mask 8 shifts to 1 and ends this length.
		if (!currentPermutation.shiftRight(currentSourceLength).equals(BigInteger.ZERO)) {
			return null;
		}
		
		// Masks are skipped until TimesFilterScorer.containsNumberOfBits accepts them for
		// currentPermutationLength; each set bit then supplies one unit below.
		while (!TimesFilterScorer.containsNumberOfBits(currentPermutation, currentPermutationLength)) {
			currentPermutation = currentPermutation.add(BigInteger.valueOf(1));
			if (!currentPermutation.shiftRight(currentSourceLength).equals(BigInteger.ZERO)) {
				return null;
			}
		}

		MatchUnitInfo mi = getMatchByCurrentPermutation();
		currentPermutation = currentPermutation.add(BigInteger.valueOf(1));
		return mi;
	}
	
	private MatchUnitInfo getMatchByCurrentPermutation() {
		int start = currentStartingPosition.getStart();
		int end = currentStartingPosition.getEnd();
		boolean isContiguous = currentStartingPosition.isContiguous();
		boolean isPayloadAvailable = currentStartingPosition.isPayloadAvailable();

		List<byte[]> payload = new LinkedList<byte[]>();
		if (currentStartingPosition.getPayload() != null) {
			payload.addAll(currentStartingPosition.getPayload());
		}

		matchUnitsInfo[0] = currentStartingPosition;
		
		BigInteger test = BigInteger.valueOf(1);
		int index = 0;
		for (int i = 0; i < currentPermutationLength; ++i) {
			// Skips unset bits so that index lands on the next selected cache entry.
			while (currentPermutation.and(test).equals(BigInteger.ZERO)) {
				test = test.shiftLeft(1);
				++index;
			}
			MatchUnitInfo mi0 = cachedPositions.get(index);
			
			// Example: start [2,4] followed by [3,6] stays contiguous because 3 <= 4, and end
			// becomes 6; a following [8,9] breaks contiguity since 8 > 6, and end becomes 9.
			isContiguous = isContiguous && mi0.getStart() <= end;

			end = Math.max(end, mi0.getEnd());
			
			isPayloadAvailable = isPayloadAvailable && mi0.isPayloadAvailable();

			// Once one unit lacks payloads, the payloads of later units are no longer collected.
			if (isPayloadAvailable && mi0.getPayload() != null) {
				payload.addAll(mi0.getPayload());
			}
			
			matchUnitsInfo[i+1] = mi0;

			test = test.shiftLeft(1);
			++index;
		}
		
		return new MatchUnitInfo(start, end, -1, isContiguous, isPayloadAvailable, payload);
	}
	
	@Override
	MatchUnitInfo[] getMatchUnits() throws IOException {
		// Sorts the shared array in place, so the unit order it holds changes after this call.
		Arrays.sort(matchUnitsInfo, UNITS_COMPARATOR);
		return matchUnitsInfo;
	}

}
