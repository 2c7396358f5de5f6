package com.minetra.kernel;

/**
 * Signals that a value being read has been deleted.
 */
final class ValueDeletedException extends RuntimeException {}
