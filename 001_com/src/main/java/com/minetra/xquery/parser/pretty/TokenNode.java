/*
 * A terminal parse node that wraps one XQToken and takes its type and text from that token.
 */
package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.XQToken;

class TokenNode extends ParseNode {
  TokenNode(XQToken token) {
    this.token = token;
  }

  @Override
  boolean isTerminal() {
    return true;
  }

  @Override
  public String toString() {
    return token.toString();
  }

  final XQToken token;

  @Override
  int getType() {
    return token.getType();
  }
}
