/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a request
 * to the servlet /check.
 */
package cern.rbac.common.impl.request;

import java.util.EnumMap;

public class AccessCheckerRequest extends AbstractRequest {

    AccessCheckerRequest(EnumMap<RequestParameterType, Object> parameters) {
        super("/check", parameters);
    }
}
