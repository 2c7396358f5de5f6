/*
 * Looks up a message pattern by key in a fixed resource bundle and fills in the parameters with
 * MessageFormat. An empty pattern falls back to the key itself.
 */
package com.minetra.xDB_10_3_0;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class Messages {

  private Messages() {
  }

  private static String getString(String key) {
    return bundle.getString(key);
  }

  public static String formatMessage(String key, Object... params) {
    String msg = getString(key);
    if (null == msg || msg.length() == 0) {
      return key;
    }

    return MessageFormat.format(msg, params);
  }  

  private static ResourceBundle bundle = ResourceBundle.getBundle(
      "com.minetra.lucene.util.pluginmessage");

}
