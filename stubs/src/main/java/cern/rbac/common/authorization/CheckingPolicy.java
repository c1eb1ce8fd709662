/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.authorization;

public enum CheckingPolicy {
    STRICT
}
