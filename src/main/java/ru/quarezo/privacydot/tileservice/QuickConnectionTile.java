/*
 * Runs a Quick Settings tile that toggles a WireGuard tunnel, using the
 * PersistentConnectionProperties singleton to share the backend, tunnel, target status, main API
 * and server name with the rest of the app. onCreate makes sure a GoBackend exists, stores the
 * main API address, and starts a background task that keeps mirroring the tunnel state onto the
 * tile. onClick first marks the tile unavailable. A worker thread then decides from the current
 * tunnel state whether to connect or disconnect, and picks a server by the saved mode: fastest by
 * ping, random, or manual. It drives TunnelStateChanger and waits up to five seconds for the
 * backend to reach the target state. Every failure or timeout leaves the tile inactive and the
 * target set to DISCONNECTED.
 */
package ru.quarezo.privacydot.tileservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.data.connectionStatus;
import ru.quarezo.privacydot.data.model.ServerItem;
import ru.quarezo.privacydot.networking.GetBestPing;
import ru.quarezo.privacydot.networking.TunnelStateChanger;
import ru.quarezo.privacydot.networking.api.ExecuteGetServerListRequest;
import ru.quarezo.privacydot.networking.api.ExecuteGetServerListRequestAuthorized;
import ru.quarezo.privacydot.networking.wireguard.WgTunnel;

/**
 * The service is bound by the system, and each callback runs on the main thread, so all network
 * and tunnel work is pushed onto separate threads.
 */
public class QuickConnectionTile extends TileService{
    /**
     * Read once from the singleton when the service instance is constructed, and used by every
     * branch of onClick. The pollers in onCreate and onStartListening instead call getTunnel()
     * again on each check.
     */
    WgTunnel tunnel = PersistentConnectionProperties.getInstance().getTunnel();
    connectionStatus targetConnectionStatus = PersistentConnectionProperties.getInstance().getTargetConnectionStatus();

    @Override
    public void onCreate() {
        // Calling a method on the stored backend acts as a probe: if getBackend() returns null,
        // the call throws NullPointerException. The catch then creates a GoBackend with this
        // service as its context. The list of running tunnel names is discarded.
        try {
            PersistentConnectionProperties.getInstance().getBackend().getRunningTunnelNames();
        } catch (NullPointerException e) {
            PersistentConnectionProperties.getInstance().setBackend(new GoBackend(QuickConnectionTile.this));
            Log.d("privacydot/QuickConnectionTileService", "New GoBackend initialized");
        }
        // The main API address comes from the app's default preferences under "main_api_value",
        // with a fixed default when unset, and is stored on the singleton before any tile work
        // starts.
        String mainApi = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).getString("main_api_value", "https://vpn-api.example:2083");
        PersistentConnectionProperties.getInstance().setMainApi(mainApi);
        Log.d("privacydot/QuickConnectionTileService", "Tile service is created");
        // On a device the tile is bound only after onCreate, so the polling task below reads it on
        // each pass and waits while there is none.
        Tile tile = getQsTile();
        // Background poller that loops until it is interrupted. While no tile is bound it sleeps
        // 500 ms and retries. When the backend reports UP it sets the tile active and sleeps 500
        // ms; otherwise it sets it inactive and sleeps 60 s. updateTile runs only after the sleep,
        // so a new state reaches the system 500 ms or 60 s after it was set.
        Future f = Executors.newSingleThreadExecutor().submit(new Callable() {
            @Override
            public Object call() throws Exception {
                while(true) {
                    // Thread.interrupted() also clears the flag. Returning null ends the task
                    // normally, so the waiting thread's f.get() returns without throwing.
                    if(Thread.interrupted()) {
                        return null;
                    }
                    // Fetched again on every pass because getQsTile() can return null until the
                    // tile is bound, and the reference may change between binds.
                    Tile tile = getQsTile();
                    if(tile == null) {
                        Thread.sleep(500);
                        continue;
                    }
                    // Backend and tunnel are read from the singleton on each pass, so a backend
                    // replaced after this task started is still the one queried.
                    if(PersistentConnectionProperties.getInstance().getBackend().getState(PersistentConnectionProperties.getInstance().getTunnel()) == Tunnel.State.UP) {
                        tile.setState(Tile.STATE_ACTIVE);
                        Log.d("privacydot/QuickConnectionTileService","Tile updated");
                        Thread.sleep(500);
                    } else {
                        tile.setState(Tile.STATE_INACTIVE);
                        Log.d("privacydot/QuickConnectionTileService","Tile updated, thread on long sleep");
                        // While the tunnel is not up, the poll rate drops to once a minute.
                        // onStartListening and onClick refresh the tile sooner when the user
                        // actually sees or presses it.
                        Thread.sleep(60000);
                    };
                    tile.updateTile();
                }
            }
        });

