/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.impl.response;

public enum ResponseStatus {
    OK, ERROR;

    public static ResponseStatus fromString(String status) {
        return valueOf(status.trim().toUpperCase());
    }
}
