/*
 * Passes a fixed SAML response, given at construction, to a JAAS SSO callback. The handler
 * inherits the application name and token lifetime from ApplicationCallbackHandler.
 */
package cern.rbac.client.impl;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.authentication.SsoCallback;

import javax.security.auth.callback.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoCallbackHandler extends ApplicationCallbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SsoCallbackHandler.class);

    private final String samlResponse;

    public SsoCallbackHandler(final ClientConfiguration configuration, final String samlResponse) {
        super(configuration);
        this.samlResponse = samlResponse;
    }

    public String getSamlResponse() {
        return samlResponse;
    }

    @Override
    public void handle(Callback[] callbacks) {
        // Only the first callback is examined and any later ones are ignored. Because handle is
        // overridden, an ApplicationCallback at index zero is only logged. An empty array throws
        // ArrayIndexOutOfBoundsException.
        Callback callback = callbacks[0];
        if (callback instanceof SsoCallback) {
            manageSsoCallback(this, (SsoCallback) callback);
        } else {
            LOGGER.debug("Ignoring '{}'", callback.getClass().getName());
        }
    }

    static void manageSsoCallback(SsoCallbackHandler handler, SsoCallback callback) {
        LOGGER.debug("Handling Sso callback");
        // The stored response is passed on as it is, including null.
        callback.setSamlResponse(handler.getSamlResponse());
    }


}
