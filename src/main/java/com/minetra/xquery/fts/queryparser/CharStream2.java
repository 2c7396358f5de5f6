/*
 * Supplies characters to TokenManager one at a time, with backup, token boundaries, positions and
 * the current token's text.
 */
package com.minetra.xquery.fts.queryparser;

import java.io.IOException;

public interface CharStream2 {
    char readChar() throws IOException;

    int getEndColumn();

    int getEndLine();

    int getBeginColumn();

    int getBeginLine();

    void backup(int amount);

    char BeginToken() throws IOException;

    String GetImage();

    char[] GetSuffix(int len);

    void Done();

    int getColumn();

    int getLine();
}
