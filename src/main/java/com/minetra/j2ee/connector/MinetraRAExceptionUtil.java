package com.minetra.j2ee.connector;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class MinetraRAExceptionUtil {
	/**
	 * Built directly, not through ResourceBundle.getBundle, so there is no locale lookup and one
	 * shared instance is used.
	 */
	protected final static ResourceBundle messageBundle = new MinetraRAExceptionResources();

	public static final int NO_MESSAGE_AVAILABLE = 0;
	
	/* non-supported methods */
	public static final int NON_SUPP_CREATEINTERACTION = 1;
	/**
	 * The ids are not contiguous. Any unused number, such as 2, has no entry and falls back to the
	 * key 0 message.
	 */
	public static final int NON_SUPP_GETRESULTSETINFO = 5;
	public static final int NON_SUPP_GETXARESOURCE = 14;
	public static final int NON_SUPP_GETRECORDFACTORY = 15;
	public static final int NON_SUPP_NULLCONNECTIONMANAGER = 16;
	
	/* warnings */

	public static final int CONNECTION_CLOSED = 17;

	/**
	 * Suppress default constructor for noninstantiability
	 */
	private MinetraRAExceptionUtil() {
	}

	/**
	 * Gets the named message from the message bundle.
	 *
	 * @param key	The resource bundle key to use for lookup.
	 *
	 * @return	The named resource string.
	 */
	protected static String getBundleString( String key ) {
		return messageBundle.getString( key );
	}

	/**
	 * Get the message corresponding to a message number.
	 * 
	 * @param id A message identifier.
	 * 
	 * @return  A message string. If no message exists for the id, the
	 * fall-back message is returned.
	 */

	public static String lookupMessage(int id) {
		String messageIdentifier;
		try {
            // ListResourceBundle throws MissingResourceException for an unknown key. The fallback
            // lookup below throws the same if the key 0 entry is ever removed.
            messageIdentifier = getBundleString(String.valueOf(id));
        }
        catch ( MissingResourceException mre ) {
            // fall back to the generic message
            messageIdentifier = getBundleString(String.valueOf(NO_MESSAGE_AVAILABLE));
        }
        return messageIdentifier;
	}
}
