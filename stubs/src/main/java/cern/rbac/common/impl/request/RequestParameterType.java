/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): the form
 * parameters of the requests, by their names on the wire.
 */
package cern.rbac.common.impl.request;

public enum RequestParameterType {
    APPLICATION_ID("app-id"),
    APPLICATION("application"),
    TOKEN_TYPE("token-type"),
    LIFETIME("lifetime"),
    ACCOUNT_NAME("account"),
    USER_NAME("user"),
    PASSWORD("password"),
    KERBEROS_TICKET("krb-ticket"),
    SAML_RESPONSE("saml"),
    ORIGIN("origin"),
    ROLES("roles"),
    TOKEN("token"),
    DEVICE_CLASS("class"),
    DEVICE("device"),
    PROPERTY("property"),
    OPERATION("operation"),
    CHECKING_POLICY("policy"),
    COMMAND("command"),
    PARAMETER("parameter"),
    SIGN_BUFFER("sign-buffer"),
    MCS_ROLE("mcs-role");

    private final String name;

    RequestParameterType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
