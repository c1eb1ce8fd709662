package cern.rbac.client.impl.authentication;

import cern.rbac.client.ClientConfiguration;
import cern.rbac.client.impl.ClientConstants;

import com.sun.security.auth.module.Krb5LoginModule;

import java.security.PrivilegedAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosCallback implements Callback {

	private static final Logger LOGGER = LoggerFactory.getLogger(KerberosCallback.class);
	
	private final ClientConfiguration configuration;
	/**
	 * Kerberos V5 GSS-API mechanism OID, used to create the security context.
	 */
	private final Oid krb5Oid;
	private Subject clientSubject;
	private byte[] krb5ServiceTicket;
	private int lifetime;

	public KerberosCallback(ClientConfiguration configuration) throws GSSException {
		this.configuration = configuration;
		krb5Oid = new Oid(ClientConstants.KRB5OID);
	}

	/**
	 * Get kerberos service ticket which should be used as a parameter of {@link AuthenticationRequest} for kerberos
	 * authentication.
	 * 
	 * @return kerberos service ticket
	 */
	public byte[] getKrb5ServiceTicket() {
		// Valid only after init(). Callers get a copy, so they cannot change the stored ticket.
		return krb5ServiceTicket.clone();
	}

	/**
	 * Get client subject containing client kerberos ticket.
	 * 
	 * @return client subject
	 */
	public Subject getClientSubject() {
		return clientSubject;
	}

	/**
	 * 
	 * @return Kerberos ticket lifetime in minutes 
	 */
	public int getLifetime() {
		return lifetime;
	}
	
	public void init() throws GSSException, LoginException {
		init(null);
	}
	
	/**
	 * Generate client kerberos ticket based on runtime client configuration. 
	 *
	 * @param options optional custom options for JAAS configuration.
	 * @throws GSSException
	 * @throws LoginException
	 */
	public void init(Map<String, Object> options) throws GSSException, LoginException {
		// Order matters: login sets clientSubject, the lifetime is read from that subject, and the
		// context is created with that lifetime inside that subject.
		kerberosLogin(options);
		setClientSubjectLifetime();
		initiateSecurityContext();
	}

	/**
	 * A given options map is modified in place. The keys set here override the caller's values.
	 */
	private Configuration createJaasConfig(Map<String, Object> options) {
		if (options == null) {
			options = new HashMap<String, Object>();
		}
		options.put("debug", configuration.getKerberosDebug());
		// Only the ticket cache is used. With doNotPrompt, login fails instead of asking for a
		// password when the cache has no usable ticket.
		options.put("doNotPrompt", "true");
		options.put("useTicketCache", "true");
		options.put("realm", configuration.getKerberosRealm());
		options.put("kdc", configuration.getKdc());

		AppConfigurationEntry[] entries = new AppConfigurationEntry[] { new AppConfigurationEntry(
		        Krb5LoginModule.class.getCanonicalName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
		return new Configuration() {

			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// Only the name "krb5-login" used by kerberosLogin() gets the Krb5LoginModule
				// entry. Any other name gets none.
				if ("krb5-login".equals(name)) {
					return entries;
				}
				return new AppConfigurationEntry[0];
			}
		};
	}

	private void kerberosLogin(Map<String, Object> options) throws LoginException {
		LoginContext loginContext = new LoginContext("krb5-login", null, null, createJaasConfig(options));
		loginContext.login();
		clientSubject = loginContext.getSubject();
	}

	private void setClientSubjectLifetime() {
		// The TGT end time is read from the textual form of the private credentials.
		String regex = "End Time = (.*?)\\n";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(java.util.Arrays.toString(clientSubject.getPrivateCredentials().toArray()));
		matcher.find();
		String endTimeStr = matcher.group(1);
		// The ticket prints its end time in English, whatever the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
		try {
			Date endTimeDate = sdf.parse(endTimeStr);
			Date now = new Date();
			// Minutes left until the TGT ends.
			// toIntExact throws if the value does not fit an int.
			lifetime = Math.toIntExact(TimeUnit.MILLISECONDS.toMinutes(endTimeDate.getTime() - now.getTime()));
		} catch (ParseException e) {
			LOGGER.info("Could not parse Kerberos TGT endTime: {}", e.getMessage());
			// Fallback so that the minimum taken in setLifetime() always picks the requested
			// lifetime.
			lifetime = Integer.MAX_VALUE;
		}
	}

	private void initiateSecurityContext() throws GSSException {
		String principal = configuration.getServicePrincipalName();
		GSSManager gssManager = GSSManager.getInstance();
		GSSName gssServerName = gssManager.createName(principal, GSSName.NT_USER_NAME);

		// The context lifetime is in seconds; the unparsed fallback stays indefinite.
		GSSContext clientContext = gssManager.createContext(gssServerName, krb5Oid, null,
				(int) Math.min(TimeUnit.MINUTES.toSeconds(lifetime), GSSContext.INDEFINITE_LIFETIME));

		krb5ServiceTicket = Subject.doAs(clientSubject, new PrivilegedAction<byte[]>() {

			@Override
			public byte[] run() {
				// The initiator's first call takes an empty input token and returns the ticket to
				// send. A failure ends the login with its cause.
				byte[] token = new byte[0];
				try {
					return clientContext.initSecContext(token, 0, token.length);
				} catch (GSSException e) {
					LOGGER.info("Could not initiate security context for Kerberos authentication: {}", e.getMessage());
					throw new IllegalStateException("Could not initiate security context for Kerberos authentication: " + e.getMessage(), e);
				}
			}
		});
	}

}
