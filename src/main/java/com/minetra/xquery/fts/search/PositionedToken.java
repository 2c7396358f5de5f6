/*
 * A value type keyed on term text and position, usable as a key in hash maps and sets. equals and
 * hashCode both use the stored, already adjusted position, and both require a non-null term.
 */
package com.minetra.xquery.fts.search;

/**
 * Represents a term at a relative position in a sequence of terms. A position
 * of 0 is stored as 1.
 */
public class PositionedToken extends SearchToken {
  private final int position;
  private final String term;

  public PositionedToken(final String term, final int position) {
    this.term = term;
    // Position 0 is stored as 1, so (t, 0) and (t, 1) are equal and hash alike.
    this.position = position == 0 ? 1 : position;
  }

  public String getTermText() {
    return term;
  }

  public int getPosition() {
    return position;
  }

  @Override
  public int hashCode() {
    // Equal term and stored position give equal hashes, as equals() requires.
    return term.hashCode() + position;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof PositionedToken) {
      final PositionedToken other = (PositionedToken) obj;
      // Only another PositionedToken can be equal. Comparing (t, 0) with (t, 1) gives true,
      // because both store position 1.
      return other.getTermText().equals(term) && other.getPosition() == position;
    }
    return false;
  }
}
