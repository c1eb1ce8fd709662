/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the user a
 * token was given to, with the roles the token carries.
 */
package cern.rbac.common;

import java.security.Principal;
import java.util.Arrays;

public class User implements Principal {

    private final String name;
    private final String fullName;
    private final Role[] roles;

    public User(String name, String fullName, Role[] roles) {
        this.name = name;
        this.fullName = fullName;
        this.roles = roles.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public Role[] getRoles() {
        return roles.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof User && name.equals(((User) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + fullName + ") roles " + Arrays.toString(roles);
    }
}
