package com.minetra.constants;

/**
 * Defines default values.
 * This class cannot be instantiated.
 */
public final class DefaultValues {
    /** The subdirectory contains the transaction logs. */
    public static final String LOGDIR = "log";
    /** The default size of database pages. */
    public static final int PAGE_SIZE = 4096;
    /** The default number of database pages cached in main memory. */
    public static final int NUMBER_OF_CACHE_PAGES = 1024;

    /**
     * Private constructor, so this class only holds constants and can never be instantiated.
     */
    private DefaultValues() {
    }
}
