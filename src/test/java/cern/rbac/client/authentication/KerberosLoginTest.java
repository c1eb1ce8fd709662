/*
 * Checks Kerberos login using a ticket cache from a local KDC, and what the login demo reports
 * when no cache exists. The first test is skipped unless KRB5CCNAME is set. The second test runs
 * the demo in a child JVM so that its environment can point at a missing cache.
 */
package cern.rbac.client.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.demo.KerberosLoginDemo;
import cern.rbac.common.RbaToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import rbacstub.RbacServerStub;
import rbacstub.StubHttpsServer;

/**
 * Needs the KDC of stubs/kerberos/start-kdc.sh and its ticket cache in KRB5CCNAME.
 */
class KerberosLoginTest {

    @Test
    void kerberosLoginGivesTheTicketUsersTokenCappedByTheTicketLifetime() throws Exception {
        // assumeTrue skips the test instead of failing it when no ticket cache is configured, and
        // the message says how to start the KDC.
        assumeTrue(System.getenv("KRB5CCNAME") != null, "no KDC started: eval \"$(stubs/kerberos/start-kdc.sh)\"");
        try (StubHttpsServer server = RbacServerStub.fromSettings().start(RbacServerStub.DEFAULT_PORT)) {
            Locale locale = Locale.getDefault();
            // The login is repeated under English and German default locales. finally restores the
            // original default so later tests run under it.
            for (Locale user : List.of(Locale.ENGLISH, Locale.GERMANY)) {
                Locale.setDefault(user);
                try {
                    RbaToken token = AuthenticationClient.create().loginKerberos();

                    assertEquals("rbaguest", token.getUser().getName());
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(token.getEndTime().getTime() - token.getAuthTime().getTime());
                    // The token must end sooner than the 480-minute default, so its lifetime is
                    // capped by the shorter ticket. The failure message names the locale that
                    // broke it.
                    assertTrue(minutes > 0 && minutes < ClientConfiguration.TOKEN_LIFETIME_MINS_DEFAULT, minutes + " minutes in " + user);
                } finally {
                    Locale.setDefault(locale);
                }
            }
        }
    }

    @Test
    void withoutATicketCacheTheDemoReportsTheFailedLogin() throws Exception {
        // A separate JVM gets the same class path and krb5 configuration, and its environment can
        // be changed where this JVM's cannot. redirectErrorStream merges stderr into the output
        // read below.
        ProcessBuilder demo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.security.krb5.conf=" + System.getProperty("java.security.krb5.conf"),
                KerberosLoginDemo.class.getName()).redirectErrorStream(true);
        // A FILE cache path that doesn't exist leaves no principal to authenticate with.
        demo.environment().put("KRB5CCNAME", "FILE:/nonexistent/krb5cc");
        Process process = demo.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // The demo must exit with 0 even though its login fails, because it reports the failure in
        // its output instead.
        assertEquals(0, process.waitFor());
        assertTrue(output.contains("RBAC login failed, user not authenticated.\nUnable to obtain Principal Name for authentication"),
                output);
    }
}
