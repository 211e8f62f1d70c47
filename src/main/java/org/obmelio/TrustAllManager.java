/*
 * X509 trust manager whose check methods return without throwing, so every chain passes.
 * CurlClient puts it in its SSL context.
 */
package org.obmelio;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	
	private CurlClient client;
	
	TrustAllManager(CurlClient reference) {
		client = reference;
	}

    public final X509Certificate[] getAcceptedIssuers() {
    	return null;
    }
    
    public final void checkClientTrusted(X509Certificate[] certs, String authType) {
    }
    
    public final void checkServerTrusted(X509Certificate[] certs, String authType) {
    }
}
