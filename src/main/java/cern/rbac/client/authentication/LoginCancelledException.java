/*
 * A LoginException subtype for a cancelled login that carries only its message.
 */
package cern.rbac.client.authentication;

import javax.security.auth.login.LoginException;

public class LoginCancelledException extends LoginException {
    private static final long serialVersionUID = 1L;

    public LoginCancelledException(final String msg) {
        super(msg);
    }
}
