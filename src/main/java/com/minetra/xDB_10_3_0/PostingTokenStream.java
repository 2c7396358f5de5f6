package com.minetra.xDB_10_3_0;

import com.minetra.index.interfaces.MinetraIndexWithPathsAnalyzer;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 *  Token stream that produces its terms directly from an iterator of
 *  node keys or text tokens. Text tokens carry their own position; any
 *  other key is emitted with a position increment of 1.
 *
 */
public final class PostingTokenStream extends TokenStream {

  private final Iterator<?> postings;
  /**
   * Starts at 0 and is moved only by text tokens. Other keys neither use it nor change it.
   */
  private int lastPosition;
  /**
   * True until the first token has been emitted.
   */
  private boolean firstToken = true;
  private final CharTermAttribute termAttribute;
  private final PositionIncrementAttribute positionIncrementAttribute;

  /**
   * Construct the PostingTokenStream
   *
   * @param keys Iterator of keys in the reader
   */
  public PostingTokenStream(final Iterator<?> keys) {
    this.postings = keys;
    termAttribute = addAttribute(CharTermAttribute.class);
    positionIncrementAttribute = addAttribute(PositionIncrementAttribute.class);
  }

  /**
   * Advances to the next posting.
   */
  @Override
  public boolean incrementToken() throws IOException {
    // Resets the term buffer. append below would otherwise add onto the previous term.
    clearAttributes();
    if (postings.hasNext()) {
      final Object posting = postings.next();
      final String value;
      final int gap;
      if (posting instanceof MinetraIndexWithPathsAnalyzer.TextToken) {
        final MinetraIndexWithPathsAnalyzer.TextToken textToken = (MinetraIndexWithPathsAnalyzer.TextToken) posting;
        value = textToken.getToken();
        final int curPosition = textToken.getActualPosition();
        // Text tokens at positions 3 then 7 give increments of 3 and 4. A text token at
        // position 0 that is the first token of the stream gets an increment of 1.
        gap = (firstToken && curPosition == lastPosition) ? 1 : curPosition - lastPosition;
        lastPosition = curPosition;
      } else {
        // Non-text keys go through String.valueOf, so a null key becomes the term "null".
        value = String.valueOf(posting);
        gap = 1;
      }
      termAttribute.append(value);
      positionIncrementAttribute.setPositionIncrement(gap);
      firstToken = false;
      return true;
    }
    return false;
  }
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((postings == null) ? 0 : postings.hashCode());
    result = prime * result + lastPosition;
    result = prime * result + ((positionIncrementAttribute == null) ? 0 : positionIncrementAttribute.hashCode());
    result = prime * result + ((termAttribute == null) ? 0 : termAttribute.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (!(obj instanceof PostingTokenStream))
      return false;
    PostingTokenStream other = (PostingTokenStream) obj;
    if (postings == null) {
      if (other.postings != null)
        return false;
    } else if (!postings.equals(other.postings))
      return false;
    if (lastPosition != other.lastPosition)
      return false;
    if (positionIncrementAttribute == null) {
      if (other.positionIncrementAttribute != null)
        return false;
    } else if (!positionIncrementAttribute.equals(other.positionIncrementAttribute))
      return false;
    if (termAttribute == null) {
      if (other.termAttribute != null)
        return false;
    } else if (!termAttribute.equals(other.termAttribute))
      return false;
    return true;
  }
}
