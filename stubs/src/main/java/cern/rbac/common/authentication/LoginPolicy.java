/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the login
 * policies; each names a login context.
 */
package cern.rbac.common.authentication;

public enum LoginPolicy {
    DEFAULT, EXPLICIT, KERBEROS, LOCATION, SSO
}
