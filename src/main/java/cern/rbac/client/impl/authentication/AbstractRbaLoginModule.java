/*
 * Base class for the JAAS login modules that get an RBAC token from the server. initialize wraps
 * the JAAS subject and keeps the callback handler, the shared-state map and the configuration.
 * Subclasses collect callbacks, fill an AuthenticationRequestBuilder and call
 * invokeRequestAndStoreToken, which keeps the parsed token in a field and in shared state. commit
 * moves that token onto the subject. abort and logout clear shared state and the pending token,
 * and logout also clears the subject.
 */
package cern.rbac.client.impl.authentication;

import cern.accsoft.commons.util.Assert;
import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.RbaSubject;
import cern.rbac.client.impl.RbaSubjectImpl;
import cern.rbac.client.request.ServerRequestException;
import cern.rbac.client.request.ServerRequestInvoker;
import cern.rbac.common.RbaToken;
import cern.rbac.common.TokenFormatException;
import cern.rbac.common.TokenType;
import cern.rbac.common.impl.request.AuthenticationRequest;
import cern.rbac.common.impl.request.AuthenticationRequestBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains:
 * shared constants,
 * static fields: <code>LOGGER</code>,
 * common and shared fields,
 * common methods
 * 
 * @see LoginModule
 *
 */

abstract class AbstractRbaLoginModule implements LoginModule {	
	static final String SHARED_STATE_TOKEN_CACHE = "token-cache";
	/**
	 * Keys under which storeToken publishes the token by type, so later modules in the same login
	 * can see it. resetCallback removes only the application entry; abort and logout clear the
	 * whole map.
	 */
	static final String SHARED_STATE_APPLICATION_TOKEN = "application-token";
	static final String SHARED_STATE_MASTER_TOKEN = "master-token";
	
