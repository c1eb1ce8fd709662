/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.impl.response;

import java.util.Map;

public interface ResponseBuilder<R extends AbstractResponse> {

    void addParameters(Map<ResponseParameterType, Object> parameters);

    R buildResponse();
}
