/*
 * Keeps the main screen's two connection-status strings as LiveData, so an observer gets the
 * current text and every later change; the constructor seeds both, so the first observer sees a
 * value at once.
 */
package ru.quarezo.privacydot.views.Main;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MainActivityViewModel extends ViewModel {
    private MutableLiveData<String> connectionStatusText;
    private MutableLiveData<String> connectionStatusAlt;

    MainActivityViewModel() {
        connectionStatusText = new MutableLiveData<>();
        connectionStatusAlt = new MutableLiveData<>();
        //initial status values
        connectionStatusText.setValue("not connected");
        connectionStatusAlt.setValue("Connection status: ");
    }

    /**
     * setValue must be called on the main thread, and each call notifies active observers right
     * away.
     */
    public void setConnectionStatusText(String value) {
        connectionStatusText.setValue(value);
    }

    public void setConnectionStatusTextAlt(String value) {
        connectionStatusAlt.setValue(value);
    }

    public MutableLiveData<String> getConnectionStatusAlt() {
        return connectionStatusAlt;
    }

    public MutableLiveData<String> getConnectionStatusText() {
        return connectionStatusText;
    }
}
