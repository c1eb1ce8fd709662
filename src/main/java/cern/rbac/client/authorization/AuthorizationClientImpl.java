package cern.rbac.client.authorization;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.request.ServerRequestInvokerImpl;
import cern.rbac.client.request.ServerRequestException;
import cern.rbac.client.request.ServerRequestInvoker;
import cern.rbac.common.RbaToken;
import cern.rbac.common.authorization.AuthorizationException;
import cern.rbac.common.authorization.Operation;
import cern.rbac.common.impl.request.AccessCheckerRequest;
import cern.rbac.common.impl.request.AccessCheckerRequestBuilder;
import cern.rbac.common.impl.request.AccessMapCommand;
import cern.rbac.common.impl.request.AccessMapRequest;
import cern.rbac.common.impl.request.AccessMapRequestBuilder;
import cern.rbac.common.impl.request.McsKeyRequest;
import cern.rbac.common.impl.request.McsKeyRequestBuilder;
import cern.rbac.common.impl.request.McsSignRequest;
import cern.rbac.common.impl.request.McsSignRequestBuilder;
import cern.rbac.common.impl.response.AccessMapResponse;
import cern.rbac.common.impl.response.AccessMapResponseBuilder;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a client for calling the RBAC authorization module
 * operations.
 */
class AuthorizationClientImpl implements AuthorizationClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationClientImpl.class);

    /**
     * Signals that user is authorized.
     */
    private static final String RESP_AUTH_GRANTED = "true";

    /**
     * isAuthorized and makeMaps build a fresh ServerRequestInvokerImpl from this configuration on
     * every call. Only sign and getMcsPublicKeyImpl use serverRequestInvoker. An invoker passed to
     * the two-argument constructor therefore does not reach the access checks or the access map
     * calls.
     */
    private final ClientConfiguration configuration;

    /**
     * Builds requests and invokes server
     */
    private final ServerRequestInvoker serverRequestInvoker;

    /**
     * Used only by getMcsPublicKeyImpl, to turn the X.509 bytes returned by the server into an RSA
     * PublicKey.
     */
    private final KeyFactory keyFac;

    AuthorizationClientImpl(ClientConfiguration configuration) {
        this(configuration, new ServerRequestInvokerImpl(configuration));
    }

    AuthorizationClientImpl(ClientConfiguration configuration, ServerRequestInvoker serverRequestInvoker) {
        this.configuration = configuration;
        this.serverRequestInvoker = serverRequestInvoker;
        LOGGER.debug("Authorization-Client: {} = '{}'",
                "rbac.env",
                configuration.getRuntimeConfiguration().getEnvironment());

        // Wrapped as an unchecked exception, so neither constructor nor create() has to declare a
        // checked one.
        try {
            keyFac = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Can't initialize key generator: " + ex.getMessage(), ex);
        }
    }

    /**
     * Verifies if the user of the specified token has the rights to execute the
     * specified operation in respect to the specified property. Note that the
     * specified token must exist.
     *
     * @param token
     *            Token for requesting the operation.
     * @param className
     *            Name of the class.
     * @param property
     *            Property's name (must be an regular string).
     * @param op
     *            Operation (could be "get", "set" or "configure").
     * @return True if the user can perform the operation.
     */
    @Override
    @Deprecated
    public boolean isAuthorized(RbaToken token, String className, String property, String op)
            throws AuthorizationException {
        // The device is passed as an empty string, not null. This matches the default in
        // AuthorizationRequestBuilder.
        return isAuthorized(token, className, "", property, op);
    }


    /**
     * Verifies if the user of the specified token has the rights to execute the
     * "set" operation in respect to the specified property. Note that the
     * specified token must exist.
     *
     * @param token
     *            Token for requesting the operation.
     * @param className
     *            Name of the class.
     * @param deviceName
     *            Name of the device.
     * @param property
     *            Property's name.
     * @return True if the user can perform the operation.
     */
    @Override
    @Deprecated
    public boolean isMcsAuthorized(RbaToken token, String className, String deviceName, String property)
            throws AuthorizationException {

        // The MCS check is the ordinary access check with the operation fixed to "set".
        return isAuthorized(token, className, deviceName, property, "set");
    }

    /**
     * Verifies if the user of the specified token has the rights to execute the
     * specified operation in respect to the specified property. Note that the
     * specified token must exist.
     *
     * @param token
     *            Token for requesting the operation.
     * @param className
     *            Name of the class.
     * @param deviceName
     *            Name of the device.
     * @param property
     *            Property's name (must be an regular string).
     * @param op
     *            Operation (could be "get", "set" or "configure").
     * @return True if the user can perform the operation.
     */
    @Override
    @Deprecated
    public boolean isAuthorized(RbaToken token, String className, String deviceName, String property, String op)
            throws AuthorizationException {

        AccessCheckerRequestBuilder builder = AccessCheckerRequestBuilder.newInstance();
        builder.setToken(token);
        builder.setDeviceClass(className);
        builder.setDevice(deviceName);
        builder.setProperty(property);
        // Operation.fromString runs before the try block. Anything it throws for an unknown op
        // string is not wrapped in AuthorizationException.
        builder.setOperation(Operation.fromString(op));

        AccessCheckerRequest request;
        try {
            request = builder.buildRequest();
            ServerRequestInvoker requestInvoker = new ServerRequestInvokerImpl(configuration);

            String response = new String(requestInvoker.invokeRequest(request), StandardCharsets.UTF_8);

            // Access is granted only for the exact reply body "true". Any other body, such as
            // "false", "TRUE", an empty body, or "true" with trailing whitespace, returns false
            // instead of throwing.
            return RESP_AUTH_GRANTED.equals(response);
        } catch (Exception ex) {
            // Failures in request building, transport or decoding all become
            // AuthorizationException. A denial is always reported as false, never as an exception.
            throw new AuthorizationException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthorized(AuthorizationRequest authorizationRequest) throws AuthorizationException {

        AccessCheckerRequestBuilder builder = AccessCheckerRequestBuilder.newInstance();
        builder.setToken(authorizationRequest.getRbaToken());
        builder.setDeviceClass(authorizationRequest.getClassName());
        builder.setDevice(authorizationRequest.getDeviceName());
        builder.setProperty(authorizationRequest.getPropertyName());
        builder.setOperation(authorizationRequest.getOperation());
        // Unlike the deprecated overloads, this one forwards the checking policy.
        // AuthorizationRequestBuilder sets it to STRICT unless told otherwise.
        builder.setCheckingPolicy(authorizationRequest.getCheckingPolicy());

        AccessCheckerRequest request;
        try {
            request = builder.buildRequest();
            ServerRequestInvoker requestInvoker = new ServerRequestInvokerImpl(configuration);

            String response = new String(requestInvoker.invokeRequest(request), StandardCharsets.UTF_8);

            return RESP_AUTH_GRANTED.equals(response);
        } catch (Exception ex) {
            throw new AuthorizationException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessMapResponse makeMapsForServer(RbaToken token, String... names)
            throws AuthorizationException {
        return makeMaps(token, AccessMapCommand.MAPS_FOR_SERVER, names);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessMapResponse makeMapsForClass(RbaToken token, String... names)
            throws AuthorizationException {
        return makeMaps(token, AccessMapCommand.MAPS_FOR_CLASS, names);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessMapResponse makeMapsForFrontEnd(RbaToken token, String... names)
            throws AuthorizationException {
        return makeMaps(token, AccessMapCommand.MAPS_FOR_FRONT_END, names);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AccessMapResponse makeTestMapsForClass(RbaToken token, String... names)
            throws AuthorizationException {
        return makeMaps(token, AccessMapCommand.MAPS_FOR_CLASS_TEST, names);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] sign(RbaToken token, byte[] sausage) throws AuthorizationException {
        McsSignRequestBuilder builder = McsSignRequestBuilder.newInstance();
        builder.setToken(token);
        // The bytes travel Base64-encoded in both directions. A 3-byte buffer is sent as 4
        // characters, and the reply is decoded back to raw signature bytes.
        builder.setSignBuffer(Base64.encodeBase64(sausage));
        McsSignRequest request = builder.buildRequest();

        try {
            byte[] encoded = this.serverRequestInvoker.invokeRequest(request);
            return Base64.decodeBase64(encoded);
        } catch (Exception ex) {
            // This is logged at info level with the stack trace, and then rethrown wrapped.
            LOGGER.info("MCS sign request failed: {}", ex.getMessage(), ex);
            throw new AuthorizationException(ex);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verify(byte[] sausage, byte[] signature, PublicKey key) throws AuthorizationException {
        try {
            // A new Signature is made on every call because a Signature object keeps state between
            // initVerify, update and verify. The algorithm has to match the one the server signs
            // with. A null buffer, a null key or a non-RSA key throws, and the exception is
            // wrapped as AuthorizationException. The interface also declares
            // GeneralSecurityException, but this method never lets one escape.
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(key);
            s.update(sausage, 0, sausage.length);
            return s.verify(signature);
        }
        catch (Exception e) {
            throw new AuthorizationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PublicKey getMcsPublicKey(String className, String deviceName, String resourceName)
            throws AuthorizationException {
        // Here the key is chosen by class, device and property. The other overload chooses it by
        // MCS role.
        McsKeyRequestBuilder builder = McsKeyRequestBuilder.newInstance();
        builder.setDeviceClass(className);
        builder.setDevice(deviceName);
        builder.setProperty(resourceName);

        return this.getMcsPublicKeyImpl(builder.buildRequest());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PublicKey getMcsPublicKey(String role) throws AuthorizationException {
        McsKeyRequestBuilder builder = McsKeyRequestBuilder.newInstance();
        builder.setMCSRole(role);

        return this.getMcsPublicKeyImpl(builder.buildRequest());
    }

    /**
     * Retrieves a MCS {@link PublicKey}.
     *
     * @param request
     * {@link McsKeyRequest}
     * @return {@link PublicKey}
     * @throws AuthorizationException
     */
    private PublicKey getMcsPublicKeyImpl(McsKeyRequest request)
            throws AuthorizationException {
        try {
            byte[] encoded = this.serverRequestInvoker.invokeRequest(request);
            // The reply is expected to be Base64 text of an X.509-encoded RSA public key. A
            // malformed or non-RSA key makes generatePublic throw, and that is wrapped as
            // AuthorizationException.
            byte[] decoded = Base64.decodeBase64(encoded);
            return this.keyFac.generatePublic(new X509EncodedKeySpec(decoded));
        } catch (Exception ex) {
            LOGGER.info("MCS generatePublic key failed: {}", ex.getMessage(), ex);
            throw new AuthorizationException(ex);
        }
    }

    /**
     * Internal utility for building an
     * {@link cern.rbac.common.impl.response.AccessMapResponse} for a specified {@link AccessMapCommand}.
     *
     * @param token RbaToken
     * @param accessMapCommand {@link AccessMapCommand}
     * @param names Array of String
     * @return {@link AccessMapResponse}
     * @throws AuthorizationException
     */
    private AccessMapResponse makeMaps(RbaToken token, AccessMapCommand accessMapCommand,
            String... names)
            throws AuthorizationException {
        AccessMapRequestBuilder requestBuilder = AccessMapRequestBuilder.newInstance();
        requestBuilder.setToken(token);
        requestBuilder.setCommand(accessMapCommand);
        // All names are sent as one comma-separated parameter. For example, "a", "b" becomes
        // "a,b". A name that itself contains a comma cannot be told apart from two names. No names
        // at all sends an empty parameter.
        requestBuilder.setParameter(String.join(",", names));

        // buildRequest runs outside the try block, so anything it throws reaches the caller
        // unwrapped.
        AccessMapRequest accessMapRequest = requestBuilder.buildRequest();

        ServerRequestInvoker requestInvoker = new ServerRequestInvokerImpl(configuration);
        AccessMapResponseBuilder responseBuilder = AccessMapResponseBuilder.newInstance();

        try {
            return requestInvoker.invokeRequest(accessMapRequest, responseBuilder);
        } catch (ServerRequestException e) {
            throw new AuthorizationException(e);
        }
    }
}
