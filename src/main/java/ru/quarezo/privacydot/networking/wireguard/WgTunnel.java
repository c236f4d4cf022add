package ru.quarezo.privacydot.networking.wireguard;

import android.util.Log;

import com.wireguard.android.backend.Tunnel;

/**
 * The app's one WireGuard tunnel, known to the backend by a fixed name.
 */
public class WgTunnel implements Tunnel {
    private static final String NAME = "privacydot";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onStateChange(State newState) {
        Log.d("privacydot/WgTunnel", "Tunnel state changed to " + newState);
    }
}
