/*
 * Checks SHA1Provider's stored form on three cases. A stored value accepts only its own password.
 * Equal passwords give different stored values. A malformed stored value makes the check throw.
 * JUnit creates a new test instance per method, so each test has its own provider.
 */
package com.minetra.kernel.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.MinetraException;

import org.junit.jupiter.api.Test;

/**
 * Stored user passwords: a random salt followed by the SHA-1 digest of salt and password, Base64
 * encoded; a login is let in only when the digest of the stored salt and the tried password
 * matches.
 */
class SHA1ProviderTest {

    private final SHA1Provider provider = new SHA1Provider();

    @Test
    void storedPasswordAcceptsOnlyThePasswordItWasMadeFrom() {
        // The non-ASCII ä makes the digest depend on how characters become bytes, which the check
        // must do the same way.
        String stored = provider.encryptPassword("s3cret-Pässword");

        // 10 salt bytes and 20 digest bytes make 40 Base64 characters, the length by which
        // the password check recognises this encoding.
        assertEquals(SHA1Provider.ENCRYPTED_LENGTH, stored.length());
        assertTrue(provider.checkPassword("s3cret-Pässword", stored));
        assertFalse(provider.checkPassword("s3cret-Password", stored));
        // An empty candidate is simply a wrong password and yields false, not an exception.
        assertFalse(provider.checkPassword("", stored));
    }

    @Test
    void eachEncryptionTakesAFreshSalt() {
        String first = provider.encryptPassword("same");
        String second = provider.encryptPassword("same");

        // The same password with a fresh salt gives a different stored string, yet both still
        // check.
        assertNotEquals(first, second);
        assertTrue(provider.checkPassword("same", first));
        assertTrue(provider.checkPassword("same", second));
    }

    @Test
    void aStoredValueThatIsNotBase64IsAnError() {
        // Spaces and ! lie outside the Base64 alphabet, so decoding fails; this surfaces as
        // MinetraException, not as false.
        assertThrows(MinetraException.class,
                () -> provider.checkPassword("x", "not base64 at all!!!!!!!!!!!!!!!!!!!!!!!"));
    }
}
