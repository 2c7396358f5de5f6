package com.minetra.core.util;

/**
 * {@link LongObjectId} extends
 * {@link AbstractObjectId} with a long value as identifier.
 * 
 */
public class LongObjectId extends AbstractObjectId
{
  private final Long ID;

  /**
   * Create a {@link LongObjectId} wrapping a given long as ID.
   * 
   * @param id
   *          ID
   */
  public LongObjectId(long id)
  {
    // Boxed once here, so equals and hashCode work on Long values, not on the primitive.
    ID = Long.valueOf(id);
  }

  /**
   * Gets the long wrapped by this {@link LongObjectId} as a {@link Long}.
   * 
   * @return ID
   */
  public Object getId()
  {
    return ID;
  }
}
