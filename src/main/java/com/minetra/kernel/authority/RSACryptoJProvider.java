/*
 * Supplies SHA-256 hashing with a 10-byte salt from a FIPS-oriented security provider to
 * AbstractSHAProvider, but only when the MINETRA_FIPS_ENABLED property is true. The constructor
 * either builds the digest and random generator from that provider or leaves all three fields
 * unset. isEnabled reports which of these happened by checking the digest. Every getter calls
 * checkEnabled first, so hashing through a disabled instance throws instead of working on null.
 */
package com.minetra.kernel.authority;

import com.minetra.constants.MinetraProperties;
import com.minetra.core.Loggers;
import com.minetra.error.MinetraException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.slf4j.Logger;

final class RSACryptoJProvider extends AbstractSHAProvider {

    private static final Logger LOGGER = Loggers.getCoreLogger();
    private static final int SALT_LENGTH = 10;
    /**
     * Equals the length of a value encryptPassword produces here: 10 salt bytes + 32 SHA-256 bytes
     * = 42 bytes, which Base64 writes as 42 / 3 * 4 = 56 characters.
     */
    static final int ENCRYPTED_LENGTH = 56;

    private final MessageDigest messageDigest;
    private final int digestLength;
    private final SecureRandom random;

    RSACryptoJProvider() {
        try {
            if (isFIPSEnabled()) {
	            messageDigest = MessageDigest.getInstance("SHA-256", "JsafeJCE");
                digestLength = messageDigest.getDigestLength();

                random = SecureRandom.getInstance("ECDRBG", "JsafeJCE");
            }
            else {
                messageDigest = null;
                // -1 marks the disabled state and is never returned, because getDigestLength
                // checks enablement first.
                digestLength = -1;
                random = null;
            }
        } catch (final GeneralSecurityException e) {
            // A missing provider or algorithm makes construction fail outright instead of
            // producing a disabled instance.
            throw new MinetraException(MinetraException.INTERNAL_ERROR,e,"Error while setting up the RSA BSAFE toolkit");
        }
    }

    private static boolean isFIPSEnabled() {
        final String property = "MINETRA_FIPS_ENABLED";
        final String value = MinetraProperties.getOptional(property);
        try {
            // An unset or blank value means disabled. Otherwise Boolean.parseBoolean counts only
            // "true", in any letter case, as true, so "yes" or "1" also mean disabled.
            if (value == null || "".equals(value.trim())) {
                // the default value is false
                return false;
            }
            else {
                return Boolean.parseBoolean(value);
            }
        }
        catch (final NumberFormatException e) {
            LOGGER.error("Incorrect value for {}: expected a boolean, falling back to false", property);
            return false;
        }
    }

    @Override
    protected MessageDigest getMessageDigest() {
        checkEnabled();
        return messageDigest;
    }

    @Override
    protected int getDigestLength() {
        checkEnabled();
        return digestLength;
    }

    @Override
    protected int getSaltLength() {
        checkEnabled();
        return SALT_LENGTH;
    }

    @Override
    protected SecureRandom getRandom() {
        checkEnabled();
        return random;
    }

    @Override
    boolean isEnabled() {
        if (messageDigest != null) {
            return true;
        }
        return false;
    }

    private void checkEnabled() {
        if (!isEnabled()) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "RSA BSAFE toolkit not enabled");
        }
    }

}
