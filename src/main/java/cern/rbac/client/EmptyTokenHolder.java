package cern.rbac.client;

import cern.rbac.common.RbaToken;

/**
 * A static holder for the empty token
 *
 * @deprecated Since {@link RbaToken#EMPTY_TOKEN} is provided.
 */
@Deprecated
public final class EmptyTokenHolder {

    private static RbaToken emptyToken = RbaToken.EMPTY_TOKEN;

    /**
     * Returns the singleton empty token.
     *
     * @return the singleton empty token
     */
    public static RbaToken getEmptyToken() {
        // The field is never reassigned here, so this always returns RbaToken.EMPTY_TOKEN.
        return emptyToken;
    }

}
