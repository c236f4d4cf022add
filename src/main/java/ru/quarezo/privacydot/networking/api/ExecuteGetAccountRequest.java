/*
 * Fetches the account record for a token from the main API and keeps the raw body and the HTTP
 * status for the caller. run passes the token from setToken to getaccount, and the result becomes
 * jsonResponse. Any exception is printed and leaves jsonResponse at its previous value, which is
 * empty on a fresh instance. The body is returned undecoded, so parsing it is left to whoever
 * calls getJsonResponse.
 */
package ru.quarezo.privacydot.networking.api;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;

public class ExecuteGetAccountRequest implements Runnable {
    String TAG = "privacydot/ExecuteGetAccountRequest";
    String token = "";
    String jsonResponse = "";
    /**
     * Stays 0 if the request fails before a status code is read.
     */
    int statusCode;

    public void setToken(String token) {
        this.token = token;
    }

    public String getJsonResponse() {
        return jsonResponse;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void run() {
        try {
            jsonResponse = this.getaccount(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getaccount(final String token) throws Exception {
        // There is no trailing slash, unlike the auth status path: token "abc" gives
        // <mainApi>/getaccount/abc.
        URL url = new URL(PersistentConnectionProperties.getInstance().getMainApi() + "/getaccount/" + token);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // When the stored flag is on, this uses the same accept-any-host and
        // accept-any-certificate setup as the other requests. A setup error is printed and the
        // default checks stay in place.
        if (PersistentConnectionProperties.getInstance().getIgnore_https()) {
            try {
                urlConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new X509TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());
                urlConnection.setSSLSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("privacydot", "Requesting account info");
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(5000);
        urlConnection.connect();
        // The status is read before the body, so it is still known when getInputStream throws on a
        // 4xx or 5xx answer. That throw skips the return and leaves jsonResponse unchanged in run.
        try {
            statusCode = urlConnection.getResponseCode();
        } catch (Exception ignored) {
        }
        try (InputStream inputStream = urlConnection.getInputStream()) {
            byte[] bytes = IOUtils.toByteArray(inputStream);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
