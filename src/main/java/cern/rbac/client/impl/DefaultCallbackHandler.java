/*
 * Fixed-value callback handler: every value it reports is set in a constructor and never changes,
 * so waitForValidData and reset have nothing to do. One group of constructors takes an optional
 * application name with a user name and password; the other takes only a SAML response. Both use
 * the default token lifetime and use DEFAULT_SSO_LIFETIME (365 days in minutes) as the master
 * token lifetime.
 */
package cern.rbac.client.impl;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.common.Role;

import java.util.Date;

public class DefaultCallbackHandler extends AbstractCallbackHandler {

    private final String appName;
    private final String userName;
    private final char[] userPassword;
    private final int tokenLifetime;
    private final int ssoLifetime;
    private final String samlResponse;

    /**
     * <p>Constructor for DefaultCallbackHandler.</p>
     */
    public DefaultCallbackHandler() {
        // With all three values null, the application name falls back to the process name in
        // getNiceApplicationName, and the user callback receives a null name and password.
        this(null, null, null);
    }

    /**
     * <p>Constructor for DefaultCallbackHandler.</p>
     *
     * @param username
     * @param password
     */
    public DefaultCallbackHandler(String username, char[] password) {
        this(null, username, password);
    }

    /**
     * <p>Constructor for DefaultCallbackHandler.</p>
     *
     * @param appName
     * @param username
     * @param password
     */
    public DefaultCallbackHandler(String appName, String username, char[] password) {
        this.appName = appName;
        this.userName = username;
        // Cloning means later changes to the caller's array do not alter the stored password. A
        // null password stays null.
        this.userPassword = password != null ? password.clone() : null;
        this.tokenLifetime = ClientConfiguration.TOKEN_LIFETIME_MINS_DEFAULT;
        this.ssoLifetime = ClientConstants.DEFAULT_SSO_LIFETIME;
        this.samlResponse = null;
    }

    /**
     * Used for SSO login: only the SAML response is kept, and the name and password are null.
     */
    public DefaultCallbackHandler(String samlResponse) {
        this.appName = null;
        this.userName = null;
        this.userPassword = null;
        this.tokenLifetime = ClientConfiguration.TOKEN_LIFETIME_MINS_DEFAULT;
        this.ssoLifetime = ClientConstants.DEFAULT_SSO_LIFETIME;
        this.samlResponse = samlResponse;
    }

    @Override
    public String getApplicationName() {
        return appName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public char[] getUserPassword() {
        // Each call returns a fresh clone, so a caller that wipes the returned array does not wipe
        // the stored password.
        return userPassword != null ? userPassword.clone() : null;
    }

    @Override
    protected String getSamlResponse() {
        return samlResponse;
    }

    @Override
    protected int getTokenLifetime() {
        return tokenLifetime;
    }

    @Override
    protected int getSSOLifetime() {
        return ssoLifetime;
    }

    @Override
    protected Role[] getSelectedRoles(Role[] availableRoles, Role[] selectedRoles, Date sessionStart) {
        // If the role picker is switched on, this null becomes the selected roles of the
        // RolesCallback.
        return null;
    }

    @Override
    protected void reset() {
        // DO NOTHING as all callbacks are already in memory
    }

    @Override
    public boolean isExplicitLogin() {
        return false;
    }

    @Override
    public boolean isExplicitLoginCancelled() {
        return false;
    }

    @Override
    public boolean isLocationLogin() {
        return false;
    }

    @Override
    public boolean isKerberosLogin() {
        // All four flags are false, so a user callback reports a plain login that is not
        // cancelled, not location-based and not Kerberos.
        return false;
    }

    @Override
    public void waitForValidData() {
        // NO NEED TO WAIT, ALREADY VALID
    }
}
