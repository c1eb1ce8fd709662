package cern.rbac.client.impl.authentication;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.RbaSubject;
import cern.rbac.client.impl.RbaSubjectImpl;
import cern.rbac.common.authentication.LoginPolicy;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>RbaLoginContext</code> is a {@link javax.security.auth.login.LoginContext LoginContext}
 * implementation to support RBA login modules. In particular, it
 * makes the RBA subject interface available to the application.
 * A given application should use one of the three
 * {@link RbaLoginContext#RbaLoginContext(ClientConfiguration, LoginPolicy, CallbackHandler) RbaLoginContext}
 * constructors to establish the RBA Subject and submit it to the
 * given login module configurations for validation or authentication.
 * According to the established Login Module policy, the RBA subject is
 * populated with all relevant tokens. After a successful login, the
 * RBA subject can be used by the same application - or passed to a relying
 * application - to establish a user specific context.
 */
public class RbaLoginContext extends LoginContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(RbaLoginContext.class);

    /**
     * The name passed to LoginContext is kept here because LoginContext offers no getter for it.
     */
    private final String loginContextName;
    private final RbaSubject rbaSubject;



    /**
     * Constructs an RbaLoginContext for the given login policy and handler.
     * @param configuration the client configuration
     * @param policy the LoginPolicy predicate that drives the login
     * @param handler an HMI CallbackHandler
     * @throws LoginException thrown from LoginContext
     * @see javax.security.auth.login.LoginContext#LoginContext(java.lang.String, javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, javax.security.auth.login.Configuration) LoginContext
     */
    public RbaLoginContext(ClientConfiguration configuration, LoginPolicy policy, CallbackHandler handler)
            throws LoginException {
        // A fresh RbaSubjectImpl, so the login starts with no tokens.
        this(configuration, policy, new RbaSubjectImpl(), handler);
    }

    /**
     * Constructs an RbaLoginContext for the given login policy and handler, and
     * a given RBA Subject.<br/>
     * The given RBA Subject also determines the user security context
     * that should be logged in.
     *
     * @param configuration the client configuration
     * @param policy a LoginPolicy predicate describing the login context to be used
     * @param subj an RBA Subject
     * @param handler an HMI CallbackHandler
     * @throws LoginException thrown from LoginContext
     * @see javax.security.auth.login.LoginContext#LoginContext(java.lang.String, javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, javax.security.auth.login.Configuration) LoginContext
     */
    public RbaLoginContext(ClientConfiguration configuration, LoginPolicy policy,
                           RbaSubject subj, CallbackHandler handler) throws LoginException {
        // The policy's enum name selects the login configuration entry.
        this(configuration, policy.name(), subj, handler);
    }

    /**
     * Constructs an RbaLoginContext for the given login policy name and handler, and
     * a given RBA Subject.<br/>
     * The given RBA Subject also determines the user security context
     * that should be logged in.
     *
     * @param configuration the client configuration
     * @param policy a Login Policy name describing the login context to be used
     * @param subj an RBA Subject
     * @param handler an HMI CallbackHandler
     * @throws LoginException thrown from LoginContext
     * @see javax.security.auth.login.LoginContext#LoginContext(java.lang.String, javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, javax.security.auth.login.Configuration) LoginContext
     */
    public RbaLoginContext(ClientConfiguration configuration, String policy, RbaSubject subj,
                           CallbackHandler handler) throws LoginException {
        // The login modules receive the Subject of the given RbaSubject, so getRbaSubject refers
        // to the same subject they populate.
        super(configuration.prepareContextName(policy), subj.getSubject(), handler,
              configuration.getLoginConfiguration());
        // Computed again from the same inputs. It must match the name given to super so that
        // getContextName reports the entry actually used.
        loginContextName = configuration.prepareContextName(policy);
        rbaSubject = subj;
        // Logged on every construction, so each login shows which environment and servers it
        // targeted.
        LOGGER.info("{} = \"{}\"", "rbac.env", configuration.getRuntimeConfiguration().getEnvironment());
        LOGGER.info("rbac.client.serverList = \"{}\"", String.join(",", configuration.getRemoteServers()));
    }

    /**
     * @return the RBA context name
     */
    public String getContextName() {
        return loginContextName;
    }

    /**
     * @return the RbaSubject
     */
    public RbaSubject getRbaSubject() {
        return rbaSubject;
    }
}
