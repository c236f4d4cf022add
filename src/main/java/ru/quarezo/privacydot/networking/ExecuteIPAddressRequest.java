package ru.quarezo.privacydot.networking;

import android.util.Log;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.networking.api.HttpsGet;

/**
 * Asks the API which address the device's requests come from, that is its public IP.
 */
public class ExecuteIPAddressRequest implements Runnable {
    String TAG = "privacydot/ExecuteIPAddressRequest";
    /**
     * volatile, so a value written by run on one thread is seen by a reader on another.
     */
    private volatile String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public void run() {
        try {
            // The trailing newline is trimmed. On failure ip keeps its previous value, which is
            // null if it was never set.
            ip = HttpsGet.get(PersistentConnectionProperties.getInstance().getMainApi() + "/getip/").trim();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }
}
