package cern.rbac.client.request;

import cern.rbac.common.impl.request.AbstractRequest;
import cern.rbac.common.impl.response.AbstractResponse;
import cern.rbac.common.impl.response.ResponseBuilder;

/**
 * Invokes a request on the the RBAC server and returns the raw response byte
 * array or a constructed response.
 */
public interface ServerRequestInvoker {
	/**
	 * Invokes the given request on the server and returns the corresponding
	 * raw encoded byte[] response.
	 * 
	 * @param request
	 *            the request to invoke.
	 * @return the byte[] representing the server response.
	 * @throws ServerRequestException
	 *             if problems occurred during the server invocation.
	 */
	byte[] invokeRequest(AbstractRequest request) throws ServerRequestException;
	
	/**
	 * Invokes the given request on the server and returns the corresponding
	 * response.
	 * 
	 * @param <Response>
	 *            generic response class that extends AbstractResponse.
	 * @param request
	 *            the request to invoke.
	 * @param responseBuilder
	 *            the response builder.
	 * @return the built response.
	 * @throws ServerRequestException
	 *             if problems occurred during the server invocation.
	 */
	<Response extends AbstractResponse> Response invokeRequest(AbstractRequest request, ResponseBuilder<Response> responseBuilder) throws ServerRequestException;
}
