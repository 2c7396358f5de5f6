package com.minetra.kernel.authority;

import com.minetra.error.MinetraException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Login tickets: a password that lets a user of a database (or the superuser, with no database)
 * log in without the user's own password, issued by the server and accepted by any node that
 * shares its ticket paraphrase. A ticket is "LOGIN_TICKET=" followed by the user name, the database
 * name and the expiry time (0 for none), signed with an HMAC keyed by the paraphrase.
 */
public final class LoginTicket {

    private static final String PREFIX = "LOGIN_TICKET=";

    private LoginTicket() {
    }

    /**
     * A ticket that stays valid for expirationInterval milliseconds from now.
     */
    public static String generateTicket(String userName, String databaseName, long expirationInterval, String paraphrase) {
        return makeTicket(userName, databaseName, System.currentTimeMillis() + expirationInterval, paraphrase);
    }

    /**
     * A ticket that does not expire.
     */
    public static String createTicket(String userName, String databaseName, String paraphrase) {
        return makeTicket(userName, databaseName, 0L, paraphrase);
    }

    /**
     * Checks that the ticket was issued with this paraphrase for this user and database and has not
     * expired; throws MinetraException 307 otherwise.
     */
    public static void parseTicket(String ticket, String paraphrase, String userName, String databaseName) {
        if (ticket == null || !ticket.startsWith(PREFIX)) {
            throw new MinetraException(307);
        }
        String body = ticket.substring(PREFIX.length());
        int dot = body.indexOf('.');
        if (dot < 0) {
            throw new MinetraException(307);
        }
        String payload = body.substring(0, dot);
        byte[] signature;
        String[] fields;
        try {
            signature = Base64.getUrlDecoder().decode(body.substring(dot + 1));
            fields = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8).split("\u0000", -1);
        } catch (IllegalArgumentException e) {
            throw new MinetraException(307);
        }
        if (!MessageDigest.isEqual(signature, sign(payload, paraphrase)) || fields.length != 3) {
            throw new MinetraException(307);
        }
        long expires;
        try {
            expires = Long.parseLong(fields[2]);
        } catch (NumberFormatException e) {
            throw new MinetraException(307);
        }
        if (!fields[0].equals(userName) || !fields[1].equals(databaseName == null ? "" : databaseName)
                || (expires != 0L && System.currentTimeMillis() > expires)) {
            throw new MinetraException(307);
        }
    }

    private static String makeTicket(String userName, String databaseName, long expires, String paraphrase) {
        String fields = userName + "\u0000" + (databaseName == null ? "" : databaseName) + "\u0000" + expires;
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
        return PREFIX + payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(payload, paraphrase));
    }

    private static byte[] sign(String payload, String paraphrase) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(paraphrase.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new MinetraException(2, e, "Error while signing a login ticket");
        }
    }
}
