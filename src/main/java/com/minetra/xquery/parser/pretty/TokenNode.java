/*
 * Leaf parse-tree node holding one XQToken, whose type is the token type that the formatter's
 * handlers compare against. writeTo prints the token's raw text between tags named after its type
 * name.
 */
package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.XQToken;

import java.io.PrintStream;

/**
 * Parse tree node that wraps a single XQToken.
 */
class TokenNode extends ParseNode
{
  final XQToken token;

  TokenNode(XQToken token)
  {
    this.token = token;
  }

  @Override
  boolean isToken()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return token.toString();
  }

  @Override
  int getType()
  {
    return token.getType();
  }

  @Override
  void writeTo(PrintStream out, int indent)
  {
    writeIndent(out, indent);
    out.println("<" + token.getTypeName() + ">" + token.getRawText() + "</" + token.getTypeName() + ">");
  }
}
