package com.minetra.xDB_10_5_11;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Contains utility functions to get messages in the current locale.
 */
public final class MessageLocalizer
{
  private MessageLocalizer()
  {
    // EMPTY
  }

  /**
   * Retrieves the localized version of a message by key in the current locale. The <code>params
   * </code> may be used to fill parameters in the message string. Note that the object toString
   * method will be used in order to serialize the parameters to string. Null parameters are being
   * converted to the String "null". The <code>format</code> method of java.text.MessageFormat is
   * used to fill parameters in the message string.
   *
   * @param messageKey The key for the message.
   * @param params The message parameters.
   * @return The localized message as a String, or <code>messageKey</code> if the message is
   *           empty.
   */
  public static String localize(final String messageKey, final Object... params)
  {
    final String msg = getString(messageKey);
    // An empty bundle entry falls back to the key itself. A key missing from the bundle makes
    // ResourceBundle.getString throw MissingResourceException rather than return null.
    return (msg == null) || (msg.length() == 0) ? messageKey : MessageFormat.format(msg, params);
  }

  /**
   * Retrieves a message from the message bundle. Parameters are not supported.
   *
   * @param key The key for the String.
   * @return The String found in the bundle for the key.
   */
  private static String getString(final String key)
  {
    return bundle.getString(key);
  }

  /**
   * The bundle is loaded once, at class initialisation, for the default locale. If it cannot be
   * found, the class fails to initialise.
   */
  private static ResourceBundle bundle = ResourceBundle
          .getBundle("com.minetra.lucene.util.pluginmessage");
}
