/*
 * Tells the API of one server that a client IP is disconnecting, with a GET to
 * <apiAddress>/disconnect/<ip>/<token>/ and 5-second connect and read timeouts. The response body
 * is only logged, and run prints any failure, so the caller gets no result or error back.
 */
package ru.quarezo.privacydot.networking.api;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class ExecuteDisconnectRequest implements Runnable {
    String TAG = "privacydot/ExecuteDisconnectRequest";
    String ip;
    String apiAddress;
    String token;

    /**
     * Unlike the other requests here, the API base comes from the caller and not from the stored
     * connection properties.
     */
    public ExecuteDisconnectRequest(String apiAddress, String ip, String token) {
        this.apiAddress = apiAddress;
        this.token = token;
        this.ip = ip;
    }

    @Override
    public void run() {
        try {
            disconnect(this.ip, this.token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnect(final String ip, final String token) throws IOException {
        URL url = new URL(this.apiAddress + "/disconnect/" + ip + "/" + token + "/");
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.setRequestMethod("GET");
        Log.d("privacydot", "Sending disconnect notification to API");
        urlConnection.connect();
        try (InputStream inputStream = urlConnection.getInputStream()) {
            byte[] bytes = IOUtils.toByteArray(inputStream);
            String response = new String(bytes, StandardCharsets.UTF_8);
            Log.d("privacydot", response);
        }
    }
}
