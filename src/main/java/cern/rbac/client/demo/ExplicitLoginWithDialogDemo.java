/*
 * Shows a login dialog with no owner frame, then prints the new token with its user, application
 * and location. A failed login prints the reason and exits with status 1, and a successful one
 * exits with 0.
 */
package cern.rbac.client.demo;

import cern.rbac.client.authentication.LoginDialog;
import cern.rbac.common.RbaToken;

import javax.security.auth.login.LoginException;

public class ExplicitLoginWithDialogDemo {
	public static void main(String[] args) {

		LoginDialog loginDialog = new LoginDialog(null, "RBAC Demo");

		RbaToken token;
		
		try {
			token = loginDialog.login();
		} catch (LoginException e) {
			System.err.println("RBAC login failed, user not authenticated.");
			System.err.println(e.getMessage());
			System.exit(1);
			// Unreachable after System.exit, but Java's definite-assignment rule needs it before
			// token is read below.
			return;
		}
		System.out.println("New token: " + token);
		System.out.println("\nUser: " + token.getUser());
		System.out.println("\nApplication: " + token.getApplication());
		System.out.println("\nLocation: " + token.getLocation());
		System.exit(0);
	}
}
