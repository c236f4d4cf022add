/*
 * Posts a user name and password as a URL-encoded form to the main API's login path and keeps the
 * HTTP status and the trimmed body as the token. The caller sets both credentials, runs it, then
 * reads the status, the token and the failure flag.
 */
package ru.quarezo.privacydot.networking.api;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;

/**
 * Sends a user name and password to the API's login form; the answer's body is the account's
 * token. Wrong credentials are answered with 401.
 */
public class ExecuteLoginRequest implements Runnable {
    String TAG = "privacydot/ExecuteLoginRequest";
    String username = "";
    String password = "";
    String token;
    /**
     * Set only once a response code arrives; it stays 0 when the connection fails before that.
     */
    int statusCode;
    /**
     * Becomes true on any exception or when the token is empty.
     */
    Boolean criticalExceptions = false;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Boolean anyCriticalExceptions() {
        return criticalExceptions;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(PersistentConnectionProperties.getInstance().getMainApi() + "/login/");
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // Five seconds each for connecting and reading; a timeout ends in the catch below.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Both values are URL-encoded as UTF-8, so characters such as & or = in a password do
            // not break the form.
            String form = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            try (OutputStream outputStream = urlConnection.getOutputStream()) {
                outputStream.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // Read before the body: for a status of 400 or above getInputStream throws, so a 401
            // leaves statusCode set, token null and the flag true.
            statusCode = urlConnection.getResponseCode();
            try (InputStream inputStream = urlConnection.getInputStream()) {
                token = new String(IOUtils.toByteArray(inputStream), StandardCharsets.UTF_8).trim();
            }
            // A successful answer whose body is empty or only whitespace still counts as a
            // failure.
            if (token.isEmpty()) {
                criticalExceptions = true;
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            criticalExceptions = true;
        }
    }
}
