package ru.quarezo.privacydot.views.Settings;

import android.content.Context;

/**
 * Process-wide holder of the settings screens' context, set by the account screen.
 */
public class SettingsActivityContext {
    private static SettingsActivityContext mInstance;
    private Context context;

    public static synchronized SettingsActivityContext getInstance() {
        if (mInstance == null) {
            mInstance = new SettingsActivityContext();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
