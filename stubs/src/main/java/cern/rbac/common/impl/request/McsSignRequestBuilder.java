/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.impl.request;

import cern.rbac.common.RbaToken;

public class McsSignRequestBuilder extends AbstractRequestBuilder<McsSignRequest> {

    public static McsSignRequestBuilder newInstance() {
        return new McsSignRequestBuilder();
    }

    public void setToken(RbaToken token) {
        set(RequestParameterType.TOKEN, token);
    }

    /**
     * @param buffer the Base64 text of the bytes to sign
     */
    public void setSignBuffer(byte[] buffer) {
        set(RequestParameterType.SIGN_BUFFER, buffer);
    }

    @Override
    public McsSignRequest buildRequest() {
        return new McsSignRequest(parameters);
    }
}
