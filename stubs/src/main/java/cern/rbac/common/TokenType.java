/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the token
 * types. They travel on the wire by ordinal.
 */
package cern.rbac.common;

public enum TokenType {
    APPLICATION, LOCAL_MASTER;

    public boolean isApplication() {
        return this == APPLICATION;
    }

    public boolean isMaster() {
        return this == LOCAL_MASTER;
    }
}
