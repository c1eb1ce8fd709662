/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the shared
 * part of the request builders. A null value removes the parameter.
 */
package cern.rbac.common.impl.request;

import java.util.EnumMap;

abstract class AbstractRequestBuilder<R extends AbstractRequest> {

    final EnumMap<RequestParameterType, Object> parameters = new EnumMap<>(RequestParameterType.class);

    void set(RequestParameterType type, Object value) {
        if (value == null) {
            parameters.remove(type);
        } else {
            parameters.put(type, value);
        }
    }

    public abstract R buildRequest();
}
