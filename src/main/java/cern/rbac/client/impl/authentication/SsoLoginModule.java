package cern.rbac.client.impl.authentication;

import cern.rbac.client.impl.request.ServerRequestInvokerImpl;
import cern.rbac.common.impl.request.AuthenticationRequestBuilder;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>SsoLoginModule</code> accepts a SAML response from the login callback,
 * authenticates and stores the RBA token.
 */
public class SsoLoginModule extends AbstractRbaLoginModule {
    private static final Logger LOGGER = LoggerFactory.getLogger(SsoLoginModule.class);

    @Override
    public boolean login() throws LoginException {
        LOGGER.info("RBAC: Attempting SSO login ...");

        // Any existing master or application token ends the login here, without contacting the
        // server.
        if (getMasterToken() != null || getAppToken() != null) {
            return true;
        }

        ApplicationCallback applicationCallback = new ApplicationCallback();
        MasterTokenCallback masterTokenCallback = new MasterTokenCallback();
        SsoCallback ssoCallback = new SsoCallback();

        try {
            // The SSO callback is listed first, so the handler sees it before the application
            // callback.
            handleCallbacks(ssoCallback, applicationCallback, masterTokenCallback);
            AuthenticationRequestBuilder request = AuthenticationRequestBuilder.newInstance();
            // The application name and lifetime are taken from the application callback; a handler
            // that leaves the name unset sends none.
            request.setApplication(applicationCallback.getName());
            request.setLifetime(applicationCallback.getLifetime());
            request.setAccountName(getConfiguration().getUsername());
            // The SAML response is forwarded as the handler supplied it, even if null.
            request.setSamlResponse(ssoCallback.getSamlResponse());
            invokeRequestAndStoreToken(
                    new ServerRequestInvokerImpl(getConfiguration(), true),
                    request);
            LOGGER.info("RBAC: SSO login succeeded");
            return true;
        } catch (Exception exc) {
            throw createLoginException(exc);
        }
    }

}
