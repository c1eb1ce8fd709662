/*
 * A Swing frame with Start and Logout buttons runs an MCS signing round trip. doTest logs in
 * through the dialog and checks authorization for a SET on a fixed class, device and property. It
 * then requires exactly one role, signs 1024 random bytes with the token, fetches that role's MCS
 * public key and verifies the signature with it. The LoginDialog's subject is the shared state:
 * Logout clears it, and doTest reads its application token after each login. Any exception ends
 * that run with a printed stack trace.
 */
package cern.rbac.client.demo;

import cern.rbac.client.authentication.LoginDialog;
import cern.rbac.client.authorization.AuthorizationClient;
import cern.rbac.client.authorization.AuthorizationRequestBuilder;
import cern.rbac.common.RbaToken;
import cern.rbac.common.Role;
import cern.rbac.common.authorization.Operation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JFrame;

public final class McsDemo1 extends JFrame {
	private static final long serialVersionUID = 1L;
	private final LoginDialog loginDialog = new LoginDialog(this, "MCS Demo");
	private final AuthorizationClient authorizationClient;

	/**
	 * The private constructor builds, centres and shows the whole window, so main only needs to
	 * create an instance.
	 */
	private McsDemo1() {
		// exit on close
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		// title
		setTitle("MCSExample1");

		authorizationClient = AuthorizationClient.create();

		// button 1
		JButton buStart = new JButton("Start The Test");
		buStart.addActionListener((e) -> doTest());

		// button 2
		JButton buLogout = new JButton("Logout");
		buLogout.addActionListener((e) -> {
			try {
				loginDialog.logout();
				// Printed after logout to show what application token, if any, the subject still
				// holds.
				RbaToken token = loginDialog.getRbaSubject().getAppToken();
				System.out.println("logged out, token = " + token);
			} catch (LoginException ex) {
				ex.printStackTrace();
			}
		});

		// layout
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(buStart,
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(19, 19, 19, 19), 0, 0));
		getContentPane().add(buLogout,
				new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(19, 19, 19, 19), 0, 0));
		pack();

		// set location to center screen
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);

		setVisible(true);
	}

	public static void main(String[] args) {
		new McsDemo1();
	}

	private void doTest() {
		try {
			System.out.println("+ MCS initialized");

			loginDialog.login();
			System.out.println("+ User is authenticated");

			RbaToken token = loginDialog.getRbaSubject().getAppToken();

			// is authorized?
			AuthorizationRequestBuilder authorizationRequestBuilder = AuthorizationRequestBuilder.newInstance();
			// The authorization answer is only printed; false does not stop the test.
			boolean isMcsAuthorized = authorizationClient.isAuthorized(authorizationRequestBuilder.rbaToken(token)
					.className("MCS_Test2").deviceName("MCS_Test2_B").propertyName("PropAllButBools")
					.operation(Operation.SET).build());
			System.out.println("Is authorized =" + isMcsAuthorized);

			// get roles
			Role[] roles = token.getUser().getRoles();
			System.out.println("+ Number of roles: " + roles.length);
			// Exactly one role is required because the public key below is fetched by that single
			// role's name. Zero or several roles throw here, and the catch below ends the run.
			if (roles.length != 1) {
				throw new Exception("For this example, please only have one role. You currently have " + roles.length
						+ ".");
			}
			Role role = token.getUser().getRoles()[0];
			System.out.println("+ User's first role is " + role);

			// create a "sausage"
			byte[] sausage = new byte[1024];
			// Fresh bytes from SecureRandom on every run, so each signature covers different data.
			Random random = new SecureRandom();
			random.nextBytes(sausage);
			System.out.println("+ Random sausage created, " + sausage.length + " bytes");

			// sign sausage
			byte[] signature = authorizationClient.sign(token, sausage);
			System.out.println("+ Sausage signed, " + signature.length + " bytes");

			// get public key of role
			PublicKey mcsPublicKey = authorizationClient.getMcsPublicKey(role.getName());
			System.out.println("+ Public MCS key obtained");

			// verify the signature
			boolean verified = authorizationClient.verify(sausage, signature, mcsPublicKey);
			System.out.println("+ The signature is" + (verified ? "" : " NOT") + " verified");

			System.out.println("END OF TEST\n\n\n");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
