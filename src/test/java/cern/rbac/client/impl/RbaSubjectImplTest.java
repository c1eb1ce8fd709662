/*
 * Checks that RbaSubjectImpl keeps one master and one application token, held as private
 * credentials of its JAAS Subject with their users as principals. It also checks that expired
 * tokens are hidden from the ordinary getters until they are cleared.
 */
package cern.rbac.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.rbac.common.RbaToken;
import cern.rbac.common.Role;
import cern.rbac.common.TokenType;
import cern.rbac.common.User;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RbaSubjectImplTest {

    /**
     * The token started a minute ago and ends endOffsetMillis from now, so -1_000 gives one that
     * ended a second ago. The serial id is 1 and the user has no roles.
     */
    private static RbaToken token(TokenType type, String user, long endOffsetMillis) {
        long now = System.currentTimeMillis();
        return new RbaToken(type, new User(user, user, new Role[0]), "app", "here", 1, new Date(now - 60_000),
                new Date(now + endOffsetMillis), null);
    }

    @Test
    void eachTokenTypeHasItsOwnSlot() {
        RbaSubjectImpl subject = new RbaSubjectImpl();
        RbaToken master = token(TokenType.LOCAL_MASTER, "alice", 60_000);
        RbaToken app = token(TokenType.APPLICATION, "alice", 60_000);
        RbaToken newApp = token(TokenType.APPLICATION, "alice", 60_000);

        subject.setMasterToken(master);
        subject.setAppToken(app);
        // A second application token replaces the first, so the Subject holds two RbaToken
        // credentials, not three.
        subject.setAppToken(newApp);

        assertSame(master, subject.getMasterToken());
        assertSame(newApp, subject.getAppToken());
        assertEquals(2, subject.getSubject().getPrivateCredentials(RbaToken.class).size());
        // Each setter checks the token's type and rejects a token meant for the other slot.
        assertThrows(IllegalArgumentException.class, () -> subject.setAppToken(master));
        assertThrows(IllegalArgumentException.class, () -> subject.setMasterToken(app));

        subject.clearAppToken();
        assertNull(subject.getAppToken());
        assertSame(master, subject.getMasterToken());
        // After the application token is cleared, the principals equal just the master token's
        // user.
        assertEquals(Set.of(master.getUser()), subject.getSubject().getPrincipals());

        subject.clear();
        assertNull(subject.getMasterToken());
        // clear empties both slots and the Subject's principals.
        assertTrue(subject.getSubject().getPrincipals().isEmpty());
    }

    @Test
    void expiredTokensAreOnlySeenAsExpiredUntilCleared() {
        RbaSubjectImpl subject = new RbaSubjectImpl();
        RbaToken expired = token(TokenType.APPLICATION, "bob", -1_000);
        RbaToken master = token(TokenType.LOCAL_MASTER, "bob", 60_000);
        subject.setAppToken(expired);
        subject.setMasterToken(master);

        // An expired application token reads as null through getAppToken but can still be reached
        // through getExpiredAppToken.
        assertNull(subject.getAppToken());
        assertFalse(subject.hasValidAppToken());
        assertSame(expired, subject.getExpiredAppToken());
        assertTrue(subject.hasValidMasterToken());

        // clearExpiredTokens drops only the expired application token and keeps the valid master.
        subject.clearExpiredTokens();
        assertNull(subject.getExpiredAppToken());
        assertSame(master, subject.getMasterToken());
    }
}
