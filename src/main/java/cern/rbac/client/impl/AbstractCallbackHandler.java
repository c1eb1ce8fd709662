/*
 * Answers JAAS login callbacks by reading values from abstract hooks that a concrete handler
 * supplies: application name and token lifetime, user name and password, SAML response, SSO
 * lifetime and chosen roles. handle walks the callback array in order and gives each known
 * callback type to a private manage method, which fills that callback from the matching hooks. The
 * per-instance flags rolePickerEnabled and useLocalSSO are copied into the application callback,
 * and the picker flag also decides whether a roles callback is answered at all. A user callback
 * calls waitForValidData before any user getter, so an implementation can hold there until name
 * and password are ready.
 */
package cern.rbac.client.impl;

import cern.accsoft.commons.util.proc.ProcUtils;
import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.authentication.ApplicationCallback;
import cern.rbac.client.impl.authentication.KerberosCallback;
import cern.rbac.client.impl.authentication.MasterTokenCallback;
import cern.rbac.client.impl.authentication.ResetCallback;
import cern.rbac.client.impl.authentication.RolesCallback;
import cern.rbac.client.impl.authentication.SsoCallback;
import cern.rbac.client.impl.authentication.UserCallback;
import cern.rbac.common.Role;

import java.util.Date;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCallbackHandler implements CallbackHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCallbackHandler.class);

    private static final String DEFAULT_APP_NAME = ClientConfiguration.APPLICATION_NAME_DEFAULT;
    private static final String UNKNOWN_APP_NAME = "UNKNOWN";
    /**
     * Computed once when the class loads: the trimmed ProcUtils name, or "UNKNOWN" when that name
     * is null or blank. For example, "  myapp " gives "myapp", and "   " gives "UNKNOWN".
     */
    private static final String ACCSOFT_APP_NAME;
    static {
        String applicationName = ProcUtils.getApplicationName();
        ACCSOFT_APP_NAME = applicationName != null && !applicationName.trim().isEmpty() ? applicationName.trim() : UNKNOWN_APP_NAME;
    }

    /**
     * Both flags start false, so unless a setter is called, roles callbacks are skipped and the
     * application callback reports no local SSO.
     */
    private boolean rolePickerEnabled = false;

    private boolean useLocalSSO = false;

    public abstract String getApplicationName();

    public abstract String getUserName();

    public abstract char[] getUserPassword();

    protected abstract String getSamlResponse();

    protected abstract int getTokenLifetime();

    protected abstract int getSSOLifetime();

    /**
     * Called only when the role picker is enabled. Whatever it returns, including null, replaces
     * the selected roles in the RolesCallback.
     */
    protected abstract Role[] getSelectedRoles(Role[] availableRoles, Role[] selectedRoles, Date sessionStart);

    /**
     * Invoked for each ResetCallback, with no other action taken.
     */
    protected abstract void reset();


    public abstract boolean isExplicitLoginCancelled();

    public abstract boolean isExplicitLogin();

    public abstract boolean isLocationLogin();

    public abstract boolean isKerberosLogin();

    /**
     * Runs at the start of every user callback, before the name, password and login flags are
     * read.
     */
    public abstract void waitForValidData();

    /**
     * Returns <code>true</code> if the role picker should be shown to the user
     **/
    public boolean isRolePickerEnabled() {
        return this.rolePickerEnabled;
    }

    public void setRolePickerEnabled(boolean enabled) {
        this.rolePickerEnabled = enabled;
    }

    public boolean isUseLocalSSO() {
        return this.useLocalSSO;
    }

    public void setUseLocalSSO(boolean useLocalSSO) {
        this.useLocalSSO = useLocalSSO;
    }

    /**
     * Handles RBA JAAS Callbacks which requires user interaction. If other callbacks types are
     * required, this method must be overridden.
     **/
    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are handled in array order. An unsupported type throws at its position, so any
        // callbacks before it have already been filled.
        for (Callback callback : callbacks) {
            if (callback instanceof ApplicationCallback) {
                manageApplicationCallback((ApplicationCallback) callback);
            } else if (callback instanceof UserCallback) {
                manageUserCallback((UserCallback) callback);
            } else if (callback instanceof MasterTokenCallback) {
                manageMasterTokenCallback((MasterTokenCallback) callback);
            } else if (callback instanceof SsoCallback) {
                manageSsoCallback((SsoCallback) callback);
            } else if (callback instanceof KerberosCallback) {
                // A Kerberos callback is only logged; nothing is set on it.
                manageKerberosCallback();
            } else if (callback instanceof RolesCallback) {
                // With the picker disabled, the roles callback is left untouched and no exception
                // is thrown, so its selected roles stay as they were.
                if (isRolePickerEnabled()) {
                    manageRolesCallback((RolesCallback) callback);
                }
            } else if (callback instanceof ResetCallback) {
                LOGGER.debug("Handling reset callback");
                reset();
            } else {
                throw new UnsupportedCallbackException(callback, "Callback is not supported: " + callback.getClass().getName());
            }
        }
    }

    private void manageRolesCallback(RolesCallback rolesCallback) {
        LOGGER.debug("Handling roles callback");
        // Passes the available roles, the roles already selected and the session start to the
        // hook, then writes the hook's result back unchanged.
        Role[] selectedRoles = getSelectedRoles(rolesCallback.getAvailableRoles(), rolesCallback.getSelectedRoles(), rolesCallback.getSessionStart());
        rolesCallback.setSelectedRoles(selectedRoles);
    }

    private void manageMasterTokenCallback(MasterTokenCallback masterTokenCallback) {
        LOGGER.debug("Handling Master Token callback");
        // The master token lifetime comes from the SSO lifetime hook, not from getTokenLifetime.
        masterTokenCallback.setLifetime(getSSOLifetime());
    }

    private void manageSsoCallback(SsoCallback ssoCallback) {
        LOGGER.debug("Handling SSO callback");
        ssoCallback.setSamlResponse(getSamlResponse());
    }

    private void manageKerberosCallback() {
        LOGGER.debug("Handling Kerberos callback.");
    }

    private void manageApplicationCallback(ApplicationCallback callback) {
        LOGGER.debug("Handling application callback");
        // The name passes through getNiceApplicationName, so a blank or default name is replaced
        // by the process name.
        callback.setName(getNiceApplicationName());
        callback.setLifetime(getTokenLifetime());
        callback.setRolePickerEnabled(isRolePickerEnabled());
        callback.setUseLocalSSO(isUseLocalSSO());
    }

    private void manageUserCallback(UserCallback callback) {
        LOGGER.debug("Handling user callback");
        // Waiting first ensures that all five values below are read after the data is ready.
        waitForValidData();
        callback.setName(getUserName());
        callback.setPassword(getUserPassword());
        callback.setExplicitLoginCancelled(isExplicitLoginCancelled());
        callback.setLocationLogin(isLocationLogin());
        callback.setKerberosLogin(isKerberosLogin());
    }

    /**
     * Returns the application name.
     * <p>
     * If the {@link #getApplicationName()} returns a usable application name, this application name is used.
     * </p>
     * <p>
     * If it does not return an usable application name, the application name from {@link ProcUtils} is used.
     * </p>
     */
    private String getNiceApplicationName() {
        String appName = getApplicationName();
        // A null name is mapped to DEFAULT_APP_NAME so that it takes the same fallback path as the
        // default name.
        appName = appName != null ? appName.trim() : DEFAULT_APP_NAME;
        // For example, " MyApp " is trimmed to "MyApp" and returned. An empty string, or any
        // casing of DEFAULT_APP_NAME, returns ACCSOFT_APP_NAME instead.
        if (appName.isEmpty() || appName.equalsIgnoreCase(DEFAULT_APP_NAME)) {
            LOGGER.debug("Using ProcUtils application name: '{}'", ACCSOFT_APP_NAME);
            return ACCSOFT_APP_NAME;
        }

        LOGGER.debug("Using user provided application name: '{}'", appName);
        return appName;
    }

}
