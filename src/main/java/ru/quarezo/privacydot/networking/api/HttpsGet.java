package ru.quarezo.privacydot.networking.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * One HTTPS GET to the service's API, as the request classes make it.
 */
public class HttpsGet {
    /**
     * Returns the body of a 2xx answer; any other answer, or no answer within 5 s, throws.
     */
    public static String get(String address) throws IOException {
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(address).openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.setRequestMethod("GET");
        try (InputStream inputStream = urlConnection.getInputStream()) {
            // The body is always decoded as UTF-8, whatever charset the answer names.
            return new String(IOUtils.toByteArray(inputStream), StandardCharsets.UTF_8);
        } finally {
            // Runs when reading throws too, so the connection is released either way.
            urlConnection.disconnect();
        }
    }
}
