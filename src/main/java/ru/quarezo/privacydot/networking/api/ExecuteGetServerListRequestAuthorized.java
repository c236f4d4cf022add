/*
 * Parses the list the same way as the public one, protocols and SSH address included, but the
 * request path carries the token from setToken, so the server chooses which entries this account
 * receives. run turns the body into ServerItem entries keyed by name. Optional protocol data can
 * fail for one server without losing that server. A failed fetch or a missing required field sets
 * the critical flag and ends parsing. Read the results through the map, a copied list or the
 * Gson-built maps after run has returned.
 */
package ru.quarezo.privacydot.networking.api;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.data.Protocol;
import ru.quarezo.privacydot.data.model.ServerItem;

public class ExecuteGetServerListRequestAuthorized implements Runnable {
    /**
     * Empty by default, which gives <mainApi>/getserverlist/, the same URL the public request
     * uses; token "abc" gives <mainApi>/getserverlist/abc.
     */
    String token = "";
    String TAG = "privacydot/ExecuteGetServerListRequestAuthorized";
    Boolean criticalExceptions = false;
    HashMap<String, ServerItem> servers = new HashMap<String, ServerItem>();

    public HashMap<String, ServerItem> getServersMap() {
        return this.servers;
    }

    public List<ServerItem> getServers() {
        return new ArrayList<ServerItem>(servers.values());
    }

    /**
     * Round-trips through JSON so each server becomes a Gson LinkedTreeMap instead of a
     * ServerItem, with the field names that ServerItem serializes to.
     */
    public List<LinkedTreeMap> getServersLinkedTreeMap() {
        Gson g = new Gson();
        String json = g.toJson(new ArrayList<ServerItem>(servers.values()));
        return new Gson().fromJson(json, List.class);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean anyCriticalExceptions() {
        return this.criticalExceptions;
    }

    @Override
    public void run() {
        try {
            String jsonResponse = serverList();
            JSONObject jsonResponseServers = new JSONObject(jsonResponse);
            Iterator<String> keys = jsonResponseServers.keys();
            // Each top-level value is one server object; a non-object value makes getJSONObject
            // throw, which ends the loop with the flag set.
            while (keys.hasNext()) {
                String serverName = keys.next();
                ServerItem parsedServer = new ServerItem();
                JSONObject cServer = jsonResponseServers.getJSONObject(serverName);
                // These four fields are required. If any is missing, the whole run stops, and only
                // the servers added earlier remain.
                parsedServer.name = cServer.getString("name");
                parsedServer.location = cServer.getString("location");
                parsedServer.api_url = cServer.getString("api_url");
                parsedServer.connection_address = cServer.getString("connection-address");
                // Protocols are optional for each server: a missing array or a bad entry is
                // printed, and the server is still stored with whatever was read.
                try {
                    JSONArray protocols = cServer.getJSONArray("protocols");
                    try {
                        for (int i = 0; i < protocols.length(); i++) {
                            String currentProtocol = protocols.getString(i);
                            parsedServer.protocols.add(currentProtocol);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only servers that list the SSH label need an "ssh-connection-address"; if it
                    // is absent, the address stays unset and the server is still kept.
                    if (parsedServer.protocols.contains(Protocol.SSH.label))
                        parsedServer.ssh_connection_address = cServer.getString("ssh-connection-address");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The map key is the "name" field, so entries that share a name collapse to the
                // last one.
                servers.put(cServer.getString("name"), parsedServer);
            }
        } catch (Exception e) {
            this.criticalExceptions = true;
            e.printStackTrace();
        }
    }

    private String serverList() throws IOException {
        URL url = new URL(PersistentConnectionProperties.getInstance().getMainApi() + "/getserverlist/" + token);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // When the stored flag is on, it uses the same accept-any TLS setup as the other requests,
        // and a setup error leaves the default checks in place.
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
        // Connect and body read share one handler, so any network failure or HTTP-error failure
        // sets the flag before the rethrow. run then sets it again and stops parsing.
        try {
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            try (InputStream inputStream = urlConnection.getInputStream()) {
                byte[] bytes = IOUtils.toByteArray(inputStream);
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.criticalExceptions = true;
            throw e;
        }
    }
}
