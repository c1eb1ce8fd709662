/*
 * Unchecked exception wrapping an encoding failure's cause, so callers need no throws clause.
 */
package cern.rbac.client.serialization.encode;

public class EncodingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EncodingException(Throwable cause) {
		super(cause);
	}
}
