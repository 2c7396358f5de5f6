/*
 * Thesaurus term that pairs a string value with a weight; the one-argument constructor uses a
 * weight of 1. Equality and the hash code depend only on the value.
 */
package com.minetra.xDB_10_5_11;

import com.minetra.query.interfaces.MinetraThesaurusHandlerIf;

public class ThesaurusTermImpl implements MinetraThesaurusHandlerIf.ThesaurusTerm
{
  private final String value;

  private final float weight;
  
  public ThesaurusTermImpl (String value)
  {
    this(value, 1f);
  }

  public ThesaurusTermImpl (String value, float weight)
  {
    this.value = value;
    this.weight = weight;
  }
  
  @Override
  public String getValue()
  {
    return value;
  }

  @Override
  public float getWeight()
  {
    return weight;
  }
  
  /**
   * Compares against any ThesaurusTerm implementation through getValue, so two terms with the same
   * value but different weights are equal, and two null values also match.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof MinetraThesaurusHandlerIf.ThesaurusTerm))
    {
      return false;
    }
    if (value == null)
    {
      return ((MinetraThesaurusHandlerIf.ThesaurusTerm)o).getValue() == null;
    }
    return value.equals (((MinetraThesaurusHandlerIf.ThesaurusTerm)o).getValue());
  }
  
  @Override
  public int hashCode()
  {
    return value == null ? 0 : value.hashCode();
  }
  
  @Override
  public String toString()
  {
    return String.format("'%s':%f", value, weight);
  }
}
