/*
 * Supplies a fixed user name and password to JAAS login callbacks, along with the application name
 * and token lifetime inherited from ApplicationCallbackHandler. handle loops over the whole array,
 * unlike the base handle, which looks only at the first callback. It sends user and application
 * callbacks to static helpers that fill them from this handler, and other types are only logged.
 */
package cern.rbac.client.impl;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.authentication.ApplicationCallback;
import cern.rbac.client.impl.authentication.UserCallback;

import javax.security.auth.callback.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplicitCallbackHandler extends ApplicationCallbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExplicitCallbackHandler.class);

    private final String userName;
    private final char[] userPassword;

    /**
     * <p>Constructor for ExplicitCallbackHandler.</p>
     *
     * @param configuration
     * @param userName
     * @param userPassword
     */
    public ExplicitCallbackHandler(final ClientConfiguration configuration, final String userName, final char[] userPassword) {
        super(configuration);
        this.userName = userName;
        // Stores a copy of the caller's array; a null password stays null.
        this.userPassword = userPassword != null ? userPassword.clone() : null;
    }

    /**
     * <p>Getter for the field <code>userName</code>.</p>
     *
     * @return userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * <p>getUserPassword.</p>
     *
     * @return userPassword
     */
    public char[] getUserPassword() {
        return userPassword;
    }

    /** {@inheritDoc} */
    @Override
    public void handle(final Callback[] callbacks) {
        // Every callback in the array is processed. Because each type fills a different callback,
        // their order does not matter.
        for (Callback callback : callbacks) {
            if (callback instanceof UserCallback) {
                manageUserCallback(this, (UserCallback) callback);
            } else if (callback instanceof ApplicationCallback) {
                manageApplicationCallback(this, (ApplicationCallback) callback);
            } else {
                LOGGER.debug("Ignoring '{}'", callback.getClass().getName());
            }
        }
    }

    /**
     * Static and given the handler explicitly, matching the style of manageApplicationCallback in
     * the parent class.
     */
    static void manageUserCallback(ExplicitCallbackHandler handler, UserCallback callback) {
        LOGGER.debug("Handling user callback");
        callback.setName(handler.getUserName());
        callback.setPassword(handler.getUserPassword());
        // All three login flags are fixed at false: never cancelled, never location-based, never
        // Kerberos.
        callback.setExplicitLoginCancelled(false);
        callback.setLocationLogin(false);
        callback.setKerberosLogin(false);
    }

}
