/*
 * JAAS login module driven by a login dialog, where the user chooses Kerberos, explicit or
 * location login. When no token exists yet, the handler fills user, application and master-token
 * callbacks, and a cancelled dialog ends the login. Common request fields are set first, then
 * credentials are added according to the user's choice. The server response is stored for commit
 * in the base class. Failures become LoginExceptions, and the user callback is reset on every
 * exit.
 */
package cern.rbac.client.impl.authentication;

import cern.rbac.client.authentication.LoginCancelledException;
import cern.rbac.client.impl.request.ServerRequestInvokerImpl;
import cern.rbac.common.impl.request.AuthenticationRequestBuilder;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.ietf.jgss.GSSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see LoginModule
 *
 */
public class LoginDialogLoginModule extends AbstractRbaLoginModule {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LoginDialogLoginModule.class);
	
	@Override
	public boolean login() throws LoginException {
		LOGGER.info("RBAC: Attempting LoginDialog login ...");
		if (getMasterToken() == null && getAppToken() == null) {
			ApplicationCallback applicationCallback = new ApplicationCallback();
			MasterTokenCallback masterTokenCallback = new MasterTokenCallback();			
			UserCallback userCallback = new UserCallback();
						
			try {				
				handleCallbacks(userCallback, applicationCallback, masterTokenCallback);
				checkCanceledLogin(userCallback);
				
				AuthenticationRequestBuilder builder = AuthenticationRequestBuilder.newInstance();
				
				setApplicationAndTokenType(applicationCallback, builder);
				// Set requested account name
				builder.setAccountName(getConfiguration().getUsername());
				setLifetime(applicationCallback, masterTokenCallback, builder);
				
				// Kerberos adds a service ticket and explicit login adds user name and password.
				// Location login adds neither, so only application, account and lifetime are sent.
				if (userCallback.isKerberosLogin()) {
					if (isWindowsOS()) {
						throw createLoginException("Kerberos authentication is not supported on Windows.");					
					}
					
					KerberosCallback kerberosCallback = new KerberosCallback(getConfiguration());
					initKerberosCallback(kerberosCallback);									
					// The handler receives the callback after init, when the ticket and client
					// subject are already set.
					handleCallbacks(kerberosCallback);
										
					// This replaces the uncapped lifetime set above with one capped at the
					// ticket's remaining minutes.
					setKerberosParams(kerberosCallback, applicationCallback, masterTokenCallback, builder);					
										
				} else if (userCallback.isExplicitLogin()) {
					setUserNameAndPassword(userCallback, builder);					
				}

				// Performs the authentication of the return of LoginDialog with the RBAC server:
				invokeRequestAndStoreToken(new ServerRequestInvokerImpl(getConfiguration()), builder);
				
				// Location login is tested first, so its message wins over the other two.
				if (userCallback.isLocationLogin()) {
					LOGGER.info("RBAC: Login by location succeeded");
				} else if (userCallback.isKerberosLogin()) {
					LOGGER.info("RBAC: Kerberos login succeeded");
				} else {
					LOGGER.info("RBAC: Explicit login succeeded");
				}
												
				return true; 				
				
			} catch (LoginCancelledException ex) {
				throw createLoginException(ex);				
				
			} catch (Exception exc) {
				throw createLoginException(exc);
				
			} finally {
				userCallback.reset();
			} 
		}
		
		return true;
	}

	private void checkCanceledLogin(UserCallback userCallback) throws LoginCancelledException {
		if (userCallback.isExplicitLoginCancelled()) {
			String dialogUserName = getConfiguration().getUsername();
			throw new LoginCancelledException(String.format("RBAC: Explicit login cancelled by user: '%s'", dialogUserName));
		}
	}

	private void initKerberosCallback(KerberosCallback kerberosCallback) throws LoginException {
		try {
			kerberosCallback.init();			
		} catch (GSSException | LoginException ex) {
			// Logged at debug with its stack trace. A GSSException is then wrapped, while a
			// LoginException is passed on unchanged.
			LOGGER.debug("Kerberos authorization failed: " + ex.getMessage(), ex);
			throw createLoginException(ex);	
		}    	
	}

	private void setKerberosParams(KerberosCallback kerberosCallback, ApplicationCallback applicationCallback,
			MasterTokenCallback masterTokenCallback, AuthenticationRequestBuilder builder) {
		// At the only call site the callback has just been created, so this branch is taken there.
		if (kerberosCallback != null) {
			super.setLifetime(applicationCallback, masterTokenCallback, kerberosCallback.getLifetime(), builder);
			// Add Kerberos ticket to authentication request:				
			builder.setKerberosTicket(Base64.encodeBase64(kerberosCallback.getKrb5ServiceTicket()));
			
		} else {
			super.setLifetime(applicationCallback, masterTokenCallback,builder);
		}
	}
	
}
