package cern.rbac.client.impl.authentication;

import cern.rbac.common.Role;

import java.util.Date;

import javax.security.auth.callback.Callback;

/**
 * A Callback for retrieving the roles the user desires to log in with.
 * The user can select either all available roles or a subset of them to be actually used. If a callback is set and the
 * list of selected roles is set to an empty array, then all available roles will be requested on login.
 */
public class RolesCallback implements Callback {
    /**
     * Never null. A null input is stored as an empty array.
     */
    private Role[] availableRoles = new Role[0];
    private Role[] selectedRoles;
    private Date sessionStart;

    RolesCallback() {
    }

    public Role[] getAvailableRoles() {
        // Arrays are cloned on the way in and out, so callers cannot change the stored contents.
        return availableRoles.clone();
    }

    void setAvailableRoles(Role[] roles) {
        availableRoles = roles == null ? new Role[0] : roles.clone();
    }

    public Role[] getSelectedRoles() {
        return selectedRoles == null ? null : selectedRoles.clone();
    }

    public void setSelectedRoles(Role[] roles) {
        selectedRoles = roles == null ? null : roles.clone();
    }

    /**
     * Null means the handler gave no answer, and the login then sends no role list. An empty array
     * is a real answer meaning all roles.
     */
    boolean isSet() {
        return selectedRoles != null;
    }

    public Date getSessionStart() {
        // setSessionStart must have been called first.
        return new Date(sessionStart.getTime());
    }

    public void setSessionStart(Date sessionStart) {
        // Stored without copying, unlike the role arrays.
        this.sessionStart = sessionStart;
    }
}
