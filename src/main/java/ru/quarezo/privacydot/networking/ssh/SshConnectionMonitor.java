/*
 * Receives connection-loss callbacks for one SSH Connection. Unless teardown was requested through
 * PortForward's do-not-connect flag, it records the connection and raises PortForward's failure
 * flag.
 */
package ru.quarezo.privacydot.networking.ssh;

import android.util.Log;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;

public class SshConnectionMonitor implements ConnectionMonitor {
    private static final String TAG = "privacydot/SshConnectionMonitor";
    Connection connection;
    public SshConnectionMonitor(Connection connection){
        this.connection = connection;
    }
    @Override
    public void connectionLost(Throwable throwable) {
        Log.d(TAG, "Ssh connection lost");
        // During a requested shutdown the loss is expected, so nothing is flagged.
        if (!PortForward.getInstance().getDoNotConnect()) {
            Log.v(TAG, "Setting FailureDetected flag");
            PortForward.getInstance().setFailureDetectedOn(connection);
            PortForward.getInstance().setFailureDetected(true);
        }
    }
}
