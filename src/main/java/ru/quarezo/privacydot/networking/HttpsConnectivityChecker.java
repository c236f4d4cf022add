package ru.quarezo.privacydot.networking;

import android.util.Log;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.networking.api.HttpsGet;

/**
 * Checks that a freshly started tunnel carries traffic: the server's API must answer over HTTPS.
 * It gives up early when the thread that it works for is interrupted.
 */
public class HttpsConnectivityChecker {
    private static final String TAG = "privacydot/HttpsConnectivityChecker";
    private static final int ATTEMPTS = 3;
    /**
     * May be null. Then only an interrupt of the calling thread, caught while sleeping, stops the
     * retries early.
     */
    private final Thread owner;

    public HttpsConnectivityChecker(Thread owner) {
        this.owner = owner;
    }

    public boolean sendRequestAndCheckResponseWithRetries() {
        return sendRequestAndCheckResponseWithRetries(PersistentConnectionProperties.getInstance().getApiAddress());
    }

    /**
     * Tries up to three times, a second apart; true as soon as one answer is a success.
     */
    public boolean sendRequestAndCheckResponseWithRetries(String apiAddress) {
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            if (owner != null && owner.isInterrupted()) {
                return false;
            }
            try {
                // Any 2xx answer counts; its body is ignored.
                HttpsGet.get(apiAddress + "/");
                return true;
            } catch (Exception e) {
                Log.d(TAG, "Attempt " + (attempt + 1) + " failed: " + e);
            }
            try {
                // The sleep also follows the last failed attempt, so three failures take at most
                // about 3 × (5 s + 5 s + 1 s) = 33 s.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
