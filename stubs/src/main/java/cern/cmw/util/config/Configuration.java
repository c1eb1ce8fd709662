/*
 * Stand-in for the CMW util configuration library (outside library, not served by any registry):
 * a read-only set of named string properties.
 */
package cern.cmw.util.config;

public interface Configuration {

    /**
     * @return the value of the property, or null when it is not set
     */
    String getProperty(String name);
}
