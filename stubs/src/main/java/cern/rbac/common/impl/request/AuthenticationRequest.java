/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): a request
 * to the servlet /authenticate.
 */
package cern.rbac.common.impl.request;

import java.util.EnumMap;

public class AuthenticationRequest extends AbstractRequest {

    AuthenticationRequest(EnumMap<RequestParameterType, Object> parameters) {
        super("/authenticate", parameters);
    }
}
