/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the
 * operations an access check asks about.
 */
package cern.rbac.common.authorization;

public enum Operation {
    GET("get"), SET("set"), CONFIGURE("configure");

    private final String name;

    Operation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException for a name that is not get, set or configure (any case)
     */
    public static Operation fromString(String name) {
        for (Operation op : values()) {
            if (op.name.equalsIgnoreCase(name)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Unknown operation: " + name);
    }
}
