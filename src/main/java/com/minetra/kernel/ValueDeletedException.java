package com.minetra.kernel;

/**
 * Signals that a value has been deleted.
 */
public final class ValueDeletedException extends RuntimeException {

}
