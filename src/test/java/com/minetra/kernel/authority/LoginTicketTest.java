/*
 * Round-trips login tickets through createTicket, generateTicket and parseTicket with one fixed
 * paraphrase. parseTicket returns normally when the ticket matches the user, database and
 * paraphrase it is asked for, and throws otherwise. generateTicket takes a lifetime in
 * milliseconds, so a negative one yields a ticket that has already expired.
 */
package com.minetra.kernel.authority;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.MinetraException;

import org.junit.jupiter.api.Test;

/**
 * A login ticket lets in only the user and database it was issued for, on a node with the same
 * ticket paraphrase, until it expires; anything else fails with the login ticket error (307).
 */
class LoginTicketTest {

    /**
     * One constant serves both issuing and checking, so the tests do not depend on any node's
     * configuration.
     */
    private static final String PARAPHRASE = "ZmFrZS1lbmNyeXB0ZWQtc3VwZXJ1c2VyLXBhc3N3b3Jk";

    @Test
    void ticketLetsInTheUserAndDatabaseItWasIssuedFor() {
        String ticket = LoginTicket.createTicket("alice", "db1", PARAPHRASE);

        assertTrue(ticket.startsWith("LOGIN_TICKET="));
        LoginTicket.parseTicket(ticket, PARAPHRASE, "alice", "db1");

        // A null database issues a ticket for the user alone, here valid for 60000 ms, one minute.
        String superuserTicket = LoginTicket.generateTicket("superuser", null, 60000L, PARAPHRASE);
        LoginTicket.parseTicket(superuserTicket, PARAPHRASE, "superuser", null);
    }

    @Test
    void ticketIsRefusedForAnotherUserDatabaseOrParaphrase() {
        String ticket = LoginTicket.createTicket("alice", "db1", PARAPHRASE);

        assertRefused(ticket, PARAPHRASE, "bob", "db1");
        assertRefused(ticket, PARAPHRASE, "alice", "db2");
        // A ticket issued for db1 is refused when no database is asked for, so null is not a
        // wildcard on checking.
        assertRefused(ticket, PARAPHRASE, "alice", null);
        assertRefused(ticket, "another-paraphrase", "alice", "db1");
    }

    @Test
    void alteredOrExpiredTicketIsRefused() {
        String ticket = LoginTicket.createTicket("alice", "db1", PARAPHRASE);
        String forged = LoginTicket.createTicket("bob", "db1", PARAPHRASE);
        // bob's signature under alice's name
        String spliced = ticket.substring(0, ticket.indexOf('.')) + forged.substring(forged.indexOf('.'));

        assertRefused(spliced, PARAPHRASE, "alice", "db1");
        // A plain password in place of a ticket is refused with the same error code, not with some
        // other failure.
        assertRefused("alice-password", PARAPHRASE, "alice", "db1");
        // A lifetime of -1000 ms puts the expiry one second in the past.
        assertRefused(LoginTicket.generateTicket("alice", "db1", -1000L, PARAPHRASE), PARAPHRASE, "alice", "db1");
    }

    private static void assertRefused(String ticket, String paraphrase, String user, String database) {
        MinetraException e = assertThrows(MinetraException.class,
                () -> LoginTicket.parseTicket(ticket, paraphrase, user, database));
        assertEquals(307, e.getErrorCode());
    }
}
