package com.minetra.util;

import java.util.BitSet;

/**
 * This class represents a Bloom filter, which can be used to check if a certain
 * value has been added to the filter. The parameters of the Bloom filter
 * determine the size of the bit set the filter consists of, and the number of
 * values that can be added to this set before the tolerable error rate of this
 * structure is reached.
 * 
 * Note: this class is not thread-safe.
 * 
 * Note: this class has no support for deleting values added to the Bloom filter,
 * since the Bloom filter uses only 1 bit of space for each bucket, and any kind
 * of model that allows for deleting must use more than just 1 bit (e.g., a
 * counting Bloom filter uses a counter for every bucket).
 */
public final class BloomFilter {
    private final long capacity; // the number of adds that can be done before
    // the error rate would get too high

    private final BitSet bits; // the set of bits and the corresponding hash
    // table

    private final int hashCount; // the number of different hash functions

    private final int size; // the number of buckets in the Bloom filter

    private static final double LN2 = Math.log(2);

    private static final double LN2_SQUARED = LN2 * LN2;

    /**
     * Creates a new Bloom filter with the given parameters. The total size of
     * the Bloom filter will be just the number given. The
     * tolerableErrorRate-parameter is only used to determine the number of
     * elements the Bloom filter can handle before the tolerable error rate is
     * reached.
     * 
     * @param size
     *            the number of buckets in this Bloom filter
     * @param tolerableErrorRate
     *            the tolerable error rate for this Bloom filter, must be in the
     *            interval (0,1) (exclusive)
     * @throws IllegalArgumentException
     *             if tolerableErrorRate is not between 0 and 1, or if the settings for the Bloom filter are invalid
     */
    public BloomFilter(int size, double tolerableErrorRate) {
        this.size = size;
        // A negative size makes BitSet throw before the error rate is checked.
        this.bits = new BitSet(size);
        if ((tolerableErrorRate >= 1.0) || (tolerableErrorRate <= 0.0)) {
            throw new IllegalArgumentException("tolerableErrorRate must be in (0,1) (exclusive): " + tolerableErrorRate);
        }

        // Capacity is n = -m * (ln 2)^2 / ln p. For example, m = 1000 and p = 0.01 give 480.5 /
        // 4.605 = 104.
        this.capacity = (long) (-size * LN2_SQUARED / Math.log(tolerableErrorRate));
        // Hash count is k = ceil(m / n * ln 2). For m = 1000 and n = 104, 9.62 * 0.693 = 6.66, so
        // k is 7. A capacity of 0 divides to infinity, and size 0 gives NaN; both are rejected
        // below.
        this.hashCount = (int) (Math.ceil((double) size / capacity * LN2));

        // Each hash function uses its own prime, so the count must stay between 1 and the table
        // length.
        if ((hashCount < 1) || (hashCount >= PRIMES.length)) {
            throw new IllegalArgumentException("tolerableErrorRate: " + hashCount + ", size: " + size + ", additions: "
                    + capacity);
        }
    }

    // prime multipliers, one per hash function
    private static final int[] PRIMES = { 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79,
            83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173 };

    /**
     * Return the maximum capacity of this Bloom filter. The Bloom filter can
     * keep accepting values, but at some some point the error rate gets higher
     * than the allowed tolerable error rate.
     * 
     * The capacity is a rough indication of the number of distinct values which
     * can be added to this filter before a duplicate is returned (with a false
     * positive error).
     * 
     * @return the maximum capacity of this Bloom filter.
     */
    public long getCapacity() {
        return capacity;
    }

    /**
     * Clear all entries stored in this Bloom filter and return it to its
     * original, empty, state again.
     */
    public void clear() {
        // Only the bits are reset. Size, capacity and hash count stay as constructed.
        bits.clear();
    }

    /**
     * Add the given value to this Bloom filter. Does nothing if the value was
     * already added.
     * 
     * @param value
     *            the value to add to Bloom filter
     * @return true if the value was most certainly not added before, false if
     *         it probably was
     */
    public boolean add(long value) {
        int[] hashes = computeHashes(value);
        // Stays true only if every bit was already set. All bits are set either way, so adding the
        // same value twice returns false the second time.
        boolean found = true;
        for (int hash : hashes) {
            found &= bits.get(hash);
            bits.set(hash);

        }
        return !found;
    }

    /**
     * Check if the given value is contained in this Bloom filter.
     * 
     * @param value
     *            the value to check
     * @return true if the value was probably added, or false if it was most
     *         certainly not added to this filter
     */
    boolean contains(long value) {
        int[] hashes = computeHashes(value);
        for (int hash : hashes) {
            if (!bits.get(hash)) {
                // One unset bit is enough to prove the value was never added.
                return false;
            }
        }
        return true;
    }

    /**
     * This method computes the hash values for a specific Long value. It uses
     * the primes table to quickly multiply and only use XOR's and bit shifts to
     * compute a hash value for each prime.
     * 
     * @param value
     *            the value of the Long for which hashes must be computed
     * @return an integer array containing the hash values, all these values are
     *         in the range of the Bloom filter
     */
    private int[] computeHashes(long value) {
        int[] hashes = new int[hashCount];
        for (int i = 0; i < hashCount; i++) {
            // The long product wraps on overflow. XOR with the high word makes values that differ
            // only above bit 31 hash differently once cast to int.
            int h = (int) (((value * PRIMES[i]) ^ (value >>> 32)));
            // 1: spread the bits
            h ^= ((h >>> 20) ^ (h >>> 12));
            h ^= (h >>> 7) ^ (h >>> 4);
            // 2: set MSB to 0, since hashes will always be positive we need the
            // MSB with value 0
            h = h & 0x7FFFFFFF;
            // 3: restrict hash values to the size range
            hashes[i] = h % size;
        }
        return hashes;
    }
}
