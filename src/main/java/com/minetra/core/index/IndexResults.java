package com.minetra.core.index;

/**
 * The oids found for one key of a concurrent index, each with its indexed text length (the same
 * iteration as {@link OidWithLengthIterator}).
 */
public interface IndexResults extends OidWithLengthIterator {
}
