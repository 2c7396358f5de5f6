/*
 * Hashes passwords with a random salt and verifies them, leaving the digest algorithm, salt length
 * and random source to subclasses. encryptPassword stores the Base64 of the salt followed by the
 * digest of salt then password. checkPassword decodes that layout, rehashes the given password
 * with the stored salt and compares the result with the stored digest. The subclass's
 * MessageDigest and SecureRandom are shared objects, so each use is wrapped in a synchronized
 * block on that object.
 */
package com.minetra.kernel.authority;

import com.minetra.error.MinetraException;
import com.minetra.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

public abstract class AbstractSHAProvider {

    protected abstract MessageDigest getMessageDigest();
    protected abstract int getDigestLength();
	protected abstract int getSaltLength();
	protected abstract SecureRandom getRandom();
	abstract boolean isEnabled();

	/**
	 * The result length is fixed by the subclass: a 10-byte salt and a 20-byte digest give 30
	 * decoded bytes, which become 40 Base64 characters. Any failure, including a null password, is
	 * rethrown as an internal-error MinetraException.
	 */
	String encryptPassword(final String password) {
		try {
			final int digestLength = getDigestLength();

            final int saltLength = getSaltLength();
	        final SecureRandom random = getRandom();
            final MessageDigest messageDigest = getMessageDigest();
            final byte[] salt = new byte[saltLength];
	        // The lock stops concurrent callers from drawing from the shared generator at the same
	        // moment.
	        synchronized (random) {
	            random.nextBytes(salt);
	        }
	        final byte[] passwordbytes = password.getBytes("UTF-8");
	        final byte[] decoded = new byte[saltLength+digestLength];

	        // stored value is the salt followed by the digest of salt and password
	        System.arraycopy(salt,0,decoded,0,saltLength);
	        // reset clears any partial state left in the shared digest. The digest is written
	        // straight into decoded after the salt, so decoded holds exactly the salt and then the
	        // digest.
	        synchronized (messageDigest) {
	            messageDigest.reset();
	            messageDigest.update(salt);
	            messageDigest.update(passwordbytes);
	            messageDigest.digest(decoded, saltLength, digestLength);
	        }
	        final byte[] encryptedbytes = Base64.encode(decoded);
	        return new String(encryptedbytes,"UTF-8");
	    } catch (final Exception e) {
	        throw new MinetraException(MinetraException.INTERNAL_ERROR,e,"Error while encrypting password");
	    }
	}

	/**
	 * Expects encrypted in the layout encryptPassword writes. A null value, or one that decodes to
	 * fewer than salt plus digest bytes, fails in the array access and surfaces as a
	 * MinetraException rather than false.
	 */
	boolean checkPassword(final String password, final String encrypted) {
		try {
			final int digestLength = getDigestLength();
            final int saltLength = getSaltLength();
            final MessageDigest messageDigest = getMessageDigest();
            final byte[] passwordbytes = password.getBytes("UTF-8");
	        final byte[] encryptedbytes = encrypted.getBytes("UTF-8");
	        final byte[] decoded = Base64.decode(encryptedbytes);
	        final byte[] digest = new byte[digestLength];

	        synchronized (messageDigest) {
	            messageDigest.reset();
	            // Only the leading saltLength bytes are the salt; the bytes after them hold the
	            // stored digest.
	            messageDigest.update(decoded, 0, saltLength);
	            messageDigest.update(passwordbytes);
	            messageDigest.digest(digest, 0, digestLength);
	        }

	        // Compares byte by byte with the stored digest that follows the salt, and returns
	        // false at the first difference.
	        for (int i = 0; i < digestLength; ++i) {
	            if (digest[i] != decoded[saltLength+i]) {
	                return false;
	            }
	        }
	        return true;
	    } catch (final Exception e) {
	        throw new MinetraException(MinetraException.INTERNAL_ERROR,e,"Error while checking password");
	    }
	}

}
