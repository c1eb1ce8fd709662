/*
 * A Swing frame drives a LoginDialog through Login, Logout, Control Panel and Relogin buttons, and
 * a read-only text area shows the application token held by the dialog's RbaSubject. That subject
 * is the shared state: showToken reads it after each change and the RbaControlPanel is built from
 * it. initComponents must run before the frame is usable, since it wires every listener, lays out
 * the frame and shows it. Logout and Relogin start disabled, and login and logout switch them as
 * state changes.
 */
package cern.rbac.client.demo;

import cern.rbac.client.RbaControlPanel;
import cern.rbac.client.authentication.LoginDialog;
import cern.rbac.common.RbaToken;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class LoginWithSimpleGUIDemo extends JFrame {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Created during field initialisation with this frame as owner, so it exists before
	 * initComponents builds the control panel from its subject.
	 */
	private final LoginDialog loginDialog = new LoginDialog(this, "RBAC Demo");
	private final JButton buLogin = new JButton("Login");
	private final JButton buLogout = new JButton("Logout");
	private final JButton buControl = new JButton("Control Panel");
	private final JButton buRelogin = new JButton("Relogin");
	private final JTextArea info = new JTextArea();
	/**
	 * Reassigned on each successful login; the Control Panel listener reads this field when
	 * clicked, so it opens whichever panel was built last.
	 */
	private RbaControlPanel cpanel;
	
	public static void main(String[] args) {
		LoginWithSimpleGUIDemo app = new LoginWithSimpleGUIDemo();
		app.initComponents();
	}
	
	private void initComponents() {
		// exit on close
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// title
		setTitle("RBAC Example");
		
		// control panel
		cpanel = new RbaControlPanel(this, loginDialog.getRbaSubject());
		
		//buttons
		buLogin.addActionListener((e) -> login());
		buLogout.addActionListener((e) -> logout());
		buControl.addActionListener((e) -> cpanel.setVisible(true));
		buRelogin.addActionListener((e) -> relogin());
		
		// token area
		info.setEditable(false);
		info.setOpaque(false);
		info.setLineWrap(true);
		
		// layout
		getContentPane().setLayout(new GridBagLayout());
		// One column of rows 0 to 4. Only the text area in row 3 has weighty 1 and fills BOTH,
		// with 300 by 100 pixels of internal padding, so it takes any extra height when the frame
		// grows.
		getContentPane().add(buLogin, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 6, 12), 0, 0));
		getContentPane().add(buLogout, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 12), 0, 0));
		getContentPane().add(buControl, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 12), 0, 0));
		getContentPane().add(info, new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 12, 12, 6), 300, 100));
		getContentPane().add(buRelogin, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 12), 0, 0));
		buLogout.setEnabled(false);
		buRelogin.setEnabled(false);
		pack();
		
		// set location to center screen
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres using the packed size, so pack must come first.
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
		
		// Fills the text area before the frame appears, showing "No token." if the subject holds
		// no application token.
		showToken();
		setVisible(true);
	}
	
	/**
	 * Shows a wait cursor and disables Login for the duration of the call. The finally block
	 * restores the cursor, re-enables Login and enables Logout whether or not the login succeeded;
	 * Relogin is enabled only on success.
	 */
	private void login() {
		// disable buttons and show cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		buLogin.setEnabled(false);
		try {
			// login
			loginDialog.login();
			// every login gives the dialog a new subject: hand it on to the control panel
			cpanel = new RbaControlPanel(this, loginDialog.getRbaSubject());
			// display new info
			showToken();
			buRelogin.setEnabled(true);
		} catch (LoginException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
		} finally {
			setCursor(Cursor.getDefaultCursor());
			buLogin.setEnabled(true);
			buLogout.setEnabled(true);
		}
	}
	
	/**
	 * Logout and Relogin are disabled only when logout succeeds. A LoginException shows its
	 * message and leaves the buttons as they were.
	 */
	private void logout() {
		try {
			// logout
			loginDialog.logout();
			// display new info
			showToken();
			buLogout.setEnabled(false);
			buRelogin.setEnabled(false);
		} catch (LoginException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Clears the subject's application token and then runs the same path as Login, so cursor,
	 * buttons, control panel and token display are handled identically.
	 */
	public void relogin() {
		loginDialog.getRbaSubject().clearAppToken();
		login();
	}
	
	/**
	 * A null application token is shown as "No token." rather than "null".
	 */
	private void showToken() {
		RbaToken rbaToken = loginDialog.getRbaSubject().getAppToken();
		info.setText(rbaToken != null ? rbaToken.toString() : "No token.");
	}
}
