/*
 * Carries the inputs of one access check as a fixed snapshot. The package-private constructor
 * copies all six values from an AuthorizationRequestBuilder, and
 * AuthorizationClientImpl.isAuthorized reads each getter into the server's access checker request.
 * The fields are final and read only once, so later changes to the builder do not reach a request
 * already built.
 */
package cern.rbac.client.authorization;

import cern.rbac.common.RbaToken;
import cern.rbac.common.authorization.CheckingPolicy;
import cern.rbac.common.authorization.Operation;

public class AuthorizationRequest {

    private final RbaToken rbaToken;
    private final String className;
    private final String deviceName;
    private final String propertyName;
    private final Operation operation;
    private final CheckingPolicy checkingPolicy;

    /**
     * Reached through AuthorizationRequestBuilder.build(), which copies whatever the builder
     * holds, including a null token, without checks.
     */
    AuthorizationRequest(AuthorizationRequestBuilder authorizationRequestBuilder) {
        this.rbaToken = authorizationRequestBuilder.getRbaToken();
        this.className = authorizationRequestBuilder.getClassName();
        this.deviceName = authorizationRequestBuilder.getDeviceName();
        this.propertyName = authorizationRequestBuilder.getPropertyName();
        this.operation = authorizationRequestBuilder.getOperation();
        this.checkingPolicy = authorizationRequestBuilder.getCheckingPolicy();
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
}
