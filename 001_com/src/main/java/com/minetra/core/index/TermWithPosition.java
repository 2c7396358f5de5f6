package com.minetra.core.index;

import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;

/**
 * A TermWithPosition is a term with a position and a weight.
 */
public class TermWithPosition implements MinetraIndexWithPathsAnalyzer.TextToken {
    /**
     * Weight is not final because two constructors assign it after delegating to another
     * constructor.
     */
    private static final long serialVersionUID = 8836139910125196536L;

    /**
     * When shifted is true, position holds the token position shifted left by two, with bit 1 set
     * for the first token and bit 0 set for the last.
     */
    private final String term;
    private final int position;
    private final boolean shifted;
    private float weight;

    /** Constructor. */
    private TermWithPosition(String term, int position, boolean shifted, float weight) {
        this.term = term;
        this.position = position;
        this.shifted = shifted;
        this.weight = weight;
    }

    /** Constructor. */
    public TermWithPosition(String term, int position) {
        // The position is stored unshifted, so getActualPosition returns it unchanged.
        this(term, position, false);
    }

    /**
     * Constructor. The position is stored as given, with a weight of 1.0.
     * 
     * @param term the token string
     * @param position the token position within the token sequence
     * @param shifted true if position was shifted to leave the lower two bits for the flags, false if not
     */
    public TermWithPosition(String term, int position, boolean shifted) {
        this(term, position, shifted, 1);
    }

    /**
     * Constructor. Takes a zero-based position and uses the two lowest bit to store the start token and end token flag.
     * 
     * @param term the token string
     * @param position the (zero-based) token position within the token sequence
     * @param firstToken if the token is the first token of the token sequence
     * @param lastToken if the token is the last token of the token sequence
     */
    public TermWithPosition(String term, int position, boolean firstToken, boolean lastToken) {
        this.term = term;
        // Worked example: position 5 as first and last token gives 5 << 2 = 20, then 20 | 2 | 1 =
        // 23, and getActualPosition returns 23 >>> 2 = 5. Positions of 2^29 or more lose their
        // high bits in this shift.
        int pos = position << 2; // leave last two bits for flags
        if (firstToken)
            pos |= 2; // signal first token
        if (lastToken)
            pos |= 1; // signal last token
        this.position = pos;
        // This constructor always stores a shifted position, even when neither flag is set.
        this.shifted = true;
    }

    /**
     * Constructor. Takes a zero-based position and uses the two lowest bit to store the start token and end token flag.
     * 
     * @param term the token string
     * @param position the (zero-based) token position within the token sequence
     * @param weight the token weight (used scoring)
     * @param firstToken if the token is the first token of the token sequence
     * @param lastToken if the token is the last token of the token sequence
     */
    public TermWithPosition(String term, int position, float weight, boolean firstToken, boolean lastToken) {
        this(term, position, firstToken, lastToken);
        // The delegated constructor does not set the weight, so it is assigned here afterwards.
        this.weight = weight;
    }

    /**
     * Constructor.
     * 
     * @param term the token string
     * @param position the (zero-based) token position within the token sequence
     * @param weight the token weight (used scoring)
     */
    public TermWithPosition(String term, int position, float weight) {
        // The position is stored as given, not shifted and without flags.
        this(term, position);
        this.weight = weight;
    }

    /**
     * Returns the weight of this term (used for scoring).
     * 
     * @return the weight of this term
     */
    public float getWeight() {
        return weight;
    }

    /**
     * Returns the token string.
     * 
     * @return the token string
     */
    @Override
    public String getToken() {
        return term;
    }

    /**
     * Returns the stored token position. If the position is shifted, the two lowest bits hold the first and last
     * token flags.
     * <p>
     * Callers of this method should use {@link #getActualPosition()}, not this method, since we may have used the two
     * lowest bits to store other information.
     * 
     * @return the stored position
     */
    @Override
    public int getPosition() {
        return position;
    }

    /**
     * Returns the actual token position within the token sequence.
     * 
     * @return the word position within the token sequence
     */
    @Override
    public int getActualPosition() {
        if (shifted) {
            // The unsigned shift drops the two flag bits, so 23 becomes 5.
            return position >>> 2;
        }
        return position;
    }

    /**
     * Returns <code>true</code> if the position is shifted, meaning the position must be right shifted to correct for
     * the two flag bits.
     * 
     * @return <code>true</code> if the position is shifted, <code>false</code> if not
     */
    public boolean isShifted() {
        return shifted;
    }

    @Override
    public String toString() {
        // This prints the stored position, so a shifted term shows the value with its flag bits,
        // such as 23 rather than 5.
        return String.format("'%s':%d:%f", term, position, weight);
    }

    public TermWithPosition withWeight(float useWeight) {
        // This copies the stored position and the shifted flag as they are, so flags carry over
        // and the position is not shifted a second time.
        return new TermWithPosition(term, position, shifted, useWeight);
    }
}
