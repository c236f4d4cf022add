/*
 * Asks the main API whether a token is still authorized, and stores the answer for a caller that
 * runs this as a Runnable. run passes the token from setToken to authorizationCheck. That method
 * builds the /authstatus/ URL, can switch to an accept-any TLS setup, connects, and compares the
 * body with "Auth ok". A 403 or 401 refusal only yields false, while other failures also set the
 * critical flag, so callers can tell a rejected token from a network or server fault. Read both
 * getters after run has returned.
 */
package ru.quarezo.privacydot.networking.api;

import java.io.FileNotFoundException;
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

public class ExecuteAuthStatusRequest implements Runnable {
    String TAG = "privacydot/ExecuteAuthStatusRequest";
    /**
     * Boxed and unset until run finishes, so getStatus returns null if it is read earlier.
     */
    Boolean status;
    /**
     * Set for failures that are not a plain HTTP refusal, and never reset, so reusing one instance
     * keeps an earlier failure visible.
     */
    Boolean criticalExceptions = false;
    String token = "";

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getStatus() {
        return status;
    }

    public Boolean anyCriticalExceptions() {
        return criticalExceptions;
    }

    @Override
    public void run() {
        try {
            // An exception that escapes the check makes status false but leaves the critical flag
            // as it was.
            status = this.authorizationCheck(token);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            status = false;
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }
    }

    private boolean authorizationCheck(final String token) throws Exception {
        HttpsURLConnection urlConnection = null;
        try {
            // The token goes into the path as given, and the path ends with a slash: token "abc"
            // gives <mainApi>/authstatus/abc/.
            URL url = new URL(PersistentConnectionProperties.getInstance().getMainApi() + "/authstatus/" + token + "/");
            urlConnection = (HttpsURLConnection) url.openConnection();
        } catch (Exception e) {
            try {
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_FORBIDDEN)
                    return false;
            } catch (Exception ignored) {
            }
            this.criticalExceptions = true;
            return false;
        }
        // When the stored ignore flag is on, the connection accepts any hostname and any
        // certificate chain. If building that TLS context throws, the error is printed and the
        // request goes on with the default checks.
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
                    public void checkClientTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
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
        try {
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            // If connect fails, the code still tries to read a status code, and only a 403 counts
            // as a plain refusal without the critical flag.
            urlConnection.connect();
        } catch (Exception e) {
            try {
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_FORBIDDEN)
                    return false;
            } catch (Exception ignored) {
            }
            this.criticalExceptions = true;
            return false;
        }
        try (InputStream inputStream = urlConnection.getInputStream()) {
            byte[] bytes = IOUtils.toByteArray(inputStream);
            String response = new String(bytes, StandardCharsets.UTF_8);
            // Only the exact body "Auth ok" counts, so a trailing newline or a change of case
            // yields false with no critical flag.
            if (response.equals("Auth ok")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // getInputStream throws on error statuses, so 403 and 401 are checked here and
            // reported as a refused token rather than a critical failure.
            try {
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_FORBIDDEN
                        || urlConnection.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED)
                    return false;
            } catch (Exception ignored) {
            }
            e.printStackTrace();
            this.criticalExceptions = true;
            return false;
        }
    }
}
