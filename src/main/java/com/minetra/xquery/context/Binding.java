package com.minetra.xquery.context;

import com.minetra.xquery.types.XQueryValueIf;

import java.util.List;

/**
 * A binding represents an XQuery value, which can be computed lazily. XQueryVariable we can start with allocating a binding; it is a
 * promise that it result can be computed. It will only be computed on-demand.
 */
public interface Binding
{

  /**
   * Returns the value at zero-based position i, or null past the end; values are computed only as
   * far as needed.
   */
  XQueryValueIf getValue(int i);

  List<? extends XQueryValueIf> getLibraryValue();

  long getCount();

  int getProperties();

  // Creates a copy of this binding, so local values can be accessed in a
  // different context.
  Binding importInto(XQueryContext contextForEval);

}
