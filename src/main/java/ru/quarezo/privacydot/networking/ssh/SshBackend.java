/*
 * Drives an SSH tunnel with a local SOCKS port by starting and stopping two Android services
 * through Intents. The Intents are kept in the shared PersistentConnectionProperties singleton.
 * setState(UP) picks a free local port and sends the SSH credentials and that port to the SSH
 * service. It then sends the hostname and the same port to the proxy service. setState(DOWN) sets
 * the PortForward do-not-connect flag, interrupts the worker threads and stops both services.
 * getState reports UP only when the PortForward connection has completed authentication.
 */
package ru.quarezo.privacydot.networking.ssh;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;

public class SshBackend {
    private Context context;
    private Intent vpnIntent;
    private Intent sshIntent;

    private static final String TAG = "SshBackend";
    public SshBackend(Context context){
        this.context = context;

        // Intents are created only when the singleton has none, so every instance shares the same
        // Intent objects and stopService targets the services that were started.
        if(PersistentConnectionProperties.getInstance().getVpnIntent() == null){
            PersistentConnectionProperties.getInstance().setVpnIntent(new Intent(context, SocksProxyService.class));
        }
        if(PersistentConnectionProperties.getInstance().getSshIntent() == null){
            PersistentConnectionProperties.getInstance().setSshIntent(new Intent(context, SshService.class));
        }

        vpnIntent = PersistentConnectionProperties.getInstance().getVpnIntent();
        sshIntent = PersistentConnectionProperties.getInstance().getSshIntent();
    }
    public void setState(State state, String user, String privateKey, String hostname, int port){
        if(state == State.UP){
            startServices(user, privateKey, hostname, port);
        } else if(state == State.DOWN){
            stopServices();
        }
    }
    public State getState(){
        try {
            // If no connection object exists yet, the dereference throws and is caught below, so
            // the state reads DOWN.
            if (PortForward.getInstance().getConn().isAuthenticationComplete()) {
                return State.UP;
            } else return State.DOWN;
        } catch(NullPointerException e){
            return State.DOWN;
        }
    }
    private void startServices(String user, String privateKey, String hostname, int port){
        Log.d(TAG, "Requesting services to start");
        // Clearing the flag lets SshConnectionMonitor report connection losses again.
        PortForward.getInstance().setDoNotConnect(false);
        // One port is chosen here and handed to both services so the SSH side and the proxy side
        // meet on it.
        final int socksPort = findRandomOpenPortOnAllLocalInterfaces();

        setupPortForward(user, privateKey, hostname, port, socksPort);

        startVpnService(hostname, socksPort);
        Log.d(TAG, "Toggled on");
    }
    private void stopServices(){
        Log.d(TAG, "Requesting services to stop");
        // The flag is set before teardown so the connection drop it causes is not recorded as a
        // failure by SshConnectionMonitor.
        PortForward.getInstance().setDoNotConnect(true);

        // Each teardown step has its own try, so one failing step does not skip the later ones.
        try{
            PortForward.getInstance().getSshThread().interrupt();
        } catch (Exception e){
            e.printStackTrace();
        }

        vpnIntent = PersistentConnectionProperties.getInstance().getVpnIntent();
        try{
            context.stopService(vpnIntent);
        } catch (Exception e){
            e.printStackTrace();
        }

        sshIntent = PersistentConnectionProperties.getInstance().getSshIntent();
        try{
            context.stopService(sshIntent);
        } catch (Exception e){
            e.printStackTrace();
        }

        Thread vpnThread = SocksPersistent.getInstance().getVpnThread();
        if(vpnThread != null) vpnThread.interrupt();

        Log.d(TAG, "Toggled off");
    }
    private void setupPortForward(String user, String privateKey, String hostname, int port, int socksPort){
        Log.d(TAG, "Setting up port forward, ssh authentication: " + user + "@" + hostname);
        Log.d(TAG, "Local socks server: " + socksPort);
        // All values travel as string extras; a port of 2222 is sent as "2222", while 0 or 70000
        // is sent as "22".
        sshIntent.putExtra("user", user);
        // The extra is removed on a null or empty key, so a key left on the shared Intent by an
        // earlier start is not reused.
        if (!(privateKey == null || privateKey.equals(""))) {
            sshIntent.putExtra("privateKey", privateKey);
        } else sshIntent.removeExtra("privateKey");
        sshIntent.putExtra("hostname", hostname);
        // Fall back to the default SSH port when the given one is out of range
        if (String.valueOf(port).equals("") || !between(port, 1, 65535))
            sshIntent.putExtra("port", String.valueOf(22));
        else sshIntent.putExtra("port", String.valueOf(port));
        sshIntent.putExtra("socksPort", String.valueOf(socksPort));
        context.startService(sshIntent);
    }
    private void startVpnService(String hostname, int socksPort){
        Log.d(TAG, "Starting proxy");
        vpnIntent.putExtra("hostname", hostname);
        vpnIntent.putExtra("socksPort", String.valueOf(socksPort));
        Log.d(TAG, "Starting socks client: " + hostname + ":" + socksPort);
        context.startService(vpnIntent);
    }

    private Integer findRandomOpenPortOnAllLocalInterfaces() {
        // Port 0 asks the OS for any free port; the socket closes on leaving the block, freeing
        // that port for the service to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            // 1080 is used when no local socket can be opened.
            return 1080;
        }
    }

    /**
     * Both bounds are inclusive, so 1 and 65535 pass.
     */
    private boolean between(int i, int minValueInclusive, int maxValueInclusive) {
        return (i >= minValueInclusive && i <= maxValueInclusive);
    }

    public enum State{
        UP,
        DOWN
    }
}
