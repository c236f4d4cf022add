package ru.quarezo.privacydot.networking.api;

import android.util.Log;

import org.json.JSONObject;

/**
 * Asks a server's API for a WireGuard client key and the tunnel address that goes with it. The API
 * refuses (403) when the account already uses all the connections that its plan allows.
 */
public class ExecutePrivateKeyRequest implements Runnable {
    String TAG = "privacydot/ExecutePrivateKeyRequest";
    String token = "";
    String apiAddress = "";
    String privatekey;
    String ip;
    Boolean criticalExceptions = false;

    public void setToken(String token) {
        this.token = token;
    }

    public void setApiAddress(String apiAddress) {
        this.apiAddress = apiAddress;
    }

    public String getPrivatekey() {
        return privatekey;
    }

    public String getIp() {
        return ip;
    }

    public Boolean anyCriticalExceptions() {
        return criticalExceptions;
    }

    /**
     * Overridden by the force variant, which asks at another path.
     */
    String path() {
        return "/getprivatekey/";
    }

    @Override
    public void run() {
        try {
            JSONObject response = new JSONObject(HttpsGet.get(apiAddress + path() + token + "/"));
            privatekey = response.getString("privatekey");
            // A missing key throws and sets criticalExceptions; privatekey may already be set
            // while ip is not.
            ip = response.getString("ip");
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            criticalExceptions = true;
        }
    }
}
