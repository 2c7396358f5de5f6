package com.minetra.error;

/**
 * Exception thrown when an IO exception occurs during analysis.
 */
public class MinetraAnalyzerIOException extends MinetraException {
    /**
     * Fixed serialVersionUID; change it only when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 2951252034973248190L;

    /**
     * Create an exception with a default message.
     */
    public MinetraAnalyzerIOException() {
        // All three constructors report code 2006. Only this one supplies its own message text.
        super(2006, "Analyzer IO Exception");
    }

    /**
     * Create an exception.
     * @param add Additional strings that will be included in the error message.
     */
    public MinetraAnalyzerIOException(String... add) {
        super(2006, add);

    }

    /**
     * Create an exception.
     * @param wrappedException Another exception that caused this exception.
     * @param add Additional strings that will be included in the error message.
     */
    public MinetraAnalyzerIOException(Throwable wrappedException, String... add) {
        super(2006, wrappedException, add);

    }

}
