/*
 * A modal Swing dialog that collects credentials and serves as the callback source for
 * RbaLoginContext logins. A login call builds a fresh context around the handler. By default the
 * handler is the inner DialogCallbackHandler, whose waitForValidData shows the dialog and blocks
 * the login thread on a one-shot latch. A button press or closing the window records a
 * DialogState, hides the dialog and releases that latch. The handler then answers the context's
 * questions from that state and the field contents. A reset clears the password, returns the state
 * to INITIAL and installs a fresh latch so the next wait blocks again.
 */
package cern.rbac.client.authentication;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.RbaSubject;
import cern.rbac.client.impl.AbstractCallbackHandler;
import cern.rbac.client.impl.ClientConstants;
import cern.rbac.client.impl.RbaSubjectImpl;
import cern.rbac.client.impl.authentication.RbaLoginContext;
import cern.rbac.client.impl.authentication.RolePicker;
import cern.rbac.common.RbaToken;
import cern.rbac.common.Role;
import cern.rbac.common.authentication.LoginPolicy;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.login.LoginException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login dialog with 4 buttons on the bottom of the pop up window: Login by Location, Login Using Kerberos, Ok, Cancel;
 * two text fields: user name and password; and two labels for (in the specified order): user name and password
 * <p>
 *
 * Roles picked during a login are remembered and offered again on later role selections.
 * </p>
 */
public class LoginDialog extends JDialog implements ActionListener {

    // names used for testing
    private static final String USER_PASSWORD_FIELD_NAME = "userPassword";
    private static final String USER_NAME_FIELD_NAME = "userName";
    private static final String LOGIN_BY_LOCATION_BUTTON_NAME = "loginByLocationButton";
    private static final String LOGIN_USING_KERBEROS_BUTTON_NAME = "loginKerberosButton";
    private static final String CANCEL_BUTTON_NAME = "cancelButton";
    private static final String EMPTY_STRING = "";
    private static final String OK_BUTTON_NAME = "okButton";

    /**
     * Component names in a list filled by an instance initializer of an anonymous ArrayList
     * subclass; it holds the password field's name but not the user name field's.
     */
    static final List<String> BUTTONS_NAMES = new ArrayList<String>() {

        private static final long serialVersionUID = 1L;

        {
            add(CANCEL_BUTTON_NAME);
            add(OK_BUTTON_NAME);
            add(LOGIN_BY_LOCATION_BUTTON_NAME);
            add(LOGIN_USING_KERBEROS_BUTTON_NAME);
            add(USER_PASSWORD_FIELD_NAME);
        }

    };

