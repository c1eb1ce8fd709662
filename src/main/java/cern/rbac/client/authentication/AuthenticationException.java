package cern.rbac.client.authentication;

/**
 * Thrown by {@link AuthenticationClient} when a login fails; the cause is the login's
 * LoginException, whose message it carries.
 */
public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(final Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
