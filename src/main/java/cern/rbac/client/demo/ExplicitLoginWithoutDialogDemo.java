/*
 * Logs in with a fixed user name and password through the authentication client, then prints the
 * token with its user, application and location. On failure it prints the message and returns
 * without calling System.exit, unlike the success path, which ends with status 0.
 */
package cern.rbac.client.demo;

import cern.rbac.client.authentication.AuthenticationClient;
import cern.rbac.client.authentication.AuthenticationException;
import cern.rbac.common.RbaToken;

public class ExplicitLoginWithoutDialogDemo {
	
	private static final String TEST_USER = "rbaguest";
	private static final String TEST_PASSWD = "<password>";
	
	public static void main(String[] args) {
		AuthenticationClient authenticationClient = AuthenticationClient.create();
		
		RbaToken token;
		try {
			token = authenticationClient.loginExplicit(TEST_USER, TEST_PASSWD);
		} catch (AuthenticationException e) {
			System.err.println("RBAC login failed, user not authenticated.");
			System.err.println(e.getMessage());
			// Any AuthenticationException leaves token unassigned, so the handler must leave main
			// before it is read.
			return;
		}
		System.out.println("New token: " + token);
		System.out.println("\nUser: " + token.getUser());
		System.out.println("\nApplication: " + token.getApplication());
		System.out.println("\nLocation: " + token.getLocation());
		System.exit(0);
	}
}
