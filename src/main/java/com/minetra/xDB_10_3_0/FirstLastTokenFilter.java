/*
 * Marks each token with a one-byte payload that tells whether it is the first and/or the last
 * token of its stream. Tokens are pulled from a PositionLookaheadFilter, which answers the
 * first/last questions for the token it just produced. The flags are written into the payload
 * attribute, which Lucene's TokenFilter shares with that input. Term text and positions are not
 * touched here.
 */
package com.minetra.xDB_10_3_0;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

import com.minetra.core.index.fts.PositionLookaheadFilter;

/**
 * TokenFilter to add a PayloadAttribute
 *
 */
public final class FirstLastTokenFilter extends TokenFilter {
  /*---------------------------------------------------------------------*\
                         private variables
  \*---------------------------------------------------------------------*/
  private final PayloadAttribute payloadAttribute;
  /**
   * Same object as the TokenFilter input, kept with its own type so its first/last queries can be
   * called.
   */
  private final PositionLookaheadFilter ftsInput;

  /*---------------------------------------------------------------------*\
                           constructors
  \*---------------------------------------------------------------------*/

  /**
   * Constructs a FirstLastToken filter.
   */
  public FirstLastTokenFilter(final PositionLookaheadFilter input) {
    super(input);
    this.ftsInput = input;
    payloadAttribute = addAttribute(PayloadAttribute.class);
  }

  /*---------------------------------------------------------------------*\
                           public methods
  \*---------------------------------------------------------------------*/
  /**
   * Increment tokens. Sets the payload bits.
   */
  @Override
  public boolean incrementToken() throws IOException {
    // Delegates to the input; when the input reports no more tokens, no payload is set and the
    // stream ends.
    if (ftsInput.incrementToken()) {
      setPayloadFlags(ftsInput.isFirstToken(), ftsInput.isLastToken());
      return true;
    }
    return false;
  }

  

  /*---------------------------------------------------------------------*\
                         private methods
  \*---------------------------------------------------------------------*/
  /**
   * Set the firstToken and lastToken payload flags.
   */
  private void setPayloadFlags(boolean firstToken, boolean lastToken) {
    // Bit 1 flags the first token and bit 2 the last. A stream with a single token gets 3, and a
    // middle token gets 0. A fresh array and BytesRef are made for every token.
    byte[] b = new byte[1];
    if (firstToken)
      b[0] |= 1;
    if (lastToken)
      b[0] |= 2;
    BytesRef newPayload = new BytesRef(b);
    payloadAttribute.setPayload(newPayload);
  }
  /**
   * Equality and hash combine the superclass result with the payload attribute and the wrapped
   * input, so two filters match only if those match too.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((payloadAttribute == null) ? 0 : payloadAttribute.hashCode());
    result = prime * result + ((ftsInput == null) ? 0 : ftsInput.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (!(obj instanceof FirstLastTokenFilter))
      return false;
    FirstLastTokenFilter other = (FirstLastTokenFilter) obj;
    if (payloadAttribute == null) {
      if (other.payloadAttribute != null)
        return false;
    } else if (!payloadAttribute.equals(other.payloadAttribute))
      return false;
    if (ftsInput == null) {
      if (other.ftsInput != null)
        return false;
    } else if (!ftsInput.equals(other.ftsInput))
      return false;
    return true;
  }
}
