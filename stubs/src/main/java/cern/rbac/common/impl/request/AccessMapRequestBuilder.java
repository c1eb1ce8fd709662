/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.impl.request;

import cern.rbac.common.RbaToken;

public class AccessMapRequestBuilder extends AbstractRequestBuilder<AccessMapRequest> {

    public static AccessMapRequestBuilder newInstance() {
        return new AccessMapRequestBuilder();
    }

    public void setToken(RbaToken token) {
        set(RequestParameterType.TOKEN, token);
    }

    public void setCommand(AccessMapCommand command) {
        set(RequestParameterType.COMMAND, command);
    }

    /**
     * @param parameter the names the command applies to, joined by commas
     */
    public void setParameter(String parameter) {
        set(RequestParameterType.PARAMETER, parameter);
    }

    @Override
    public AccessMapRequest buildRequest() {
        return new AccessMapRequest(parameters);
    }
}
