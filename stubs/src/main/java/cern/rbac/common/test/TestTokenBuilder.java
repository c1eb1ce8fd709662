/*
 * Stand-in for the RBAC common library's test helpers (outside library, not served by any
 * registry): builds an application token locally, valid from now for 8 hours, with roles of no
 * lifetime.
 */
package cern.rbac.common.test;

import cern.accsoft.commons.util.proc.ProcUtils;
import cern.rbac.common.RbaToken;
import cern.rbac.common.Role;
import cern.rbac.common.TokenType;
import cern.rbac.common.User;
import cern.rbac.common.impl.RoleImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public final class TestTokenBuilder {

    private String username = "test";
    private String userFullName = "Test User";
    private String[] roles = new String[0];

    private TestTokenBuilder() {
    }

    public static TestTokenBuilder newInstance() {
        return new TestTokenBuilder();
    }

    public TestTokenBuilder username(String name) {
        this.username = name;
        return this;
    }

    public TestTokenBuilder userFullName(String fullName) {
        this.userFullName = fullName;
        return this;
    }

    public TestTokenBuilder roles(String[] roleNames) {
        this.roles = roleNames.clone();
        return this;
    }

    public RbaToken build() {
        Date now = new Date();
        Role[] userRoles = Arrays.stream(roles).map(name -> new RoleImpl(name, 0)).toArray(Role[]::new);
        return new RbaToken(TokenType.APPLICATION, new User(username, userFullName, userRoles),
                ProcUtils.getApplicationName(), "localhost", ThreadLocalRandom.current().nextInt(),
                now, new Date(now.getTime() + TimeUnit.HOURS.toMillis(8)), null);
    }
}
