/*
 * Holds the settings of one subpath of an external index: an int value type, a float score boost
 * that starts at 1.0, and a set of options. Instances are made empty, from a subpath entry of a
 * configuration document, or as a copy of another MinetraSubPathIf. Type and boost can still be
 * set afterwards, while options are only filled in by a constructor.
 */
package com.minetra.core.index.external;

import com.minetra.core.index.ValueIndex;
import com.minetra.core.index.external.schema.SubPathConfigType;
import com.minetra.index.interfaces.MinetraSubPathIf;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Restricted implementation class for MinetraSubPathIf, using getters and setters.
 *
 */
public class MinetraSubPath implements MinetraSubPathIf
{
  private static final long                              serialVersionUID = -7407302218635529555L;

  private final Set<SubPathOptions>                      options;

  private float                                          boost            = 1.0f;

  private int                                            type;

  public MinetraSubPath()
  {
    // The options set starts empty and this class has no setter for it; unlike the other
    // constructors it is a plain EnumSet, not an unmodifiable wrapper.
    this.options = EnumSet.noneOf(SubPathOptions.class);
  }

  public MinetraSubPath(SubPathConfigType spt)
  {
    this.boost = spt.getBoostValue();
    this.type = spt.getType();

    final Set<SubPathOptions> optionsPre = EnumSet.noneOf(SubPathOptions.class);
    for (final String opt : spt.getSubPathOption())
    {
      // Enum valueOf throws IllegalArgumentException for any string that is not exactly a
      // SubPathOptions constant name, so one bad entry fails the whole construction.
      optionsPre.add(SubPathOptions.valueOf(opt));
    }
    this.options = Collections.unmodifiableSet(optionsPre);
  }

  public MinetraSubPath(MinetraSubPathIf sp)
  {
    this.boost = sp.getScoreBoost();
    this.type = sp.getType();

    final Set<SubPathOptions> optionsPre = EnumSet.noneOf(SubPathOptions.class);
    // Copying into a fresh EnumSet keeps later changes to the source's option set from reaching
    // this instance.
    optionsPre.addAll(sp.getOptions());
    this.options = Collections.unmodifiableSet(optionsPre);
  }

  @Override
  public float getScoreBoost()
  {
    return this.boost;
  }

  @Override
  public Set<SubPathOptions> getOptions()
  {
    return this.options;
  }

  @Override
  public int getType()
  {
    return this.type;
  }

  @Override
  public void setScoreBoost(float boostFactor)
  {
    this.boost = boostFactor;
  }

  @Override
  public void setType(int type)
  {
    this.type = type;
  }

  @Override
  public int hashCode()
  {
    int hash = 17;
    hash = 31 * hash + this.type;
    // floatToIntBits agrees with the Float.compare test in equals: both treat NaN as equal to NaN
    // and tell 0.0f apart from -0.0f, so equal objects get equal hashes.
    hash = 31 * hash + Float.floatToIntBits(this.boost);
    hash = 31 * hash + this.options.hashCode();
    return hash;
  }

  @Override
  public boolean equals(Object o)
  {
    // Accepts any MinetraSubPathIf and compares through getters, so other implementations with equal
    // type, boost and options compare equal.
    if (!(o instanceof MinetraSubPathIf))
    {
      return false;
    }
    final MinetraSubPathIf sb = (MinetraSubPathIf) o;
    if (sb.getType() != this.type)
    {
      return false;
    }
    if (Float.compare(sb.getScoreBoost(), this.boost) != 0)
    {
      return false;
    }
    return this.options.equals(sb.getOptions());
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("[");
    sb.append("type=" + ValueIndex.typeToString(getType()));
    if (options != null && !options.isEmpty())
    {
      sb.append(", options=" + options);
    }
    sb.append(", boost=");
    sb.append(this.boost);
    sb.append("]");
    return sb.toString();
  }
}
