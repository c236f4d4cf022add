/*
 * Holds the app-wide connection state in one lazily created instance shared through getInstance.
 * It stores the server and API addresses, the auth token, the WireGuard tunnel and backend, the
 * SSH backend, the service intents, worker threads and the wanted connection status. Callers fill
 * it through setters and read it back elsewhere, so the values last as long as the instance does.
 * Only getInstance is synchronized; the getters and setters take no lock, so this class gives no
 * visibility guarantee for a value written on one thread and read on another.
 */
package ru.quarezo.privacydot.data;

import android.content.Intent;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;

import ru.quarezo.privacydot.networking.ssh.SshBackend;
import ru.quarezo.privacydot.networking.wireguard.WgTunnel;

public class PersistentConnectionProperties {

    /**
     * Single shared instance, created on the first getInstance call and never reset here.
     */
    private static PersistentConnectionProperties mInstance;
    private Boolean ignore_https;

    private String token;

    private String ip;

    private String apiAddress;

    private WgTunnel tunnel;
    private GoBackend backend;

    /**
     * serverName and mainApi start as null; getMainApi replaces a null mainApi with a default when
     * it is read.
     */
    private String serverName = null;

    private String mainApi = null;

    private SshBackend sshBackend;

    private Intent sshIntent;

    private Intent vpnIntent;

    /**
     * Defaults to 30 seconds until a caller sets another value; the setter checks no range, so
     * zero or negative values are stored as given.
     */
    private int connectionTimeoutSeconds = 30;

    private Thread autoProtocolThread;

    private Thread wireGuardInitiationThread;

    /**
     * Starts as DISCONNECTED and changes only through setTargetConnectionStatus.
     */
    private connectionStatus targetConnectionStatus = connectionStatus.DISCONNECTED;

    /**
     * Protected, so outside classes go through getInstance, though code in the same package or a
     * subclass can still build separate instances.
     */
    protected PersistentConnectionProperties(){

    }

    /**
     * Creates the tunnel on first use: calling getName on a null field throws
     * NullPointerException, which is caught to build a new WgTunnel, and later calls return that
     * same object.
     */
    public WgTunnel getTunnel() {
        try {
            tunnel.getName();
        } catch (NullPointerException nullPointerException){
            tunnel = new WgTunnel();
        }
        return tunnel;
    }

    public GoBackend getBackend() {
        return backend;
    }

    public void setBackend(GoBackend backend) {
        this.backend = backend;
    }

    public connectionStatus getTargetConnectionStatus() {
        return targetConnectionStatus;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getApiAddress() {
        return apiAddress;
    }

    public void setApiAddress(String apiAddress) {
        this.apiAddress = apiAddress;
    }

    public void setTargetConnectionStatus(connectionStatus targetConnectionStatus) {
        this.targetConnectionStatus = targetConnectionStatus;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setMainApi(String mainApi) {
        this.mainApi = mainApi;
    }

    /**
     * A read while the field is unset stores a fixed default address, so after setMainApi(null)
     * the next read gives that default again.
     */
    public String getMainApi() {
        if (mainApi == null) {
            mainApi = "https://vpn-api.example:2083";
        }
        return mainApi;
    }

    public void setIgnore_https(Boolean ignore_https) {
        this.ignore_https = ignore_https;
        if(ignore_https){
            Log.d("privacydot","Now bypassing HTTPS verification");
        }
    }

    public Boolean getIgnore_https() {
        return false;
    }

    public SshBackend getSshBackend() {
        return sshBackend;
    }

    public void setSshBackend(SshBackend sshBackend) {
        this.sshBackend = sshBackend;
    }

    public Intent getSshIntent() {
        return sshIntent;
    }

    public void setSshIntent(Intent sshIntent) {
        this.sshIntent = sshIntent;
    }

    public Intent getVpnIntent() {
        return vpnIntent;
    }

    public void setVpnIntent(Intent vpnIntent) {
        this.vpnIntent = vpnIntent;
    }

    public int getConnectionTimeoutSeconds() {
        return connectionTimeoutSeconds;
    }

    public void setConnectionTimeoutSeconds(int connectionTimeoutSeconds) {
        this.connectionTimeoutSeconds = connectionTimeoutSeconds;
    }

    public Thread getAutoProtocolThread() {
        return autoProtocolThread;
    }

    /**
     * A null argument is ignored, so once a thread is stored this setter can replace it but never
     * clear it.
     */
    public void setAutoProtocolThread(Thread autoProtocolThread) {
        if(autoProtocolThread != null) {
            this.autoProtocolThread = autoProtocolThread;
        }
    }

    public Thread getWireGuardInitiationThread() {
        return wireGuardInitiationThread;
    }

    public void setWireGuardInitiationThread(Thread wireGuardInitiationThread) {
        this.wireGuardInitiationThread = wireGuardInitiationThread;
    }

    /**
     * Synchronized so two threads racing on the first call cannot each create an instance.
     */
    public static synchronized PersistentConnectionProperties getInstance(){
        if (null == mInstance){
            mInstance = new PersistentConnectionProperties();
        }
        return mInstance;
    }
}