        // get() waits on its own thread, so onCreate returns while the task polls.
        new Thread(() -> {
            try {
                Log.d("privacydot/QuickConnectionTileService","Starting tile update thread");
                // Blocks only this helper thread until the polling task returns or throws. The
                // catches below use the tile read in onCreate before the loop, not the one from
                // the task.
                f.get();
            } catch (InterruptedException e) {
                // Any exception from the tile calls is swallowed, including the one thrown when
                // the tile captured in onCreate was still null.
                try {
                    e.printStackTrace();
                    tile.setState(Tile.STATE_INACTIVE);
                    // setStateDescription exists only from API 30 (Build.VERSION_CODES.R), so
                    // every call to it is guarded by an SDK check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        tile.setStateDescription("Not connected");
                    }
                    tile.updateTile();
                } catch (Exception ex) {}
            } catch (ExecutionException e) {
                // An ExecutionException wraps whatever call() threw, for example an
                // InterruptedException raised by Thread.sleep when the task is interrupted
                // mid-sleep, or an exception from getState.
                try {
                    tile.setState(Tile.STATE_INACTIVE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        tile.setStateDescription("Not connected");
                    }
                    // setContentDescription has no version guard here, unlike the state
                    // description, so it is set on every API level.
                    tile.setContentDescription("Not connected");
                    tile.updateTile();
                } catch (Exception ex) {}
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * When the user adds the tile it always starts as inactive. The real state is filled in by
     * onStartListening or the poller.
     */
    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // Here the tile is expected to be bound, since the system calls this after the tile is
        // added.
        Tile tile = getQsTile();
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();
        Log.d("privacydot/QuickConnectionTileService","Tile added");
    }

    /**
     * Called when the tile becomes visible in the panel. The tile is synced at once from the
     * backend instead of waiting for the poller, which may be in its 60 s sleep.
     */
    @Override
    public void onStartListening() {
        super.onStartListening();
        Log.d("privacydot/QuickConnectionTileService","Tile onStartListening event registered");
        Tile tile = getQsTile();
        // Needs a non-null backend in the singleton, which onCreate provides. Any state other than
        // UP, including TOGGLE, is shown as inactive.
        if(PersistentConnectionProperties.getInstance().getBackend().getState(PersistentConnectionProperties.getInstance().getTunnel()) == Tunnel.State.UP) {
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    /**
     * Only delegates. The polling task started in onCreate keeps running whether or not the tile
     * is being listened to.
     */
    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        // The tile is also captured by the worker thread and the wait tasks below, so every later
        // update goes to this same Tile object.
        Tile tile = getQsTile();
        // Immediate feedback on the main thread: the tile turns unavailable with an "Updating"
        // description before any network call. It stays that way until one of the branches below
        // sets a final state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tile.setStateDescription("Updating");
        }
        tile.setContentDescription("Updating");
        tile.setState(Tile.STATE_UNAVAILABLE);
        tile.updateTile();
        // The list fetch, the ping and the wait for the tunnel run off the main thread.
        new Thread(() -> {
            // Two preference files are used. "appstorage" holds the auth token and the preferred
            // manual server; the app's default preferences hold the server mode, DNS, MTU and
            // connection flags.
            SharedPreferences appStorage = getSharedPreferences("appstorage", Context.MODE_PRIVATE);
            SharedPreferences preferences = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE);

            // Defaults to "fastest". A value that matches none of the three strings below runs no
            // branch, so the tile stays at STATE_UNAVAILABLE from the click.
            String autoserverPreference = preferences.getString("autoserver_preference", "fastest");
            // Null when nothing was saved. Only the "use_manual" branch reads it.
            String preferredManualServer = appStorage.getString("preferred_manual_server", null);
            String token = appStorage.getString("token",null);

            // Snapshot of the backend for this click. Together with the tunnel field, it is what
            // the state checks and TunnelStateChanger use for the rest of the thread.
            GoBackend backend = PersistentConnectionProperties.getInstance().getBackend();

            Log.d("privacydot/QuickConnectionTileService", "Tile onClick event registered");

            // "fastest" mode: connect to the server with the best ping, or disconnect if the
            // tunnel is up.
            if(autoserverPreference.equals("fastest")) {
                // The click works as a toggle. UP or TOGGLE targets disconnection; any other state
                // targets connection. The target goes into the singleton so the wait task and
                // other parts of the app see the same goal.
                if(backend.getState(tunnel) == Tunnel.State.UP || backend.getState(tunnel) == Tunnel.State.TOGGLE) {
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                } else {
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.CONNECTED);
                }

                // Stays null when the target is disconnection, because no server is needed to shut
                // the tunnel down.
                ServerItem best_server = null;

                if(PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                    // Get server list
                    Log.d("privacydot/updateServerList", "Updating server list");
                    // The authorized list request gets the stored token. It runs on its own
                    // thread, but the join makes the fetch synchronous for this worker thread.
                    ExecuteGetServerListRequestAuthorized getServerListRequest = new ExecuteGetServerListRequestAuthorized(); // Get new server list
                    getServerListRequest.setToken(token);
                    Thread getServerListThread = new Thread(getServerListRequest); // New updateServerList thread
                    getServerListThread.start(); // Start thread
                    try {
                        getServerListThread.join(); // Wait until thread finishes
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // If the wait is interrupted, the target flips to DISCONNECTED. The ping
                        // step below still runs, but the re-check further down then takes the
                        // disconnect path.
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                    }
                    // Read only after the join, so the request thread has finished writing its
                    // result.
                    List<ServerItem> serverList = getServerListRequest.getServers();


                    //Select the best server by ping
                    GetBestPing getBestPing = new GetBestPing(); // Initiating GetBestPing object
                    Thread getBestPingThread = new Thread(getBestPing); // Initiating GetBestPing thread
                    // setServers runs before start(), so the ping runnable already has the list
                    // when its thread begins.
                    getBestPing.setServers(serverList);
                    getBestPingThread.start(); // Start thread
                    try {
                        getBestPingThread.join(); // Wait for server selection
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                    }
                    // The server chosen by ping. Its connection address and API URL feed
                    // TunnelStateChanger below.
                    best_server = getBestPing.getBestServer();
                }

                try {

                    TunnelStateChanger tunnelStateChanger;
                    // The target is checked again because an interrupt during the fetch or ping
                    // may have changed it to DISCONNECTED since the toggle decision.
                    if(PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                        String dns = preferences.getString("dns_value", "1.1.1.1");
                        String mtu = preferences.getString("mtu_value", "1400");
                        Boolean lanSharing = Boolean.parseBoolean(preferences.getString("lan_sharing", "false"));
                        Boolean forceConnect = Boolean.parseBoolean(preferences.getString("force_connect", "true"));

                        tunnelStateChanger = new TunnelStateChanger(this,backend,tunnel,token,best_server.getConnection_address(), best_server.getApi_url(), dns, mtu, lanSharing, forceConnect); // Initiating TunnelStateChanger object
                    } else {
                        // For disconnection no endpoint, DNS or MTU is passed, both flags are
                        // false, and the shown server name is cleared.
                        tunnelStateChanger = new TunnelStateChanger(this,backend,tunnel,token,null, null, null, null, false,false); // Initiating TunnelStateChanger object
                        PersistentConnectionProperties.getInstance().setServerName(null);
                    }
                    // The connect side starts WireGuard with (false, 5); the disconnect side brings it
                    // down.
                    if (PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) tunnelStateChanger.initiateWireguard(false,5); else tunnelStateChanger.shutdownWireguard(); // Start or stop WG

                    // Wait task that polls every 500 ms until the backend state matches the
                    // target. UP with CONNECTED shows the tile active with "Connected"; DOWN with
                    // DISCONNECTED shows it inactive with "Not connected". Any other mix, such as
                    // TOGGLE, keeps it polling.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    Future future = executorService.submit(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            while(true) {
                                if(Thread.interrupted()) {
                                    return null;
                                }
                                if(backend.getState(tunnel) == Tunnel.State.UP && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                    tile.setState(Tile.STATE_ACTIVE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        tile.setStateDescription("Connected");
                                    }
                                    tile.updateTile();
                                    return null;
                                } else if(backend.getState(tunnel) == Tunnel.State.DOWN && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                    tile.setState(Tile.STATE_INACTIVE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        tile.setStateDescription("Not connected");
                                    }
                                    tile.updateTile();
                                    return null;
                                }
                                Thread.sleep(500);
                            }
                        }
                    });
                    // shutdown() lets the executor's thread end once the task finishes. It does
                    // not stop the task that is already running.
                    executorService.shutdown();
                    // Waits at most 5 s, about ten polls of 500 ms. A timeout does not cancel the
                    // future, so the task keeps polling and can still update the tile after the
                    // "Unknown" state below is shown.
                    future.get(5, TimeUnit.SECONDS);

                } catch (InterruptedException e) {
                    // Interruption of this worker thread: the tile goes inactive and the target is
                    // reset so the rest of the app does not assume a connection.
                    e.printStackTrace();
                    tile.setState(Tile.STATE_INACTIVE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        tile.setStateDescription("Not connected");
                    }
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                    tile.updateTile();
                } catch (ExecutionException e) {
                    // The wait task itself threw, for example from getState or an interrupted
                    // sleep. The tile shows "Not connected" and the target becomes DISCONNECTED.
                    tile.setState(Tile.STATE_INACTIVE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        tile.setStateDescription("Not connected");
                    }
                    tile.setContentDescription("Not connected");
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                    tile.updateTile();
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    // The tunnel did not reach the target within 5 s, so its state is shown as
                    // "Unknown" with an inactive tile. The target is still set to DISCONNECTED;
                    // the next click decides from the backend state, not from this target.
                    tile.setState(Tile.STATE_INACTIVE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        tile.setStateDescription("Unknown");
                    }
                    tile.setContentDescription("Unknown");
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                    tile.updateTile();
                    e.printStackTrace();
                }

            } else if (autoserverPreference.equals("random")) {
                if(backend.getState(tunnel) == Tunnel.State.UP || backend.getState(tunnel) == Tunnel.State.TOGGLE) {
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                } else {
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.CONNECTED);
                }

                if(PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                    // Get server list
                    ExecuteGetServerListRequestAuthorized getServerListRequest = new ExecuteGetServerListRequestAuthorized(); // Get new server list
                    Thread getServerListThread = new Thread(getServerListRequest); // New updateServerList thread
                    // The token is set after the Thread is built but before start(), so the
                    // request still sees it when it runs.
                    getServerListRequest.setToken(token);
                    getServerListThread.start(); // Start thread
                    try {
                        getServerListThread.join(); // Wait until thread finishes
                    } catch (InterruptedException e) {
                        // Unlike the "fastest" branch, an interrupted join here is only logged and
                        // the target is left unchanged.
                        e.printStackTrace();
                    }

                    List<ServerItem> serverList = getServerListRequest.getServers();


                    //Select random server
                    for(int i = 0; i<serverList.size(); i++) {
                        int randomPick = (int) (Math.random() * serverList.size());
                        String connectionAddress = serverList.get(randomPick).getConnection_address();
                        String apiAddress = serverList.get(randomPick).getApi_url();
                        // The server name is published before the connection attempt, so it shows
                        // the server being tried even if that attempt fails.
                        PersistentConnectionProperties.getInstance().setServerName(serverList.get(randomPick).getName());

                        String dns = preferences.getString("dns_value", "1.1.1.1");
                        String mtu = preferences.getString("mtu_value", "1400");
                        Boolean lanSharing = Boolean.parseBoolean(preferences.getString("lan_sharing", "false"));
                        Boolean forceConnect = Boolean.parseBoolean(preferences.getString("force_connect", "true"));

                        TunnelStateChanger tunnelStateChanger = new TunnelStateChanger(this, backend, tunnel, token, connectionAddress, apiAddress, dns, mtu, lanSharing, forceConnect);
                        // Starts WireGuard with the same (false, 5) arguments as the other connect
                        // paths. The wait task below then watches for UP.
                        tunnelStateChanger.initiateWireguard(false,5);

                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        Future future = executorService.submit(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                while(true) {
                                    if(Thread.interrupted()) {
                                        return null;
                                    }
                                    if(backend.getState(tunnel) == Tunnel.State.UP && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                        tile.setState(Tile.STATE_ACTIVE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            tile.setStateDescription("Connected");
                                        }
                                        tile.updateTile();
                                        return null;
                                    } else if(backend.getState(tunnel) == Tunnel.State.DOWN && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                        tile.setState(Tile.STATE_INACTIVE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            tile.setStateDescription("Not connected");
                                        }
                                        tile.updateTile();
                                        return null;
                                    }
                                    Thread.sleep(500);
                                }
                            }
                        });
                        executorService.shutdown();
                        try {
                            future.get(5, TimeUnit.SECONDS);
                            // Only a normal return from the wait ends the loop. An interrupt, an
                            // execution failure or a timeout sets the tile to inactive and moves
                            // on to the next random pick.
                            break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            tile.setState(Tile.STATE_INACTIVE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                tile.setStateDescription("Not connected");
                            }
                            PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                            tile.updateTile();
                        } catch (ExecutionException e) {
                            tile.setState(Tile.STATE_INACTIVE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                tile.setStateDescription("Not connected");
                            }
                            tile.setContentDescription("Not connected");
                            PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                            tile.updateTile();
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            tile.setState(Tile.STATE_INACTIVE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                tile.setStateDescription("Unknown");
                            }
                            tile.setContentDescription("Unknown");
                            PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                            tile.updateTile();
                            e.printStackTrace();
                        }

                    }

                } else {
                    // Disconnect path for "random": no endpoint or settings are needed. The server
                    // name is cleared, and the wait task below watches for DOWN with target
                    // DISCONNECTED.
                    TunnelStateChanger tunnelStateChanger = new TunnelStateChanger(this, backend, tunnel, token,null, null, null, null, false,false);
                    tunnelStateChanger.shutdownWireguard();
                    PersistentConnectionProperties.getInstance().setServerName(null);
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    Future future = executorService.submit(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            while(true) {
                                if(Thread.interrupted()) {
                                    return null;
                                }
                                if(backend.getState(tunnel) == Tunnel.State.UP && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                    tile.setState(Tile.STATE_ACTIVE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        tile.setStateDescription("Connected");
                                    }
                                    tile.updateTile();
                                    return null;
                                } else if(backend.getState(tunnel) == Tunnel.State.DOWN && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                    tile.setState(Tile.STATE_INACTIVE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        tile.setStateDescription("Not connected");
                                    }
                                    tile.updateTile();
                                    return null;
                                }
                                Thread.sleep(500);
                            }
                        }
                    });
                    executorService.shutdown();
                    try {
                        // The same 5 s limit as the connect paths. On timeout the tile shows
                        // "Unknown" while the shutdown may still be in progress.
                        future.get(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Not connected");
                        }
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                    } catch (ExecutionException e) {
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Not connected");
                        }
                        tile.setContentDescription("Not connected");
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Unknown");
                        }
                        tile.setContentDescription("Unknown");
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                        e.printStackTrace();
                    }
                }
            } else if (autoserverPreference.equals("use_manual")) {
                String connectionAddress = null;
                String apiAddress = null;

                // UP or TOGGLE targets disconnection; any other state targets connection.
                if(backend.getState(tunnel) == Tunnel.State.UP || backend.getState(tunnel) == Tunnel.State.TOGGLE) {
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                } else {
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.CONNECTED);
                }

                if(PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                    // Get server list
                    ExecuteGetServerListRequest getServerListRequest = new ExecuteGetServerListRequest(); // Get new server list
                    Thread getServerListThread = new Thread(getServerListRequest); // New updateServerList thread
                    getServerListThread.start(); // Start thread
                    try {
                        getServerListThread.join(); // Wait until thread finishes
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Names are built in the same order as serverList, so an index from indexOf in
                    // this list is also the index of that server. String.valueOf turns a null name
                    // into "null".
                    List<String> serverNamesList = new ArrayList<String>();
                    List<ServerItem> serverList = getServerListRequest.getServers();
                    for (ServerItem server : serverList) {
                        serverNamesList.add(String.valueOf(server.getName()));
                    }

                    // When no manual server is saved, the first server in the list is used and the
                    // stored mode is reset to "fastest". The equals call comes first, so a null
                    // preference does not throw there.
                    if ("".equals(preferredManualServer) || preferredManualServer == null || preferredManualServer == "\0") {
                        try {
                            // An empty server list makes get(0) throw. The exception is caught and
                            // connectionAddress and apiAddress stay null.
                            connectionAddress = serverList.get(0).getConnection_address();
                            apiAddress = serverList.get(0).getApi_url();
                            PersistentConnectionProperties.getInstance().setServerName(serverList.get(0).getName());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // The reset spans two files: preferred_manual_server is cleared and
                        // preferred_connection_method set in appstorage, while
                        // autoserver_preference in the app preferences becomes "fastest". Each
                        // file is committed on its own, so the next click runs the "fastest"
                        // branch.
                        SharedPreferences.Editor appStorageEditor = appStorage.edit();
                        appStorageEditor.putString("preferred_manual_server", null);
                        preferences.edit().putString("autoserver_preference", "fastest").commit();
                        appStorageEditor.putString("preferred_connection_method", "fastest");
                        appStorageEditor.commit();
                    } else {
                        try {
                            // indexOf returns -1 when the saved name is not in the list, and
                            // get(-1) throws IndexOutOfBoundsException. For example, with names
                            // ["A", "B"] and a saved "C", the catch takes over. The catch then
                            // uses the first server and resets the mode the same way as above.
                            connectionAddress = serverList.get(serverNamesList.indexOf(preferredManualServer)).getConnection_address();
                            apiAddress = serverList.get(serverNamesList.indexOf(preferredManualServer)).getApi_url();
                            PersistentConnectionProperties.getInstance().setServerName(serverList.get(serverNamesList.indexOf(preferredManualServer)).getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                connectionAddress = serverList.get(0).getConnection_address();
                                apiAddress = serverList.get(0).getApi_url();
                                PersistentConnectionProperties.getInstance().setServerName(serverList.get(0).getName());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                            SharedPreferences.Editor appStorageEditor = appStorage.edit();
                            appStorageEditor.putString("preferred_manual_server", null);
                            preferences.edit().putString("autoserver_preference", "fastest").commit();
                            appStorageEditor.putString("preferred_connection_method", "fastest");
                            appStorageEditor.commit();
                        }
                    }

                    // The same settings as the other branches, with the same string defaults and
                    // string-to-boolean parsing.
                    Boolean lanSharing = Boolean.parseBoolean(preferences.getString("lan_sharing", "false"));
                    Boolean forceConnect = Boolean.parseBoolean(preferences.getString("force_connect", "true"));
                    String dns = preferences.getString("dns_value", "1.1.1.1");
                    String mtu = preferences.getString("mtu_value", "1400");

                    // connectionAddress and apiAddress may still be null here if every lookup above
                    // failed.
                    TunnelStateChanger tunnelStateChanger = new TunnelStateChanger(this, backend, tunnel, token,connectionAddress, apiAddress, dns, mtu, lanSharing, forceConnect);
                    // After this call the wait task below checks whether the tunnel reaches UP
                    // while the target is still CONNECTED.
                    tunnelStateChanger.initiateWireguard(false,5);


                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    Future future = executorService.submit(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            while(true) {
                                if(Thread.interrupted()) {
                                    return null;
                                }
                                if(backend.getState(tunnel) == Tunnel.State.UP && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                    tile.setState(Tile.STATE_ACTIVE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        tile.setStateDescription("Connected");
                                    }
                                    tile.updateTile();
                                    return null;
                                } else if(backend.getState(tunnel) == Tunnel.State.DOWN && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                    tile.setState(Tile.STATE_INACTIVE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        tile.setStateDescription("Not connected");
                                    }
                                    tile.updateTile();
                                    return null;
                                }
                                Thread.sleep(500);
                            }
                        }
                    });
                    executorService.shutdown();
                    try {
                        future.get(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Not connected");
                        }
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                    } catch (ExecutionException e) {
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Not connected");
                        }
                        tile.setContentDescription("Not connected");
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Unknown");
                        }
                        tile.setContentDescription("Unknown");
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                        e.printStackTrace();
                    }

                } else {
                    // Disconnect path for "use_manual": shuts the tunnel down with empty settings,
                    // then sets the target and clears the server name before the wait.
                    TunnelStateChanger tunnelStateChanger = new TunnelStateChanger(this, backend, tunnel, token,null, null, null, null, false,false);
                    tunnelStateChanger.shutdownWireguard();
                    // The wait task below looks for DOWN
                    // with target DISCONNECTED.
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                    PersistentConnectionProperties.getInstance().setServerName(null);


                    // The same 500 ms polling wait as the other branches. Because the target was
                    // just set to DISCONNECTED, it ends when the backend reports DOWN, or after
                    // the 5 s timeout.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    Future future = executorService.submit(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            while(true) {
                                if(Thread.interrupted()) {
                                    return null;
                                }
                                if(backend.getState(tunnel) == Tunnel.State.UP && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                    tile.setState(Tile.STATE_ACTIVE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        tile.setStateDescription("Connected");
                                    }
                                    tile.updateTile();
                                    return null;
                                } else if(backend.getState(tunnel) == Tunnel.State.DOWN && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                    tile.setState(Tile.STATE_INACTIVE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        tile.setStateDescription("Not connected");
                                    }
                                    tile.updateTile();
                                    return null;
                                }
                                Thread.sleep(500);
                            }
                        }
                    });
                    executorService.shutdown();
                    try {
                        future.get(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Not connected");
                        }
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                    } catch (ExecutionException e) {
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Not connected");
                        }
                        tile.setContentDescription("Not connected");
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        tile.setState(Tile.STATE_INACTIVE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            tile.setStateDescription("Unknown");
                        }
                        tile.setContentDescription("Unknown");
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        tile.updateTile();
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }



    /**
     * Only delegates. Nothing in this service stops the onCreate poller or changes the tunnel when
     * the tile is removed.
     */
    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }
}
