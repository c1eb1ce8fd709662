/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the entries
 * of a serialized server reply, by their entry names.
 */
package cern.rbac.common.impl.response;

public enum ResponseParameterType {
    STATUS("status"), PROCESS_TIME("process-time"), EXCEPTION("exception"), ACCESS_MAPS("access-maps");

    private final String name;

    ResponseParameterType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException for an unknown entry name
     */
    public static ResponseParameterType fromString(String name) {
        for (ResponseParameterType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown response parameter: " + name);
    }
}
