/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a decoded
 * server reply.
 */
package cern.rbac.common.impl.response;

import java.util.EnumMap;
import java.util.Map;

public abstract class AbstractResponse {

    final Map<ResponseParameterType, Object> parameters;

    protected AbstractResponse(Map<ResponseParameterType, Object> parameters) {
        this.parameters = new EnumMap<>(ResponseParameterType.class);
        this.parameters.putAll(parameters);
    }

    public ResponseStatus getResponseStatus() {
        return (ResponseStatus) parameters.get(ResponseParameterType.STATUS);
    }

    /**
     * @return the server's reason for a status other than OK, or null
     */
    public String getException() {
        return (String) parameters.get(ResponseParameterType.EXCEPTION);
    }
}
