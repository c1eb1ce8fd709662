/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.authorization;

public class AuthorizationException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
