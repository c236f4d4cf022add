/*
 * Starts, checks and tears down VPN tunnels, either WireGuard or an SSH port forward, on
 * background threads. The running threads are kept in the shared PersistentConnectionProperties
 * singleton, so a later call or a new instance can interrupt them. For WireGuard, a worker fetches
 * a private key and IP from the API, using a forced request when ForceConnect is set, and passes
 * them to WgController; SSH does the same with a username and key and passes them to SshBackend.
 * The auto modes chain these steps: start a tunnel, poll its state in a helper thread for up to 10
 * seconds, then confirm reachability with HttpsConnectivityChecker, and move on to the next server
 * or protocol on failure. Interrupting the stored auto-protocol thread is the shared stop signal
 * and is checked between steps; shutdown interrupts it before bringing both tunnels down.
 */
package ru.quarezo.privacydot.networking;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.trilead.ssh2.Connection;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.data.Protocol;
import ru.quarezo.privacydot.data.model.ServerItem;
import ru.quarezo.privacydot.networking.api.ExecuteDisconnectRequest;
import ru.quarezo.privacydot.networking.api.ExecuteForcePrivateKeyRequest;
import ru.quarezo.privacydot.networking.api.ExecuteForceSshPrivateKeyRequest;
import ru.quarezo.privacydot.networking.api.ExecutePrivateKeyRequest;
import ru.quarezo.privacydot.networking.api.ExecuteSshPrivateKeyRequest;
import ru.quarezo.privacydot.networking.ssh.PortForward;
import ru.quarezo.privacydot.networking.ssh.SshBackend;
import ru.quarezo.privacydot.networking.wireguard.WgController;
import ru.quarezo.privacydot.networking.wireguard.WgTunnel;
import ru.quarezo.privacydot.utils.SimplifiedCompletionHandler;

public class TunnelStateChanger {
    /**
     * Candidate servers for initiateAutoServer. Only the list-taking constructor sets this, so
     * initiateAutoServer needs an instance built by that constructor.
     */
    List<ServerItem> serverItemList;
    private final String token;
    /**
     * These three addresses are not final because initiateAutoServer overwrites them with each
     * candidate server's values before starting that server's tunnel, and shutdownWireguard and
     * the HTTPS check then act on the current server.
     */
    private String connectionAddressWireguard;
    private String connectionAddressSsh;
    private String apiAddress;
    /**
     * Passed through to WgController.connect on every WireGuard attempt.
     */
    private final boolean LANsharing;
    /**
     * When set, a forced key request replaces a normal request that reported critical exceptions,
     * for both WireGuard and SSH; when clear, such a failure ends the attempt.
     */
    private final boolean ForceConnect;
    private final Context context;
    /**
     * Taken from the shared singleton when the instance is created. initiateSsh may replace it
     * with a newly made backend.
     */
    private SshBackend sshBackend = PersistentConnectionProperties.getInstance().getSshBackend();
    /**
     * Set to true by the waiting threads; the server loops reset them before each server's wait.
     */
    private boolean wireguardIsUp = false;
    /**
     * Set to true by the waitForSsh helper thread; the SSH server loop resets it before each
     * server's wait.
     */
    private boolean sshIsUp = false;
    private static final String TAG = "TunnelStateChanger";

    /**
     * Interrupts any auto-protocol thread still stored from an earlier run before storing the
     * addresses, so a new instance stops a previous connection attempt at that thread's next
     * interrupt check.
     */
    public TunnelStateChanger(Context context, com.wireguard.android.backend.Backend backend, com.wireguard.android.backend.Tunnel tunnel,
                              String token, String connectionAddressWireguard, String connectionAddressSsh, String apiAddress, String dnsServers,
                              String tunnelName, boolean LANsharing, boolean ForceConnect){

        if (PersistentConnectionProperties.getInstance().getAutoProtocolThread() != null)
            PersistentConnectionProperties.getInstance().getAutoProtocolThread().interrupt();
        this.token = token;
        this.connectionAddressWireguard = connectionAddressWireguard;
        this.connectionAddressSsh = connectionAddressSsh;
        this.apiAddress = apiAddress;
        this.LANsharing=LANsharing;
        this.ForceConnect=ForceConnect;
        this.context=context;
    }

