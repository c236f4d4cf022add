package ru.quarezo.privacydot.networking.ssh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DynamicPortForwarder;

import java.net.InetSocketAddress;

/**
 * Keeps the SSH connection that carries the tunnel: it signs in with the issued key and opens a
 * dynamic port forward, a SOCKS proxy on 127.0.0.1:socksPort, through the server. A lost
 * connection is made again, unless the stop was asked for.
 */
public class SshService extends Service {
    private static final String TAG = "privacydot/SshService";
    private static final long RETRY_MILLISECONDS = 3000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String user = intent.getStringExtra("user");
        final String privateKey = intent.getStringExtra("privateKey");
        final String hostname = intent.getStringExtra("hostname");
        final int port = Integer.parseInt(intent.getStringExtra("port"));
        final int socksPort = Integer.parseInt(intent.getStringExtra("socksPort"));

        PortForward portForward = PortForward.getInstance();
        Thread previous = portForward.getSshThread();
        if (previous != null) {
            previous.interrupt();
        }
        Thread sshThread = new Thread(() -> keepConnected(user, privateKey, hostname, port, socksPort), "ssh-tunnel");
        portForward.setSshThread(sshThread);
        sshThread.start();
        return START_NOT_STICKY;
    }

    private void keepConnected(String user, String privateKey, String hostname, int port, int socksPort) {
        PortForward portForward = PortForward.getInstance();
        try {
            while (!Thread.currentThread().isInterrupted() && !portForward.getDoNotConnect()) {
                boolean lost = portForward.getFailureDetected() && portForward.getFailureDetectedOn() == portForward.getConn();
                if (portForward.getConn() == null || lost) {
                    close();
                    try {
                        connect(user, privateKey, hostname, port, socksPort);
                    } catch (Exception e) {
                        Log.d(TAG, "Connection to " + hostname + ":" + port + " failed: " + e);
                        close();
                    }
                }
                Thread.sleep(portForward.getConn() == null ? RETRY_MILLISECONDS : 200);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "SSH thread stopped");
        } finally {
            if (portForward.getSshThread() == Thread.currentThread()) {
                close();
            }
        }
    }

    private void connect(String user, String privateKey, String hostname, int port, int socksPort) throws Exception {
        Connection connection = new Connection(hostname, port);
        connection.addConnectionMonitor(new SshConnectionMonitor(connection));
        connection.connect();
        if (privateKey == null || !connection.authenticateWithPublicKey(user, privateKey.toCharArray(), null)) {
            connection.close();
            throw new IllegalStateException("the server refused the key for " + user);
        }
        DynamicPortForwarder forwarder = connection.createDynamicPortForwarder(new InetSocketAddress("127.0.0.1", socksPort));
        PortForward portForward = PortForward.getInstance();
        portForward.setFailureDetected(false);
        portForward.setForwarder(forwarder);
        portForward.setConn(connection);
        Log.d(TAG, "Connected, SOCKS proxy on 127.0.0.1:" + socksPort);
    }

    private static synchronized void close() {
        PortForward portForward = PortForward.getInstance();
        DynamicPortForwarder forwarder = portForward.getForwarder();
        Connection connection = portForward.getConn();
        portForward.setForwarder(null);
        portForward.setConn(null);
        if (forwarder != null) {
            forwarder.close();
        }
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public void onDestroy() {
        PortForward portForward = PortForward.getInstance();
        portForward.setDoNotConnect(true);
        Thread sshThread = portForward.getSshThread();
        if (sshThread != null) {
            sshThread.interrupt();
        }
        close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
