/*
 * Singleton HostnameVerifier that hands every hostname check to the JDK's default HTTPS hostname
 * verifier.
 */
package cern.rbac.client.impl.keys;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class UniversalHostnameVerifier implements HostnameVerifier {

    private static final HostnameVerifier INSTANCE = new UniversalHostnameVerifier();

    private UniversalHostnameVerifier() {
        // no public constructor
    }

    public static HostnameVerifier getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The default is looked up on each call, so a later
        // HttpsURLConnection.setDefaultHostnameVerifier change also takes effect here.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
