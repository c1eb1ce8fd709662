/*
 * Checks how ServerRequestInvokerImpl sends a request to the two servers the configuration lists,
 * and how it reacts when one fails. A server that is down or answers 503 is passed over, while a
 * 403 ends the call with ServerRequestException. Each request is an access check with a test
 * token, which the stub answers with "false".
 */
package cern.rbac.client.impl.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.request.ServerRequestException;
import cern.rbac.common.impl.request.AbstractRequest;
import cern.rbac.common.impl.request.AccessCheckerRequestBuilder;
import cern.rbac.common.test.TestTokenBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import rbacstub.RbacServerStub;
import rbacstub.StubHttpsServer;

/**
 * The login settings name two servers: the stand-in at 18443 and a second address at 18444.
 */
class ServerRequestInvokerImplTest {

    /**
     * The second address in the configured server list. Nothing listens there unless a test starts
     * a server on it.
     */
    private static final int SECOND_PORT = 18444;

    /**
     * Uses the single-argument constructor; the two-argument form below adds JSON fault parsing.
     */
    private final ServerRequestInvokerImpl invoker = new ServerRequestInvokerImpl(ClientConfiguration.getCurrent());

    private static AbstractRequest accessCheck() {
        AccessCheckerRequestBuilder builder = AccessCheckerRequestBuilder.newInstance();
        builder.setToken(TestTokenBuilder.newInstance().build());
        return builder.buildRequest();
    }

    @Test
    void aServerThatIsDownOrFailsWithAnUnknownCodeIsSkipped() throws Exception {
        try (StubHttpsServer server = RbacServerStub.fromSettings().start(RbacServerStub.DEFAULT_PORT)) {
            // Repeated so that calls which try the closed second port are covered too. Each must
            // still return the stub's "false".
            for (int i = 0; i < 10; i++) {
                assertEquals("false", new String(invoker.invokeRequest(accessCheck())));
            }
            try (StubHttpsServer failing = RbacServerStub.start(SECOND_PORT,
                    (path, form, client) -> StubHttpsServer.Reply.refused(503, "Unavailable"))) {
                for (int i = 0; i < 10; i++) {
                    assertEquals("false", new String(invoker.invokeRequest(accessCheck())));
                }
            }
        }
    }

    @Test
    void aCodeKnownToServerErrorCodeEndsTheCall() throws Exception {
        RbacServerStub standIn = RbacServerStub.fromSettings();
        AtomicInteger standInHits = new AtomicInteger();
        int answered = 0;
        int refused = 0;
        // Wraps the sample-data handler so that every request reaching the first server is
        // counted.
        try (StubHttpsServer server = RbacServerStub.start(RbacServerStub.DEFAULT_PORT, (path, form, client) -> {
            standInHits.incrementAndGet();
            return standIn.handle(path, form, client);
        }); StubHttpsServer refusing = RbacServerStub.start(SECOND_PORT,
                (path, form, client) -> StubHttpsServer.Reply.refused(403, "Go away"))) {
            for (int i = 0; i < 20; i++) {
                int hitsBefore = standInHits.get();
                try {
                    invoker.invokeRequest(accessCheck());
                    answered++;
                } catch (ServerRequestException e) {
                    assertEquals("403 : Go away", e.getMessage());
                    // A refused call leaves the first server's count unchanged, so the invoker
                    // didn't go on to it after the 403.
                    assertEquals(hitsBefore, standInHits.get());
                    refused++;
                }
            }
        }
        // Over 20 calls both outcomes must occur, which shows that calls don't always start at the
        // same server.
        assertTrue(answered > 0 && refused > 0, answered + " answered, " + refused + " refused");
    }

    @Test
    void aFaultResponseGivesItsMessageAndAnotherBodyIsQuoted() throws Exception {
        // The extra true argument makes the invoker read error bodies as JSON faults.
        ServerRequestInvokerImpl faultInvoker = new ServerRequestInvokerImpl(ClientConfiguration.getCurrent(), true);
        try (StubHttpsServer server = RbacServerStub.start(RbacServerStub.DEFAULT_PORT, (path, form, client) ->
                new StubHttpsServer.Reply(401, "Refused", "application/json", "{\"message\":\"Denied\",\"stacktrace\":\"at x\"}"))) {
            assertEquals("Denied", assertThrows(ServerRequestException.class, () -> faultInvoker.invokeRequest(accessCheck())).getMessage());
        }
        try (StubHttpsServer server = RbacServerStub.start(RbacServerStub.DEFAULT_PORT,
                (path, form, client) -> StubHttpsServer.Reply.refused(401, "plain text"))) {
            // A body that isn't JSON is quoted after a fixed prefix.
            assertEquals("Expected JSON response but received: plain text",
                    assertThrows(ServerRequestException.class, () -> faultInvoker.invokeRequest(accessCheck())).getMessage());
        }
    }
}
