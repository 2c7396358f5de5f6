/*
 * Supplies SHA-1 hashing with a 10-byte salt and a default SecureRandom to AbstractSHAProvider. It
 * is always enabled and needs no configuration. The digest and generator are created once per
 * instance and shared by all calls, and AbstractSHAProvider locks around each use.
 */
package com.minetra.kernel.authority;

import com.minetra.error.MinetraException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

final class SHA1Provider extends AbstractSHAProvider {

    /**
     * Equals the length of a stored value: 10 salt bytes + 20 SHA-1 bytes = 30 bytes, which Base64
     * writes as 30 / 3 * 4 = 40 characters.
     */
    static final int ENCRYPTED_LENGTH = 40;
	private static final int SALT_LENGTH = 10;

	private final SecureRandom random;
    private final MessageDigest messageDigest;
    private final int digestLength;

    SHA1Provider() {
        try {
	        messageDigest = MessageDigest.getInstance("SHA-1");
	        random = new SecureRandom();
	        digestLength = messageDigest.getDigestLength();
        } catch (final NoSuchAlgorithmException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR,e,"Error while creating digest");
        }
    }

    @Override
    protected MessageDigest getMessageDigest() {
        return messageDigest;
    }

    @Override
    protected int getDigestLength() {
        return digestLength;
    }

    @Override
    protected int getSaltLength() {
        return SALT_LENGTH;
    }

    @Override
    protected SecureRandom getRandom() {
        return random;
    }

    @Override
    boolean isEnabled() {
        return true;
    }

}
