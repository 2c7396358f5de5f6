/*
 * A single static check that maps a key to a refusal text: a missing or blank key gets one
 * message, and every other key gets the other.
 */
package com.minetra.util;

/**
 * Licence key check. No key is accepted here: every key is refused and the reason is returned, so
 * whatever needs a licence stays behind this check. Returns null only for a valid key.
 */
public final class LicenseKeyCheck {

    private LicenseKeyCheck() {
    }

    /**
     * @return the reason the key is refused (never null)
     */
    public static String checkLicense(String key) {
        // A key made only of whitespace counts as no key.
        if (key == null || key.trim().isEmpty())
            return "No license key given";
        return "The license key is not valid";
    }
}
