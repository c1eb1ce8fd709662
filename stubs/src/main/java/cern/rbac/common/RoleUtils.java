/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common;

import java.util.Arrays;

public final class RoleUtils {

    private RoleUtils() {
    }

    public static String[] getRoleNames(Role[] roles) {
        return Arrays.stream(roles).map(Role::getName).toArray(String[]::new);
    }
}
