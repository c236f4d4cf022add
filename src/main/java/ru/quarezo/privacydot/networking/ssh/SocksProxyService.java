package ru.quarezo.privacydot.networking.ssh;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import engine.Engine;
import engine.Key;

/**
 * The VPN side of the SSH tunnel: a TUN interface that routes everything but this app itself (its
 * SSH connection must stay outside the tunnel) into tun2socks, which sends it to the SSH service's
 * local SOCKS proxy.
 */
public class SocksProxyService extends VpnService {
    private static final String TAG = "privacydot/SocksProxyService";
    private static final int MTU = 1500;
    private ParcelFileDescriptor tunInterface;
    private boolean engineStarted = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String socksPort = intent.getStringExtra("socksPort");
        Thread vpnThread = new Thread(() -> runTunnel(socksPort), "socks-vpn");
        SocksPersistent.getInstance().setVpnThread(vpnThread);
        vpnThread.start();
        return START_NOT_STICKY;
    }

    private void runTunnel(String socksPort) {
        try {
            String dns = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).getString("dns_value", "1.1.1.1");
            Builder builder = new Builder()
                    .setSession("privacydot")
                    .setMtu(MTU)
                    .addAddress(InetAddress.getByName("10.10.10.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName(dns))
                    .addDisallowedApplication(getPackageName());
            tunInterface = builder.establish();
            if (tunInterface == null) {
                Log.d(TAG, "No TUN interface was given, stopping the SOCKS VPN");
                stopSelf();
                return;
            }
            Key key = new Key();
            key.setDevice("fd://" + tunInterface.getFd());
            key.setProxy("socks5://127.0.0.1:" + socksPort);
            key.setMTU(MTU);
            key.setLogLevel("warning");
            Engine.insert(key);
            Engine.start();
            engineStarted = true;
            Log.d(TAG, "tun2socks started towards 127.0.0.1:" + socksPort);
        } catch (Exception e) {
            Log.d(TAG, "Cannot start the SOCKS VPN: " + e);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (engineStarted) {
            Engine.stop();
            engineStarted = false;
        }
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
            tunInterface = null;
        }
        super.onDestroy();
    }
}