    /**
     * Like the first constructor but without an SSH address, so connectionAddressSsh stays null
     * and initiateAuto ends without an SSH fallback when WireGuard fails.
     */
    public TunnelStateChanger(Context context, com.wireguard.android.backend.Backend backend, com.wireguard.android.backend.Tunnel tunnel,
                              String token, String connectionAddressWireguard, String apiAddress, String dnsServers,
                              String tunnelName, boolean LANsharing, boolean ForceConnect){

        if (PersistentConnectionProperties.getInstance().getAutoProtocolThread() != null)
            PersistentConnectionProperties.getInstance().getAutoProtocolThread().interrupt();
        this.token = token;
        this.connectionAddressWireguard = connectionAddressWireguard;
        this.apiAddress = apiAddress;
        this.LANsharing=LANsharing;
        this.ForceConnect=ForceConnect;
        this.context=context;
    }

    /**
     * Takes a server list instead of fixed addresses. apiAddress and both connection addresses
     * stay null until initiateAutoServer picks a server from the list.
     */
    public TunnelStateChanger(Context context, com.wireguard.android.backend.Backend backend, com.wireguard.android.backend.Tunnel tunnel,
                              String token, List<ServerItem> serverItemList, String dnsServers,
                              String tunnelName, boolean LANsharing, boolean ForceConnect){

        if (PersistentConnectionProperties.getInstance().getAutoProtocolThread() != null)
            PersistentConnectionProperties.getInstance().getAutoProtocolThread().interrupt();
        this.token = token;
        this.serverItemList = serverItemList;
        this.LANsharing=LANsharing;
        this.ForceConnect=ForceConnect;
        this.context=context;
    }

