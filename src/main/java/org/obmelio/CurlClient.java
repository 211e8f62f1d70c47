/*
 * Fetches a URL with GET and returns the body as a string, or a short code string on failure. The
 * constructor builds a cookie manager and an SSL socket factory once, and every curl call reuses
 * them. curl chooses HTTPS or HTTP from the URL prefix, applies optional timeouts and Basic auth,
 * then reads the body. A timeout returns "1", a failure after a status arrived returns that
 * status, and any other error is recorded in data and returns "0".
 */
package org.obmelio;

import java.io.BufferedInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class CurlClient {
	
	private TemplateRenderer renderer;
	
	private HttpURLConnection httpConnection;
	private HttpsURLConnection httpsConnection;

	private CookieManager cookieManager;
	private SSLSocketFactory socketFactory;
	private BufferedInputStream responseStream;
	
	private TemplateData data;
	/**
	 * Stored before the body is read, so the catch block can still report the HTTP status.
	 */
	private int responseCode;
    
    private final TrustManager[] trustManagers;
    private final HostnameVerifier hostnameVerifier;

	public CurlClient(TemplateRenderer rendererReference, TemplateData dataReference) throws KeyManagementException, NoSuchAlgorithmException {
		renderer = rendererReference;
		httpConnection = null;
		httpsConnection = null;
		responseStream = null;
		responseCode = 0;
		// Trust manager that accepts all certificates, used only when untrusted connections are allowed.		
        trustManagers = new TrustManager[] {
            new TrustAllManager(this) 
        };
        // Hostname verifier that accepts all hosts. 
        hostnameVerifier = new HostnameVerifier() {
        	// Accepts every host name. It is installed only on HTTPS connections when
        	// allowUntrusted is set.
        	public boolean verify(String hostname, SSLSession session) {
        		return true;
        	}
        };
        data = dataReference;
		cookieManager = new CookieManager();
		// The default handler is process-wide, so cookies from responses are resent on later
		// requests, and each new client replaces the previous client's store.
		CookieHandler.setDefault(cookieManager);
		SSLContext sslContext = SSLContext.getInstance("SSL");
		// Uses the trust-all managers in place of the defaults. The resulting factory is applied
		// only on request.
		sslContext.init(null, trustManagers, new SecureRandom());
		socketFactory = sslContext.getSocketFactory();
	}

    /**
     * authEncoded is sent as-is after "Basic ", so it must already be encoded, and null or empty
     * sends no header. A timeout of 0 or less keeps the connection defaults.
     */
    public final String curl(String urlString, String authEncoded, Boolean allowUntrusted, int timeoutMilliseconds) {
    	// Clear the status code left over from an earlier request.
    	responseCode = 0;
    	try {	
			URL url = new URL(urlString);
			StringBuilder sb = new StringBuilder();
			// Other schemes fall to the HTTP branch. There the cast fails, and the catch block
			// returns "0".
			if (urlString.toLowerCase().startsWith("https:")) {
				httpsConnection = (HttpsURLConnection) url.openConnection();
				if (timeoutMilliseconds > 0) {
					httpsConnection.setConnectTimeout(timeoutMilliseconds);
					httpsConnection.setReadTimeout(timeoutMilliseconds);
				}
				if (allowUntrusted) {
					httpsConnection.setSSLSocketFactory(socketFactory);
					httpsConnection.setHostnameVerifier(hostnameVerifier);
				}
				if (authEncoded != null && authEncoded.length() > 0) {
					httpsConnection.setRequestProperty("Authorization", "Basic " + authEncoded);
				}
				httpsConnection.connect();
				// For a status of 400 or above, getInputStream throws. A 404 therefore reaches the
				// catch block with responseCode 404, and the method returns "404".
				responseCode = httpsConnection.getResponseCode();
				responseStream = new BufferedInputStream(httpsConnection.getInputStream());
			} else {
				httpConnection = (HttpURLConnection) url.openConnection();
				if (timeoutMilliseconds > 0) {
					httpConnection.setConnectTimeout(timeoutMilliseconds);
					httpConnection.setReadTimeout(timeoutMilliseconds);
				}
				if (authEncoded != null && authEncoded.length() > 0) {
					httpConnection.setRequestProperty("Authorization", "Basic " + authEncoded);
				}
				httpConnection.connect();
				responseCode = httpConnection.getResponseCode();
				responseStream = new BufferedInputStream(httpConnection.getInputStream());
			}
			int bytesRead;
			final byte[] bytes = new byte[512];
			while ((bytesRead = responseStream.read(bytes)) != -1) {
				sb.append(new String(bytes, 0, bytesRead, StandardCharsets.UTF_8));
			}
			responseStream.close();
			return sb.toString();
    	} catch (Exception e) {
    		// Checked first, so a read timeout after a status was received still returns "1".
    		if (e instanceof SocketTimeoutException) {
    			return "1"; // timeout error
    		} else if (responseCode > 0) {
    			return String.valueOf(responseCode);
    		} else {
    			TemplateRenderer.addError(data, 0, "GET " + urlString + "\nERROR: " + e.getMessage());
    			return "0"; // general error    			
    		}
    	}
    }
}
