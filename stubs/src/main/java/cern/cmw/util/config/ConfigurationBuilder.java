/*
 * Stand-in for the CMW util configuration library (outside library, not served by any registry):
 * builds a configuration that reads the JVM's system properties, so -Drbac.env=TEST is seen.
 */
package cern.cmw.util.config;

public final class ConfigurationBuilder {

    private ConfigurationBuilder() {
    }

    public static ConfigurationBuilder newInstance() {
        return new ConfigurationBuilder();
    }

    public Configuration build() {
        return System::getProperty;
    }
}
