/*
 * Checks AuthorizationClient against one stub server shared by all tests, using tokens obtained
 * once by explicit login for rbaguest and mcsuser. It covers rule-based access checks, access maps
 * per server, class and front end, and MCS signing and verification with public keys fetched by
 * role or by property.
 */
package cern.rbac.client.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.rbac.client.authentication.AuthenticationClient;
import cern.rbac.common.RbaToken;
import cern.rbac.common.authorization.AuthorizationException;
import cern.rbac.common.authorization.Operation;
import cern.rbac.common.impl.response.AccessMapResponse;
import cern.rbac.common.impl.response.ResponseStatus;
import cern.rbac.common.test.TestTokenBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rbacstub.RbacServerStub;
import rbacstub.StubHttpsServer;

class AuthorizationClientTest {

    private static StubHttpsServer server;
    private static RbaToken guest;
    private static RbaToken mcsUser;

    private final AuthorizationClient client = AuthorizationClient.create();

    @BeforeAll
    static void startStandInAndLogIn() throws Exception {
        server = RbacServerStub.fromSettings().start(RbacServerStub.DEFAULT_PORT);
        guest = AuthenticationClient.create().loginExplicit("rbaguest", "<password>");
        mcsUser = AuthenticationClient.create().loginExplicit("mcsuser", "mcs-password");
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
    }

    @Test
    @SuppressWarnings("deprecation")
    void accessIsGrantedByARuleForOneOfTheTokensRoles() throws Exception {
        // The same builder serves both checks below; only the operation changes between the two
        // build calls.
        AuthorizationRequestBuilder acquisition = AuthorizationRequestBuilder.newInstance().rbaToken(guest)
                .className("Class1").deviceName("DEV1").propertyName("Acquisition");
        assertTrue(client.isAuthorized(acquisition.operation(Operation.GET).build()));
        // GET on Class1/DEV1/Acquisition is granted but SET is not, so the rules grant access per
        // operation.
        assertFalse(client.isAuthorized(acquisition.operation(Operation.SET).build()));

        // The deprecated overloads take the operation as a lowercase string, with or without a
        // device name. configure is refused for the guest.
        assertTrue(client.isAuthorized(guest, "Class1", "Acquisition", "get"));
        assertFalse(client.isAuthorized(guest, "Class1", "DEV1", "Acquisition", "configure"));
        // The same MCS property is granted to mcsuser and refused to the guest.
        assertTrue(client.isMcsAuthorized(mcsUser, "MCS_Test2", "MCS_Test2_B", "PropAllButBools"));
        assertFalse(client.isMcsAuthorized(guest, "MCS_Test2", "MCS_Test2_B", "PropAllButBools"));
    }

    @Test
    void accessMapsForEachCommandAndAnErrorForAnUnknownName() throws Exception {
        // A locally built token with ROLE1 and ROLE2 is used instead of a logged-in one, so the
        // maps depend only on these two roles.
        RbaToken token = TestTokenBuilder.newInstance().username("test").roles(new String[] { "ROLE1", "ROLE2" }).build();
        AccessMapResponse[] responses = { client.makeMapsForServer(token, "RDA-SERVER1", "RDA-SERVER2"),
                client.makeMapsForClass(token, "Class1"), client.makeMapsForFrontEnd(token, "FEC1"),
                client.makeTestMapsForClass(token, "Class1") };
        for (AccessMapResponse response : responses) {
            assertEquals(ResponseStatus.OK, response.getResponseStatus());
            // Every map kind must contain the Class1 rule for ROLE1. The response's toString
            // becomes the failure message.
            assertTrue(response.getAccessMaps().contains("Class1 device=* property=* operations=[get, set] roles=[ROLE1]"),
                    response.toString());
        }
        // The server map groups entries under each server name, so RDA-SERVER2 is followed by its
        // Class2 entry indented by two spaces.
        assertTrue(responses[0].getAccessMaps().contains("RDA-SERVER2:\n  Class2 "));

        AccessMapResponse unknown = client.makeMapsForFrontEnd(token, "FEC1", "NO-SUCH-FEC");
        assertEquals(ResponseStatus.ERROR, unknown.getResponseStatus());
        // One unknown name makes the whole response an ERROR even though FEC1 is known. The
        // message names the command and the unknown name.
        assertEquals("Unknown name for MAPS_FOR_FRONT_END: NO-SUCH-FEC", unknown.getException());
    }

    @Test
    void mcsSignatureVerifiesWithTheRolesKeyAndOnlyForTheSignedBytes() throws Exception {
        byte[] buffer = "set InterlockSetting=42".getBytes(StandardCharsets.UTF_8);
        // The signature is made with mcsuser's MCS role and must verify under both keys fetched
        // below.
        byte[] signature = client.sign(mcsUser, buffer);
        PublicKey byRole = client.getMcsPublicKey("MCS-Test2");
        // The role lookup uses the dashed name MCS-Test2, while the class, device and property
        // lookup uses the underscored names.
        PublicKey byProperty = client.getMcsPublicKey("MCS_Test2", "MCS_Test2_B", "PropAllButBools");

        assertTrue(client.verify(buffer, signature, byRole));
        assertTrue(client.verify(buffer, signature, byProperty));
        // Changing the signed value from 42 to 43 makes verification fail, even with the right
        // key.
        assertFalse(client.verify("set InterlockSetting=43".getBytes(StandardCharsets.UTF_8), signature, byRole));
        // A key fetched for a different property doesn't verify this signature.
        assertFalse(client.verify(buffer, signature, client.getMcsPublicKey("BPTLOG", "BPGCNGS", "InterlockSetting")));

        // sign refuses a token with no MCS role by throwing AuthorizationException.
        assertTrue(assertThrows(AuthorizationException.class, () -> client.sign(guest, buffer)).getMessage()
                .contains("The token holds no MCS role"));
    }
}
