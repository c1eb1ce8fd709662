/*
 * Checks how ClientConfiguration derives its settings from a property lookup. It covers
 * environment-prefixed login context names, defaults for the application name and token lifetime,
 * and the servers, principal, login contexts and socket factory that each environment gets.
 */
package cern.rbac.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.cmw.util.config.Configuration;
import cern.rbac.client.impl.DefaultCallbackHandler;
import cern.rbac.client.impl.RbaSubjectImpl;
import cern.rbac.client.impl.authentication.RbaLoginContext;
import cern.rbac.common.RbacConfiguration;

import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

class ClientConfigurationTest {

    private static ClientConfiguration create(Map<String, String> properties) {
        // The Configuration is a method reference on the map, so an unset key reads as null; that
        // is how these tests model an absent property.
        Configuration configuration = properties::get;
        return ClientConfiguration.create(configuration);
    }

    @Test
    void contextNamesArePrefixedWithTheEnvironmentOutsidePro() {
        // With no rbac.env set, the name is only trimmed and lower-cased and gets no prefix, so "
        // Explicit " becomes "explicit".
        assertEquals("explicit", create(Map.of()).prepareContextName(" Explicit "));

        ClientConfiguration test = create(Map.of("rbac.env", "TEST"));
        assertEquals("test-explicit", test.prepareContextName("EXPLICIT"));
        // A leading dash counts as part of the name, so "-x" under TEST becomes "test--x". A name
        // with a dash inside, such as "a-x", is left without a prefix.
        assertEquals("test--x", test.prepareContextName("-x"));
        assertEquals("a-x", test.prepareContextName("a-x"));
        assertEquals("int-dialog", create(Map.of("rbac.env", "INT")).prepareContextName("dialog"));
        // A name that is blank after trimming is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> test.prepareContextName("  "));
    }

    @Test
    void applicationNameAndLifetimeDefaultWhenUnsetOrUnparsable() {
        ClientConfiguration defaults = create(Map.of());
        assertEquals("DEFAULT", defaults.getApplicationName());
        assertEquals(480, defaults.getTokenLifetimeMins());

        // An unparsable lifetime such as "abc" falls back to the 480-minute default instead of
        // throwing.
        assertEquals(480, create(Map.of(ClientConfiguration.TOKEN_LIFETIME_MINS_PROPERTY, "abc")).getTokenLifetimeMins());

        ClientConfiguration set = create(Map.of(ClientConfiguration.APPLICATION_NAME_PROPERTY, "MyApp",
                ClientConfiguration.TOKEN_LIFETIME_MINS_PROPERTY, "60"));
        assertEquals("MyApp", set.getApplicationName());
        assertEquals(60, set.getTokenLifetimeMins());
    }

    @Test
    void everyEnvironmentHasItsServersServicePrincipalContextsAndTrustStore() {
        for (RbacConfiguration.Environment environment : RbacConfiguration.Environment.values()) {
            ClientConfiguration configuration = create(Map.of("rbac.env", environment.name()));
            // Every enum environment must give the same two servers on ports 18443 and 18444 and
            // the same principal, so the test settings must map each environment to these local
            // addresses.
            assertEquals(List.of("https://localhost:18443/rba", "https://localhost:18444/rba"), configuration.getRemoteServers());
            assertEquals("rbac/localhost", configuration.getServicePrincipalName());
            // Each of the six context names, once prefixed for the environment, must resolve to an
            // entry in the login configuration.
            for (String context : List.of("default", "dialog", "explicit", "kerberos", "location", "sso")) {
                assertNotNull(configuration.getLoginConfiguration().getAppConfigurationEntry(configuration.prepareContextName(context)));
            }
            assertNotNull(configuration.getSslSocketFactory());
        }
        // An unknown context name must fail when RbaLoginContext is constructed, with
        // LoginException, not later at login.
        assertThrows(LoginException.class, () -> new RbaLoginContext(create(Map.of()), "nosuch", new RbaSubjectImpl(), new DefaultCallbackHandler()));
    }
}
