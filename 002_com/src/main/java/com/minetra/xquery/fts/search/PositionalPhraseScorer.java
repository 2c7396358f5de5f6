/*
 * Yields a phrase's hit positions one at a time with a one-step lookahead. It draws on two
 * sources: precomputed PositionalInfo entries waiting in positionQueue, which are always drained
 * first, and otherwise the abstract *Internal methods a subclass implements. A pending position
 * stays in nextHitPosition until nextPosition hands it out and resets it, so hasNextPosition must
 * run first. The cachedValues flag records which source produced the current position, and the
 * length, position and coverage accessors then read either the snapshot copied from the queue
 * entry or the subclass's live state. Both size methods always throw.
 */
package com.minetra.xquery.fts.search;

import com.minetra.core.index.IndexValueWithPreScoreIterator;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.similarities.Similarity;

abstract class PositionalPhraseScorer extends PhraseScorer implements IndexValueWithPreScoreIterator 
{
	
	/**
	 * Position fetched but not yet returned by nextPosition; -1 means none is pending, so
	 * hasNextPosition must fetch one.
	 */
	private int nextHitPosition = -1;
	
	private int nextMatchLength;
	private List<Integer> nextMatchPoses = new ArrayList<Integer>();
	private List<Integer> nextMatchPosesLens = new ArrayList<Integer>();
	private int coversStartPosition;
	private int coversLastPosition;

    /**
     * True when the current position came from positionQueue, so the accessors return the copied
     * fields instead of asking the subclass.
     */
    boolean cachedValues;

    protected final PositionQueue positionQueue = new PositionQueue();
	
	PositionalPhraseScorer(IndexValueWithPreScoreIterator[] tps, int[] offsets,
            int[] queryPositions, boolean needsScore, Similarity similarity)
	{
	    super(tps, offsets, queryPositions, needsScore, similarity);
	}

	public long getNumberOfIndexedValues()
	{
		throw new MinetraException(2, "should not be called if class is instance of PositionalPhraseScorer");
	}

    public int getSize()
    {
        throw new MinetraException(2, "should not be called if class is instance of PositionalPhraseScorer");
    }

	abstract boolean hasNextPositionInternal();
	abstract int nextPositionInternal();
	abstract int getMatchLengthInternal();
	abstract void getMatchPositionsInternal(List<Integer> positions);
	abstract void getMatchUnitsLengthsInternal(List<Integer> unitLengths);
	abstract int coversStartPositionInternal();
	abstract int coversLastPositionInternal();

	public boolean hasNextPosition()
	{
		if (nextHitPosition == -1)
		{
            if(positionQueue.hasCalculatedPositionInfo())
            {
                final PositionQueue.PositionalInfo positionInfo = positionQueue.pollCalculatedPositionInfo();
                // The first match position of the queued entry serves as the hit position, so the
                // entry must hold at least one position or get(0) throws.
                nextHitPosition = positionInfo.getMatchPositions().get(0);
                nextMatchLength = positionInfo.getMatchLength();
                nextMatchPoses = positionInfo.getMatchPositions();
                nextMatchPosesLens = positionInfo.getMatchPositionsLens();
                coversStartPosition = positionInfo.coversStartPosition();
                coversLastPosition = positionInfo.coversLastPosition();

                cachedValues = true;
                return true;
            }
            if (hasNextPositionInternal()) {
                nextHitPosition = nextPositionInternal();
                cachedValues = false;
                return true;
            }
            else
            {
                return false;
            }
		}
		return true;
	}

	public int nextPosition()
	{
		// Returns -1 if no position was fetched beforehand; the reset makes the next
		// hasNextPosition call fetch a fresh position.
		final int result = nextHitPosition;
		nextHitPosition = -1;
		return result;
	}
	public int getMatchLength()
	{
        return cachedValues ? nextMatchLength : getMatchLengthInternal();
	}

	public void getMatchPositions(List<Integer> positions)
	{
		// The caller's list is emptied first, so it ends up holding only the current match's
		// positions whichever source supplies them.
		positions.clear();
        if(cachedValues)
        {
            positions.addAll(nextMatchPoses);
        } else {
            getMatchPositionsInternal(positions);
        }
	}
	
	public void getMatchUnitsLengths(List<Integer> lengths)
	{
		lengths.clear();
        if(cachedValues)
        {
            lengths.addAll(nextMatchPosesLens);
        } else {
            getMatchUnitsLengthsInternal(lengths);
        }
	}

	public int coversLastPosition()
	{
        return cachedValues ? coversLastPosition : coversLastPositionInternal();
	}

	public int coversStartPosition()
	{
        return cachedValues ? coversStartPosition : coversStartPositionInternal();
	}

	
}
