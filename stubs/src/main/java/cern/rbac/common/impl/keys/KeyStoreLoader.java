/*
 * Stand-in for the RBAC common library (outside library, not served by any registry): loads a key
 * store (PKCS12) from the class path.
 */
package cern.rbac.common.impl.keys;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

public final class KeyStoreLoader {

    private KeyStoreLoader() {
    }

    public static KeyStore loadKeyStore(String resourceName, String password) throws GeneralSecurityException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new KeyStoreException("Key store not found on the class path: " + resourceName);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            return keyStore;
        } catch (IOException e) {
            throw new KeyStoreException("Failed to load key store " + resourceName + ": " + e.getMessage(), e);
        }
    }
}
