/*
 * Hashes new passwords with the RSA provider when it is enabled, otherwise with SHA-1. A stored
 * hash is checked with the scheme chosen from its length alone.
 */
package com.minetra.kernel.authority;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Util class to encrypt and check passwords
 *
 * @minetra.level internal
 */
public final class PasswordUtil {

    private static final AbstractSHAProvider SHA1_PROVIDER = new SHA1Provider();

    private static final AbstractSHAProvider RSA_CRYPTOJ_PROVIDER = new RSACryptoJProvider();

    private PasswordUtil() {
    }

    public static String encrypt(final String password) {
        final AbstractSHAProvider provider
                = RSA_CRYPTOJ_PROVIDER.isEnabled()
                  ? RSA_CRYPTOJ_PROVIDER
                  : SHA1_PROVIDER;
        return provider.encryptPassword(password);
    }

    public static boolean check(final String password, final String encrypted) {
        final int length = encrypted.length();
        // 13 characters is the length of traditional Unix crypt output, whose first two characters
        // are the salt that checkWithCrypt reuses.
        if (length == 13) {
            return checkWithCrypt(password, encrypted);
        }
        else if (length == SHA1Provider.ENCRYPTED_LENGTH) {         //SHA1Provider
            return SHA1_PROVIDER.checkPassword(password, encrypted);
        }
        else if (length == RSACryptoJProvider.ENCRYPTED_LENGTH) {   //RSACryptoJProvider
            return RSA_CRYPTOJ_PROVIDER.checkPassword(password, encrypted);
        }
        // Any other length fails quietly, without an exception.
        return false;
    }

    private static boolean checkWithCrypt(final String password, final String encrypted) {
        final String salt = encrypted.substring(0, 2);
        // The password is hashed again with the stored salt, and the full strings are compared.
        return encrypted.equals(UnixCrypt.crypt(password, salt));
    }

}
