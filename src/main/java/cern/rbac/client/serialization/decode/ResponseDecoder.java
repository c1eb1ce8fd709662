package cern.rbac.client.serialization.decode;

import cern.rbac.common.impl.response.ResponseParameterType;

import java.util.Map;

/**
 * Decodes a byte[] encoded {@link AbstractResponse}. The response can be
 * decoded in any desired encoding (String, xml, etc.)
 * <p>
 * The decoded response is represented as a {@link ResponseParameterType} <-->
 * {@link Object} map. The map keys are identifiers that specifies the types of
 * eventually available parameters and the object value is the actual value of
 * the decoded parameter. The specific content of the object depends on the type
 * of parameter and on the specific encoding used.
 * 
 * @see ResponseParameterType
 */
public interface ResponseDecoder {
	/**
	 * Decodes the given response and returns the decoded response as a
	 * {@link ResponseParameterType} <--> {@link Object} map. The map keys are
	 * identifiers that specifies the types of eventually available parameters
	 * and the object value is the actual value of the decoded parameter. The
	 * specific content of the object depends on the type of parameter and on
	 * the specific encoding used.
	 * 
	 * @param response
	 *            the byte[] encoded response to decode.
	 * @return a map containing all decoded response parameters.
	 */
	Map<ResponseParameterType, Object> decodeResponse(byte[] response);
}
