/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a role with
 * a lifetime in minutes; zero or less means no lifetime. Roles are equal by name.
 */
package cern.rbac.common.impl;

import cern.rbac.common.Role;

public class RoleImpl implements Role {

    private final String name;
    private final int lifetime;

    public RoleImpl(String name, int lifetime) {
        this.name = name;
        this.lifetime = lifetime;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isCritical() {
        return name.startsWith("MCS-");
    }

    @Override
    public boolean isLifetimeDefined() {
        return lifetime > 0;
    }

    @Override
    public int getLifetime() {
        return lifetime;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Role && name.equals(((Role) other).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
