/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a role of a
 * token's user.
 */
package cern.rbac.common;

public interface Role {

    String getName();

    /**
     * @return true for an MCS role, one whose name starts with "MCS-"
     */
    boolean isCritical();

    boolean isLifetimeDefined();

    /**
     * @return the role's lifetime in minutes from the session start
     */
    int getLifetime();
}
