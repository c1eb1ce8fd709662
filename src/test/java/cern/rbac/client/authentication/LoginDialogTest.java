/*
 * Drives LoginDialog, RolePicker and RbaControlPanel through their Swing components, against one
 * stub server shared by all tests. login() blocks, so it runs on a single background thread while
 * the test waits for the window to appear. The test then sets text and clicks buttons on the event
 * dispatch thread. Components are found by name or button text through a recursive search of the
 * container tree, and windows by polling Window.getWindows. The class is skipped on a headless
 * system.
 */
package cern.rbac.client.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.RbaControlPanel;
import cern.rbac.client.RbaSubject;
import cern.rbac.client.demo.LoginWithSimpleGUIDemo;
import cern.rbac.client.impl.DefaultCallbackHandler;
import cern.rbac.client.impl.RbaSubjectImpl;
import cern.rbac.client.impl.authentication.RbaLoginContext;
import cern.rbac.client.impl.authentication.RolePicker;
import cern.rbac.common.RbaToken;
import cern.rbac.common.RoleUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rbacstub.RbacServerStub;
import rbacstub.StubHttpsServer;

/**
 * Runs under a display (xvfb-run -a); the components are pressed as a user presses them.
 */
class LoginDialogTest {

    /**
     * Names come from LoginDialog's own list, by position: 0 Cancel, 1 OK, 2 location login and 4
     * the password field's name. Index 3 is not used here.
     */
    private static final String CANCEL = LoginDialog.BUTTONS_NAMES.get(0);
    private static final String OK = LoginDialog.BUTTONS_NAMES.get(1);
    private static final String LOCATION = LoginDialog.BUTTONS_NAMES.get(2);
    private static final String PASSWORD = LoginDialog.BUTTONS_NAMES.get(4);

