package cern.rbac.client.impl.request;

import cern.accsoft.commons.util.Assert;
import cern.accsoft.commons.util.FileCopyUtils;
import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.ClientConstants;

import cern.rbac.client.impl.serialization.decode.ResponseDecoderImpl;
import cern.rbac.client.impl.serialization.encode.RequestEncoderImpl;
import cern.rbac.client.request.ServerRequestException;
import cern.rbac.client.request.ServerRequestInvoker;
import cern.rbac.client.serialization.decode.ResponseDecoder;
import cern.rbac.client.serialization.encode.RequestEncoder;
import cern.rbac.common.impl.request.AbstractRequest;
import cern.rbac.common.impl.request.ServerErrorCode;
import cern.rbac.common.impl.response.AbstractResponse;
import cern.rbac.common.impl.response.FaultResponse;
import cern.rbac.common.impl.response.ResponseBuilder;
import cern.rbac.common.impl.response.ResponseParameterType;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends RBAC requests as HTTP POSTs to the configured servers in random order. It moves on to the
 * next server only when an attempt fails without a recognised server error.
 */
public class ServerRequestInvokerImpl implements ServerRequestInvoker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerRequestInvokerImpl.class);

    private static RequestEncoder encoder = new RequestEncoderImpl();
    private static ResponseDecoder decoder = new ResponseDecoderImpl();

    private final int readTimeout;
    private final List<String> remoteServers;
    private final SSLSocketFactory sslFactory;

    // whether a failed request returns a JSON fault response
    private final boolean isFaultResponse;

    /**
     * Creates {@link ServerRequestInvokerImpl} with the given configuration
     *
     * @param configuration A ClientConfiguration instance
     */
    public ServerRequestInvokerImpl(ClientConfiguration configuration) {
        this(configuration, false);
    }

    /**
     * Creates {@link ServerRequestInvokerImpl} with the given configuration
     *
     * @param configuration   A ClientConfiguration instance
     * @param isFaultResponse whether to expect fault response or not.
     */
    public ServerRequestInvokerImpl(ClientConfiguration configuration, boolean isFaultResponse) {
        this.readTimeout = configuration.getReadTimeoutMillis();
        // Copied so later changes to the configuration's list do not reach this invoker.
        this.remoteServers = new ArrayList<String>(configuration.getRemoteServers());
        this.sslFactory = configuration.getSslSocketFactory();
        this.isFaultResponse = isFaultResponse;
    }

    /**
     * @param request The server request parameters.
     * @return the call response as serialized object
     * @throws ServerRequestException if the server request invokation fails
     */
    @Override
    public byte[] invokeRequest(AbstractRequest request) throws ServerRequestException {
        Assert.notNull(request, "Server request parameters cannot be null.");

        // Shuffling a per-call copy spreads load across servers and leaves the shared field
        // unchanged between concurrent calls.
        List<String> remoteServersList = new ArrayList<String>(remoteServers);
        Collections.shuffle(remoteServersList);
        Iterator<String> serversIterator = remoteServersList.iterator();

        // send the request to each successive RBAC server until we succeed
        while (serversIterator.hasNext()) {
            String serverAddr = serversIterator.next();
            // if there is a specific suffix required for the particular request, append it here
            if (request.getServletSuffix() != null) {
                serverAddr += request.getServletSuffix();
            }

            try {
                return invokeRequestImpl(serverAddr, request);
            } catch (ServerRequestException ex) {
                throw ex;
            } catch (Exception ex) {
                // we must continue on to the next server address. However, if we get the exception while attempting
                // to contact the last server address in the list, we log the error and re-throw the exception.
                if (!serversIterator.hasNext()) {
                    LOGGER.error("Failed to send request to any of specified RBAC servers: {}",
                            remoteServersList.toString());
                    // Only the last server's exception is kept as the cause; earlier failures are
                    // dropped.
                    throw new ServerRequestException(ex);
                }
            }
        }
        // Reached only when the server list is empty.
        throw new ServerRequestException(
                "RBAC remote servers are not properly defined: " + remoteServersList.toString(), null);
    }

    /**
     * Same failover as the byte[] variant, then decodes the reply into the builder's response
     * type.
     */
    @Override
    public <Response extends AbstractResponse> Response invokeRequest(AbstractRequest request,
            ResponseBuilder<Response> builder) throws ServerRequestException {
        Assert.notNull(request, "Server request parameters cannot be null.");

        List<String> remoteServersList = new ArrayList<String>(remoteServers);
        Collections.shuffle(remoteServersList);
        Iterator<String> serversIterator = remoteServersList.iterator();

        byte[] response;

        // send the request to each successive RBAC server until we succeed
        while (serversIterator.hasNext()) {
            String serverAddr = serversIterator.next();
            // if there is a specific suffix required for the particular request, append it here
            if (request.getServletSuffix() != null) {
                serverAddr += request.getServletSuffix();
            }

            // Reset on each pass so that a failed attempt leaves null and the loop moves on to the
            // next server.
            response = null;

            try {
                response = invokeRequestImpl(serverAddr, request);
            } catch (ServerRequestException ex) {
                throw ex;
            } catch (Exception ex) {
                // we must continue on to the next server address. However, if we get the exception while attempting to
                // contact the last server address in the list, we log the error and re-throw the exception.
                if (!serversIterator.hasNext()) {
                    LOGGER.error("Failed to send request to any of specified RBAC servers: {}",
                            remoteServersList.toString());
                    throw new ServerRequestException(ex);
                }
            }

            // Once a server has replied, any decoding failure ends the call; it is not retried on
            // another server.
            if (response != null) {
                try {
                    // The body is Base64 text, and the decoder gets the decoded bytes.
                    byte[] httpResponse = Base64.decodeBase64(response);
                    Map<ResponseParameterType, Object> params = decoder.decodeResponse(httpResponse);
                    builder.addParameters(params);
                    return builder.buildResponse();
                } catch (Exception ex) {
                    throw new ServerRequestException("Response handling failed", ex);
                }
            }
        }
        throw new ServerRequestException(
                "RBAC remote servers are not properly defined: " + remoteServersList.toString(), null);
    }

    /**
     * Invokes the servlet target
     *
     * @param serverAddr the server servlet address
     * @param request    the request to send to the server
     * @return the call response
     * @throws Exception if any error is encountered during the call
     */
    @SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:InnerAssignment"})
    private byte[] invokeRequestImpl(String serverAddr, AbstractRequest request) throws Exception {
        LOGGER.debug("Trying to send request to the RBAC server '{}' ...", serverAddr);

        HttpURLConnection con = createHttpConnection(serverAddr);
        // Request properties must all be set before the body is written.
        encodeParameters(con, request);
        con.connect();

        LOGGER.info("Connected to remote RBAC server '{}'", serverAddr);
        // throw an exception for error response codes (4xx and 5xx)
        int resCode = con.getResponseCode();
        // code 200: server successfully processed the request and provided a response
        if (resCode == HttpURLConnection.HTTP_OK) {
            LOGGER.debug("Request sent successfully to the RBAC server '{}'", serverAddr);
            return FileCopyUtils.copyToByteArray(con.getInputStream());
        }

        // the error body is expected to hold a JSON FaultResponse
        if (isFaultResponse) {
            byte[] responseBytes = FileCopyUtils.copyToByteArray(con.getErrorStream());

            final ObjectMapper mapper = new ObjectMapper();
            try {
                FaultResponse response = mapper.readValue(responseBytes, FaultResponse.class);
                LOGGER.warn("Request to the RBAC server '{}' failed : {}\n stacktrace:{}", serverAddr,
                        response.getMessage(), response.getStacktrace());
                throw new ServerRequestException(response.getMessage(), null);
            } catch (final JsonParseException ex) {
                LOGGER.warn("Parsing JSON failed: {}", ex.getMessage(), ex);
                // The raw body is read as UTF-8 for the message.
                throw new ServerRequestException(
                        "Expected JSON response but received: " + new String(responseBytes, StandardCharsets.UTF_8),
                        ex);
            }
        }

        // code != 200: generate an exception containing the error code and the response message.
        String reason = con.getResponseMessage();
        // Underscores in the status message become spaces, e.g. "A_B" becomes "A B".
        reason = reason.replace('_', ' ');

        LOGGER.warn("Request to the RBAC server '{}' failed with code {} : {}", serverAddr, resCode, reason);

        // A code known to ServerErrorCode ends the call. For an unknown code fromInt throws, and
        // the plain Exception thrown instead lets the caller try the next server.
        try {
            ServerErrorCode error = ServerErrorCode.fromInt(resCode);
            throw new ServerRequestException(error.getCode() + " : " + reason, null);
        } catch (IllegalArgumentException ex) {
            throw new Exception(resCode + " : " + reason);
        }
    }

    /**
     * Provides a new HTTP connection
     *
     * @param serverAddr the URL of the server servlet.
     * @return the connection to the servlet
     * @throws Exception if any errors occur when connect to the server
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    private HttpURLConnection createHttpConnection(String serverAddr) throws Exception {
        URL url = new URL(serverAddr);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 10 000 ms; only the read timeout comes from the
        // configuration.
        con.setConnectTimeout(ClientConstants.DEFAULT_CONNECT_TIMEOUT);
        con.setReadTimeout(readTimeout);
        con.setRequestMethod("POST");
        // Matches the form-encoded UTF-8 body produced by RequestEncoderImpl.
        con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setUseCaches(false);
        // The configured SSL factory applies only to https URLs; plain http connections ignore it.
        if (con instanceof HttpsURLConnection) {
            ((HttpsURLConnection) con).setSSLSocketFactory(sslFactory);
        }
        // Required to send a request body.
        con.setDoOutput(true);
        return con;
    }

    /**
     * Encodes the parameters to a server request
     *
     * @param con     The connection to the server servlet
     * @param request The server request parameters.
     * @throws IOException if the parameters cannot be serialized
     */
    private void encodeParameters(HttpURLConnection con, AbstractRequest request) throws IOException {
        // Closing the writer ends the request body, and the response is read only after that.
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"))) {
            out.print(encoder.encodeRequest(request));
            out.flush();
        }
    }
}
