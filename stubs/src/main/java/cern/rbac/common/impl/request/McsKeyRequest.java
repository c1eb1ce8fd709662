/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a request
 * to the servlet /mcs/key.
 */
package cern.rbac.common.impl.request;

import java.util.EnumMap;

public class McsKeyRequest extends AbstractRequest {

    McsKeyRequest(EnumMap<RequestParameterType, Object> parameters) {
        super("/mcs/key", parameters);
    }
}
