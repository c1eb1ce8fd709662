/*
 * Opens an empty frame, queues a dialog login on the Swing event thread, and in the meantime
 * fetches an MCS public key for three fixed names and prints it. The login is only scheduled with
 * invokeLater, so the key request on the main thread never waits for it.
 */
package cern.rbac.client.demo;

import cern.rbac.client.authentication.LoginDialog;
import cern.rbac.client.authorization.AuthorizationClient;

import java.security.PublicKey;

import javax.security.auth.login.LoginException;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class McsDemo2 {

	public static void main(String[] args) {
		try {
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setTitle("MCS");
			LoginDialog loginDialog = new LoginDialog(frame, "MCS Demo");

			frame.pack();
			frame.setVisible(true);

			// Trigger login
			SwingUtilities.invokeLater(() -> {
				try {
					loginDialog.login();
				} catch (LoginException e) {
					e.printStackTrace();
				}
			});

			AuthorizationClient authorizationClient = AuthorizationClient.create();

			// Runs on the main thread alongside the queued login, so it may finish before the
			// dialog appears.
			PublicKey mcsPublicKey = authorizationClient.getMcsPublicKey("BPTLOG", "BPGCNGS", "InterlockSetting");
			System.out.println(mcsPublicKey);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
