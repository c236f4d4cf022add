package ru.quarezo.privacydot.networking.api;

import android.util.Log;

import org.json.JSONObject;

/**
 * Asks a server's API for an SSH user name and private key (PEM) that its SSH server accepts. The
 * API refuses (403) when the account already uses all the connections that its plan allows.
 */
public class ExecuteSshPrivateKeyRequest implements Runnable {
    String TAG = "privacydot/ExecuteSshPrivateKeyRequest";
    String token = "";
    String apiAddress = "";
    String username;
    String privatekey;
    Boolean criticalExceptions = false;

    public void setToken(String token) {
        this.token = token;
    }

    public void setApiAddress(String apiAddress) {
        this.apiAddress = apiAddress;
    }

    public String getUsername() {
        return username;
    }

    public String getPrivatekey() {
        return privatekey;
    }

    public Boolean anyCriticalExceptions() {
        return criticalExceptions;
    }

    /**
     * Overridden by the force variant, which asks at another path.
     */
    String path() {
        return "/getsshkey/";
    }

    @Override
    public void run() {
        try {
            JSONObject response = new JSONObject(HttpsGet.get(apiAddress + path() + token + "/"));
            username = response.getString("username");
            // A missing key throws and sets criticalExceptions; username may already be set while
            // privatekey is not.
            privatekey = response.getString("privatekey");
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            criticalExceptions = true;
        }
    }
}
