/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the reply to
 * an access map request; the maps are text, one line a rule.
 */
package cern.rbac.common.impl.response;

import java.util.Map;

public class AccessMapResponse extends AbstractResponse {

    AccessMapResponse(Map<ResponseParameterType, Object> parameters) {
        super(parameters);
    }

    public String getAccessMaps() {
        return (String) parameters.get(ResponseParameterType.ACCESS_MAPS);
    }

    @Override
    public String toString() {
        return "AccessMapResponse[status=" + getResponseStatus() + ", processTime="
                + parameters.get(ResponseParameterType.PROCESS_TIME) + " ms"
                + (getException() == null ? "" : ", exception=" + getException()) + "]"
                + (getAccessMaps() == null ? "" : "\n" + getAccessMaps());
    }
}
