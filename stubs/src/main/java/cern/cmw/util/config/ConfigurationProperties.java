/*
 * Stand-in for the CMW util configuration library (outside library, not served by any registry):
 * the base class of property holders.
 */
package cern.cmw.util.config;

public class ConfigurationProperties {
}
