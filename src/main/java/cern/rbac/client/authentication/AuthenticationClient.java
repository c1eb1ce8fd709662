package cern.rbac.client.authentication;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.common.RbaToken;

/**
 * The AuthenticationClient provides the basic client API for authentication.
 */
public interface AuthenticationClient {

    /**
     * Authenticates the user with its credentials.
     * <p>
     * The response is an RbaToken if the user is successfully authenticated and an AuthenticationException otherwise.
     * 
     * @param username of the client
     * @param password associated with the user name
     * 
     * @return RbaToken if the user is successfully authenticated
     * @throws AuthenticationException when authentication process fails, e.g. if providing incorrect user or password
     * @see RbaToken
     */
    RbaToken loginExplicit(final String username, final String password) throws AuthenticationException;

    /**
     * Authenticates the client by using its location.
     * 
     * @return RbaToken if the identification is successful
     *
     * @throws AuthenticationException when authentication process fails
     * @see RbaToken
     */
    RbaToken loginLocation() throws AuthenticationException;

    /**
     * Authenticates the client through Kerberos authentication. When the token is successfully created, RbaToken is
     * returned, AuthenticationException otherwise.
     * 
     * @return RbaToken if the Kerberos authentication is successful
     * @throws AuthenticationException when authentication process fails
     * @see RbaToken
     */
    RbaToken loginKerberos() throws AuthenticationException;

    /**
     * Authenticates the client by Single Sign On (SSO) method.
     * 
     * @param samlResponse authentication response obtained from authentication backend
     * 
     * @return RbaToken if the authentication is successful
     * @throws AuthenticationException if authentication process fails
     */
    RbaToken loginSso(String samlResponse) throws AuthenticationException;

    /**
     * Creates new AuthenticationClient with given {@link ClientConfiguration}.
     *
     * @param configuration client configuration
     * @return new AuthenticationClient instance with given configuration
     */
    static AuthenticationClient create(ClientConfiguration configuration) {
        // The implementation keeps this configuration for every later login, so each login policy
        // reads its settings from the same instance.
        return new AuthenticationClientImpl(configuration);
    }

    /**
     * Creates a new AuthenticationClient using the current {@code ClientConfiguration}.
     * 
     * @return new AuthenticationClient instance
     * @see AuthenticationClient#create(ClientConfiguration)
     */
    static AuthenticationClient create() {
        // The current configuration is read once, here; whatever becomes current later is not seen
        // by the returned client.
        return create(ClientConfiguration.getCurrent());
    }

}
