/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.impl.response;

import java.util.EnumMap;
import java.util.Map;

public class AccessMapResponseBuilder implements ResponseBuilder<AccessMapResponse> {

    private final Map<ResponseParameterType, Object> parameters = new EnumMap<>(ResponseParameterType.class);

    public static AccessMapResponseBuilder newInstance() {
        return new AccessMapResponseBuilder();
    }

    @Override
    public void addParameters(Map<ResponseParameterType, Object> newParameters) {
        parameters.putAll(newParameters);
    }

    @Override
    public AccessMapResponse buildResponse() {
        return new AccessMapResponse(parameters);
    }
}
