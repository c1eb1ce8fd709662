/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the
 * optional fields of a token.
 */
package cern.rbac.common;

import java.util.Date;

public class ExtraFields {

    private final Date renewTill;
    private final Role[] rolesHint;

    /**
     * @param renewTill until when an expired application token may be renewed, or null
     * @param rolesHint the roles a master token's user may ask for, or null
     */
    public ExtraFields(Date renewTill, Role[] rolesHint) {
        this.renewTill = renewTill;
        this.rolesHint = rolesHint;
    }

    public Date getRenewTill() {
        return renewTill;
    }

    public Role[] getRolesHint() {
        return rolesHint == null ? null : rolesHint.clone();
    }
}
