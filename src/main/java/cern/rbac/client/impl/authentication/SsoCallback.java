package cern.rbac.client.impl.authentication;

import javax.security.auth.callback.Callback;

/**
 * Callback class for RBAC authentication through SSO (Single Sign-On).<br>
 * This class shall be used from login modules that won't collect username
 * and password from the client application but instead accept a SAML response.
 */
public class SsoCallback implements Callback {

    /**
     * Null until the handler sets it. Passed to the authentication request unchanged.
     */
    private String samlResponse;

    /**
     * Package-private, so only login modules in this package create it.
     */
    SsoCallback() {
    }

    /**
     * Retrieve the SAML response requested from the SSO.
     *
     * @return SAML response
     */
    public String getSamlResponse() {
        return samlResponse;
    }

    /**
     * Set the SAML response requested from the SSO.
     *
     * @param samlResponse SAML response retrieved from the SSO
     */
    public void setSamlResponse(String samlResponse) {
        this.samlResponse = samlResponse;
    }

}
