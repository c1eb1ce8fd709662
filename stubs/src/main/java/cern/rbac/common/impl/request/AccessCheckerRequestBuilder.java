/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.impl.request;

import cern.rbac.common.RbaToken;
import cern.rbac.common.authorization.CheckingPolicy;
import cern.rbac.common.authorization.Operation;

public class AccessCheckerRequestBuilder extends AbstractRequestBuilder<AccessCheckerRequest> {

    public static AccessCheckerRequestBuilder newInstance() {
        return new AccessCheckerRequestBuilder();
    }

    public void setToken(RbaToken token) {
        set(RequestParameterType.TOKEN, token);
    }

    public void setDeviceClass(String deviceClass) {
        set(RequestParameterType.DEVICE_CLASS, deviceClass);
    }

    public void setDevice(String device) {
        set(RequestParameterType.DEVICE, device);
    }

    public void setProperty(String property) {
        set(RequestParameterType.PROPERTY, property);
    }

    public void setOperation(Operation operation) {
        set(RequestParameterType.OPERATION, operation);
    }

    public void setCheckingPolicy(CheckingPolicy checkingPolicy) {
        set(RequestParameterType.CHECKING_POLICY, checkingPolicy);
    }

    @Override
    public AccessCheckerRequest buildRequest() {
        return new AccessCheckerRequest(parameters);
    }
}
