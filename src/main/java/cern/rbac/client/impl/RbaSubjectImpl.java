/*
 * Stores RBAC tokens as private credentials of a JAAS Subject and mirrors each token's user as a
 * principal. The getters scan the credentials for the first token of the wanted kind, skipping
 * invalid tokens unless the Expired variant is used. setToken first removes every existing token
 * of the same kind, clears all principals if no token is left, and then adds the new token and its
 * user; passing null only removes. The no-argument constructor binds to the Subject of the current
 * access-control context, or to a new empty Subject.
 */
package cern.rbac.client.impl;

import cern.accsoft.commons.util.Assert;
import cern.rbac.client.RbaSubject;
import cern.rbac.common.RbaToken;

import java.security.AccessController;
import java.util.Set;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RbaSubjectImpl implements RbaSubject {

    private static final Logger LOGGER = LoggerFactory.getLogger(RbaSubjectImpl.class);

    private final Subject subject;

    /**
     * <p>Constructor for RbaSubjectImpl.</p>
     */
    public RbaSubjectImpl() {
        this(obtainSubject());
    }

    /**
     * <p>Constructor for RbaSubjectImpl.</p>
     *
     * @param subject a {@link javax.security.auth.Subject} object
     */
    public RbaSubjectImpl(Subject subject) {
        this.subject = subject;
    }

    private static Subject obtainSubject() {
        Subject subj = Subject.getSubject(AccessController.getContext());
        // With no Subject on the context, a new empty Subject is used, so every getter returns
        // null until a token is set.
        return (subj == null) ? new Subject() : subj;
    }

    /**
     * <p>getAppToken.</p>
     *
     * @return a {@link cern.rbac.common.RbaToken} object
     */
    @Override
    public RbaToken getAppToken() {
        return getToken(false, true);
    }

    /** {@inheritDoc} */
    @Override
    public void setAppToken(RbaToken token) {
        setToken(token, false);
    }

    /**
     * Returns an application token even if it has expired.
     */
    @Override
    public RbaToken getExpiredAppToken() {
        return getToken(false, false);
    }

    /**
     * <p>getMasterToken.</p>
     *
     * @return a {@link cern.rbac.common.RbaToken} object
     */
    @Override
    public RbaToken getMasterToken() {
        return getToken(true, true);
    }

    /** {@inheritDoc} */
    @Override
    public void setMasterToken(RbaToken token) {
        setToken(token, true);
    }

    /**
     * Returns a master token even if it has expired.
     */
    @Override
    public RbaToken getExpiredMasterToken() {
        return getToken(true, false);
    }

    /**
     * <p>hasValidAppToken.</p>
     *
     * @return a boolean
     */
    @Override
    public boolean hasValidAppToken() {
        RbaToken token = getAppToken();
        // This returns false whenever no valid application token exists, even if an expired one is
        // stored.
        return (token != null && token.isValid());
    }

    /**
     * <p>hasValidMasterToken.</p>
     *
     * @return a boolean
     */
    @Override
    public boolean hasValidMasterToken() {
        RbaToken token = getMasterToken();
        return (token != null && token.isValid());
    }

    /**
     * <p>clear.</p>
     */
    @Override
    public void clear() {
        // getPrivateCredentials(Class) returns a new set that is not backed by the Subject, so
        // removeAll works on the backed set. Only RbaToken credentials are removed, but every
        // principal is cleared.
        Set<RbaToken> tokens = getSubject().getPrivateCredentials(RbaToken.class);
        getSubject().getPrivateCredentials().removeAll(tokens);
        getSubject().getPrincipals().clear();
    }

    /**
     * <p>clearAppToken.</p>
     */
    @Override
    public void clearAppToken() {
        setAppToken(null);
    }

    /**
     * <p>clearMasterToken.</p>
     */
    @Override
    public void clearMasterToken() {
        setMasterToken(null);
    }

    /**
     * <p>clearExpiredTokens.</p>
     */
    @Override
    public void clearExpiredTokens() {
        Set<RbaToken> tokens = getSubject().getPrivateCredentials(RbaToken.class);
        // The loop iterates over a snapshot set, so removing tokens from the backed credential set
        // inside the loop does not disturb the iteration.
        for (RbaToken token : tokens) {
            if (!token.isValid()) {
                LOGGER.debug("clearExpiredTokens() clearing expired token {}", token);
                getSubject().getPrivateCredentials().remove(token);
            }
        }
    }

    /**
     * <p>Getter for the field <code>subject</code>.</p>
     *
     * @return a {@link javax.security.auth.Subject} object
     */
    @Override
    public Subject getSubject() {
        return subject;
    }

    private RbaToken getToken(boolean getMaster, boolean valid) {
        Set<RbaToken> tokens = getSubject().getPrivateCredentials(RbaToken.class);

        // Set order is unspecified, so if several tokens of one kind are stored, the loop does not
        // fix which one is returned.
        for (RbaToken token : tokens) {
            // When valid is false, expired tokens are accepted as well; this is what the
            // getExpired methods use.
            if (valid && !token.isValid()) {
                continue;
            }
            if (getMaster && token.getType().isMaster()) {
                return token;
            }

            if (!getMaster && token.getType().isApplication()) {
                return token;
            }
        }
        return null;
    }

    private void setToken(RbaToken newToken, boolean isMaster) {
        if (newToken != null) {
            // The token's kind is checked against isMaster before anything is removed.
            Assert.isTrue((isMaster && newToken.getType().isMaster())
                    || (!isMaster && newToken.getType().isApplication()));
        }

        Set<RbaToken> tokens = getSubject().getPrivateCredentials(RbaToken.class);
        for (RbaToken currToken : tokens) {
            if (isMaster && currToken.getType().isMaster()) {
                getSubject().getPrivateCredentials().remove(currToken);
            } else if (!isMaster && currToken.getType().isApplication()) {
                getSubject().getPrivateCredentials().remove(currToken);
            }
        }

        // Principals are cleared only when no RbaToken remains. For example, replacing the
        // application token while a master token is stored keeps the master user, and the new user
        // is then added beside it.
        if (getSubject().getPrivateCredentials(RbaToken.class).isEmpty()) {
            getSubject().getPrincipals().clear();
        }

        if (newToken != null) {
            getSubject().getPrivateCredentials().add(newToken);
            // Principals form a set, so a user shared by the master and application tokens is
            // stored once.
            getSubject().getPrincipals().add(newToken.getUser());
        }
    }
}
