package com.minetra.util;

import java.util.BitSet;

/**
 * A probabilistic set.
 * <p>
 * The implementation is based on a Bloom filter. Once elements are added, the
 * {@link #contains} method may return false positives. 
 */
public final class BloomFilter {

    /**
     * The maximum number of additions to this BloomFilter, such that the false positive rate is
     * not higher than the given parameter. 
     */
    private final long supportedAdditions;
    
    /** Number of hash functions to be used. */
    private final int k;
    
    /** The bitmap. */
    private final BitSet bits;
    
    /** Number of bits in the bitmap. */
    private final int size;
    
    /**
     * Constructor.
     * @param sizeInBits number of bits in the filter.
     * @param tolerableErrorRate the maximum rate of false positives. Set this to 0.01 for 1%.
     */
    public BloomFilter(int sizeInBits, double tolerableErrorRate) {
        size = sizeInBits;
        bits = new BitSet(sizeInBits);        
        
        // Both bounds are excluded: Math.log is 0 at 1.0, which would divide by zero below, and is
        // not finite at 0.0 or less.
        if (tolerableErrorRate >= 1.0 || tolerableErrorRate <= 0.0) {
            throw new IllegalArgumentException(
                "tolerableErrorRate must be in (0,1) (exclusive): " + tolerableErrorRate);
        }        
        
        // derive other parameters from tolerableErrorRate
        supportedAdditions = (long) (-sizeInBits * LN2_SQUARED / Math.log(tolerableErrorRate));     
        // Sizing follows n = -m*ln2²/ln(p) and k = ceil(m/n*ln2). For 10000 bits and 0.01, n =
        // 1043 and k = 7. If n truncates to 0, the division gives infinity and k becomes
        // Integer.MAX_VALUE, which the check below rejects.
        k = (int) Math.ceil(sizeInBits / (double)supportedAdditions * LN2);
        
        // Each hash function uses its own entry of PRIMES, so k is capped by the table's size.
        if (k < 1 || k >= PRIMES.length) {
            throw new IllegalArgumentException("tolerableErrorRate: " + k 
                + ", size: " + sizeInBits  + ", additions: " + supportedAdditions);
        }
    }

    private static final double LN2 = Math.log(2.0);
    
    private static final double LN2_SQUARED = LN2 * LN2;
    
    private static final int[] PRIMES = {
        5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97,
        101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173};
    
    /**
     * Returns the maximum number of elements that can be added to this set.
     * <p>If this maximum is reached, the error rate on {@link #contains} is no
     * longer guaranteed.
     * @return see description
     */
    public long getSupportedAdditions() {
        return supportedAdditions;
    }
        
    /**
     * Clears the content of the filter.
     */
    public void clear() { 
        bits.clear();       
    }
    
    /**
     * Adds a value to the filter.
     * @param value the new value
     * @return {@code true} iff the value was added, 
     *         {@code false} iff it was already present in the filter
     */
    public boolean add(long value) {
        int[] hashes = hashes(value);
        // Every bit must still be set, so the loop does not stop at the first clear bit; one clear
        // bit is enough to report a new value.
        boolean found = true;
        for (int hash : hashes) {
            found &= bits.get(hash);
            bits.set(hash);
        }
        return !found;
    }    
    
    /**
     * Tells whether a value was added wthin the number of previous additions 
     * specified by {@link #getSupportedAdditions()}.
     * @param id the value
     * @return {@code true} iff the value was probably part of the set, {@code false} iff it
     * definitely was not
     */
    boolean contains(long id) {
        int[] hashes = hashes(id);
        
        for (int hash : hashes) {
            // A single clear bit proves the value was not added since the last clear().
            if (!bits.get(hash)) {
                return false;
            }  
        }
        return true;
    }

    private int[] hashes(long id) {
        int[] res = new int[k];
        for (int i = 0; i < k; i++) {
            // Hash i multiplies by PRIMES[i] and mixes in the upper 32 bits; the shifts fold high
            // bits downwards before the modulo.
            int hash = (int) ((id * PRIMES[i]) ^ (id >>> 32));
            hash ^= (hash >>> 20) ^ (hash >>> 12);
            hash = hash ^ (hash >>> 7) ^ (hash >>> 4);
            // Masking the sign bit keeps the index in [0, size); positions of different functions
            // may coincide.
            res[i] = (hash & Integer.MAX_VALUE) % size;
        }
        return res;
    }
}
