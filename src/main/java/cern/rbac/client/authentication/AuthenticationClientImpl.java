/*
 * Implements each login method by pairing a LoginPolicy with a callback handler built from the
 * stored configuration, then handing both to the private login helper. The helper builds a new
 * RbaLoginContext on each call, runs its login and returns the application token of the context's
 * subject. No state other than the configuration is kept between calls.
 */
package cern.rbac.client.authentication;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.ApplicationCallbackHandler;
import cern.rbac.client.impl.ExplicitCallbackHandler;
import cern.rbac.client.impl.SsoCallbackHandler;
import cern.rbac.client.impl.authentication.RbaLoginContext;
import cern.rbac.common.RbaToken;
import cern.rbac.common.authentication.LoginPolicy;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Provides authentication methods by explicit credentials, location, Kerberos and SSO.
 */
class AuthenticationClientImpl implements AuthenticationClient {

    private final ClientConfiguration configuration;

    /**
     * Creates a new authentication client with given client configuration.
     * 
     * @param configuration of the authentication client
     */
    AuthenticationClientImpl(final ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public RbaToken loginExplicit(String username, String password) throws AuthenticationException {
        // A null password throws NullPointerException here, before any login context is created.
        return login(LoginPolicy.EXPLICIT,
                new ExplicitCallbackHandler(configuration, username, password.toCharArray()));
    }

    @Override
    public RbaToken loginKerberos() throws AuthenticationException {
        // Kerberos and location logins use the same handler type and differ only in the policy
        // passed.
        return login(LoginPolicy.KERBEROS, new ApplicationCallbackHandler(configuration));
    }

    @Override
    public RbaToken loginLocation() throws AuthenticationException {
        return login(LoginPolicy.LOCATION, new ApplicationCallbackHandler(configuration));
    }

    @Override
    public RbaToken loginSso(String samlResponse) throws AuthenticationException {
        return login(LoginPolicy.SSO, new SsoCallbackHandler(configuration, samlResponse));
    }

    private RbaToken login(final LoginPolicy loginPolicy, CallbackHandler callbackHandler)
            throws AuthenticationException {
        RbaLoginContext ctx;
        // Both building the context and logging in can fail, so callers only ever see
        // AuthenticationException from this helper.
        try {
            ctx = new RbaLoginContext(configuration, loginPolicy, callbackHandler);
            ctx.login();
        } catch (LoginException e) {
            throw new AuthenticationException(e);
        }

        return ctx.getRbaSubject().getAppToken();
    }

}