    private static StubHttpsServer server;
    /**
     * One thread runs each login() call of a test in the order it was submitted.
     */
    private final ExecutorService loginThread = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void startStandIn() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display: run under xvfb-run -a");
        server = RbacServerStub.fromSettings().start(RbacServerStub.DEFAULT_PORT);
    }

    @AfterAll
    static void stop() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Depth-first: each child is tested before its own children, so the first match in component
     * order wins. Returns null when nothing matches.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component component : root.getComponents()) {
            if (type.isInstance(component) && match.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches the component's setName value; it returns null, not an error, when no component has
     * that name.
     */
    private static <T extends Component> T named(Container root, Class<T> type, String name) {
        return find(root, type, c -> name.equals(c.getName()));
    }

    private static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Polls up to 200 times, 50 ms apart, for about ten seconds, because windows are shown
     * asynchronously by other threads. fail throws, so its return value is never used.
     */
    private static <W extends Window> W showing(Class<W> type, Predicate<W> match) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && match.test(type.cast(window))) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        return fail("no " + type.getSimpleName() + " showing");
    }

    /**
     * invokeAndWait blocks until the task has run on the event thread. An assertion failure inside
     * the task is rethrown here wrapped, so the test still fails.
     */
    private static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /**
     * Built on the event thread. 60 is the lifetime the explicit-login token is expected to have,
     * as checked in the first test.
     */
    private static LoginDialog newDialog() throws Exception {
        AtomicReference<LoginDialog> dialog = new AtomicReference<>();
        onEdt(() -> dialog.set(new LoginDialog(null, "Test", 60, -1)));
        return dialog.get();
    }

    /**
     * Returns at once; the Future completes when the dialog's login returns a token or throws.
     */
    private Future<RbaToken> login(LoginDialog dialog) {
        return loginThread.submit(() -> dialog.login());
    }

    /**
     * Waits until this dialog is showing before touching it. OK must still be disabled with a user
     * name but no password, and is clicked only after the password is set.
     */
    private static void fillAndPressOk(LoginDialog dialog, String user, String password) throws Exception {
        showing(LoginDialog.class, d -> d == dialog);
        onEdt(() -> {
            named(dialog, JTextComponent.class, "userName").setText(user);
            assertFalse(named(dialog, AbstractButton.class, OK).isEnabled());
            named(dialog, JTextComponent.class, PASSWORD).setText(password);
            named(dialog, AbstractButton.class, OK).doClick();
        });
    }

    private static void press(LoginDialog dialog, String name) throws Exception {
        showing(LoginDialog.class, d -> d == dialog);
        onEdt(() -> named(dialog, AbstractButton.class, name).doClick());
    }

    @Test
    void explicitAndLocationLoginsGiveTokensAndCancelOrCloseEndsTheLogin() throws Exception {
        LoginDialog dialog = newDialog();

        Future<RbaToken> explicit = login(dialog);
        fillAndPressOk(dialog, "rbaguest", "<password>");
        RbaToken explicitToken = explicit.get(20, TimeUnit.SECONDS);
        assertEquals("rbaguest", explicitToken.getUser().getName());
        // The token spans 60 minutes, the value given to the dialog, not the 480-minute default.
        assertEquals(60, TimeUnit.MILLISECONDS.toMinutes(explicitToken.getEndTime().getTime() - explicitToken.getAuthTime().getTime()));
        // After logout the subject holds no application token, so the next login starts from
        // nothing.
        dialog.logout();
        assertNull(dialog.getRbaSubject().getAppToken());

        Future<RbaToken> location = login(dialog);
        press(dialog, LOCATION);
        RbaToken token = location.get(20, TimeUnit.SECONDS);
        assertEquals(ClientConfiguration.getCurrent().getUsername(), token.getUser().getName());
        assertEquals("CONSOLE-LOCALHOST", token.getLocation());

        // Pressing Cancel ends the pending login with LoginCancelledException, which the Future
        // reports as the cause of ExecutionException.
        Future<RbaToken> cancelled = login(dialog);
        press(dialog, CANCEL);
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> cancelled.get(20, TimeUnit.SECONDS));
        assertInstanceOf(LoginCancelledException.class, e.getCause());

        Future<RbaToken> closed = login(dialog);
        showing(LoginDialog.class, d -> d == dialog);
        // Dispatches WINDOW_CLOSING as a close from the window manager would; this must end the
        // login in the same way as Cancel.
        onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        e = assertThrows(ExecutionException.class, () -> closed.get(20, TimeUnit.SECONDS));
        assertInstanceOf(LoginCancelledException.class, e.getCause());
    }

    @Test
    void rolePickerChoosesTheRolesOfTheApplicationToken() throws Exception {
        LoginDialog dialog = newDialog();
        // With the role picker enabled, a RolePicker window follows the press on OK and decides
        // the roles on the application token.
        dialog.getCallbackHandler().setRolePickerEnabled(true);

        Future<RbaToken> picked = login(dialog);
        fillAndPressOk(dialog, "rbaguest", "<password>");
        RolePicker picker = showing(RolePicker.class, p -> true);
        onEdt(() -> {
            // Every role starts selected. Deselecting EXPERT leaves RBA-GUEST and OPERATOR on the
            // token.
            assertTrue(button(picker, "EXPERT").isSelected());
            button(picker, "EXPERT").doClick();
            button(picker, "Done").doClick();
        });
        assertEquals(Set.of("RBA-GUEST", "OPERATOR"), Set.of(RoleUtils.getRoleNames(picked.get(20, TimeUnit.SECONDS).getUser().getRoles())));
        // The picked roles go on the application token, while the master token kept in the
        // dialog's subject is LOCAL_MASTER.
        assertEquals("LOCAL_MASTER", dialog.getRbaSubject().getMasterToken().getType().name());

        Future<RbaToken> all = login(dialog);
        fillAndPressOk(dialog, "rbaguest", "<password>");
        RolePicker again = showing(RolePicker.class, p -> true);
        onEdt(() -> {
            // Clear then Done still yields all three roles, so an empty choice is expected to
            // apply no restriction.
            button(again, "Clear").doClick();
            button(again, "Done").doClick();
        });
        assertEquals(Set.of("RBA-GUEST", "OPERATOR", "EXPERT"), Set.of(RoleUtils.getRoleNames(all.get(20, TimeUnit.SECONDS).getUser().getRoles())));
    }

    @Test
    void controlPanelListsTheTokensAndDeletesTheSelectedOne() throws Exception {
        DefaultCallbackHandler handler = new DefaultCallbackHandler("PanelApp", "rbaguest", "<password>".toCharArray());
        handler.setUseLocalSSO(true);
        RbaSubject subject = new RbaSubjectImpl();
        // A direct DIALOG login with local SSO fills the subject with both a master and an
        // application token before the panel opens.
        new RbaLoginContext(ClientConfiguration.getCurrent(), "DIALOG", subject, handler).login();
        AtomicReference<RbaControlPanel> panel = new AtomicReference<>();
        onEdt(() -> panel.set(new RbaControlPanel((Frame) null, subject)));
        // invokeLater lets the test thread go on while setVisible runs; the panel is then found by
        // polling.
        SwingUtilities.invokeLater(() -> panel.get().setVisible(true));
        showing(RbaControlPanel.class, p -> p == panel.get());

        JTable table = find(panel.get(), JTable.class, t -> true);
        onEdt(() -> {
            // The application token is on row 0 and the master on row 1. Column 0 holds the serial
            // id as "0x" plus hex, column 1 the type and column 2 the validity.
            assertEquals(2, table.getRowCount());
            assertEquals(List.of("APPLICATION", "LOCAL_MASTER"), List.of(table.getValueAt(0, 1), table.getValueAt(1, 1)));
            assertEquals("0x" + Integer.toHexString(subject.getAppToken().getSerialId()), table.getValueAt(0, 0));
            assertEquals("Valid", table.getValueAt(0, 2));
            table.setRowSelectionInterval(0, 0);
        });
        // Clicked through invokeLater so the test thread stays free to wait for the details dialog
        // that Show opens.
        SwingUtilities.invokeLater(() -> button(panel.get(), "Show").doClick());
        JDialog details = showing(JDialog.class, d -> "RBA Token Details".equals(d.getTitle()));
        onEdt(details::dispose);
        onEdt(() -> {
            // Delete removes the selected application token, leaving only the LOCAL_MASTER row.
            button(panel.get(), "Delete").doClick();
            assertEquals(1, table.getRowCount());
            assertEquals("LOCAL_MASTER", table.getValueAt(0, 1));
            button(panel.get(), "Close").doClick();
        });
        // The deleted token is gone from the subject, not kept as an expired one.
        assertNull(subject.getExpiredAppToken());
    }

    @Test
    void demoControlPanelShowsTheTokenOfTheLogin() throws Exception {
        // main builds the demo frame and returns; the frame is then found by its title.
        LoginWithSimpleGUIDemo.main(new String[0]);
        JFrame frame = showing(JFrame.class, f -> "RBAC Example".equals(f.getTitle()));
        try {
            SwingUtilities.invokeLater(() -> button(frame, "Login").doClick());
            LoginDialog dialog = showing(LoginDialog.class, d -> d.getOwner() == frame);
            fillAndPressOk(dialog, "rbaguest", "<password>");
            JTextArea info = find(frame, JTextArea.class, t -> true);
            // The text area fills in only after the background login finishes, so it is polled for
            // up to about ten seconds.
            for (int i = 0; i < 200 && !info.getText().contains("rbaguest"); i++) {
                Thread.sleep(50);
            }
            assertTrue(info.getText().contains("user=rbaguest"), info.getText());

            SwingUtilities.invokeLater(() -> button(frame, "Control Panel").doClick());
            RbaControlPanel panel = showing(RbaControlPanel.class, p -> p.getOwner() == frame);
            onEdt(() -> {
                JTable table = find(panel, JTable.class, t -> true);
                // The demo's login leaves only an application token in its subject, so the panel
                // shows one row.
                assertEquals(1, table.getRowCount());
                assertEquals("APPLICATION", table.getValueAt(0, 1));
                button(panel, "Close").doClick();
            });
        } finally {
            // The frame is disposed even when an assertion fails, so later tests don't find it
            // among the open windows.
            onEdt(frame::dispose);
        }
    }
}
