/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the JSON
 * body with which the SSO service refuses a request.
 */
package cern.rbac.common.impl.response;

public class FaultResponse {

    private String message;
    private String stacktrace;

    public FaultResponse() {
    }

    public FaultResponse(String message, String stacktrace) {
        this.message = message;
        this.stacktrace = stacktrace;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }
}
