package ru.quarezo.privacydot.networking.ssh;

/**
 * Process-wide holder of the thread that runs the SOCKS VPN's engine.
 */
public class SocksPersistent {
    private static SocksPersistent mInstance;
    private volatile Thread vpnThread;

    public static synchronized SocksPersistent getInstance() {
        if (mInstance == null) {
            mInstance = new SocksPersistent();
        }
        return mInstance;
    }

    public Thread getVpnThread() {
        return vpnThread;
    }

    public void setVpnThread(Thread vpnThread) {
        this.vpnThread = vpnThread;
    }
}
