package com.minetra.core.util;

import java.io.Serializable;

/**
 * Abstract class that implements equality and hashCode based on the ID returned by {@link #getId()}.
 * 
 * Classes extending the {@link AbstractObjectId} must implement the {@link #getId()} method. For
 * {@link AbstractObjectId} types, the content of their getId() method defines their ID.
 * 
 */
abstract public class AbstractObjectId implements Serializable
{
  public boolean equals(Object other)
  {
    if (other == this)
      return true;
    // Any subclass whose getId returns an equal value compares equal, regardless of the concrete
    // class.
    if (!(other instanceof AbstractObjectId)) {
      return false;
    }
    AbstractObjectId castOther = (AbstractObjectId) other;
    return getId().equals(castOther.getId());
  }

  public int hashCode()
  {
    // Agrees with equals. getId must not return null, or this and equals throw
    // NullPointerException.
    return getId().hashCode();
  }

  /**
   * Gets the ID of this {@link AbstractObjectId}. For {@link AbstractObjectId} types, equality (
   * {@link #equals(Object)} is identical to equality of ID.
   * 
   * @return ID
   */
  abstract public Object getId();
}
