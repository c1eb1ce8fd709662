/*
 * Gets an application token from a token the subject already holds, without asking for
 * credentials. login accepts a token already in the shared state or a valid application token on
 * the subject. Otherwise it asks the handler for the application and picks an origin token: a
 * master token, or else an expired application token still inside its renewal window. It can let
 * the user pick roles, then sends the request and stores the returned token; with no origin token
 * it returns false.
 */
package cern.rbac.client.impl.authentication;

import cern.rbac.client.impl.request.ServerRequestInvokerImpl;
import cern.rbac.common.RbaToken;
import cern.rbac.common.Role;
import cern.rbac.common.RoleUtils;
import cern.rbac.common.impl.request.AuthenticationRequestBuilder;

import java.io.IOException;
import java.util.Date;

import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterTokenLoginModule extends AbstractRbaLoginModule {
    private static final Logger LOGGER = LoggerFactory.getLogger(MasterTokenLoginModule.class);

    @Override
    public boolean login() throws LoginException {
        LOGGER.info("RBAC: Attempting SSO login ...");

        // A token put in the shared state earlier counts as success without any request.
        if (getSharedState().get(SHARED_STATE_APPLICATION_TOKEN) != null) {
            return true;
        }

        if (getRbaSubject().hasValidAppToken()) {
            token = getRbaSubject().getAppToken();
            LOGGER.info("Valid application token already exists");
            return true;
        }

        ApplicationCallback applicationCallback = new ApplicationCallback();
        try {
            // The handler must fill the application callback first, since the role picker and the
            // name check below both read it.
            handleCallbacks(applicationCallback);
            RbaToken origin = findRenewableToken();
            if (null == origin) {
                LOGGER.info("No master or renewable token found");
                return false;
            }

            Role[] roles = getRoles(applicationCallback, origin);

            if (!applicationCallback.isSet()) {
                // Thrown inside the try, so it too goes through createLoginException in the catch.
                throw new LoginException("Missing application name");
            }

            AuthenticationRequestBuilder request = AuthenticationRequestBuilder.newInstance();
            request.setApplication(applicationCallback.getName());
            request.setLifetime(applicationCallback.getLifetime());
            request.setOrigin(origin);
            request.setAccountName(getConfiguration().getUsername());
            setRoles(roles, request);

            invokeRequestAndStoreToken(new ServerRequestInvokerImpl(getConfiguration()), request);
            LOGGER.info("RBAC: SSO login succeeded");
            return true;
        } catch (Exception exc) {
            throw createLoginException(exc);
        }
    }

    /**
     * A master token always wins. The expired application token is used only while its extra data
     * holds a renew-till time later than now, so one with no extra data or no renew-till is never
     * used.
     */
    private RbaToken findRenewableToken() {
        RbaToken master = getMasterToken();

        RbaToken renewable = null;
        RbaToken expToken = getRbaSubject().getExpiredAppToken();
        if (expToken != null && expToken.getExtra() != null) {
            Date renew = expToken.getExtra().getRenewTill();
            if (renew != null && renew.getTime() > System.currentTimeMillis()) {
                renewable = expToken;
            }
        }

        RbaToken origin = null;
        if (master != null) {
            LOGGER.debug("Master token found");
            origin = master;
        } else if(renewable != null) {
            LOGGER.debug("Renewable token found");
            origin = renewable;
        }

        return origin;
    }

    private Role[] getRoles(ApplicationCallback applicationCallback, RbaToken origin)
        throws IOException, UnsupportedCallbackException {
        Role[] roles = null;
        // The picker is offered only for master origins; a renewed token leaves roles null.
        if(applicationCallback.isRolePickerEnabled() && origin.getType().isMaster()) {

            RolesCallback rolesCallback = new RolesCallback();
            Role[] allRoles = origin.getExtra().getRolesHint();
            rolesCallback.setAvailableRoles(allRoles == null ? new Role[0] : allRoles);
            rolesCallback.setSessionStart(origin.getAuthTime());

            // If the handler leaves the selection unset, roles stay null rather than empty.
            handleCallbacks(rolesCallback);
            if(rolesCallback.isSet()) {
                roles = rolesCallback.getSelectedRoles();
            }
        }
        return roles;
    }

    private void setRoles(Role[] roles, AuthenticationRequestBuilder request) {
        if (roles != null) {
            // An empty selection is sent as the single name "+", while null roles set no roles on
            // the request at all.
            if (roles.length == 0) {
                request.setRoles(new String[]{"+"});
            } else {
                request.setRoles(RoleUtils.getRoleNames(roles));
            }
        }
    }

}
