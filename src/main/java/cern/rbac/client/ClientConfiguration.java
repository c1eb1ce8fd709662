package cern.rbac.client;

import cern.accsoft.commons.util.Assert;
import cern.cmw.util.config.ConfigurationBuilder;
import cern.rbac.client.impl.ClientConstants;
import cern.rbac.client.impl.LoginConfiguration;
import cern.rbac.client.impl.SslRbaKeyStore;
import cern.rbac.common.RbacConfiguration;
import cern.rbac.common.authentication.LoginPolicy;

import com.sun.security.auth.login.ConfigFile;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Client configuration to be used in all scenarios.
 * <p/>
 * The class is initialized from a {@link cern.cmw.util.config.Configuration} object and also handles the
 * initialization of the runtime environment setup.
 */
public final class ClientConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfiguration.class);

    public static final String APPLICATION_NAME_PROPERTY = "rbac.application.name";
    public static final String APPLICATION_NAME_DEFAULT = "DEFAULT";

    public static final String TOKEN_LIFETIME_MINS_PROPERTY = "rbac.token.lifetime.mins";
    public static final int TOKEN_LIFETIME_MINS_DEFAULT = 480;

    private static final String UNKNOWN_USERNAME = "unknown";
    // context name separator (login policy prefix separator)
    private static final String CONTEXT_NAME_SEPARATOR = "-";
    /**
     * Legacy login context name accepted without a deprecation warning
     */
    private static final String DIALOG_LOGIN_POLICY = "DIALOG";



    /**
     * singleton instance of the configuration class
     */
    private static volatile ClientConfiguration singleton;

    /**
     * The login configuration
     */
    private Configuration loginConfig;

    /**
     * The RuntimeSetup
     */
    private RbacConfiguration runtimeConfiguration;

    /**
     * The currently logged in username
     */
    private String username;

    /**
     * The list of remote servers from the login configuration
     */
    private List<String> serversList;

    /**
     * The Kerberos login configuration
     */
    private Properties kerberosLoginProperties;

    /**
     * The RBAC service principal name
     */
    private String servicePrincipalName;

    private String kerberosRealm;

    private String kdc;

    private String kerberosDebug;

    /**
     * The RBAC factory used to create SSL sockets
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Read timeout for socket connection
     */
    private final int readTimeoutMillis;

    /**
     * Application name.
     */
    private final String applicationName;

    /**
     * The desired application token lifetime in minutes.
     */
    private final int tokenLifetimeMins;

    /**
     * Constructor.
     *
     * @param properties The configuration properties
     */
    private ClientConfiguration(cern.cmw.util.config.Configuration properties) {
        // initialize() runs before the final fields below are assigned, so no init step may read
        // readTimeoutMillis, applicationName or tokenLifetimeMins; they still hold 0 or null then.
        // LoginConfiguration also receives this half-built instance.
        initialize(properties);
        readTimeoutMillis = 60000;
        applicationName = getProperty(properties, APPLICATION_NAME_PROPERTY, APPLICATION_NAME_DEFAULT);
        tokenLifetimeMins = getProperty(properties, TOKEN_LIFETIME_MINS_PROPERTY, TOKEN_LIFETIME_MINS_DEFAULT, Integer::valueOf);
    }


    // getProperty with defaulting
    private static String getProperty(cern.cmw.util.config.Configuration properties, String key, String defaultValue) {
        return getProperty(properties, key, defaultValue, Function.identity());
    }
    
    /**
     * A missing key yields the default. An unparsable value is logged and also yields the default
     * instead of failing construction; e.g. "abc" for the token lifetime gives 480.
     */
    private static <T> T getProperty(cern.cmw.util.config.Configuration properties, String key, T defaultValue, Function<String,T> parse) {
        final String stringValue = properties.getProperty(key);
        if (stringValue == null)
            return defaultValue;
        T parsedValue;
        try {
            parsedValue = parse.apply(stringValue);
        }
        catch (Exception e) {
            LOGGER.warn("Could not parse property {}={}: {}", key, stringValue, e.getMessage(), e);
            return defaultValue;
        }
        LOGGER.debug("{}={}", key, stringValue);
        return parsedValue;
    }

    /**
     * Method for creating a new instance of the client configuration.
     *
     * @param properties The extra configuration properties
     * @return instance of the client connection
     */
    public static ClientConfiguration create(cern.cmw.util.config.Configuration properties) {
        return new ClientConfiguration(properties);
    }

    /**
     * Singleton access method.
     *
     * @return singleton instance of the class
     */
    public static ClientConfiguration getCurrent() {
        // The shared instance is built lazily from a default ConfigurationBuilder configuration;
        // create() makes independent instances and never sets it.
        if (singleton != null) {
            return singleton;
        }
        synchronized (ClientConfiguration.class) {
            if (singleton == null) {
                singleton = new ClientConfiguration(ConfigurationBuilder.newInstance().build());
            }
        }
        return singleton;
    }

    /**
     * The name is compared case-insensitively against every LoginPolicy name and DIALOG. Any other
     * name only logs a warning and is still used.
     */
    private static void warnUseOfObsoleteContext(String ctxName) {
        boolean policyCtxName = false;
        for (LoginPolicy policy : LoginPolicy.values()) {
            if (policy.name().equalsIgnoreCase(ctxName)) {
                policyCtxName = true;
                break;
            }
        }
        
        if (!policyCtxName && !ctxName.equalsIgnoreCase(DIALOG_LOGIN_POLICY)) {
            LOGGER.warn("RBAC login context name '{}' is deprecated --> use instead LoginPolicy enum.", ctxName);
        }
    }

    /**
     * Retrieves the username of the currently logged-on user.
     *
     * @return the username of the currently logged-on user
     */
    private static String retrieveUsername() {
        // Any OS name not containing "Windows" is treated as Unix.
        if (System.getProperty("os.name").contains("Windows")) {
            return retrieveUsernameFromModule("com.sun.security.auth.module.NTSystem", "getName");
        }
        return retrieveUsernameFromModule("com.sun.security.auth.module.UnixSystem", "getUsername");
    }

    /**
     * Retrieves the username from a module.
     * <p/>
     * Given the full class name and method name, creates an instance of the class and executes the method. If the module
     * or method fail to instantiate an exception is thrown.
     *
     * @param fullClassName of the module
     * @param methodName    of the desired method to execute on the class
     * @return the username
     * @throws RuntimeException
     */
    private static String retrieveUsernameFromModule(String fullClassName, String methodName) {
        try {
            // do reflection directly in order to use com.sun.security.auth.module.UnixSystem + com.sun.security.auth.module.NTSystem
            Class<?> clazz = Class.forName(fullClassName);
            Method method = clazz.getMethod(methodName, (Class[]) null);
            String osUsername = (String) method.invoke(clazz.newInstance(), (Object[]) null);
            // A null or empty OS user name becomes "unknown"; real names are lowercased.
            return (osUsername != null && !osUsername.isEmpty()) ? osUsername.toLowerCase() : UNKNOWN_USERNAME;
        } catch (Exception exc) {
            LOGGER.error("Failed to retrieve the currently logged in username: {}", exc.getMessage(), exc);
            // A reflection failure aborts construction of the configuration.
            throw new RuntimeException("Failed to retrieve the currently logged in username: " + exc.getMessage(), exc);
        }
    }

    public String getUsername() {
        return username;
    }

    public RbacConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }

    public List<String> getRemoteServers() {
        return serversList;
    }

    public String getServicePrincipalName() {
        return servicePrincipalName;
    }

    public Properties getKerberosLoginProperties() {
        return kerberosLoginProperties;
    }

    public String getKerberosRealm() {
        return kerberosRealm;
    }

    public String getKdc() {
        return kdc;
    }

    public String getKerberosDebug() {
        return kerberosDebug;
    }

    public Configuration getLoginConfiguration() {
        return loginConfig;
    }

    public int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    /**
     * Built once per instance under the instance lock. It trusts only the environment's public key
     * store and passes no key managers, so no client certificate is offered. On failure the field
     * stays null and the next call retries.
     */
    public synchronized SSLSocketFactory getSslSocketFactory() {
        if (sslSocketFactory == null) {
            try {
                TrustManagerFactory tmFac = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmFac.init(SslRbaKeyStore.getPublicKeyStore(runtimeConfiguration.getEnvironment()));
                TrustManager[] trustMan = tmFac.getTrustManagers();
                SSLContext ctx = SSLContext.getInstance("SSL");
                ctx.init(new KeyManager[0], trustMan, null);
                sslSocketFactory = ctx.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        return sslSocketFactory;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Returns the desired lifetime of the application tokens to be requested.
     *
     * @return the desired lifetime of the application tokens to be requested, in minutes
     */
    public int getTokenLifetimeMins() {
        return tokenLifetimeMins;
    }

    /**
     * The name must contain text. It is trimmed and lowercased before the deprecation check and
     * prefixing.
     */
    public String prepareContextName(String ctxName) {
        Assert.hasText(ctxName, "Login context name is null/empty");
        String ctxNameTrimmed = ctxName.trim().toLowerCase();

        warnUseOfObsoleteContext(ctxNameTrimmed);

        return prepareContextNameImpl(ctxNameTrimmed);
    }

    private String prepareContextNameImpl(String ctxName) {
        // Prefixing applies when there is no "-" or when "-" is the first character. Outside PRO,
        // "default" becomes "<environment>-default", "-x" also gets the prefix, and "a-x" is left
        // unchanged.
        if ((runtimeConfiguration.getEnvironment() != RbacConfiguration.Environment.PRO) && (ctxName.indexOf(CONTEXT_NAME_SEPARATOR) <= 0)) {
            // outside PRO, unprefixed context names get the environment name as prefix
            return runtimeConfiguration.getEnvironment().name().toLowerCase() + CONTEXT_NAME_SEPARATOR + ctxName.toLowerCase();
        }
        return ctxName;
    }

    /**
     * Initialize all the members of this singleton
     *
     * @param properties the configuration properties
     */
    private void initialize(cern.cmw.util.config.Configuration properties) {
        // Order matters. The server list needs loginConfig and runtimeConfiguration, since the
        // context prefix depends on the environment. The service principal needs both the Kerberos
        // properties and the server list.
        initLoginConfiguration();
        initKerberosLoginProperties();
        initRuntimeSetup(properties);
        initCurrentUsername();
        initLoginServersConfig();
        initServicePrincipalName();
    }

    private void initLoginConfiguration() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The file is resolved through the thread's context class loader; if it is absent,
        // construction fails.
        URL url = loader.getResource(ClientConstants.LOGIN_CONFIG_FILE_NAME);
        if (url == null) {
            throw new RuntimeException("RBA login config file not found: " + ClientConstants.LOGIN_CONFIG_FILE_NAME);
        }
        try {
            loginConfig = new ConfigFile(url.toURI());
        } catch (final Exception exc) {
            throw new RuntimeException("Failed to load RBA login config file: " + url, exc);
        }
        // The parsed file is wrapped, and only the wrapper is kept in loginConfig.
        loginConfig = new LoginConfiguration(loginConfig, this);
    }

    private void initKerberosLoginProperties() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader.getResource(ClientConstants.KRB5_CONFIG_FILE_NAME);
        if (url == null) {
            throw new RuntimeException("RBA Kerberos login config file not found: " + ClientConstants.KRB5_CONFIG_FILE_NAME);
        }

        kerberosLoginProperties = new Properties();
        try (InputStream in = url.openStream()) {
            kerberosLoginProperties.load(in);
        } catch (Exception exc) {
            throw new RuntimeException("Failed to load RBA Kerberos login config file: " + url, exc);
        }

        // Each of realm, kdc and debug takes the system property if it is set, otherwise the value
        // from the properties file.
        kerberosRealm = System.getProperty("kerberos.realm") != null ? System.getProperty("kerberos.realm")
                : kerberosLoginProperties.getProperty("realm");
        kdc = System.getProperty("kerberos.kdc") != null ? System.getProperty("kerberos.kdc") : kerberosLoginProperties.getProperty("kdc");
        
        kerberosDebug = System.getProperty("kerberos.debug") != null ? System.getProperty("kerberos.debug")
                : kerberosLoginProperties.getProperty("debug");
    }


    private void initRuntimeSetup(cern.cmw.util.config.Configuration properties) {
        runtimeConfiguration = RbacConfiguration.create(properties);
    }

    private void initCurrentUsername() {
        username = retrieveUsername();
    }

    private void initLoginServersConfig() {
        final String defaultPolicy = LoginPolicy.DEFAULT.name().toLowerCase();
        final String contextName = prepareContextNameImpl(defaultPolicy);
        // The default policy's context, prefixed with the environment name outside PRO.
        AppConfigurationEntry[] confEntries = loginConfig.getAppConfigurationEntry(contextName);

        Assert.notEmpty(confEntries, "Login configuration not found for login context: " + contextName);

        String server = null;
        // The first entry with a non-null "server" option wins; later entries are ignored.
        for (AppConfigurationEntry entry : confEntries) {
            Map<String, ?> options = entry.getOptions();
            if (options != null && (server = (String) options.get("server")) != null) {
                break;
            }
        }

        Assert.hasText(server, "Remote servers list not found for login context: " + contextName);

        // The split is on bare commas with no trimming, so spaces around names are kept and
        // trailing empty segments are dropped. The resulting list cannot be modified.
        List<String> servers = Arrays.asList(server.split(","));
        serversList = Collections.unmodifiableList(servers);
    }

    private void initServicePrincipalName() {
        for (String serverAddress : serversList) {
            Pattern p = Pattern.compile("https://(.*?):");
            Matcher m = p.matcher(serverAddress);
            if (m.find()) {
                // The host is used as a key into the Kerberos properties. A missing key or
                // "service" entry is formatted as the text "null".
                servicePrincipalName = String.format("%s/%s", kerberosLoginProperties.getProperty("service"),
                        kerberosLoginProperties.getProperty(m.group(1)));
                break; // just use the principal of the first server in kerberos configuration file
            }
        }
    }
}
