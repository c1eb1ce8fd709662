/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the HTTP
 * codes with which the RBAC server refuses a request for good; other codes are treated as a
 * server fault.
 */
package cern.rbac.common.impl.request;

public enum ServerErrorCode {
    BAD_REQUEST(400), AUTHENTICATION_FAILED(401), ACCESS_DENIED(403);

    private final int code;

    ServerErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @throws IllegalArgumentException for a code that is not one of these
     */
    public static ServerErrorCode fromInt(int code) {
        for (ServerErrorCode error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        throw new IllegalArgumentException("Unknown server error code: " + code);
    }
}
