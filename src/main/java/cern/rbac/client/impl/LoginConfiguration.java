package cern.rbac.client.impl;

import cern.rbac.client.ClientConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Wrapper {@link Configuration} that injects an {@link ClientConfiguration} instance into the options of all
 * {@link AppConfigurationEntry} objects retrieved from another {@link Configuration}.
 */
public class LoginConfiguration extends Configuration {

    private final Configuration fileConfig;
    private final ClientConfiguration clientConfig;

    /**
     * <p>Constructor for LoginConfiguration.</p>
     *
     * @param fileConfig a {@link javax.security.auth.login.Configuration} object
     * @param clientConfig a {@link cern.rbac.client.ClientConfiguration} object
     */
    public LoginConfiguration(Configuration fileConfig, ClientConfiguration clientConfig) {
        this.fileConfig = fileConfig;
        this.clientConfig = clientConfig;
    }

    /** {@inheritDoc} */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        AppConfigurationEntry[] entries = fileConfig.getAppConfigurationEntry(name);
        // An unknown name gives null, as from the wrapped configuration. Each entry is replaced by
        // a copy.
        if (entries == null) {
            return null;
        }
        return Arrays.stream(entries).map(this::injectClientConfig).toArray(AppConfigurationEntry[]::new);
    }

    /**
     * Injects an ClientConfiguration instance into the map of options of an AppConfigurationEntry object; a new
     * temporary AppConfigurationEntry instance is returned so that the original one remains unaffected by this call.
     */
    private AppConfigurationEntry injectClientConfig(AppConfigurationEntry entry) {
        // The options are copied into a new map, so the wrapped entry is unchanged. The
        // ClientConfiguration is stored under its class's fully qualified name, and this replaces
        // any option already under that key.
        Map<String, Object> options = new HashMap<>(entry.getOptions());
        options.put(ClientConfiguration.class.getName(), clientConfig);
        return new AppConfigurationEntry(entry.getLoginModuleName(), entry.getControlFlag(), options);
    }

}