    private static final long serialVersionUID = 1L;
    private static final String TITLE = "RBAC Login";
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginDialog.class);

    /**
     * Context name handed to RbaLoginContext by initDialog and by the no-argument login.
     */
    private static final String DIALOG_LOGIN_POLICY = "DIALOG";

    private static final String CTX_CREATION_FAILED_MESSAGE = "Failed to create new LoginDialogContext: {}";

    private final ClientConfiguration configuration;
    private final JTextField userName;
    private final String appName;

    private final JPasswordField passwd;
    private final JButton buOk;
    private final JButton buCancel;
    private final JButton buLoginLocation;
    private final JButton buLoginKerberos;
    private final JLabel userLabel;
    private final AbstractCallbackHandler handler;

    private final RolePicker rolePicker;
    /**
     * Raw lifetimes as given to the constructor; getTokenLifetime and getSSOLifetime replace
     * negative values with the defaults.
     */
    private final int initTokenLifetime;
    private final int initSSOLifetime;

    /**
     * Written by button actions and window closing, read by the callback handler from the thread
     * that runs the login.
     */
    private DialogState dialogState;
    /**
     * Roles last picked in the role picker; getSelectedRoles offers them first.
     */
    private Role[] savedRoles;
    /**
     * One-shot gate for waitForValidData: counted down once by preResetLoginDialog and replaced on
     * every reset, because a CountDownLatch cannot be rearmed.
     */
    private CountDownLatch validDataLatch;
    /**
     * Replaced on each login; initDialog creates a first one so logout, getRbaSubject and
     * getContextName have a context even before any login.
     */
    private RbaLoginContext ctx;
    /**
     * Cancelling does not touch this field, so after a cancel it still holds the policy of the
     * previous choice, or null if there was none.
     */
    private LoginPolicy lastLoginPolicy;

    /**
     * Creates a new instance with given owner window.
     * Token lifetime is set on 8 hours.
     * 
     * @param owner window
     * @param appName application name
     */
    public LoginDialog(Window owner, String appName) {
        this(owner, appName, ClientConfiguration.TOKEN_LIFETIME_MINS_DEFAULT, ClientConstants.DEFAULT_SSO_LIFETIME);
    }

    /**
     * Creates a new instance with given owner window and properties.
     * 
     * @param owner           window
     * @param appName         name
     * @param tokenLifetime   lifetime of the RBA Token in minutes, negative values use the default of 480
     * @param ssoLifetime     session lifetime in minutes, negative values use the default of 525600
     */
    public LoginDialog(final Window owner, final String appName, final int tokenLifetime, final int ssoLifetime) {
        this(owner, appName, tokenLifetime, ssoLifetime, null);
    }

    /**
     * Creates a new instance with given owner window, properties and callback handler.
     * 
     * @param owner           window
     * @param appName         name
     * @param tokenLifetime   lifetime of the RBA Token in minutes, negative values use the default of 480
     * @param ssoLifetime     session lifetime in minutes, negative values use the default of 525600
     * @param handler         callback handler passed to login policy
     */
    public LoginDialog(final Window owner, final String appName, final int tokenLifetime, final int ssoLifetime,
            final AbstractCallbackHandler handler) {
        super(owner, TITLE + " - " + appName, DEFAULT_MODALITY_TYPE);
        userName = new JTextField();
        // The configuration is taken from the current global one, not passed in; it supplies the
        // prefilled user name and the login contexts.
        configuration = ClientConfiguration.getCurrent();
        passwd = new JPasswordField();
        buOk = new JButton("Ok");
        buCancel = new JButton("Cancel");
        buLoginLocation = new JButton("Location Login");
        buLoginKerberos = new JButton("Kerberos Login");

        userLabel = new JLabel("User Name:");

        savedRoles = null;
        validDataLatch = new CountDownLatch(1);

        this.appName = appName;
        this.rolePicker = new RolePicker(owner);

        this.initTokenLifetime = tokenLifetime;
        this.initSSOLifetime = ssoLifetime;

        // Application modality blocks input to every other window of the application while the
        // dialog is shown.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // A supplied handler is used as given and is not wired to this dialog's buttons or state;
        // only the default inner handler is.
        this.handler = handler != null ? handler : new DialogCallbackHandler();

        // The handler must be assigned before initDialog, which builds the first login context
        // around it.
        initComponents();
        initDialog();
    }

    /**
     * Return callback handler corresponding to this LoginDialog.
     * @return callback handler with this LoginDialog
     */
    public AbstractCallbackHandler getCallbackHandler() {
        return handler;
    }

    @Override
    public void setVisible(final boolean visible) {
        // Centring happens only on a hidden-to-visible change. For example, a 1920x1080 screen and
        // a 400x200 dialog give the position (760, 440).
        final Runnable task = () -> {
            if (!isVisible() && visible) {
                final Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
                setLocation((dimension.width - getWidth()) / 2, (dimension.height - getHeight()) / 2);

            }
            super.setVisible(visible);
        };
        // Off the event thread the task is only queued, so this returns before the dialog has
        // actually changed visibility.
        runTaskInSwingThreadOnly(task);
    }

    /**
     * Checks if Login dialog was cancelled.
     *
     * @return true if cancelled
     */
    public boolean isCancelled() {
        return this.dialogState == DialogState.CANCELLED;
    }

    /**
     * Checks if user selected {@code Location Login} button on Dialog.
     *
     * @return true if location login
     */
    public boolean isLocationLogin() {
        return this.dialogState == DialogState.LOCATION_LOGIN;
    }

    /**
     * Checks if user selected {@code Kerberos Login} button on Dialog.
     *
     * @return true if kerberos is clicked
     */
    public boolean isKerberosLogin() {
        return this.dialogState == DialogState.KERBEROS_LOGIN;
    }

    /**
     * Checks if user entered username and password and accepted login dialog (just after clicking {@code OK} button).
     *
     * @return true if {@code OK} button has been clicked
     */
    public boolean isExplicitLogin() {
        return this.dialogState == DialogState.EXPLICIT_LOGIN;
    }

    /**
     * Handle the button click actions.
     *
     * @param actionEvent
     *            click action
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        final Object src = actionEvent.getSource();
        if (src == buOk) {
            // With saved roles cleared, the next role selection starts from the roles supplied by
            // the login flow or from the non-critical ones.
            savedRoles = null;// drop roles saved by an earlier login
            dialogState = DialogState.EXPLICIT_LOGIN;
            lastLoginPolicy = LoginPolicy.EXPLICIT;

            preResetLoginDialog();
        } else if (src == buCancel) {
            // Cancel sets no login policy.
            dialogState = DialogState.CANCELLED;
            preResetLoginDialog();
        } else if (src == buLoginKerberos) {
            dialogState = DialogState.KERBEROS_LOGIN;
            lastLoginPolicy = LoginPolicy.KERBEROS;
            preResetLoginDialog();
        } else if (src == buLoginLocation) {
            dialogState = DialogState.LOCATION_LOGIN;
            lastLoginPolicy = LoginPolicy.LOCATION;
            preResetLoginDialog();
        }
    }

    DialogState getDialogState() {
        return dialogState;
    }

    /**
     * Rearms the dialog for another round and blocks until that is done; if the task invocation
     * fails, runSynchronously only logs it.
     */
    void resetLoginDialog() {
        final Runnable task = () -> {
            passwd.setText(EMPTY_STRING);// clear password field
            dialogState = DialogState.INITIAL;
            // Without a new latch, a later waitForValidData would pass straight through the
            // already released one.
            validDataLatch = new CountDownLatch(1);
            setVisible(false);
        };

        this.runSynchronously(task);
    }

    /**
     * Same reset, but always through invokeAndWait, which Swing rejects when called on the event
     * thread; failures surface as IllegalStateException.
     */
    void resetLoginDialogAndWait() {
        final Runnable task = () -> {
            passwd.setText(EMPTY_STRING);// clear password field
            dialogState = DialogState.INITIAL;
            validDataLatch = new CountDownLatch(1);
            setVisible(false);
        };

        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InvocationTargetException|InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Leaves dialogState as the action set it, so the released login thread can read which choice
     * was made.
     */
    private void preResetLoginDialog() {
        setVisible(false);
        validDataLatch.countDown();
    }

    private void initComponents() {
        setResizable(false);
        // Pressing Enter triggers OK, but only while enableOKButton has it enabled.
        getRootPane().setDefaultButton(this.buOk);

        final JPanel actions = new JPanel(new GridBagLayout());

        initActionListeners();
        initButtonFieldNames();

        initActions(actions);
        initContentPane();

        // actions panel
        getContentPane().add(actions,
                new GridBagConstraints(1, 7, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 12, 12, 12), 0, 0));
        getContentPane().add(Box.createHorizontalStrut(200),
                new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        addListeners();

    }

    private void initActionListeners() {
        buOk.addActionListener(this);
        buCancel.addActionListener(this);
        buLoginLocation.addActionListener(this);
        buLoginKerberos.addActionListener(this);
    }

    private void initButtonFieldNames() {
        buOk.setName(OK_BUTTON_NAME);
        buCancel.setName(CANCEL_BUTTON_NAME);
        buLoginLocation.setName(LOGIN_BY_LOCATION_BUTTON_NAME);
        buLoginKerberos.setName(LOGIN_USING_KERBEROS_BUTTON_NAME);

        userName.setName(USER_NAME_FIELD_NAME);
        passwd.setName(USER_PASSWORD_FIELD_NAME);
    }

    private void initActions(final JPanel actions) {
        // buttons: location, kerberos
        actions.add(buLoginLocation, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 3, 0, 3),
                0, 0));
        actions.add(buLoginKerberos, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));

        // buttons: ok, cancel
        actions.add(buOk, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 3, 0, 3), 0, 0));
        actions.add(buCancel, new GridBagConstraints(3, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
    }

    private void initContentPane() {
        getContentPane().setLayout(new GridBagLayout());

        // user login
        getContentPane().add(userLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(6, 12, 6, 6), 0, 0));

        getContentPane().add(this.userName, new GridBagConstraints(1, 2, 1, 1, 1.0D, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 3), 0, 0));

        // password
        getContentPane().add(new JLabel("Password:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(6, 12, 6, 6), 0, 0));
        getContentPane().add(this.passwd, new GridBagConstraints(1, 3, 1, 1, 1.0D, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 3), 0, 0));
    }

    private void addListeners() {
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(final ComponentEvent componentEvent) {
                // The user name is usually prefilled, so focus goes to the password.
                passwd.requestFocus();
            }
        });
        // Every edit of either field re-evaluates whether OK may be pressed.
        final DocumentListener dl = new DocumentListener() {
            @Override
            public void changedUpdate(final DocumentEvent documentEvent) {
                enableOKButton();
            }

            @Override
            public void insertUpdate(final DocumentEvent documentEvent) {
                enableOKButton();
            }

            @Override
            public void removeUpdate(final DocumentEvent documentEvent) {
                enableOKButton();
            }
        };
        this.userName.getDocument().addDocumentListener(dl);
        this.passwd.getDocument().addDocumentListener(dl);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent evt) {
                dialogState = DialogState.CANCELLED;
                preResetLoginDialog();
            }
        });
    }

    private void initDialog() {
        // Prefilling the name and then checking leaves OK disabled, since the password is still
        // empty.
        userName.setText(configuration.getUsername());
        enableOKButton();

        runTaskInSwingThreadOnly(this::pack);

        dialogState = DialogState.INITIAL;

        try {
            // A context with an empty subject is built up front; if it cannot be created, the
            // constructor fails with IllegalStateException.
            ctx = new RbaLoginContext(this.configuration, DIALOG_LOGIN_POLICY, new RbaSubjectImpl(), this.handler);
        } catch (final LoginException ex) {
            LOGGER.error(CTX_CREATION_FAILED_MESSAGE, ex);
            throw new IllegalStateException(CTX_CREATION_FAILED_MESSAGE, ex);
        }
    }

    private void enableOKButton() {
        // OK is enabled only with a non-empty password and either a disabled or non-empty user
        // name: name "abc" with no password disables it, and typing one password character enables
        // it.
        final boolean validCredentialsForm = this.passwd.getPassword().length > 0
                && (!this.userName.isEnabled() || this.userName.getText().length() > 0);
        this.buOk.setEnabled(validCredentialsForm);
    }

    private int getTokenLifetime() {
        // For example, -1 yields the default, while 0 is kept as 0.
        return initTokenLifetime >= 0 ? initTokenLifetime : ClientConfiguration.TOKEN_LIFETIME_MINS_DEFAULT;
    }

    private int getSSOLifetime() {
        return initSSOLifetime >= 0 ? initSSOLifetime : ClientConstants.DEFAULT_SSO_LIFETIME;
    }

    /**
     * Runs the task on the event thread and waits for it; interruption or a task failure is only
     * logged, so the caller continues either way.
     */
    private void runSynchronously(Runnable task) {
        if(SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (InterruptedException|InvocationTargetException ex) {
                LOGGER.warn("Task invocation failed: {}", ex.getMessage());
            }
        }
    }

    /**
     * Unlike runSynchronously, this never waits when called off the event thread.
     */
    private void runTaskInSwingThreadOnly(Runnable task) {
        if(SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Acts on the most recent context only; contexts replaced by earlier logins are not logged out
     * here.
     */
    public void logout() throws LoginException {
        this.ctx.logout();
    }

    public RbaSubject getRbaSubject() {
        return this.ctx.getRbaSubject();
    }

    public LoginPolicy getLastLoginPolicy() {
        return lastLoginPolicy;
    }

    public String getContextName() {
        return this.ctx.getContextName();
    }

    /**
     * Logs in under the dialog context name and returns the application token of the new context's
     * subject.
     */
    public RbaToken login() throws LoginException {
        login(DIALOG_LOGIN_POLICY);
        return getRbaSubject().getAppToken();
    }

    public void login(LoginPolicy loginPolicy) throws LoginException {
        // The enum constant's name becomes the context name, so LoginPolicy.KERBEROS selects the
        // context named KERBEROS.
        login(loginPolicy.name());
    }

    private void login(final String loginPolicy) throws LoginException {
        // The field is replaced before login runs, so a failed login still leaves ctx pointing at
        // the new, failed context with its fresh subject.
        ctx = new RbaLoginContext(this.configuration, loginPolicy, new RbaSubjectImpl(), this.handler);
        this.ctx.login();
    }

    enum DialogState {
        INITIAL, KERBEROS_LOGIN, EXPLICIT_LOGIN, LOCATION_LOGIN, CANCELLED
    }

    /**
     * Reads and drives the enclosing dialog's fields directly, so its answers reflect whatever the
     * user last chose.
     */
    class DialogCallbackHandler extends AbstractCallbackHandler {

        @Override
        public void waitForValidData() {
            // unless credentials were already accepted with OK, show the dialog and wait for the user
            if (LoginDialog.this.dialogState != DialogState.EXPLICIT_LOGIN) {
                if (!LoginDialog.this.isVisible()) {
                    LoginDialog.this.setVisible(true);
                }

                // An interrupt is only logged; the method then returns with dialogState unchanged,
                // possibly still INITIAL, so none of the login flags is set.
                try {
                    LoginDialog.this.validDataLatch.await();
                } catch (final InterruptedException exc) {
                    LOGGER.warn("waitForValidData got interrupted: {}", exc.getMessage());
                }
            }
        }

        @Override
        public String getApplicationName() {
            // A null application name is reported as an empty string.
            return (appName == null) ? EMPTY_STRING : appName;
        }

        @Override
        public String getUserName() {
            return userName.getText();
        }

        @Override
        public char[] getUserPassword() {
            // The password is handed out only after OK; the other choices get an empty array.
            return (dialogState == DialogState.EXPLICIT_LOGIN) ? passwd.getPassword() : EMPTY_STRING.toCharArray();
        }

        @Override
        protected int getTokenLifetime() {
            return LoginDialog.this.getTokenLifetime();
        }

        @Override
        protected int getSSOLifetime() {
            return LoginDialog.this.getSSOLifetime();
        }

        @Override
        protected Role[] getSelectedRoles(final Role[] availableRoles, final Role[] selectedRoles, Date sessionStart) {
            // Preselection falls back from saved roles to the given selection to the non-critical
            // available roles. For example, with nothing saved, no selection, and available roles
            // A (critical) and B, only B is preselected.
            Role[] roles = savedRoles;

            // if not saved then use the given selection
            if (roles == null) {
                roles = selectedRoles;
            }

            // then get non-critical roles
            if (roles == null) {
                roles = getNonMcsRoles(availableRoles);
            }

            final Role[] pickedRoles = rolePicker.showDialog(sessionStart, availableRoles, roles);

            // if selected, then store it
            if (pickedRoles != null) {
                LoginDialog.this.savedRoles = pickedRoles.clone();
            }

            return pickedRoles;
        }

        @Override
        public boolean isExplicitLoginCancelled() {
            // This is also true after the window was closed, since closing sets the same CANCELLED
            // state.
            return LoginDialog.this.isCancelled();
        }

        @Override
        public boolean isExplicitLogin() {
            return LoginDialog.this.isExplicitLogin();
        }

        @Override
        public boolean isLocationLogin() {
            return LoginDialog.this.isLocationLogin();
        }

        @Override
        public boolean isKerberosLogin() {
            return LoginDialog.this.isKerberosLogin();
        }

        @Override
        protected void reset() {
            // Blocks until the dialog has been cleared and hidden when called off the event
            // thread.
            LoginDialog.this.resetLoginDialog();
        }

        /**
         * Drops null entries and critical roles and keeps the input order; a null array fails in
         * the loop with NullPointerException.
         */
        private Role[] getNonMcsRoles(final Role[] availableRoles) {
            final List<Role> result = new ArrayList<>();

            // process all available roles
            for (final Role role : availableRoles) {
                // if role is a null-element or a critical one don't put it to result
                if ((role == null) || role.isCritical()) {
                    // do nothing
                } else {
                    result.add(role);
                }
            }

            // return the result as an array
            return result.toArray(new Role[result.size()]);
        }

        @Override
        protected String getSamlResponse() {
            // SSO is not provided by the dialog
            return null;
        }
    }
}
