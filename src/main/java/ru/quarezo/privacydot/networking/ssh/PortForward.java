package ru.quarezo.privacydot.networking.ssh;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DynamicPortForwarder;

/**
 * Process-wide state of the SSH tunnel: the connection, its SOCKS forwarder, the thread that keeps
 * them, and the flags that SshConnectionMonitor and SshBackend raise.
 */
public class PortForward {
    private static PortForward mInstance;
    private volatile Connection conn;
    private volatile DynamicPortForwarder forwarder;
    private volatile Thread sshThread;
    private volatile boolean doNotConnect = false;
    private volatile boolean failureDetected = false;
    private volatile Connection failureDetectedOn;

    public static synchronized PortForward getInstance() {
        if (mInstance == null) {
            mInstance = new PortForward();
        }
        return mInstance;
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public DynamicPortForwarder getForwarder() {
        return forwarder;
    }

    public void setForwarder(DynamicPortForwarder forwarder) {
        this.forwarder = forwarder;
    }

    public Thread getSshThread() {
        return sshThread;
    }

    public void setSshThread(Thread sshThread) {
        this.sshThread = sshThread;
    }

    public boolean getDoNotConnect() {
        return doNotConnect;
    }

    public void setDoNotConnect(boolean doNotConnect) {
        this.doNotConnect = doNotConnect;
    }

    public boolean getFailureDetected() {
        return failureDetected;
    }

    public void setFailureDetected(boolean failureDetected) {
        this.failureDetected = failureDetected;
    }

    public Connection getFailureDetectedOn() {
        return failureDetectedOn;
    }

    public void setFailureDetectedOn(Connection failureDetectedOn) {
        this.failureDetectedOn = failureDetectedOn;
    }
}
