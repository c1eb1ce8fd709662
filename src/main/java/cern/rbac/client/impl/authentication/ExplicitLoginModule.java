/*
 * JAAS login module that authenticates with a user name and password supplied through the callback
 * handler. If a master or application token already exists, login returns true without contacting
 * the server. Otherwise it has the handler fill user, application and master-token callbacks,
 * stops if the user cancelled, and builds the request. It then stores the returned token for
 * commit in the base class. Any failure becomes a LoginException.
 */
package cern.rbac.client.impl.authentication;

import cern.rbac.client.authentication.LoginCancelledException;
import cern.rbac.client.impl.request.ServerRequestInvokerImpl;
import cern.rbac.common.impl.request.AuthenticationRequestBuilder;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see LoginModule
 *
 */
public class ExplicitLoginModule extends AbstractRbaLoginModule {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExplicitLoginModule.class);
	
	@Override
	public boolean login() throws LoginException {
		LOGGER.info("RBAC: Attempting explicit login ...");
		
		if (getMasterToken() == null && getAppToken() == null) {
			ApplicationCallback applicationCallback = new ApplicationCallback();
			MasterTokenCallback masterTokenCallback = new MasterTokenCallback();			
			UserCallback userCallback = new UserCallback();
			
			try {
				handleCallbacks(userCallback, applicationCallback, masterTokenCallback);
				// Cancellation is checked before any request is built, so no server call is made.
				checkCanceledLogin(userCallback);
				
				AuthenticationRequestBuilder builder = AuthenticationRequestBuilder.newInstance();
				
				setApplicationAndTokenType(applicationCallback, builder);
				builder.setAccountName(getConfiguration().getUsername());
				// No Kerberos ticket is involved here, so the uncapped lifetime variant is used.
				setLifetime(applicationCallback, masterTokenCallback, builder);
				setUserNameAndPassword(userCallback, builder);				
				
				// Performs the authentication with the RBAC server:
				invokeRequestAndStoreToken(new ServerRequestInvokerImpl(getConfiguration()), builder);
				
				LOGGER.info("RBAC: Explicit login succeeded");
				return true;
				
			} catch (LoginCancelledException ex) {
				throw createLoginException(ex);				
				
			} catch (Exception exc) {
				throw createLoginException(exc);
				
			} finally {
				// Runs on success, cancellation and failure alike, so the user callback is always
				// reset.
				userCallback.reset();
			}
		}
		
		return true;
	}
	
	private void checkCanceledLogin(UserCallback userCallback) throws LoginCancelledException {
		if (userCallback.isExplicitLoginCancelled()) {
			String dialogUserName = getConfiguration().getUsername();
			String message = String.format("RBAC: Explicit login cancelled by user: '%s'", dialogUserName);
			
			throw new LoginCancelledException(message);
		}
	}

}
