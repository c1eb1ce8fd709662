/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a request
 * to the servlet /mcs/sign.
 */
package cern.rbac.common.impl.request;

import java.util.EnumMap;

public class McsSignRequest extends AbstractRequest {

    McsSignRequest(EnumMap<RequestParameterType, Object> parameters) {
        super("/mcs/sign", parameters);
    }
}
