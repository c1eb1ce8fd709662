package cern.rbac.client.demo;

import cern.rbac.client.authentication.AuthenticationClient;
import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.common.RbaToken;

/**
 * Location login example.
 */
public class LocationLoginDemo {
	/**
	 * Logs in through the authentication client's location call, which takes no arguments, then
	 * prints the token with its user, application and location. An AuthenticationException is
	 * reported and main returns, and success ends with System.exit(0).
	 */
	public static void main(String[] args) {
		AuthenticationClient authenticationClient = AuthenticationClient.create();
		
		RbaToken token;
		
		try {
			token = authenticationClient.loginLocation();
		} catch (AuthenticationException e) {
			System.err.println("RBAC login failed, user not authenticated.");
			System.err.println(e.getMessage());
			return;
		}
		System.out.println("New token: " + token);
		System.out.println("\nUser: " + token.getUser());
		System.out.println("\nApplication: " + token.getApplication());
		System.out.println("\nLocation: " + token.getLocation());
		System.exit(0);
	}
}
