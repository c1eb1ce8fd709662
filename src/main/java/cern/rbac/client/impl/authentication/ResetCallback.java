package cern.rbac.client.impl.authentication;

import javax.security.auth.callback.Callback;

/**
 * Callback signalling that the login UI (callback) should be reset.
 */
public class ResetCallback implements Callback {
    /**
     * Package-private, so only this package creates it. It has no state, and its type alone is the
     * signal.
     */
    ResetCallback() {
    }
}
