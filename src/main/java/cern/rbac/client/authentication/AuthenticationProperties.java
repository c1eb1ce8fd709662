package cern.rbac.client.authentication;

import cern.cmw.util.config.Configuration;
import cern.cmw.util.config.ConfigurationProperties;

/**
 * Configuration properties used for authentication.
 */
public class AuthenticationProperties extends ConfigurationProperties {

    /**
     * Creates AuthenticationProperties.
     *
     * @param config configuration (currently not used)
     */
    public AuthenticationProperties(Configuration config) {
    }
}
