/*
 * Collects the values for one access check through chained setters and turns them into an
 * AuthorizationRequest with build(). Instances come only from newInstance() and start from the
 * defaults below. Each setter stores its argument without checks and returns the same builder.
 */
package cern.rbac.client.authorization;

import cern.rbac.common.RbaToken;
import cern.rbac.common.authorization.CheckingPolicy;
import cern.rbac.common.authorization.Operation;

public class AuthorizationRequestBuilder {

    /**
     * Stays null unless rbaToken(...) is called, and build() does not reject a missing token.
     */
    private RbaToken rbaToken = null;
    private String className = "";
    private String deviceName = "";
    private String propertyName = "";
    /**
     * Unset fields default to empty names, the SET operation and the STRICT checking policy, so
     * newInstance().build() asks for a strict set check with no class, device or property.
     */
    private Operation operation = Operation.SET;
    private CheckingPolicy checkingPolicy = CheckingPolicy.STRICT;

    private AuthorizationRequestBuilder() {

    }

    public RbaToken getRbaToken() {
        return rbaToken;
    }

    public String getClassName() {
        return className;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Operation getOperation() {
        return operation;
    }

    public CheckingPolicy getCheckingPolicy() {
        return checkingPolicy;
    }

    public AuthorizationRequestBuilder rbaToken(RbaToken rbaToken) {
        this.rbaToken = rbaToken;
        return this;
    }

    public AuthorizationRequestBuilder className(String className) {
        this.className = className;
        return this;
    }

    public AuthorizationRequestBuilder deviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public AuthorizationRequestBuilder propertyName(String propertyName) {
        this.propertyName = propertyName;
        return this;
    }

    public AuthorizationRequestBuilder operation(Operation operation) {
        this.operation = operation;
        return this;
    }

    public AuthorizationRequestBuilder checkingPolicy(CheckingPolicy checkingPolicy) {
        this.checkingPolicy = checkingPolicy;
        return this;
    }

    public static AuthorizationRequestBuilder newInstance() {
        return new AuthorizationRequestBuilder();
    }

    /**
     * Each call makes a new request from the current values, so one builder can yield several
     * requests with fields changed between calls.
     */
    public AuthorizationRequest build() {
        return new AuthorizationRequest(this);
    }

}
