package cern.rbac.client.impl;

public interface ClientConstants {

    int DEFAULT_CONNECT_TIMEOUT = 10_000;

    // 365 days in minutes
    int DEFAULT_SSO_LIFETIME = 525600;

    // Name of the property file for login module settings
    String LOGIN_CONFIG_FILE_NAME = "login/rba-login.properties";

    // Name of the config file for Kerberos login
    String KRB5_CONFIG_FILE_NAME = "login/rba-krb.properties";

    /**
     * GSS-API mechanism OID for Kerberos V5.
     */
    String KRB5OID = "1.2.840.113554.1.2.2";
}
