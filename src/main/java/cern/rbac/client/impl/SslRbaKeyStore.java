/*
 * Loads and caches one SSL key store per RBAC environment. The environment's selectValue picks the
 * file path and password from three pairs. The store is loaded through KeyStoreLoader the first
 * time an environment is requested and reused after that.
 */
package cern.rbac.client.impl;

import cern.rbac.common.RbacConfiguration;
import cern.rbac.common.impl.keys.KeyStoreLoader;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SslRbaKeyStore {


    /**
     * Static cache shared by all callers; each environment maps to its loaded KeyStore.
     */
    private static Map<RbacConfiguration.Environment, KeyStore> environmentToKeyStores = new ConcurrentHashMap<>();

    private static final String SSL_KEYSTORE_NAME = "keys/rbac-pro-ssl.key";
    private static final String SSL_KEYSTORE_PASSWD = "trustnoone";

    private static final String SSL_INT_KEYSTORE_NAME = "keys/rbac-int-ssl.key";
    private static final String SSL_INT_KEYSTORE_PASSWD = "trustintssl";
    private static final String SSL_TEST_KEYSTORE_NAME = "keys/rbac-test-ssl.key";
    private static final String SSL_TEST_KEYSTORE_PASSWD = "trusttestssl";

    // utility class
    private SslRbaKeyStore() {
    }

    /**
     * If loading fails, the GeneralSecurityException is wrapped in a RuntimeException.
     * computeIfAbsent records no mapping in that case, so the next call tries to load again.
     */
    public static synchronized KeyStore getPublicKeyStore(final RbacConfiguration.Environment environment) {
        return environmentToKeyStores.computeIfAbsent(environment, environmentKey -> {
            try {
                return loadSslKeyStore(environmentKey);
            } catch (final GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static KeyStore loadSslKeyStore(final RbacConfiguration.Environment environment) throws GeneralSecurityException {
        String keyStoreName = getSslKeystoreName(environment);
        String password = getSslKeystorePassword(environment);
        return KeyStoreLoader.loadKeyStore(keyStoreName, password);
    }

    private static String getSslKeystoreName(final RbacConfiguration.Environment setup) {
        // Both selectors pass their constants in the same order (plain, TEST, INT), so the name
        // and password chosen for one environment always belong to the same pair.
        return setup.selectValue(SSL_KEYSTORE_NAME, SSL_TEST_KEYSTORE_NAME, SSL_INT_KEYSTORE_NAME);
    }

    private static String getSslKeystorePassword(final RbacConfiguration.Environment setup) {
        return setup.selectValue(SSL_KEYSTORE_PASSWD, SSL_TEST_KEYSTORE_PASSWD, SSL_INT_KEYSTORE_PASSWD);
    }

}
