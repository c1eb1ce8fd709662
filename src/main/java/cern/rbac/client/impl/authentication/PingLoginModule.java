/*
 * Logs in with a request that carries only the application, token-type and lifetime settings from
 * the handler's callbacks plus the configured account name, then stores the returned token. If the
 * subject already holds a master or application token, it succeeds at once without a request.
 */
package cern.rbac.client.impl.authentication;

import cern.rbac.client.impl.request.ServerRequestInvokerImpl;
import cern.rbac.common.impl.request.AuthenticationRequestBuilder;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingLoginModule extends AbstractRbaLoginModule {

    private static final Logger LOGGER = LoggerFactory.getLogger(PingLoginModule.class);

    @Override
    public boolean login() throws LoginException {
        LOGGER.info("RBAC: Attempting ping login ...");

        if (getMasterToken() != null || getAppToken() != null) {
            return true;
        }

        ApplicationCallback applicationCallback = new ApplicationCallback();
        MasterTokenCallback masterTokenCallback = new MasterTokenCallback();
        try {
            // Both callbacks go to the handler in one call, before the request reads them.
            handleCallbacks(applicationCallback, masterTokenCallback);
            AuthenticationRequestBuilder request = AuthenticationRequestBuilder.newInstance();
            setApplicationAndTokenType(applicationCallback, request);
            setLifetime(applicationCallback, masterTokenCallback, request);
            request.setAccountName(getConfiguration().getUsername());
            invokeRequestAndStoreToken(new ServerRequestInvokerImpl(getConfiguration()), request);

            LOGGER.info("RBAC: Ping login succeeded");
            return true;
        } catch (Exception exc) {
            throw createLoginException(exc);
        }
    }

}
