/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common;

public class TokenFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public TokenFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
