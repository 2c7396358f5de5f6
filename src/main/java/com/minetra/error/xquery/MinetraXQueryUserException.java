package com.minetra.error.xquery;

import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * User error.
 */
public class MinetraXQueryUserException extends MinetraXQueryErrorException {
  private final QName qname;
  private final List<MinetraXQueryValueIf> values;

  public MinetraXQueryUserException(XQueryStackTraceElement info, String code, String message, QName qname, List<MinetraXQueryValueIf> values) {
    super(3906, info, code, message);
    this.qname = qname;
    // The list is wrapped, not copied, so later changes by the caller to the passed list still
    // show through getValues. A null list makes Collections.unmodifiableList throw
    // NullPointerException.
    this.values = Collections.unmodifiableList(values);
  }

  /**
   * Return qname from error expression
   * @return the qname from error expression
   */
  public QName getQName () {
    return qname;
  }

  /**
   * Return list of values from error expression
   * @return the list of values from error expression
   */
  public List<MinetraXQueryValueIf> getValues () {
    // Read-only view; calls that modify it throw UnsupportedOperationException.
    return values;
  }

  /**
   * Return original message from error expression
   * @return the original message 
   */
  public String getOriginalMessage() {
    return super.getSimpleMessage();
  }

}
