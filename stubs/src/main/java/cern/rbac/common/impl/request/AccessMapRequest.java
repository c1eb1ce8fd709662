/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a request
 * to the servlet /maps.
 */
package cern.rbac.common.impl.request;

import java.util.EnumMap;

public class AccessMapRequest extends AbstractRequest {

    AccessMapRequest(EnumMap<RequestParameterType, Object> parameters) {
        super("/maps", parameters);
    }
}
