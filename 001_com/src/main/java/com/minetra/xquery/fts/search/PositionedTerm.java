package com.minetra.xquery.fts.search;

/**
 * Represents a term at a relative position in a sequence of terms. A position
 * of 0 is stored as 1.
 */
public class PositionedTerm extends TermBase {
  private final int position;
  private final String term;

  public PositionedTerm(final String term, final int position) {
    this.term = term;
    // Position 0 is stored as 1, so (t, 0) and (t, 1) are equal and hash alike.
    this.position = position == 0 ? 1 : position;
  }

  public String getTerm() {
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
    if (obj instanceof PositionedTerm) {
      final PositionedTerm other = (PositionedTerm) obj;
      return other.getTerm().equals(term) && other.getPosition() == position;
    }
    return false;
  }
}
