/*
 * Checks the form-encoded text the request encoder makes from built requests. It starts with
 * app-id, then gives each parameter as URL-encoded name=value pairs joined by &. The expected
 * strings take the application id from ProcUtils and the origin from the token's own bytes, so
 * they follow the running process instead of fixed values.
 */
package cern.rbac.client.impl.serialization.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.accsoft.commons.util.proc.ProcUtils;
import cern.rbac.common.RbaToken;
import cern.rbac.common.TokenType;
import cern.rbac.common.authorization.CheckingPolicy;
import cern.rbac.common.authorization.Operation;
import cern.rbac.common.impl.request.AccessCheckerRequestBuilder;
import cern.rbac.common.impl.request.AuthenticationRequestBuilder;
import cern.rbac.common.test.TestTokenBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class RequestEncoderImplTest {

    private final RequestEncoderImpl encoder = new RequestEncoderImpl();

    /**
     * Uses UTF-8 form encoding, where a space becomes + and reserved characters become %XX, to
     * match what the encoder is expected to produce.
     */
    private static String urlEncoded(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @Test
    void encodesEachValueKindInParameterOrderWithTheApplicationId() {
        RbaToken token = TestTokenBuilder.newInstance().username("test").roles(new String[] { "ROLE1" }).build();
        AuthenticationRequestBuilder builder = AuthenticationRequestBuilder.newInstance();
        // The space in "ROLE 1" checks that each array element is encoded, and each role becomes
        // its own roles= pair.
        builder.setRoles(new String[] { "ROLE 1", "ROLE2" });
        builder.setOrigin(token);
        // The ticket's text holds +, / and =, which must come out as %2B, %2F and %3D; the
        // expectation shows the bytes go out as that text, not as Base64.
        builder.setKerberosTicket("a+b/c=".getBytes(StandardCharsets.UTF_8));
        builder.setLifetime(42);
        // LOCAL_MASTER is ordinal 1 in TokenType, so token-type=1 expects the type to be sent by
        // ordinal.
        builder.setTokenType(TokenType.LOCAL_MASTER);
        // The space and the & must become + and %26, so the name cannot split the query.
        builder.setApplication("my app&co");

        // The expected order differs from the order of the setter calls, so the order comes from
        // the parameters themselves; the origin is Base64 of getEncoded(), then URL-encoded.
        assertEquals("app-id=" + urlEncoded(ProcUtils.getOfficialApplicationId())
                + "&application=my+app%26co&token-type=1&lifetime=42&krb-ticket=a%2Bb%2Fc%3D"
                + "&origin=" + urlEncoded(Base64.getEncoder().encodeToString(token.getEncoded()))
                + "&roles=ROLE+1&roles=ROLE2", encoder.encodeRequest(builder.buildRequest()));
    }

    @Test
    void operationGoesByNameAndOtherValuesByText() {
        AccessCheckerRequestBuilder builder = AccessCheckerRequestBuilder.newInstance();
        builder.setDeviceClass("Class1");
        // An empty device is kept, because the builder removes only null values; it must still
        // show as device= with nothing after it.
        builder.setDevice("");
        builder.setOperation(Operation.CONFIGURE);
        builder.setCheckingPolicy(CheckingPolicy.STRICT);

        // The operation goes by its lower-case name, configure, while the policy goes by its enum
        // text, STRICT.
        assertEquals("app-id=" + urlEncoded(ProcUtils.getOfficialApplicationId())
                + "&class=Class1&device=&operation=configure&policy=STRICT", encoder.encodeRequest(builder.buildRequest()));
    }
}
