/*
 * JAAS login module that authenticates with a Kerberos service ticket instead of a password. When
 * no token exists yet, it rejects Windows and has KerberosCallback log in from the ticket cache
 * and obtain a service ticket. It hands that callback to the handler along with the application
 * and master-token callbacks. It then sends the Base64-encoded ticket in the authentication
 * request.
 */
package cern.rbac.client.impl.authentication;

import cern.rbac.client.impl.request.ServerRequestInvokerImpl;
import cern.rbac.common.impl.request.AuthenticationRequestBuilder;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see LoginModule
 *
 */
public class KerberosLoginModule extends AbstractRbaLoginModule {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(KerberosLoginModule.class);
	
	@Override
	public boolean login() throws LoginException {
		LOGGER.info("RBAC: Attempting Kerberos login ...");
		if (getMasterToken() == null && getAppToken() == null) {
			ApplicationCallback applicationCallback = new ApplicationCallback();			
			MasterTokenCallback masterTokenCallback = new MasterTokenCallback();
		
			try {				
				if (isWindowsOS()) {
					// The catch below receives this LoginException and createLoginException
					// returns it unchanged.
					throw createLoginException("Kerberos authentication is not supported on Windows.");					
				}				
				KerberosCallback kerberosCallback = new KerberosCallback(getConfiguration());
				// init must run before the handler sees the callback and before getLifetime and
				// getKrb5ServiceTicket, which rely on its results.
				kerberosCallback.init();

				handleCallbacks(applicationCallback, masterTokenCallback, kerberosCallback);
								
				AuthenticationRequestBuilder builder = AuthenticationRequestBuilder.newInstance();
				
				setApplicationAndTokenType(applicationCallback, builder);				
				// The lifetime is capped at the minutes left on the ticket. For example, an 8-hour
				// request with 120 minutes left asks for 120.
				setLifetime(applicationCallback, masterTokenCallback, kerberosCallback.getLifetime(), builder);
				builder.setAccountName(getConfiguration().getUsername());
				// Add Kerberos ticket:				
				builder.setKerberosTicket(Base64.encodeBase64(kerberosCallback.getKrb5ServiceTicket()));				
				
				// Performs the authentication with the RBAC server:
				invokeRequestAndStoreToken(new ServerRequestInvokerImpl(getConfiguration()), builder);
				
				LOGGER.info("RBAC: Kerberos login succeeded");
				return true; 
				
			} catch (Exception exc) {
				throw createLoginException(exc);
			}
		}
		
		return true;
	}
	
}
