package ru.quarezo.privacydot.utils;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps small strings (account and server list JSON) as files in the app's cache folder, one file a
 * key, so that a start without network can show the last known data.
 */
public class CacheHelper {
    private static final String TAG = "privacydot/CacheHelper";

    private static File cacheFile(Context context, String key) {
        return new File(context.getCacheDir(), key);
    }

    /**
     * Returns the stored string, or null when nothing is stored under the key.
     */
    public static String readStringFromCache(Context context, String key) {
        File file = cacheFile(context, key);
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.d(TAG, "Cannot read " + key + ": " + e);
            return null;
        }
    }

    public static void saveStringToCache(Context context, String key, String value) {
        try {
            FileUtils.writeStringToFile(cacheFile(context, key), value, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.d(TAG, "Cannot write " + key + ": " + e);
        }
    }

    /**
     * Writes only when nothing (or an empty string) is stored under the key yet.
     */
    public static void saveStringToCacheIfEmpty(Context context, String key, String value) {
        String stored = readStringFromCache(context, key);
        if (stored == null || stored.isEmpty()) {
            saveStringToCache(context, key, value);
        }
    }
}