    /**
     * Runs key retrieval and the connect on a new thread, making up to attempts rounds; with join
     * the caller blocks until that thread ends. Example: with attempts 3, a failed first fetch
     * logs a retry, the second fetch succeeds and connects, and the third round breaks on success.
     */
    public void initiateWireguard(boolean join, final int attempts) {
        // The thread is stored in the singleton before it starts, so shutdownWireguard, called
        // from any instance, can find and interrupt it.
        PersistentConnectionProperties.getInstance().setWireGuardInitiationThread(new Thread (new Runnable() {
            public void run() {
                if (Thread.interrupted()) return;
                // The lambda below cannot assign captured locals, so these holders carry its key,
                // IP and outcome back to the loop.
                final AtomicReference<String> privateKey = new AtomicReference<>("");
                final AtomicReference<String> ip = new AtomicReference<>("");

                final AtomicBoolean success = new AtomicBoolean(false);

                Runnable runnable = () -> {
                    try {
                        ExecutePrivateKeyRequest request = new ExecutePrivateKeyRequest();
                        request.setToken(token);
                        request.setApiAddress(apiAddress);

                        // The request runs on its own thread but is joined at once, so the fetch
                        // is effectively synchronous. An interrupt during the join goes to the
                        // catch below and leaves success false.
                        Thread requestThread = new Thread(request);
                        requestThread.start();
                        requestThread.join();

                        if (!request.anyCriticalExceptions()) {
                            ip.set(request.getIp());
                            privateKey.set(request.getPrivatekey());
                            success.set(true);
                        }
                        else if (ForceConnect) {
                            ExecuteForcePrivateKeyRequest forceRequest = new ExecuteForcePrivateKeyRequest();
                            forceRequest.setToken(token);
                            forceRequest.setApiAddress(apiAddress);

                            Thread forceRequestThread = new Thread(forceRequest);
                            forceRequestThread.start();
                            forceRequestThread.join();

                            privateKey.set(forceRequest.getPrivatekey());
                            ip.set(forceRequest.getIp());

                            success.set(true);
                        }
                    } catch (InterruptedException e) {
                        // Restoring the flag lets the loop's interrupt check end the worker at the
                        // start of the next round instead of retrying.
                        Thread.currentThread().interrupt();
                        Log.e(TAG, "Interrupted during key retrieval", e);
                    } catch (Exception e) {
                        Log.e(TAG, "Error during key retrieval", e);
                    }
                };

                // success is set as soon as a key is fetched. Once connect returns without
                // throwing, the next round stops at the check above, so at most one connect
                // happens per successful fetch.
                for (int i = attempts; i > 0; i--) {
                    if (success.get()) break;
                    // Thread.interrupted also clears the flag. Returning here ends the worker
                    // without connecting and without tearing anything down.
                    if (Thread.interrupted()) return;

                    runnable.run();
                    if (!success.get()) {
                        Log.d(TAG, "Retrying key retrieval and connection");
                        continue;
                    }

                    try {
                        WgController wgController = new WgController(context);

                        // On success the handler sets success again. On failure it rethrows as a
                        // RuntimeException; if that happens on this thread during connect, it
                        // reaches the catch below, which tears down and allows another round.
                        wgController.setCompletionHandler(new SimplifiedCompletionHandler() {
                            @Override
                            public void handle() {
                                success.set(true);
                            }


                            @Override
                            public void handle(Exception e) {
                                throw new RuntimeException(e.getMessage());
                            }
                        });

                        // Checked again after the controller is built, so an interrupt that
                        // arrived during key retrieval stops the worker before anything is stored
                        // or connected.
                        if (Thread.interrupted()) return;

                        // IP, token and API address are stored before connecting, so
                        // shutdownWireguard can later send the release request for this IP, even
                        // from another instance.
                        PersistentConnectionProperties.getInstance().setIp(ip.get());

                        PersistentConnectionProperties.getInstance().setToken(token);
                        PersistentConnectionProperties.getInstance().setApiAddress(apiAddress);

                        // WgController will handle the actual connection
                        wgController.connect(connectionAddressWireguard, privateKey.get(), ip.get(), LANsharing, true);
                    } catch (Exception e) {
                        // A failed connect is torn down and success is cleared, so the next round
                        // fetches a fresh key instead of breaking out.
                        shutdownWireguard();
                        success.set(false);
                        Log.e(TAG, "Error initiating WireGuard connection", e);
                    }
                }
            }
        }));
        PersistentConnectionProperties.getInstance().getWireGuardInitiationThread().start();
        if (join){
            try {
                // If the caller is interrupted while joining, the half-started tunnel is torn
                // down and the interrupt flag is restored for the caller's own checks.
                PersistentConnectionProperties.getInstance().getWireGuardInitiationThread().join();
            } catch (InterruptedException e) {
                // An interrupted join leaves the initiation thread running, so the tunnel is shut
                // down here, and that also interrupts the thread.
                shutdownWireguard();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * One attempt, not joined: the caller returns as soon as the initiation thread has started.
     */
    public void initiateWireguard() {
        initiateWireguard(false, 1);
    }

    /**
     * One attempt; join decides whether the caller waits for the initiation thread.
     */
    public void initiateWireguard(boolean join) {
        initiateWireguard(join, 1);
    }

    /**
     * Interrupts the initiation thread, shuts the tunnel down through WgController, then asks the
     * API to release the IP on a background thread and clears the stored IP, so a second call
     * sends no second request. If WgController.shutdown throws, the method returns before the
     * release step and the IP stays stored.
     */
    public void shutdownWireguard() {
        try {
            Thread wgThread = PersistentConnectionProperties.getInstance().getWireGuardInitiationThread();
            // The current thread is skipped because the initiation worker calls this from its own
            // catch. Interrupting itself would make its next loop check return instead of
            // retrying.
            if (wgThread != null && wgThread != Thread.currentThread()) wgThread.interrupt();

            WgController wgController = new WgController(context);
            wgController.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Release public IP manually
        try {
            // With no stored IP there is nothing to release. This is also the case right after an
            // earlier call cleared it.
            if (PersistentConnectionProperties.getInstance().getIp() == null)
                return;
            // The stored IP may carry a prefix length; for a value like a.b.c.d/32 only a.b.c.d,
            // the part before the slash, is sent.
            if (PersistentConnectionProperties.getInstance().getIp().split("/")[0] != null) {
                ExecuteDisconnectRequest request = new ExecuteDisconnectRequest(PersistentConnectionProperties.getInstance().getApiAddress(),
                        PersistentConnectionProperties.getInstance().getIp().split("/")[0],
                        PersistentConnectionProperties.getInstance().getToken());
                Thread t = new Thread(request);
                t.start();
                // The IP is cleared right after the request thread starts, not after it finishes;
                // the request already holds its arguments from its constructor.
                PersistentConnectionProperties.getInstance().setIp(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores its worker as the auto-protocol thread, replacing any thread already stored there.
     * When called from initiateAutoServer, that loop stores itself back right after.
     */
    public void initiateSsh(Context context){
        PersistentConnectionProperties.getInstance().setAutoProtocolThread(new Thread(new Runnable() {
            public void run() {
                try {
                    String username = "";
                    String privateKey = "";

                    // Written to the shared singleton, replacing whatever value initiateAuto or
                    // initiateAutoServer set before.
                    PersistentConnectionProperties.getInstance().setConnectionTimeoutSeconds(30);

                    ExecuteSshPrivateKeyRequest request = new ExecuteSshPrivateKeyRequest();
                    request.setToken(token);
                    request.setApiAddress(apiAddress);
                    // run() is called directly, so key retrieval happens on this worker thread,
                    // not on a thread of its own.
                    request.run();

                    if (!request.anyCriticalExceptions()) {
                        username = request.getUsername();
                        privateKey = request.getPrivatekey();
                    }
                    else if (ForceConnect) {
                        ExecuteForceSshPrivateKeyRequest forceRequest = new ExecuteForceSshPrivateKeyRequest();
                        forceRequest.setToken(token);
                        forceRequest.setApiAddress(apiAddress);
                        forceRequest.run();

                        username = forceRequest.getUsername();
                        privateKey = forceRequest.getPrivatekey();
                    }
                    else return;

                    try {
                        // getState serves only as a probe. Any throw from it, including from a
                        // null backend, installs a new SshBackend in the singleton and uses that
                        // one.
                        sshBackend.getState();
                    } catch (Exception e) {
                        PersistentConnectionProperties.getInstance().setSshBackend(new SshBackend(context));
                        sshBackend = PersistentConnectionProperties.getInstance().getSshBackend();
                    }
                    Log.d("privacydot", username);
                    Log.d("privacydot", "Firing up tunnel, establishing connection");
                    if (sshBackend == null) {
                        sshBackend = PersistentConnectionProperties.getInstance().getSshBackend();
                    }
                    // connectionAddressSsh must be host:port: for host:2222 the host is the text
                    // before the first colon and 2222 is the port. A missing or non-numeric port
                    // throws, and the catch below only prints the error.
                    sshBackend.setState(SshBackend.State.UP, username, privateKey, connectionAddressSsh.split(":")[0], Integer.parseInt(connectionAddressSsh.split(":")[1]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
        // A freshly created thread is not interrupted unless another thread, such as a constructor
        // or shutdown, interrupted it between being stored and this check. In that case it is
        // never started.
        if (!PersistentConnectionProperties.getInstance().getAutoProtocolThread().isInterrupted())
            PersistentConnectionProperties.getInstance().getAutoProtocolThread().start();
    }

    /**
     * Brings SSH down through a newly made SshBackend rather than the stored one, passing null
     * credentials and port 0 with the DOWN state.
     */
    public void shutdownSsh(Context context){
        SshBackend sshBackend = new SshBackend(context);
        sshBackend.setState(SshBackend.State.DOWN, null, null, null, 0);
    }

    /**
     * Tries WireGuard against the fixed addresses first and falls back to SSH. The worker joins
     * the initiation thread, waits up to 10 s for the tunnel to pass checkForWg, and runs the
     * HTTPS check only if it did. On failure the tunnel is shut down and initiateSsh starts,
     * storing its own worker in place of this one.
     */
    public void initiateAuto(Context context){
        PersistentConnectionProperties.getInstance().setAutoProtocolThread(new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "Starting AutoProtocol");
                PersistentConnectionProperties.getInstance().setConnectionTimeoutSeconds(41);

                if (Thread.interrupted()) return;
                // With join set to true this worker blocks until key retrieval and the connect
                // finish; only then does the wait for traffic begin.
                initiateWireguard(true);
                if (Thread.interrupted()) return;
                try {
                    waitForWireguard(10000);
                    // Each Thread.interrupted call both tests and clears the flag. The shutdown
                    // here covers an interrupt that arrived during the wait itself.
                    if (Thread.interrupted()) {
                        shutdownWireguard();
                        return;
                    }
                } catch (InterruptedException e1) {
                    // Restores the flag so the interrupt check after the connectivity test sees it
                    // and shuts WireGuard down.
                    Thread.currentThread().interrupt();
                }

                boolean result = false;

                if (wireguardIsUp)
                    result = new HttpsConnectivityChecker(PersistentConnectionProperties.getInstance().getAutoProtocolThread())
                            .sendRequestAndCheckResponseWithRetries();

                if (Thread.interrupted()) {
                    shutdownWireguard();
                    return;
                }

                if (!result) {
                    Log.d(TAG, "Wireguard failed, falling back to ssh");
                    shutdownWireguard();
                    if (Thread.interrupted()) return;
                    // Only instances built with an SSH address fall back; the others end here with
                    // no tunnel.
                    if (connectionAddressSsh != null)
                        initiateSsh(context);
                }
                else {
                    Log.d(TAG, "Connectivity verified!");
                }
            }
        }));
        PersistentConnectionProperties.getInstance().getAutoProtocolThread().start();
    }

    /**
     * Picks servers from serverItemList by ping time. For WIREGUARD or AUTO it first tries the
     * fastest reachable WireGuard server; WIREGUARD then tries each remaining WireGuard server in
     * ping order, while AUTO goes on to SSH servers in ping order, and SSH skips straight to them.
     * Each server gets a start, a 10 s wait and an HTTPS check against its own API address, and
     * the first success returns with its tunnel left up.
     */
    public void initiateAutoServer(Context context, Protocol protocol){
        PersistentConnectionProperties.getInstance().setAutoProtocolThread(new Thread(new Runnable() {
            public void run() {
                if (protocol == Protocol.AUTO)
                    Log.d(TAG, "Starting AutoServer with AutoProtocol");
                else if (protocol == Protocol.WIREGUARD)
                    Log.d(TAG, "Starting AutoServer with WireGuard");
                else if (protocol == Protocol.SSH)
                    Log.d(TAG, "Starting AutoServer with SSH");
                PersistentConnectionProperties.getInstance().setConnectionTimeoutSeconds(90);

                if (Thread.interrupted()) return;

                if (protocol == Protocol.WIREGUARD || protocol == Protocol.AUTO) {
                    // Only servers offering WireGuard and marked reachable are kept for the first
                    // try. If none is reachable, the first try takes every WireGuard server.
                    ArrayList<ServerItem> serverItems = new ArrayList<>(serverItemList.stream().filter(item -> item.protocols.contains(Protocol.WIREGUARD.label)).collect(Collectors.toList()));
                    ArrayList<ServerItem> reachableServerItems = new ArrayList<>(serverItems.stream().filter(ServerItem::isReachable).collect(Collectors.toList()));
                    reachableServerItems.sort(new Comparator<ServerItem>() {
                        @Override
                        public int compare(ServerItem item, ServerItem t1) {
                            // Ascending timeofping puts the lowest ping first. Long.compare gives
                            // the sign without the overflow that subtracting two longs could
                            // cause.
                            return Long.compare(item.timeofping, t1.timeofping);
                        }
                    });
                    // When no server is reachable, the fallback list keeps serverItemList order
                    // and is not sorted by ping.
                    if (!reachableServerItems.isEmpty()) serverItems = reachableServerItems;

                    // With no WireGuard server in the list, get(0) throws
                    // IndexOutOfBoundsException and the worker thread ends without trying SSH.
                    apiAddress = serverItems.get(0).api_url;
                    connectionAddressWireguard = serverItems.get(0).connection_address;

                    if (Thread.interrupted()) return;
                    PersistentConnectionProperties.getInstance().setServerName(serverItems.get(0).getName());
                    initiateWireguard(true);
                    if (Thread.interrupted()) {
                        shutdownWireguard();
                        return;
                    }
                    try {
                        waitForWireguard(10000);
                        if (Thread.interrupted()) {
                            shutdownWireguard();
                            return;
                        }
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                    }

                    boolean result = false;

                    if (wireguardIsUp)
                        result = new HttpsConnectivityChecker(PersistentConnectionProperties.getInstance().getAutoProtocolThread())
                                .sendRequestAndCheckResponseWithRetries(apiAddress);

                    if (Thread.interrupted()) {
                        shutdownWireguard();
                        return;
                    }

                    if (result) {
                        Log.d(TAG, "Connectivity verified!");
                        return;
                    }
                    else {
                        if (protocol == Protocol.AUTO)
                            Log.d(TAG, "Wireguard failed, falling back to ssh");
                        else if (protocol == Protocol.WIREGUARD) {
                            // The server just tried is removed from a fresh ping-sorted list of
                            // all WireGuard servers, reachable or not. It comes from the same
                            // serverItemList, so remove(Object) finds it, and each remaining
                            // server gets one attempt.
                            ServerItem serverItem = serverItems.get(0);
                            serverItems = new ArrayList<>(serverItemList.stream().filter(item -> item.protocols.contains(Protocol.WIREGUARD.label)).collect(Collectors.toList()));
                            serverItems.sort(new Comparator<ServerItem>() {
                                @Override
                                public int compare(ServerItem item, ServerItem t1) {
                                    return Long.compare(item.timeofping, t1.timeofping);
                                }
                            });
                            serverItems.remove(serverItem);

                            for (int i = 0; i < serverItems.size(); i++) {
                                // The fields are overwritten so initiateWireguard, the HTTPS check
                                // and shutdownWireguard all act on this server.
                                apiAddress = serverItems.get(i).api_url;
                                connectionAddressWireguard = serverItems.get(i).connection_address;


                                if (Thread.interrupted()) return;
                                PersistentConnectionProperties.getInstance().setServerName(serverItems.get(i).getName());
                                initiateWireguard(true);
                                if (Thread.interrupted()) {
                                    shutdownWireguard();
                                    return;
                                }
                                try {
                                    wireguardIsUp = false;
                                    waitForWireguard(10000);
                                    if (Thread.interrupted()) {
                                        shutdownWireguard();
                                        return;
                                    }
                                } catch (InterruptedException e1) {
                                    Thread.currentThread().interrupt();
                                }

                                boolean retryResult = false;

                                // wireguardIsUp was reset before this server's wait, so only this
                                // server's own state leads to the HTTPS check.
                                if (wireguardIsUp)
                                    retryResult = new HttpsConnectivityChecker(PersistentConnectionProperties.getInstance().getAutoProtocolThread())
                                            .sendRequestAndCheckResponseWithRetries(apiAddress);

                                if (Thread.interrupted()) {
                                    shutdownWireguard();
                                    return;
                                }

                                if (retryResult) {
                                    Log.d(TAG, "Connectivity verified!");
                                    return;
                                }
                            }
                        }
                        // Reached after the AUTO first attempt fails, or after every WIREGUARD
                        // server has failed; the last tunnel is torn down here.
                        shutdownWireguard();
                        if (Thread.interrupted()) return;
                    }
                }
                // WIREGUARD mode never falls back to SSH.
                if (protocol == Protocol.WIREGUARD) return;
                // Servers offering SSH, sorted by ping. An empty list skips the loop and the
                // worker ends with no tunnel.
                ArrayList<ServerItem> serverItems = new ArrayList<>(serverItemList.stream().filter(item -> item.protocols.contains(Protocol.SSH.label)).collect(Collectors.toList()));
                serverItems.sort(new Comparator<ServerItem>() {
                    @Override
                    public int compare(ServerItem item, ServerItem t1) {
                        return Long.compare(item.timeofping, t1.timeofping);
                    }
                });

                for (int i = 0; i < serverItems.size(); i++) {
                    apiAddress = serverItems.get(i).api_url;
                    connectionAddressSsh = serverItems.get(i).ssh_connection_address;
                    // initiateSsh replaces the stored auto-protocol thread with its own worker;
                    // this loop takes its place back, so a later shutdown interrupts the loop.
                    initiateSsh(context);
                    PersistentConnectionProperties.getInstance().setAutoProtocolThread(Thread.currentThread());
                    // The server name is updated for each SSH candidate as it is tried.
                    PersistentConnectionProperties.getInstance().setServerName(serverItems.get(i).getName());
                    try {
                        // Reset so that only this server's own state leads to the HTTPS check.
                        sshIsUp = false;
                        // The initiateSsh worker fetches keys and connects concurrently; this
                        // polls checkForSsh until authentication completes or 10 s pass.
                        waitForSsh(10000);
                        if (Thread.interrupted()) {
                            shutdownSsh(context);
                            return;
                        }
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                    }

                    boolean result = false;

                    if (sshIsUp)
                        result = new HttpsConnectivityChecker(PersistentConnectionProperties.getInstance().getAutoProtocolThread())
                                .sendRequestAndCheckResponseWithRetries(apiAddress);

                    if (Thread.interrupted()) {
                        shutdownSsh(context);
                        return;
                    }

                    if (result) {
                        Log.d(TAG, "Connectivity verified over SSH!");
                        return;
                    }
                    else {
                        Log.d(TAG, "SSH server failed");
                    }
                    // A failed server's SSH is brought down before the next candidate, so after
                    // the last failure no SSH tunnel remains.
                    shutdownSsh(context);
                }
            }
        }));
        PersistentConnectionProperties.getInstance().getAutoProtocolThread().start();
    }

    public void shutdown(Context context){
        // Runs off the caller's thread through AsyncTask's serial executor. The auto-protocol
        // thread is interrupted first, so any server loop stops at its next check before both
        // tunnels are brought down.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (PersistentConnectionProperties.getInstance().getAutoProtocolThread() != null)
                    PersistentConnectionProperties.getInstance().getAutoProtocolThread().interrupt();
                shutdownWireguard();
                shutdownSsh(context);
            }
        });
    }

    /**
     * Polls every 200 ms in a helper thread and waits up to timeoutMilliseconds for it. After the
     * wait the helper is interrupted, so it stops polling.
     */
    public void waitForWireguard(long timeoutMilliseconds) throws InterruptedException {
        Thread waitingThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    if (Thread.interrupted()) return;
                    boolean result = checkForWg();
                    if (result) {
                        // Once the flag is set, the helper leaves its loop and ends, which lets
                        // join return before the timeout.
                        wireguardIsUp = true;
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
        };
        waitingThread.start();
        try {
            // Example: with a 10000 ms timeout and the tunnel passing on the sixth poll, after
            // five 200 ms sleeps, join returns after about 1 s. If the tunnel never passes, join
            // returns after 10 s and wireguardIsUp keeps its earlier value, since the helper never
            // writes false.
            waitingThread.join(timeoutMilliseconds);
        } finally {
            // Runs even when join throws InterruptedException, so the helper stops at its next
            // check or sleep and does not outlive the wait.
            waitingThread.interrupt();
        }
    }

    /**
     * Same polling scheme as waitForWireguard, with checkForSsh deciding and sshIsUp set by the
     * helper thread.
     */
    public void waitForSsh(long timeoutMilliseconds) throws InterruptedException {
        Thread waitingThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    if (Thread.interrupted()) return;
                    boolean result = checkForSsh();
                    if (result) {
                        sshIsUp = true;
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
        };
        waitingThread.start();
        try {
            waitingThread.join(timeoutMilliseconds);
        } finally {
            waitingThread.interrupt();
        }
    }

    /**
     * Treats the tunnel as up only when the backend reports UP and more than 92 bytes have been
     * received, so an UP tunnel that has not received that much yet still counts as down. A
     * missing backend or tunnel, or any exception from the backend, gives false.
     */
    private boolean checkForWg() {
        if (PersistentConnectionProperties.getInstance().getBackend() == null ||
                PersistentConnectionProperties.getInstance().getTunnel() == null)
            return false;

        Backend backend = PersistentConnectionProperties.getInstance().getBackend();
        WgTunnel tunnel = PersistentConnectionProperties.getInstance().getTunnel();

        try {
            if (backend.getState(tunnel) == Tunnel.State.UP) {
                if (backend.getStatistics(tunnel).totalRx() > 92L)
                    return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * Reports up once the shared SshBackend exists, PortForward has both a forwarder and a
     * connection, and that connection reports authentication complete. Any exception from the
     * connection gives false.
     */
    private boolean checkForSsh() {
        if (PersistentConnectionProperties.getInstance().getSshBackend() == null)
            return false;
        
        if (PortForward.getInstance().getForwarder() == null)
            return false;
        
        if (PortForward.getInstance().getConn() == null)
            return false;

        Connection connection = PortForward.getInstance().getConn();

        try {
            if (connection.isAuthenticationComplete())
                return true;
        } catch (Exception ignored) {}

        return false;
    }
}
