package cern.rbac.client.impl.authentication;

import java.util.Arrays;

import javax.security.auth.callback.Callback;

/**
 * A Callback for retrieving user credentials. Sets and gets username/password information and a flag marking whether
 * explicit log in dialog was cancelled by the user. Passwords are handled as char[].
 */
public class UserCallback implements Callback {

    private String name = null;
    private char[] password = null;
    private boolean explicitLoginCancelled = false;
    private boolean locationLogin = false;
    private boolean kerberosLogin = false;

    UserCallback() {
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public char[] getPassword() {
        // Returns a copy. Callers should wipe their copy, since reset clears only the stored
        // array.
        return password == null ? null : password.clone();
    }

    public void setPassword(final char[] passwd) {
        // Stores a copy, so the caller can wipe its own array right away.
        password = passwd == null ? null : passwd.clone();
    }

    boolean isSet() {
        // Both fields are required. An empty password still counts as set.
        return name != null && password != null;
    }

    public boolean isExplicitLoginCancelled() {
        return explicitLoginCancelled;
    }

    public void setExplicitLoginCancelled(boolean explicitLoginCancelled) {
        this.explicitLoginCancelled = explicitLoginCancelled;
    }

    public boolean isLocationLogin() {
        return locationLogin;
    }

    public void setLocationLogin(boolean locationLogin) {
        this.locationLogin = locationLogin;
    }

    public boolean isKerberosLogin() {
        return kerberosLogin;
    }

    public void setKerberosLogin(boolean kerberosLogin) {
        this.kerberosLogin = kerberosLogin;
    }

    public boolean isExplicitLogin() {
        // Explicit only when neither Kerberos nor location login is chosen and the dialog was not
        // cancelled.
        return !kerberosLogin && !locationLogin && !explicitLoginCancelled;
    }

    /**
     * Wipes and discards the stored password.
     */
    void reset() {
        // Zeroed before the reference is dropped, so the characters do not linger in this array.
        // Copies already handed out are not affected.
        if (password != null) {
            Arrays.fill(password, (char) 0);
            password = null;
        }
    }
}
