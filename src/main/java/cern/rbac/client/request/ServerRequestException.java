package cern.rbac.client.request;

/**
 * Exception thrown if problems occurred during a server request
 * 
 *
 */
public class ServerRequestException extends Exception {

	private static final long serialVersionUID = 432384807937896271L;

	public ServerRequestException(Throwable e) {
		// Keeps the cause of e rather than e itself when it has one; null stays null.
		super(e != null && e.getCause() != null ? e.getCause() : e);
	}
	
	public ServerRequestException(String msg, Throwable e) {
		super(msg, e != null && e.getCause() != null ? e.getCause() : e);
	}
	
}
