package cern.rbac.client.impl;

import cern.accsoft.commons.util.proc.ProcUtils;
import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.authentication.ApplicationCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ApplicationCallbackHandler class.</p>
 */
public class ApplicationCallbackHandler implements CallbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationCallbackHandler.class);

    /**
     * Both values are read once in the constructor. Later changes to the configuration are not
     * seen.
     */
    private final String applicationName;
    private final int tokenLifetime;

    /**
     * <p>Constructor for ApplicationCallbackHandler.</p>
     *
     * @param configuration a {@link cern.rbac.client.ClientConfiguration} object
     */
    public ApplicationCallbackHandler(final ClientConfiguration configuration) {
        this.applicationName = configuration.getApplicationName();
        this.tokenLifetime = configuration.getTokenLifetimeMins();
    }

    /**
     * <p>Getter for the field <code>applicationName</code>.</p>
     *
     * @return a {@link java.lang.String} object
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * <p>Getter for the field <code>tokenLifetime</code>.</p>
     *
     * @return the token lifetime
     */
    public int getTokenLifetime() {
        return tokenLifetime;
    }

    /** {@inheritDoc} */
    @Override
    public void handle(Callback[] callbacks) {
        // only the first item in the callbacks array is handled
        Callback callback = callbacks[0];
        if (callback instanceof ApplicationCallback) {
            manageApplicationCallback(this, (ApplicationCallback) callback);
        } else {
            LOGGER.debug("Ignoring '{}'", callback.getClass().getName());
        }
    }

    /**
     * Role picker and local SSO are always off for this handler and its subclasses. The lifetime
     * comes from the configuration's minutes value.
     */
    static void manageApplicationCallback(ApplicationCallbackHandler handler, ApplicationCallback callback) {
        LOGGER.debug("Handling application callback");
        callback.setName(getNiceApplicationName(handler.getApplicationName()));
        callback.setLifetime(handler.getTokenLifetime());
        callback.setRolePickerEnabled(false);
        callback.setUseLocalSSO(false);
    }

    /**
     * Returns the application name.
     * <p>
     * If the user provided name is a usable application name, this application name is used.
     * </p>
     * <p>
     * If it is not a usable application name, the application name from {@link ProcUtils} is used.
     * </p>
     */
    private static String getNiceApplicationName(String userProvided) {
        // Same rule as AbstractCallbackHandler: a null name, a blank name or any casing of
        // "DEFAULT" is not used.
        if (userProvided != null) {
            String appName = userProvided.trim();
            if (!appName.isEmpty() && !appName.equalsIgnoreCase(ClientConfiguration.APPLICATION_NAME_DEFAULT)) {
                LOGGER.debug("Using user provided application name: '{}'", appName);
                return appName;
            }
        }
        // There is no "UNKNOWN" fallback here. The process name is returned as is, even if it is
        // null or blank.
        String procApplicationName = ProcUtils.getApplicationName();
        LOGGER.debug("Using ProcUtils application name: '{}'", procApplicationName);
        return procApplicationName;
    }

}
