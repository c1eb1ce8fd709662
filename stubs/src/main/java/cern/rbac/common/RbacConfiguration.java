/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the RBAC
 * environment, read from the property rbac.env (PRO when unset).
 */
package cern.rbac.common;

import cern.cmw.util.config.Configuration;

public final class RbacConfiguration {

    public enum Environment {
        PRO, TEST, INT;

        public <T> T selectValue(T pro, T test, T integration) {
            return this == PRO ? pro : this == TEST ? test : integration;
        }
    }

    private final Environment environment;

    private RbacConfiguration(Environment environment) {
        this.environment = environment;
    }

    public static RbacConfiguration create(Configuration configuration) {
        String env = configuration.getProperty("rbac.env");
        return new RbacConfiguration(env == null || env.trim().isEmpty() ? Environment.PRO
                : Environment.valueOf(env.trim().toUpperCase()));
    }

    public Environment getEnvironment() {
        return environment;
    }
}
