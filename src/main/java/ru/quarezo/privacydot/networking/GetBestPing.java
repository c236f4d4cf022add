/*
 * Measures reachability and round-trip time for a list of servers in parallel and picks the
 * fastest reachable one. A caller stores the list with setServers, runs the object (directly or on
 * a thread), then reads getBestServer or the pinged-servers map. The map is null until a run
 * starts. Each server gets its own pool task. The task first tries one system ping and, when that
 * yields no time, falls back to TcpRtt against the SSH address or the API port. Results are
 * written into the shared ServerItem objects and into a map keyed by server name, guarded by the
 * map's own lock.
 */
package ru.quarezo.privacydot.networking;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.data.Protocol;
import ru.quarezo.privacydot.data.connectionStatus;
import ru.quarezo.privacydot.data.model.ServerItem;
import ru.quarezo.privacydot.networking.ssh.SshBackend;

public class GetBestPing implements Runnable{
    String TAG = "privacydot/ping";
    List<ServerItem> servers;
    /**
     * Keyed by server name, so two servers with the same name keep only the last one written;
     * rebuilt on each run.
     */
    HashMap<String,ServerItem> pingedServers;
    ServerItem bestServer;

    public void setServers(List<ServerItem> servs){
        this.servers = servs;
    }

    /**
     * Returns the live map, which late tasks may still be writing into; null until a run has
     * started.
     */
    public HashMap<String,ServerItem> getPingedServersMap(){
        return pingedServers;
    }
        /**
         * Copies the current values into a new list; throws if no run has started, because the map
         * is still null.
         */
        public List<ServerItem> getPingedServers(){
            return new ArrayList<>(pingedServers.values());
        }

    private void findBestServer(List<ServerItem> servers) {
        this.servers = servers;
        pingedServers = new HashMap<>();
        bestServer = null;

        //noinspection resource
        final ExecutorService service = Executors.newFixedThreadPool(1000);
        final var futures = new ArrayList<Future<?>>();
        for (ServerItem server : servers) {

            final var future = service.submit(() -> {
                final var runtime = Runtime.getRuntime();
                int pingMilliseconds = 0;
                String stdout = "";
                try
                {
                    final var process = runtime.exec("/system/bin/ping -c 1 " + server.getConnection_address().split(":")[0]);
                    process.waitFor();
                    final var br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // The second line of ping output holds the round-trip time
                    if(getSshState() != connectionStatus.CONNECTED)
                        for(int i = 0; i < 2; i++){
                            if (i == 1) {
                                stdout = br.readLine();
                                if (stdout != null) {
                                    try {
                                        // With a line like "64 bytes from h: icmp_seq=1 ttl=57
                                        // time=12.3 ms", splitting on "=" puts "12.3 ms" at index
                                        // 3; its first word "12.3" is truncated to 12. A
                                        // sub-millisecond time truncates to 0 and so counts as no
                                        // reply.
                                        pingMilliseconds = (int) Double.parseDouble(stdout.split("=")[3].split(" ")[0]);
                                    } catch (Exception e){
                                        Log.d(TAG, stdout);
                                        Log.d(TAG, e.toString());
                                    }
                                }
                                break;
                            }
                            else br.readLine();
                        }
                    br.close();
                    // While SSH is connected the output is not read, so pingMilliseconds stays 0 and
                    // the TCP fallback below decides reachability.
                    server.timeofping = pingMilliseconds;
                    // A positive ping time marks the server reachable and skips the TCP fallback.
                    if(pingMilliseconds > 0){
                        synchronized (pingedServers){
                            server.setReachable(true);
                            pingedServers.put(server.name, server);
                        }
                    }
                    else {
                        if (server.protocols != null && server.protocols.contains(Protocol.SSH.label)) {
                            //This ping is performed as alternative to stock ping
                            server.timeofping = TcpRtt.measureRtt(
                                    server.getSsh_connection_address().split(":")[0],
                                    Integer.parseInt(server.getSsh_connection_address().split(":")[1])
                            ); //Used for measuring RTT
                        }
                        else {
                            // Non-SSH servers are only measured when the connection host matches
                            // the API URL host. A URL without an explicit port gives -1, which
                            // TcpRtt rejects and turns into 0.
                            if(Objects.equals(server.getConnection_address().split(":")[0], new URL(server.getApi_url()).getHost()))
                                server.timeofping = TcpRtt.measureRtt(
                                        server.getConnection_address().split(":")[0],
                                        new URL(server.getApi_url()).getPort()
                                ); //Used for measuring RTT
                            else
                                server.setReachable(false);
                        }
                        // Reachability here rests only on the measured time, so a failed or
                        // skipped measurement (time 0) always ends unreachable.
                        if(server.timeofping > 0)
                            server.setReachable(true);
                        else
                            server.setReachable(false);
                        synchronized (pingedServers){
                            pingedServers.put(server.name, server);
                        }
                    }
                }
                catch ( Exception e)
                {
                    if(stdout != null) Log.d(TAG, "Stdout: " + stdout);
                    // The exception is swallowed so the future completes normally; a server that
                    // failed before its put is added after the wait with its previous state.
                    e.printStackTrace();
                }
                return null;
            });

            futures.add(future);
        }

        try {
            for (final var future : futures) {
                try {
                    // Futures are waited on one after another, each for up to 10 seconds from when
                    // its own wait begins; a timeout is logged and the next future is awaited.
                    future.get(10, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    Log.d(TAG, e.toString());
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        // Idle pool threads end; timed-out tasks still finish on theirs.
        service.shutdown();

        // Servers whose task failed or timed out are still added, keeping their previous
        // reachability, so the map always covers every input server. Late tasks may still be
        // putting into the map, so it is read under its lock.
        synchronized (pingedServers) {
            for ( final var server : servers)
                if(!pingedServers.containsValue(server))
                    pingedServers.put(server.name, server);
            // bestServer was reset at the start of this run, so only this run's reachable servers
            // count.
            for(var server : List.copyOf(pingedServers.values())){
                // The comparison is strict, so among equal times the server met first in the map's
                // iteration order wins; bestServer stays null if none is reachable.
                if ((bestServer == null || (server.timeofping < bestServer.timeofping)) && server.isReachable()) {
                    bestServer = server;
                }
            }
        }
    }

    public ServerItem getBestServer(){
        return bestServer;
    }

    @Override
    public void run() {
        // Uses whatever list setServers stored; a null list makes the loop in findBestServer
        // throw.
        findBestServer(servers);
    }
    /**
     * Reports CONNECTED only when no auto-protocol thread is alive and the SSH backend state is
     * UP; any exception while reading them yields DISCONNECTED.
     */
    public static connectionStatus getSshState(){
        try {
            final var thread = PersistentConnectionProperties.getInstance().getAutoProtocolThread();
            if(thread != null && thread.isAlive())
                return connectionStatus.DISCONNECTED;

            return PersistentConnectionProperties.getInstance().getSshBackend().getState() == SshBackend.State.UP ?
                    connectionStatus.CONNECTED : connectionStatus.DISCONNECTED;
        } catch (Exception e){
            return connectionStatus.DISCONNECTED;
        }
    }
}