	final protected static String SHARED_STATE_ROLE_PICKER_CANCELLED = "role-picker-cancelled";	

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRbaLoginModule.class);
	
	/**
	 * Token from the current login that has not been committed yet. It is null before login and
	 * after commit, abort or logout, and commit returns false while it is null.
	 */
	RbaToken token;
		
	private RbaSubject rbaSubject;
	private CallbackHandler handler;
	private Map<String, Object> sharedState;
	private ClientConfiguration configuration;

	@Override
	public void initialize(Subject subject, CallbackHandler handlerInput, Map<String, ?> sharedStateInput,
			Map<String, ?> options) {
		Assert.notNull(subject);
		Assert.notNull(handlerInput);
		Assert.notNull(sharedStateInput);
		Assert.notNull(options);
		
		rbaSubject = new RbaSubjectImpl(subject);
		handler = handlerInput;
		// Unchecked cast: the map is written by storeToken and cleared by abort and logout, so it
		// must accept writes.
		sharedState = (Map<String, Object>) sharedStateInput;
		// The configuration is looked up with the fully qualified name of ClientConfiguration as
		// the key.
		configuration = (ClientConfiguration) options.get(ClientConfiguration.class.getName());
	}

	@Override
	public boolean commit() {
		LOGGER.debug("commit() START ...");
		// This runs before the null check, so the handler gets a ResetCallback and the shared
		// application token is dropped even when commit returns false.
		resetCallback();
		
		if (token == null) {
			LOGGER.debug("commit() token null, END");
			return false;
		}

		LOGGER.info("Obtained {} token for username '{}': #0x{}", 
				token.getType().name(), 
				token.getUser().getName(),
				Integer.toHexString(token.getSerialId()));

		// The token's type decides which slot it takes on the subject, the same split storeToken
		// uses for shared state.
		if (token.getType().isMaster()) {
			rbaSubject.setMasterToken(token);
		} else {
			rbaSubject.setAppToken(token);
		}
		
		rbaSubject.clearExpiredTokens();
		token = null; // Prevents modifications to subject after commit.
		LOGGER.debug("commit() END");
		return true;
	}

	@Override
	public boolean abort() {
		LOGGER.debug("Login aborted");
		resetCallback();
		// Unlike resetCallback, this clears every shared entry, including a master token that
		// another module stored.
		sharedState.clear();
		token = null; 
		return true; 
	}

	@Override
	public boolean logout() {
		LOGGER.debug("Explicit logout");
		sharedState.clear();
		token = null;
		
		rbaSubject.clear();
		
		return true;
	}
	
	private void storeToken(RbaToken newToken) {
		// The assert only runs when assertions are enabled; otherwise a null would fail at getType
		// below.
		assert newToken != null; //this should not be null at all
		
		token = newToken;
		if (token.getType().isMaster()) {
			sharedState.put(SHARED_STATE_MASTER_TOKEN, token);
		} else {
			sharedState.put(SHARED_STATE_APPLICATION_TOKEN, token);
		}		
	}
	
	/**
	 * Shared state is checked before the subject, so a token from an earlier module in this login
	 * counts first. The login methods skip authentication when this or getMasterToken returns
	 * non-null.
	 */
	RbaToken getAppToken() {
		RbaToken result = (RbaToken) sharedState.get(SHARED_STATE_APPLICATION_TOKEN);
		if (result == null) {
			result = rbaSubject.getAppToken();
		}
		
		return result;
	}
	
	RbaToken getMasterToken() {
		RbaToken result = (RbaToken) sharedState.get(SHARED_STATE_MASTER_TOKEN);
		if (result == null) {
			result = rbaSubject.getMasterToken();
		}
		
		return result;
	}	
	
	RbaSubject getRbaSubject() {
		
		return rbaSubject;
	}
	
	Map<String, Object> getSharedState() {
		
		return sharedState;
	}

	ClientConfiguration getConfiguration() {
		
		return configuration;
	}	
	
	private CallbackHandler getCallbackHandler() {
		
		return handler;
	}

	private void resetCallback() {
		LOGGER.debug("resetCallback() START ...");
		
		// Only the application token is removed, so a master token stays visible to later modules.
		sharedState.remove(SHARED_STATE_APPLICATION_TOKEN);
		// Handler failures are swallowed so that commit and abort always finish.
		try {
			handler.handle(new Callback[] { new ResetCallback() });
		} catch (IOException | UnsupportedCallbackException e) {
			// this is silently swallowed
		}
		
		LOGGER.debug("resetCallback() END");
	}
	
	void handleCallbacks( Callback... callbacks) throws IOException, UnsupportedCallbackException {
		getCallbackHandler().handle(callbacks);
	}
	
	void setApplicationAndTokenType(ApplicationCallback applicationCallback, AuthenticationRequestBuilder builder)
			throws LoginException {

		if (!applicationCallback.isSet()) {
			throw new LoginException("Missing application name");
		}
	
		builder.setApplication(applicationCallback.getName());
		// Role picker or local SSO requests a LOCAL_MASTER token; otherwise the builder's default
		// type is left unchanged.
		if (applicationCallback.isRolePickerEnabled() || applicationCallback.isUseLocalSSO()) {
			builder.setTokenType(TokenType.LOCAL_MASTER);
		}
		
	}

	void setLifetime(ApplicationCallback applicationCallback, MasterTokenCallback masterTokenCallback,
			AuthenticationRequestBuilder builder) {
		// With local SSO, the master-token lifetime (default 365 days in minutes) is requested;
		// otherwise the application lifetime (default 480 minutes).
		if (applicationCallback.isUseLocalSSO()) {
			builder.setLifetime(masterTokenCallback.getLifetime());
		} else {
			builder.setLifetime(applicationCallback.getLifetime());
		}
	}
	
	/**
	 * Caps the requested lifetime at the Kerberos ticket lifetime.
	 */
	void setLifetime(ApplicationCallback applicationCallback, MasterTokenCallback masterTokenCallback,
			int krb5Lifetime, AuthenticationRequestBuilder builder) {
		// Get shortest requested lifetime: 
		if (applicationCallback.isUseLocalSSO()) {
			int mtcLifetime = masterTokenCallback.getLifetime();
			// Takes the smaller of the two values. For example, 480 minutes requested with 300
			// minutes left on the ticket gives 300.
			builder.setLifetime(mtcLifetime < krb5Lifetime ? mtcLifetime : krb5Lifetime);
		} else {
			int appLifetime =  applicationCallback.getLifetime();
			builder.setLifetime(appLifetime < krb5Lifetime ? appLifetime : krb5Lifetime);
		}
	}		
	
	void invokeRequestAndStoreToken(ServerRequestInvoker requestInvoker, AuthenticationRequestBuilder builder)
			throws ServerRequestException, TokenFormatException {

		AuthenticationRequest request = builder.buildRequest();
		byte[] response = requestInvoker.invokeRequest(request);

		// The server's response is Base64 text, so it is decoded to raw bytes before parsing and
		// validation.
		ByteBuffer bytes = ByteBuffer.wrap(Base64.decodeBase64(response));
		RbaToken receivedToken = RbaToken.parseAndValidate(bytes, getConfiguration().getRuntimeConfiguration());

		storeToken(receivedToken);
	}	
	
	static LoginException createLoginException(Exception exc) {
		LOGGER.info("Login failed: {}", exc.getMessage(), exc);
		// A LoginException is returned unchanged; anything else is wrapped, with the original kept
		// as its cause.
		if (exc instanceof LoginException) {
			return (LoginException) exc;
		} else {
			LoginException loginException = new LoginException("Login failed: " + exc.getMessage());
			loginException.initCause(exc);
			return loginException;
		}
	}

	static LoginException createLoginException(String excMessage) {		
		LOGGER.info("Login failed: {}", excMessage);
		return new LoginException("Login failed: " + excMessage);
	}	
	
	static void setUserNameAndPassword(UserCallback userCallback, AuthenticationRequestBuilder builder) {
		if (userCallback.isSet()) {
			builder.setUserName(userCallback.getName());
			// The password char array is copied into a String for the builder.
			builder.setPassword(new String(userCallback.getPassword()));
		}
	}
	
	static boolean isWindowsOS() {
		// A case-insensitive check for "win" in the os.name system property.
		return System.getProperty("os.name").toLowerCase().contains("win");
	}	

}
