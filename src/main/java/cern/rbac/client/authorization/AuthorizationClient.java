package cern.rbac.client.authorization;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.common.RbaToken;
import cern.rbac.common.authorization.AuthorizationException;
import cern.rbac.common.impl.response.AccessMapResponse;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

/**
 * Interface of a client for calling the RBAC authorization module operations.
 */
public interface AuthorizationClient {

    /**
     * @deprecated Use
     * {@link AuthorizationClient#isAuthorized(AuthorizationRequest)}
     * instead
     */
    @Deprecated
    boolean isAuthorized(RbaToken token, String className, String property, String op) throws AuthorizationException;


    /**
     * @deprecated Use
     * {@link AuthorizationClient#isAuthorized(AuthorizationRequest)}
     * instead
     */
    @Deprecated
    boolean isMcsAuthorized(RbaToken token, String className, String deviceName, String property)
            throws AuthorizationException;

    /**
     * @deprecated Use
     * {@link AuthorizationClient#isAuthorized(AuthorizationRequest)}
     * instead
     */
    @Deprecated
    boolean isAuthorized(RbaToken token, String className, String deviceName, String property, String op)
            throws AuthorizationException;
    /**
     * Verifies if the specified user is authorized to execute the specified
     * operation in respect to the specified parameter.
     *
     * @throws AuthorizationException
     *             In case of communication errors.
     */
    boolean isAuthorized(AuthorizationRequest authorizationRequest) throws AuthorizationException;

    /**
     * Get access map for specified server assuming its class is one of
     * server.info dedicated_to or front-ends
     *
     * @param names
     *            server names
     */
    AccessMapResponse makeMapsForServer(RbaToken token, String... names) throws AuthorizationException;

    /**
     * Get access map for specified class in specified server. Class name must
     * include
     * ":<encoding>".
     *
     * @param names
     *            <server name>:<class name>:<encoding>
     */
    AccessMapResponse makeMapsForClass(RbaToken token, String... names) throws AuthorizationException;

    /**
     * Get access map for specified server's front-end.
     *
     * @param names
     *            server name
     */
    AccessMapResponse makeMapsForFrontEnd(RbaToken token, String... names) throws AuthorizationException;

    /**
     * Get test access map for specified class.
     *
     * @param names
     *            class names
     */
    AccessMapResponse makeTestMapsForClass(RbaToken token, String... names) throws AuthorizationException;

    /**
     * Perform a signing operation with MCS
     *
     * @param token
     *            token for authorization
     * @param sausage
     *            raw bytes to sign
     * @return signature
     */
    byte[] sign(RbaToken token, byte[] sausage) throws AuthorizationException;

    /**
     * Verify a MCS signature. Key is a result from getMCSPublicKey.
     *
     * @param sausage
     *            raw bytes to verify
     * @param signature
     *            signature to verify
     * @return true if signature is verified
     */
    boolean verify(byte[] sausage, byte[] signature, PublicKey key) throws AuthorizationException, GeneralSecurityException;

    /**
     * Ge a MCS public key from the server. Is used with verify().
     * Key is specific for a class, device, property
     *
     * @return key
     */
    PublicKey getMcsPublicKey(String className, String deviceName, String resourceName)
            throws AuthorizationException;

    /**
     * Ge a MCS public key from the server. Is used with verify().
     * Key is specific for a MCS role which combines server, user,
     * server host and key name
     *
     * @return key
     */
    PublicKey getMcsPublicKey(String role) throws AuthorizationException;

    /**
     * Creates a new AuthorizationClient with the specify configuration
     *
     * @param configuration ClientConfiguration
     * @return a new AuthorizationClient
     */
    static AuthorizationClient create(ClientConfiguration configuration) {
        // Each call returns a new, independent client. The constructor builds its own
        // ServerRequestInvokerImpl from the given configuration. It throws an unchecked
        // RuntimeException if the platform has no RSA KeyFactory, so a failure shows up here and
        // not at the first key lookup.
        return new AuthorizationClientImpl(configuration);
    }

    /**
     * Creates a new AuthorizationClient with the default configuration
     *
     * @return a new AuthorizationClient
     */
    static AuthorizationClient create() {
        // The configuration is read from ClientConfiguration.getCurrent() once, when this method
        // runs. The client keeps that object for its whole life. A later call to getCurrent() can
        // return a different configuration, but it has no effect on clients already created.
        return create(ClientConfiguration.getCurrent());
    }
}
