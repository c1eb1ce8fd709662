package cern.rbac.client.serialization.encode;

import cern.rbac.common.impl.request.AbstractRequest;

/**
 * Encodes a given {@link AbstractRequest} in any desired encoding (String, xml,
 * etc.)
 * 
 */
public interface RequestEncoder {
	/**
	 * Encodes the given request and returns the result as a String.
	 * 
	 * @param request
	 *            the request to encode.
	 * @return the encoded String representing the request in the desired
	 *         encoding.
	 */
	String encodeRequest(AbstractRequest request);
}
