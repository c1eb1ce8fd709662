/*
 * Stand-in for the RBAC common library (outside library, not served by any registry).
 */
package cern.rbac.common.impl.request;

import cern.rbac.common.RbaToken;
import cern.rbac.common.TokenType;

public class AuthenticationRequestBuilder extends AbstractRequestBuilder<AuthenticationRequest> {

    public static AuthenticationRequestBuilder newInstance() {
        return new AuthenticationRequestBuilder();
    }

    public void setApplication(String application) {
        set(RequestParameterType.APPLICATION, application);
    }

    public void setTokenType(TokenType tokenType) {
        set(RequestParameterType.TOKEN_TYPE, tokenType);
    }

    /**
     * @param lifetime the requested token lifetime in minutes
     */
    public void setLifetime(int lifetime) {
        set(RequestParameterType.LIFETIME, lifetime);
    }

    public void setAccountName(String accountName) {
        set(RequestParameterType.ACCOUNT_NAME, accountName);
    }

    public void setUserName(String userName) {
        set(RequestParameterType.USER_NAME, userName);
    }

    public void setPassword(String password) {
        set(RequestParameterType.PASSWORD, password);
    }

    /**
     * @param ticket the Base64 text of the Kerberos service ticket
     */
    public void setKerberosTicket(byte[] ticket) {
        set(RequestParameterType.KERBEROS_TICKET, ticket);
    }

    public void setSamlResponse(String samlResponse) {
        set(RequestParameterType.SAML_RESPONSE, samlResponse);
    }

    /**
     * @param origin the master token or renewable application token a new token is asked from
     */
    public void setOrigin(RbaToken origin) {
        set(RequestParameterType.ORIGIN, origin);
    }

    /**
     * @param roles the role names asked for; "+" asks for all the user's roles
     */
    public void setRoles(String[] roles) {
        set(RequestParameterType.ROLES, roles);
    }

    @Override
    public AuthenticationRequest buildRequest() {
        return new AuthenticationRequest(parameters);
    }
}
