/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a request
 * is the servlet suffix it goes to and its parameters.
 */
package cern.rbac.common.impl.request;

import java.util.EnumMap;
import java.util.Map;

public abstract class AbstractRequest {

    private final String servletSuffix;
    private final EnumMap<RequestParameterType, Object> parameters;

    protected AbstractRequest(String servletSuffix, EnumMap<RequestParameterType, Object> parameters) {
        this.servletSuffix = servletSuffix;
        this.parameters = new EnumMap<>(parameters);
    }

    public String getServletSuffix() {
        return servletSuffix;
    }

    /**
     * @return a copy of the parameters, an EnumMap even when empty
     */
    public Map<RequestParameterType, Object> getParameters() {
        return new EnumMap<>(parameters);
    }
}
