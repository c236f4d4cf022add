package com.wireguard.android.backend;

import android.content.Context;
import android.util.Log;

import com.wireguard.config.Config;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for WireGuard's GoBackend, which drives the device's VPN interface through its native
 * Go engine: neither exists on this host. It keeps the state and the config of each tunnel that it
 * is given, as the real backend does, and carries no traffic, so its statistics stay empty.
 */
public final class GoBackend implements Backend {
    private static final String TAG = "WireGuard/GoBackend";
    private final Context context;
    private final Map<String, Config> runningTunnels = new ConcurrentHashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    @Override
    public Set<String> getRunningTunnelNames() {
        return new HashSet<>(runningTunnels.keySet());
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) {
        return runningTunnels.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** The config that a running tunnel was brought up with, or null when it is down. */
    public Config getConfig(Tunnel tunnel) {
        return runningTunnels.get(tunnel.getName());
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.TOGGLE) {
            state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == Tunnel.State.UP) {
            if (config == null) {
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            }
            if (android.net.VpnService.prepare(context) != null) {
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            }
            runningTunnels.put(tunnel.getName(), config);
        } else {
            runningTunnels.remove(tunnel.getName());
        }
        Log.d(TAG, "Tunnel " + tunnel.getName() + " is " + state);
        tunnel.onStateChange(state);
        return state;
    }

    /** The VPN service that the real backend binds; the system starts it with the VpnService action. */
    public static class VpnService extends android.net.VpnService {
    }
}
