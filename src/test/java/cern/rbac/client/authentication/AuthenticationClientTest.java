/*
 * Exercises AuthenticationClient and RbaLoginContext against an HTTPS stub server that each test
 * starts on RbacServerStub.DEFAULT_PORT. It covers explicit, location and SSO logins, and the
 * DIALOG context that trades a local master token for an application token. Each test opens the
 * server in try-with-resources, so the port is free again before the next test starts. Failed
 * logins surface as AuthenticationException, and their messages are checked word for word because
 * they carry the server's status and reason.
 */
package cern.rbac.client.authentication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.RbaSubject;
import cern.rbac.client.impl.DefaultCallbackHandler;
import cern.rbac.client.impl.RbaSubjectImpl;
import cern.rbac.client.impl.authentication.RbaLoginContext;
import cern.rbac.common.RbaToken;
import cern.rbac.common.RoleUtils;
import cern.rbac.common.TokenType;
import cern.rbac.common.authentication.LoginPolicy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import rbacstub.RbacServerStub;
import rbacstub.StubHttpsServer;

class AuthenticationClientTest {

    /**
     * Roles the sample data gives rbaguest, in the order RoleUtils.getRoleNames returns them.
     * assertArrayEquals compares the order too.
     */
    private static final String[] RBAGUEST_ROLES = { "RBA-GUEST", "OPERATOR", "EXPERT" };

    /**
     * Shared by the methods of one test instance; JUnit 5 by default creates a new instance for
     * each test method.
     */
    private final AuthenticationClient client = AuthenticationClient.create();

    /**
     * Starts a stub loaded from the settings' sample data. The caller must close it, which each
     * try-with-resources block does.
     */
    private static StubHttpsServer standIn() throws Exception {
        return RbacServerStub.fromSettings().start(RbacServerStub.DEFAULT_PORT);
    }

    /**
     * Builds a minimal SAML 2.0 Response holding one Assertion with a Subject NameID, then
     * Base64-encodes it as loginSso is given it. nameId goes into the XML unescaped, so it must be
     * plain text.
     */
    static String samlResponse(String nameId) {
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
                + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Assertion><saml:Subject>"
                + "<saml:NameID>" + nameId + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void explicitLoginGivesTheUsersTokenWithTheConfiguredLifetime() throws Exception {
        try (StubHttpsServer server = standIn()) {
            // The password must match the one the sample data holds for rbaguest; the wrong one
            // below is refused.
            RbaToken token = client.loginExplicit("rbaguest", "<password>");

            assertEquals(TokenType.APPLICATION, token.getType());
            assertEquals("rbaguest", token.getUser().getName());
            assertArrayEquals(RBAGUEST_ROLES, RoleUtils.getRoleNames(token.getUser().getRoles()));
            assertEquals("CONSOLE-LOCALHOST", token.getLocation());
            assertTrue(token.isValid());
            // The lifetime is endTime minus authTime, truncated to whole minutes, and must equal
            // TOKEN_LIFETIME_MINS_DEFAULT (480 minutes per ClientConfigurationTest).
            assertEquals(ClientConfiguration.TOKEN_LIFETIME_MINS_DEFAULT,
                    TimeUnit.MILLISECONDS.toMinutes(token.getEndTime().getTime() - token.getAuthTime().getTime()));

            AuthenticationException refused = assertThrows(AuthenticationException.class,
                    () -> client.loginExplicit("rbaguest", "wrong"));
            // The server's 401 status and reason reach the caller as "Login failed: 401 : "
            // followed by the reason.
            assertEquals("Login failed: 401 : Wrong user name or password", refused.getMessage());
        }
    }

    @Test
    void locationLoginGivesTheAccountsTokenOnlyFromAnAcceptedAddress() throws Exception {
        try (StubHttpsServer server = standIn()) {
            RbaToken token = client.loginLocation();

            // The user comes from the configuration's username, since location login takes no name
            // or password.
            assertEquals(ClientConfiguration.getCurrent().getUsername(), token.getUser().getName());
            assertEquals("CONSOLE-LOCALHOST", token.getLocation());
        }
        Properties noLocations = RbacServerStub.sampleData();
        noLocations.remove("location.CONSOLE-LOCALHOST");
        try (StubHttpsServer server = new RbacServerStub(noLocations, null).start(RbacServerStub.DEFAULT_PORT)) {
            AuthenticationException refused = assertThrows(AuthenticationException.class, client::loginLocation);
            assertEquals("Login failed: 403 : Location login not accepted from 127.0.0.1", refused.getMessage());
        }
    }

    @Test
    void ssoLoginGivesTheTokenOfTheUserTheResponseNames() throws Exception {
        try (StubHttpsServer server = standIn()) {
            assertEquals("mcsuser", client.loginSso(samlResponse("mcsuser")).getUser().getName());
            // Overriding getApplicationName shows that the SSO context takes the application name
            // from the callback handler; the token below must carry "SsoApp".
            DefaultCallbackHandler named = new DefaultCallbackHandler(samlResponse("mcsuser")) {
                @Override
                public String getApplicationName() {
                    return "SsoApp";
                }
            };
            // This constructor takes no subject argument, unlike the four-argument form used
            // elsewhere, so the subject is read back through getRbaSubject after login.
            RbaLoginContext context = new RbaLoginContext(ClientConfiguration.getCurrent(), LoginPolicy.SSO, named);
            context.login();
            assertEquals("SsoApp", context.getRbaSubject().getAppToken().getApplication());

            // A valid response naming a user the server doesn't know and a body that isn't SAML
            // fail with different messages. Only the prefix of the second message is fixed.
            assertEquals("Login failed: SAML response names an unknown user: nobody",
                    assertThrows(AuthenticationException.class, () -> client.loginSso(samlResponse("nobody"))).getMessage());
            assertTrue(assertThrows(AuthenticationException.class, () -> client.loginSso("not a SAML response"))
                    .getMessage().startsWith("Login failed: SAML response rejected: "));
        }
    }

    @Test
    void dialogContextTurnsALocalMasterTokenIntoAnApplicationToken() throws Exception {
        // The arguments are application name, user and password. setUseLocalSSO makes the DIALOG
        // context produce a LOCAL_MASTER token first and an APPLICATION token from it, as the
        // assertions below expect.
        DefaultCallbackHandler handler = new DefaultCallbackHandler("MasterApp", "rbaguest", "<password>".toCharArray());
        handler.setUseLocalSSO(true);
        try (StubHttpsServer server = standIn()) {
            RbaLoginContext context = new RbaLoginContext(ClientConfiguration.getCurrent(), "DIALOG", new RbaSubjectImpl(), handler);
            context.login();

            RbaSubject subject = context.getRbaSubject();
            RbaToken master = subject.getMasterToken();
            assertEquals(TokenType.LOCAL_MASTER, master.getType());
            // The master token's roles are checked through the roles hint in its extra data. The
            // application token then holds the same roles on its user, under the handler's
            // application name.
            assertArrayEquals(RBAGUEST_ROLES, RoleUtils.getRoleNames(master.getExtra().getRolesHint()));
            RbaToken app = subject.getAppToken();
            assertEquals(TokenType.APPLICATION, app.getType());
            assertEquals("rbaguest", app.getUser().getName());
            assertEquals("MasterApp", app.getApplication());
            assertArrayEquals(RBAGUEST_ROLES, RoleUtils.getRoleNames(app.getUser().getRoles()));
        }
    }
}
