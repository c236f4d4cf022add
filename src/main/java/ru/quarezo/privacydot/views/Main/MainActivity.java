/*
 * Home screen of a VPN client. onCreate loads the settings into fields and checks the stored token
 * with a blocking auth request. It then reads the cached account and server lists, starts a
 * server-list refresh and starts a UI loop that redraws the screen every 500 ms. onResume starts
 * two threads: a polling loop that fetches the public IP and matches the tunnel state against the
 * target status kept in PersistentConnectionProperties, and an account refresh; onPause interrupts
 * both. onClickConnect runs on a background executor: it tears down a connected tunnel, or it
 * picks a server according to the autoserver_preference mode and passes it to TunnelStateChanger.
 * Fields such as servers, bestServer, current_ip, changingState and connectionFailed are plain
 * fields written by worker threads and read by the UI loop.
 */
package ru.quarezo.privacydot.views.Main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.Observer;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;

import ru.quarezo.privacydot.R;
import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.data.Protocol;
import ru.quarezo.privacydot.data.connectionStatus;
import ru.quarezo.privacydot.data.model.Account;
import ru.quarezo.privacydot.data.model.ServerItem;
import ru.quarezo.privacydot.databinding.ActivityMainBinding;
import ru.quarezo.privacydot.networking.ExecuteIPAddressRequest;
import ru.quarezo.privacydot.networking.GetBestPing;
import ru.quarezo.privacydot.networking.TunnelStateChanger;
import ru.quarezo.privacydot.networking.api.ExecuteAuthStatusRequest;
import ru.quarezo.privacydot.networking.api.ExecuteGetAccountRequest;
import ru.quarezo.privacydot.networking.api.ExecuteGetServerListPremiumRequest;
import ru.quarezo.privacydot.networking.api.ExecuteGetServerListRequest;
import ru.quarezo.privacydot.networking.api.ExecuteGetServerListRequestAuthorized;
import ru.quarezo.privacydot.networking.ssh.SshBackend;
import ru.quarezo.privacydot.utils.CacheHelper;
import ru.quarezo.privacydot.views.Login.LoginActivity;
import ru.quarezo.privacydot.views.Settings.ServerSelectorActivity;
import ru.quarezo.privacydot.views.Settings.SettingsActivity;

/**
 * Extends AppCompatActivity, so the activity is a LifecycleOwner and the LiveData observers
 * registered in onCreate deliver only while it is active.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Key of the auth token in the "appstorage" preferences file. An empty value means logged out:
     * authorizationCheck then sends no request and returns false.
     */
    public static final String APP_PREFERENCES_TOKEN = "token";
    /**
     * Reassigned to this again in onCreate. Worker threads use the separate context field instead.
     */
    public Context mContext = this;
    /**
     * Taken from the PersistentConnectionProperties instance when the activity is constructed, the
     * same way as backend and targetConnectionStatus below. The tunnel object therefore comes from
     * that holder, not from this activity.
     */
    Tunnel tunnel = PersistentConnectionProperties.getInstance().getTunnel();
    Thread dataModelUpdateThread;
    TunnelStateChanger tunnelStateChanger;
    /**
     * One GetBestPing instance is reused for every ping round: setServers loads the list, and
     * getBestServer and getPingedServersMap read the results after the run.
     */
    GetBestPing getBestPing = new GetBestPing();
    /**
     * Created here but not started. updateServerList starts it on its first pass and replaces it
     * with a fresh Thread on later passes.
     */
    Thread getBestPingThread = new Thread(getBestPing);
    String account_info_json;
    /**
     * One request object is reused for every IP lookup. The polling loop reads getIp into
     * current_ip, and setIp(null) clears it so that the UI shows the updating placeholder.
     */
    ExecuteIPAddressRequest executeIPAddressRequest = new ExecuteIPAddressRequest();
    Thread executeIPAddressRequestThread;
    Thread connectionUpdateThread;
    Thread updateAccountInfoThread;
    Thread updateServerListThread;
    Thread executeGetServerListRequestThread;
    Thread executeGetServerListRequestPremiumThread;
    Thread executeGetServerListRequestAuthorizedThread;
    Thread connectionUIUpdateThread;
    /**
     * May be null on the first launch. onCreate detects this and installs a GoBackend in the
     * shared holder.
     */
    Backend backend = PersistentConnectionProperties.getInstance().getBackend();
    SharedPreferences sharedpreferences;
    SharedPreferences settings;
    SharedPreferences mSettings;
    /**
     * True while the tunnel is between states. The polling loop then sleeps 1000 ms instead of
     * 2000 ms.
     */
    Boolean changingState = false;
    Button connectButtonText;
    Protocol protocol;
    String preferred_connection_method;
    String preferred_manual_server;
    Button server_picker_button;
    TextView ipAddress;
    /**
     * Set true when the auth check or the account request fails at the network level rather than
     * by rejection. The UI loop shows no_connection_indicator while it is true. onCreate uses it
     * to tell an offline start from a rejected token.
     */
    Boolean connectionFailed = false;
    View no_connection_indicator;
    Boolean LANsharing;
    Boolean bypass_https = false;
    /**
     * The polling loop shuts the tunnel down once this stopwatch is running and the elapsed whole
     * seconds exceed the configured timeout while a connection is still pending.
     */
    StopWatch connectionTimeoutTimer;
    Boolean ForceConnect;
    String dns_ip;
    String mtu_value;
    /**
     * Pinged server list keyed by name. It is seeded from cache in onCreate and replaced wholesale
     * after each ping round in updateServerList.
     */
    HashMap<String, ServerItem> servers;
    HashMap<String, ServerItem> serversPremium;
    /**
     * Raw list from the last successful download, before pinging. It stays null until a download
     * succeeds.
     */
    HashMap<String, ServerItem> serversTemp;
    /**
     * Lowest-ping server from the last ping round, or the server picked in the "fastest" mode.
     * waitForBestServer waits for it to become non-null.
     */
    ServerItem bestServer;
    String current_ip;
    String token;
    String serversJson = "";
    String serversJsonTemp = "";
    String serversPremiumJson = "";
    private ActivityMainBinding binding;
    private static final String TAG = "MainActivity";
    ArrayList<String> serverNameList = new ArrayList<String>();
    BottomSheetDialog bottomSheetDialog;
    Account account = new Account();
    Context context = this;
    /**
     * Guava's TypeToken records the generic type HashMap<String, ServerItem> through an anonymous
     * subclass. Gson.fromJson needs that Type to build ServerItem values instead of plain maps.
     */
    Type serverItemHashMapType = new TypeToken<HashMap<String, ServerItem>>() {
    }.getType();
    /**
     * Sleep in milliseconds between polling passes. Most state branches here and in the UI loop
     * reset it to 2000.
     */
    int connectionStatusUpdateTime = 2000;
    /**
     * Read once at construction. The state logic reads the holder's getter instead, and this copy
     * is only written to in the timeout and VPN-consent paths.
     */
    connectionStatus targetConnectionStatus = PersistentConnectionProperties.getInstance().getTargetConnectionStatus();
    /**
     * Created directly with new, so each activity instance has its own LiveData. The observers in
     * onCreate bind it to the status views.
     */
    MainActivityViewModel viewModel = new MainActivityViewModel();
    /**
     * Server chosen by the last connect click. Null means the whole list goes to
     * initiateAutoServer. It is not reset at the start of a click, so a server from an earlier
     * click stays set unless a branch overwrites it.
     */
    ServerItem usedServerItem = null;
    boolean serverlistIsReady = false;

    @Override
    public void onBackPressed() {
        // Finishes the activity outright. Once it is destroyed, the UI loop's isDestroyed check
        // ends that loop.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calling getRunningTunnelNames serves as a null probe: when no backend was stored yet,
        // the NullPointerException path creates one.
        try {
            backend.getRunningTunnelNames();
        } catch (NullPointerException e) {
            // The new GoBackend is stored in the shared holder first and then read back, so this
            // activity and any later reader use the same instance.
            PersistentConnectionProperties.getInstance().setBackend(new GoBackend(this));
            backend = PersistentConnectionProperties.getInstance().getBackend();
            Log.d("privacydot/MainActivity", "New GoBackend initialized");
        }

        // Two preference files are in use: "appstorage" holds the token and the manual server, and
        // the default preferences file holds the values edited on the settings screen.
        sharedpreferences = getSharedPreferences("appstorage", Context.MODE_PRIVATE);
        settings = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE);
        String main_api = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).getString("main_api_value", "https://api.example:2083");
        String protocol_preference = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).getString("protocol_preference", "auto");

        // Maps the stored protocol string to the enum. Unknown values fall back to AUTO, as "auto"
        // does. onActivityResult repeats this mapping, so the two copies must stay in sync.
        if (protocol_preference.equals("auto")) {
            protocol = Protocol.AUTO;
        } else if (protocol_preference.equals("wireguard")) {
            protocol = Protocol.WIREGUARD;
        } else if (protocol_preference.equals("ssh")) {
            protocol = Protocol.SSH;
        } else {
            protocol = Protocol.AUTO;
        }

        // Settings are stored as strings, so Boolean.parseBoolean gives true only for "true" in
        // any letter case. Any other value, including a missing one, becomes false.
        bypass_https = Boolean.parseBoolean(settings.getString("ignore_certificates", "false"));

        // Published to the shared holder before authorizationCheck runs below, so anything that
        // reads the holder during that request sees the current values.
        PersistentConnectionProperties.getInstance().setMainApi(main_api);
        PersistentConnectionProperties.getInstance().setIgnore_https(bypass_https);

        preferred_connection_method = settings.getString("autoserver_preference", "fully_automatic");
        preferred_manual_server = sharedpreferences.getString("preferred_manual_server", null);
        dns_ip = settings.getString("dns_value", "1.1.1.1");
        LANsharing = Boolean.parseBoolean(settings.getString("lan_sharing", "false"));
        // Unlike the other flags, force_connect defaults to true when it has never been set.
        ForceConnect = Boolean.parseBoolean(settings.getString("force_connect", "true"));
        mtu_value = settings.getString("mtu_value", "1400");

        // The view binding is the content view. Some views are also looked up with findViewById
        // below, and both ways reach the same inflated hierarchy.
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // LiveData calls this observer on the main thread. Worker threads reach it through
        // viewModel setters wrapped in runOnUiThread.
        viewModel.getConnectionStatusText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                binding.connectionStatus.setText(s);

//                Change connection button too
                binding.InitiateConnectionCompact.setText(s);
            }
        });

        // Only the accessibility description of the status view follows this second LiveData.
        viewModel.getConnectionStatusAlt().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String alt_text) {
                binding.connectionStatus.setContentDescription(alt_text);
            }
        });


        // These three views are touched by the UI loop every 500 ms and by the radio and result
        // handlers.
        server_picker_button = findViewById(R.id.server_picker_button);
        ipAddress = findViewById(R.id.ipAddress);
        no_connection_indicator = findViewById(R.id.connection_unavailable_indicator);
        mContext = this;
        Intent login_intent = new Intent(this, LoginActivity.class);

//        Checking likely situation when authorization data has been corrupted or we are logged out
        Log.d("MainActivity/onCreate", "Verifying authorization");
        // Three outcomes. A true result continues startup. False with connectionFailed still false
        // means the token is missing or rejected, so the user goes to login. False with
        // connectionFailed true means the server could not be reached, so startup continues from
        // cache.
        if (!authorizationCheck()) {
            if (!connectionFailed) {
                Log.d("MainActivity/onCreate", "Authorization token rejected, redirecting to login page");
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // Storing an empty token makes the next authorizationCheck return false at once
                // without a network request.
                editor.putString(APP_PREFERENCES_TOKEN, "");
                editor.apply();

                startActivity(login_intent);
                // Returning right after finish skips the cache loading and the thread starts.
                // Android then destroys the activity without calling onResume, so the polling and
                // account threads never start.
                finish();
                return;
            } else {
                Log.d("MainActivity/onCreate", "Poor connection, continuing startup and reading from cache");
            }
        }

//        Retrieve account_info_json
        account_info_json = CacheHelper.readStringFromCache(MainActivity.this, "account");
        // An empty Account stands in when nothing is cached yet, so later code always has an
        // object to read.
        if (account_info_json == null || account_info_json.equals("")) {
            account = new Account();
        } else {
            Gson gson = new Gson();
            account = gson.fromJson(account_info_json, Account.class);
        }

//        Retrieve serversJson (server list) and retrieve cached serverlist
        servers = new HashMap<String, ServerItem>();
        serversJson = CacheHelper.readStringFromCache(MainActivity.this, "serversJson");
        if (serversJson == null || serversJson.equals("")) {
            serversJson = "{}";
        } else {
            servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
        }

//        Retrieve cached servers premium list
        serversPremium = new HashMap<String, ServerItem>();
        serversPremiumJson = CacheHelper.readStringFromCache(MainActivity.this, "serversPremiumJson");
        if (serversPremiumJson == null || serversPremiumJson.equals("")) {
            serversPremiumJson = "{}";
        } else {
            serversPremium.putAll(new Gson().fromJson(serversPremiumJson, serverItemHashMapType));
        }

//        Update server list and connection info; onResume starts the polling and account threads
        updateServerList();
        updateConnectionInfo();
    }

    /**
     * Blocks the calling thread for up to 5 s. It is called on the main thread from onCreate and
     * on the account thread. It also reloads the token field from preferences. It returns true
     * only when the server confirms the token. It sets connectionFailed to true on network failure
     * but never back to false, so callers reset the flag first.
     */
    private boolean authorizationCheck() {
        token = getSharedPreferences("appstorage", Context.MODE_PRIVATE).getString(APP_PREFERENCES_TOKEN, "");
        if (!token.equals("")) {
            if (token != null && token != "\0") {
                ExecuteAuthStatusRequest executeAuthStatusRequest = new ExecuteAuthStatusRequest();
                executeAuthStatusRequest.setToken(token);
                Thread executeAuthStatusRequestThread = new Thread(executeAuthStatusRequest);
                executeAuthStatusRequestThread.start();
                try {
                    // join(5000) only bounds the wait. The request thread keeps running after the
                    // timeout, and its state is read here either way.
                    executeAuthStatusRequestThread.join(5000); //waiting for a response for 5 seconds
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
                // A critical exception means no usable answer came back. That counts as a
                // connection failure, not as a rejection, so the caller keeps the token.
                if (executeAuthStatusRequest.anyCriticalExceptions()) {
                    connectionFailed = true;
                    return false;
                }
                boolean status;
                try {
                    // getStatus can throw when no status was received. Such a throw is also
                    // treated as a connection failure.
                    status = executeAuthStatusRequest.getStatus();
                } catch (Exception e) {
                    connectionFailed = true;
                    return false;
                }

                if (status == true) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public void onClickCopyIp(View v) {
        TextView ipAddress = findViewById(R.id.ipAddress);
        try {
            // Nothing is copied while the updating placeholder is shown, so the clipboard never
            // receives that text.
            if (ipAddress.getText().toString().split(": ")[1].equals(getString(R.string.updating_ip))) {
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Public IP", ipAddress.getText().toString().split(": ")[1]);
            clipboard.setPrimaryClip(clip);

            // The Snackbar is anchored to the tapped view, so it appears in that view's window.
            Snackbar snackBar = Snackbar.make(v, R.string.ip_copied, Snackbar.LENGTH_LONG);
            snackBar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Only the IP request thread, the polling loop and the account thread are interrupted. The
        // UI loop and any running server-list refresh keep going.
        super.onPause();
        Log.d("privacydot", "Suspending background threads");
        // The field is not cleared after the interrupt, so the next polling loop runs the IP
        // request inline rather than starting it on a thread again.
        if (executeIPAddressRequestThread != null) {
            executeIPAddressRequestThread.interrupt();
        }

        if (dataModelUpdateThread != null) {
            dataModelUpdateThread.interrupt();
        }

        if (updateAccountInfoThread != null) {
            updateAccountInfoThread.interrupt();
        }
    }

    @Override
    protected void onResume() {
        // onCreate does not start the polling or account threads, so the first onResume does.
        // Later ones replace the threads that onPause interrupted.
        super.onResume();
        Log.d("privacydot", "Resuming background threads");

        updateConnectionData();
        updateAccountInfo();
    }

    /**
     * Toggles the connection. AsyncTask.execute uses the serial default executor, so clicks, and
     * the posts from onActivityResult, run one after another off the main thread. Disconnect tears
     * down and returns. Connect first clears VPN consent, then fills usedServerItem according to
     * the server-selection mode, and then hands the server or the full list to TunnelStateChanger.
     */
    public void onClickConnect(View view) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Marks a transition so the polling loop switches to the 1000 ms interval on its
                // next pass.
                changingState = true;
                connectionStatusUpdateTime = 2000;
                try {
                    // getState is static and reads only the shared holder. It returns only
                    // CONNECTED or DISCONNECTED, so these two branches cover every outcome.
                    if (MainActivity.this.getState() == connectionStatus.CONNECTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewModel.setConnectionStatusText(getString(R.string.disconnecting));
                                viewModel.setConnectionStatusTextAlt(getString(R.string.connection_status_alt) + getString(R.string.disconnecting));
                            }
                        });

                        // The target status is set to DISCONNECTED before the shutdown, so the
                        // polling loop and the UI loop treat the tunnel as leaving rather than
                        // failing.
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                        PersistentConnectionProperties.getInstance().setServerName(null);

                        // Built with a null token, server list and settings and with both flags
                        // false, only for the shutdown call.
                        tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, null, null, null, null, null, false, false);
                        tunnelStateChanger.shutdown(MainActivity.this.context);
                        // connectionUpdateThread holds the polling body created on the polling
                        // loop's last pass. Calling run() executes that body here, synchronously,
                        // so the state fields update at once. The field stays null until the first
                        // polling pass.
                        connectionUpdateThread.interrupt();
                        connectionUpdateThread.run();
                        // With the address cleared, the UI shows the updating placeholder until
                        // the polling loop fetches the post-disconnect IP.
                        current_ip = null;
                        connectionUpdateThread.interrupt();
                        executeIPAddressRequest.setIp(null);

                        // Returning from inside the try skips VPN consent and server selection, so
                        // a disconnect click never reconnects.
                        return;
                    } else if (MainActivity.this.getState() == connectionStatus.DISCONNECTED) {
                        // The timer started here is what the polling loop compares against
                        // connectionTimeoutSeconds.
                        connectionTimeoutTimer = new StopWatch();
                        connectionTimeoutTimer.start();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewModel.setConnectionStatusText(getString(R.string.connecting));
                                viewModel.setConnectionStatusTextAlt(getString(R.string.connection_status_alt) + getString(R.string.connecting));
                            }
                        });


                        // The target status is set to CONNECTED before any server is chosen. From
                        // now on the UI loop shows "connecting" and the timeout check in the
                        // polling loop is armed.
                        PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.CONNECTED);
                        connectionUpdateThread.interrupt();
                        connectionUpdateThread.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // VpnService.prepare returns an Intent when the user has not yet granted VPN
                // permission. The click is then abandoned and the target reverted, so the user
                // must press connect again after granting. The result lands in onActivityResult
                // with request code 0.
                Intent intent = GoBackend.VpnService.prepare(context);
                if (intent != null) {
                    startActivityForResult(intent, 0);
                    targetConnectionStatus = connectionStatus.DISCONNECTED;
                    PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewModel.setConnectionStatusText(getString(R.string.not_connected));
                            viewModel.setConnectionStatusTextAlt(getString(R.string.connection_status_alt) + getString(R.string.not_connected));
                        }
                    });

                    return;
                } else {
                    // The mode is read again from storage because the radio handlers or the UI
                    // loop may have changed it since onCreate.
                    preferred_connection_method = settings.getString("autoserver_preference", "fully_automatic");
                    // Random mode: first make sure there is a list, waiting up to 5 s, then using
                    // the cache, then giving up after starting a refresh. Then pick a random
                    // server that is reachable.
                    if (preferred_connection_method.equals("random")) {
                        if (servers == null || servers.size() == 0) {
                            Log.d("MainActivity", "Updates not finished, waiting for serverlist to update");
                            try {
                                waitForServer(5000);
                                if (!serverlistIsReady) {
                                    throw new RuntimeException();
                                } else {
                                    Log.d("MainActivity", "Serverlist is now available");
                                }
                            } catch (RuntimeException | InterruptedException e) {
                                serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                if (serversJson != null && !serversJson.equals("") && !serversJson.equals("{}")) {
                                    servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                } else {
                                    updateServerList();
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            // waitForServer reports ready as soon as servers is non-null even when
                            // it is empty, so emptiness is checked again here. When the cache has
                            // entries, they are loaded and pinged inline on this thread.
                            if (servers.size() <= 0) {
                                serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                if (serversJson != null && !serversJson.equals("") && !serversJson.equals("{}")) {
                                    servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                    getBestPing.setServers(new ArrayList<>(servers.values()));
                                    getBestPing.run();
                                } else {
                                    updateServerList();
                                }
                            }
                        }
                        // Keeps servers whose protocols list contains the chosen protocol's label.
                        // For example, of three servers where only one lists that label, the
                        // result holds one. When nothing matches, the whole list is used instead.
                        ArrayList<ServerItem> filtered_servers = new ArrayList<>(servers.values().stream().filter(s -> s.protocols.contains(protocol.label)).collect(Collectors.toList()));
                        if (filtered_servers.size() <= 0) {
                            filtered_servers = new ArrayList<>(servers.values());
                        }
                        // Math.random() is in [0, 1), so the index ranges from 0 to size minus 1.
                        // For 4 servers, 0.9 gives 3. An empty list gives 0, and get(0) then
                        // throws into the catch below.
                        int random_pick = (int) (Math.random() * filtered_servers.size());
                        try {
                            // When the random pick is unreachable, the first reachable server in
                            // list order is used. If none is reachable, the throw sends control to
                            // the index-0 fallback.
                            if (!filtered_servers.get(random_pick).isReachable()) {
                                for (ServerItem server : filtered_servers) {
                                    if (server.isReachable()) {
                                        usedServerItem = server;
                                        break;
                                    }
                                }
                                if (usedServerItem == null) {
                                    throw new RuntimeException();
                                }
                            } else {
                                usedServerItem = filtered_servers.get(random_pick);
                                PersistentConnectionProperties.getInstance().setServerName(filtered_servers.get(random_pick).name);
                            }
                        } catch (Exception e) {
                            // Last resort: the first filtered server. If the list is empty this
                            // also throws, and usedServerItem keeps whatever value it already had.
                            try {
                                usedServerItem = filtered_servers.get(0);
                                PersistentConnectionProperties.getInstance().setServerName(filtered_servers.get(0).name);
                            } catch (Exception ex) {
                                Log.d("MainActivity", "Couldn't use any of the servers");
                                ex.printStackTrace();
                            }
                        }

                    } else if (preferred_connection_method.equals("fastest")) {
                        // Fastest mode waits for bestServer as well as the list, because
                        // bestServer is set only after a ping round.
                        try {
                            if (servers == null || bestServer == null || servers.size() == 0) {
                                Log.d("MainActivity", "Updates not finished, waiting for serverlist to update");
                                try {
                                    waitForBestServer(5000);
                                    if (!serverlistIsReady) {
                                        throw new RuntimeException();
                                    } else {
                                        Log.d("MainActivity", "Serverlist is now available");
                                    }
                                } catch (RuntimeException | InterruptedException e) {
                                    serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                    if (serversJson == null || serversJson.equals("") || serversJson.equals("{}")) {
                                        updateServerList();
                                        e.printStackTrace();
                                        return;
                                    } else {
                                        // The cached list is loaded and pinged inline here, so
                                        // timeofping and reachability are filled before the sort
                                        // below.
                                        servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                        getBestPing.setServers(new ArrayList<>(servers.values()));
                                        getBestPing.run();
                                    }
                                }
                                if (servers.size() <= 0) {
                                    serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                    if (serversJson != null && !serversJson.equals("") && !serversJson.equals("{}")) {
                                        servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                        getBestPing.setServers(new ArrayList<>(servers.values()));
                                        getBestPing.run();
                                    } else {
                                        updateServerList();
                                    }
                                }
                            }

                            // Two filters: the server must support the protocol and must be
                            // reachable. When nothing survives, the fallback is the whole list
                            // with neither filter applied.
                            ArrayList<ServerItem> filtered_servers = new ArrayList<>(servers.values().stream().filter(s -> s.protocols.contains(protocol.label)).collect(Collectors.toList()));
                            ArrayList<ServerItem> online_servers = new ArrayList<>(filtered_servers.stream().filter(s -> s.isReachable()).collect(Collectors.toList()));
                            if (online_servers.size() <= 0) {
                                online_servers = new ArrayList<>(servers.values());
                            }

                            // Ascending timeofping, so the lowest latency comes first. For
                            // example, pings of 120, 45 and 300 sort to 45, 120, 300, and the 45
                            // ms server becomes bestServer.
                            online_servers.sort(new Comparator<ServerItem>() {
                                @Override
                                public int compare(ServerItem o1, ServerItem o2) {
                                    return Long.compare(o1.timeofping, o2.timeofping);
                                }
                            });

                            // On an empty list get(0) throws IndexOutOfBoundsException, which
                            // leads to the catch at the end of this block.
                            bestServer = online_servers.get(0);

                            if (bestServer != null) {
                                usedServerItem = bestServer;
                                PersistentConnectionProperties.getInstance().setServerName(bestServer.name);
                            } else if (servers == null) {
                                Log.d("MainActivity", "Couldn't load serverlist");
                                return;
                            } else {
                                // keySet().toArray()[0] is the first key in HashMap iteration
                                // order, which follows no particular ordering such as latency or
                                // name.
                                usedServerItem = servers.get(servers.keySet().toArray()[0]);
                                PersistentConnectionProperties.getInstance().setServerName(servers.get(servers.keySet().toArray()[0]).name);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                // If even the first key cannot be read, the list is empty or
                                // missing. An authorized download is then started in the
                                // background, and this click goes ahead with whatever
                                // usedServerItem already holds.
                                usedServerItem = servers.get(servers.keySet().toArray()[0]);
                                PersistentConnectionProperties.getInstance().setServerName(servers.get(servers.keySet().toArray()[0]).name);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                ExecuteGetServerListRequestAuthorized executeGetServerListRequestAuthorized = new ExecuteGetServerListRequestAuthorized();
                                executeGetServerListRequestAuthorized.setToken(token);
                                executeGetServerListRequestAuthorizedThread = new Thread(executeGetServerListRequestAuthorized);
                                executeGetServerListRequestAuthorizedThread.start();
                            }
                        }

                    } else if (preferred_connection_method.equals("fully_automatic")) {
                        try {
                            if (servers == null || servers.size() == 0) {
                                Log.d("MainActivity", "Updates not finished, waiting for serverlist to update");
                                try {
                                    waitForBestServer(5000);

                                    if (!serverlistIsReady) {
                                        Log.d("MainActivity", "Failed to load serverlist from internet");
                                        throw new RuntimeException();
                                    } else {
                                        Log.d("MainActivity", "Serverlist is now available");
                                    }
                                } catch (RuntimeException | InterruptedException e) {
                                    serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                    if (serversJson == null || serversJson.equals("") || serversJson.equals("{}")) {
                                        Log.d("MainActivity", "Failed lo load serverlist from caches");
                                        e.printStackTrace();
                                        updateServerList();
                                        return;
                                    } else {
                                        servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                        getBestPing.setServers(new ArrayList<>(servers.values()));
                                        getBestPing.run();
                                    }
                                }
                            }

                            // The list can still be empty after a successful wait, because
                            // checkForBestServer does not look at its size. In that case the cache
                            // is tried once more, and the click ends without connecting if nothing
                            // is there.
                            if (servers.size() == 0) {
                                Log.v("MainActivity", "Serverlist is empty, loading from cache");
                                serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                if (serversJson == null || serversJson.equals("") || serversJson.equals("{}")) {
                                    updateServerList();
                                    return;
                                } else {
                                    servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                    Log.d("MainActivity", "Serverlist prepared");
                                    if (servers.size() == 0) {
                                        return;
                                    }
                                }
                            } else {
                                Log.d("MainActivity", "Serverlist prepared");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (preferred_connection_method.equals("use_manual")) {
                        if (servers == null || servers.size() == 0) {
                            Log.d("MainActivity", "Updates not finished, waiting for serverlist to update");
                            try {
                                waitForServer(5000);
                                if (!serverlistIsReady) {
                                    throw new RuntimeException();
                                } else {
                                    Log.d("MainActivity", "Serverlist is now available");
                                }
                            } catch (RuntimeException | InterruptedException e) {
                                serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                if (serversJson == null || serversJson.equals("") || serversJson.equals("{}")) {
                                    updateServerList();
                                    e.printStackTrace();
                                    return;
                                } else {
                                    servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                }
                            }
                            if (servers.size() <= 0) {
                                serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                if (serversJson != null && !serversJson.equals("") && !serversJson.equals("{}")) {
                                    servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                    getBestPing.setServers(new ArrayList<>(servers.values()));
                                    getBestPing.run();
                                } else {
                                    updateServerList();
                                }
                            }
                        }

                        // No manual server has been chosen, so bestServer is taken and the mode
                        // reverts.
                        if ("".equals(preferred_manual_server) || preferred_manual_server == null || preferred_manual_server == "\0") {
                            try {
                                usedServerItem = bestServer;
                            } catch (Exception e) {
                                try {
                                    usedServerItem = servers.get(0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            SharedPreferences.Editor mEditor = settings.edit();
                            // The mode is written to both preference files. commit() writes
                            // synchronously, which is acceptable on this background thread.
                            editor.putString("preferred_manual_server", null);
                            editor.putString("autoserver_preference", "fully_automatic");
                            editor.putString("preferred_connection_method", "fully_automatic");

                            mEditor.putString("preferred_manual_server", null);
                            mEditor.putString("autoserver_preference", "fully_automatic");
                            mEditor.putString("preferred_connection_method", "fully_automatic");

                            // Setting this field to fully_automatic also routes the launch step
                            // below to initiateAutoServer, whatever usedServerItem holds.
                            preferred_connection_method = "fully_automatic";

                            editor.commit();
                            mEditor.commit();

                            preferred_manual_server = null;

                            // Views may only be touched on the main thread, so the button label is
                            // refreshed through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (PersistentConnectionProperties.getInstance().getServerName() != null) {
                                        server_picker_button.setText(getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
                                        server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
                                    } else {
                                        server_picker_button.setText(getString(R.string.automatic_server_selection));
                                        server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection));
                                    }
                                }
                            });
                        } else {
                            if (servers == null || servers.size() == 0) {
                                Log.d("MainActivity", "Updates not finished, waiting for serverlist to update");
                                try {
                                    waitForServer(5000);
                                    if (!serverlistIsReady) {
                                        throw new RuntimeException();
                                    } else {
                                        Log.d("MainActivity", "Serverlist is now available");
                                    }
                                } catch (RuntimeException | InterruptedException e) {
                                    serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                    if (serversJson == null || serversJson.equals("") || serversJson.equals("{}")) {
                                        updateServerList();
                                        e.printStackTrace();
                                        return;
                                    } else {
                                        servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                    }
                                }
                                if (servers.size() <= 0) {
                                    serversJson = CacheHelper.readStringFromCache(MainActivity.this.context, "serversJson");
                                    if (serversJson != null && !serversJson.equals("") && !serversJson.equals("{}")) {
                                        servers.putAll(new Gson().fromJson(serversJson, serverItemHashMapType));
                                        getBestPing.setServers(new ArrayList<>(servers.values()));
                                        getBestPing.run();
                                    } else {
                                        updateServerList();
                                    }
                                }
                            }
                            try {
                                // HashMap.get returns null for an unknown key. usedServerItem is
                                // then null, and reading .name throws, which starts the fallback
                                // chain: bestServer first, then the first key.
                                usedServerItem = servers.get(preferred_manual_server);
                                PersistentConnectionProperties.getInstance().setServerName(servers.get(preferred_manual_server).name);
                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                    // If bestServer is null, usedServerItem becomes null first,
                                    // and then .name throws, which moves on to the first-key
                                    // fallback.
                                    usedServerItem = bestServer;
                                    PersistentConnectionProperties.getInstance().setServerName(bestServer.name);
                                } catch (Exception e2) {
                                    try {
                                        usedServerItem = servers.get(servers.keySet().toArray()[0]);
                                        PersistentConnectionProperties.getInstance().setServerName(servers.get(servers.keySet().toArray()[0]).name);
                                    } catch (Exception e3) {
                                        e3.printStackTrace();
                                    }
                                }
                                // This path stores autoserver_preference in the settings file and
                                // clears the manual server in appstorage.
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                SharedPreferences.Editor mEditor = settings.edit();
                                editor.putString("preferred_manual_server", null);
                                mEditor.putString("autoserver_preference", "fully_automatic");
                                editor.putString("preferred_connection_method", "fully_automatic");
                                preferred_connection_method = "fully_automatic";
                                editor.commit();
                                mEditor.commit();
                                preferred_manual_server = null;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (PersistentConnectionProperties.getInstance().getServerName() != null) {
                                            server_picker_button.setText(getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
                                            server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
                                        } else {
                                            server_picker_button.setText(getString(R.string.automatic_server_selection));
                                            server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection));
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                // The stopwatch was started in the connect branch. Stopping it here makes the
                // polling loop's timeout check false while the server is being chosen and the
                // tunnel started. It is restarted after launch.
                if (!connectionTimeoutTimer.isStopped()) {
                    connectionTimeoutTimer.stop();
                }
                // With no chosen server, the whole current list is handed over, and
                // initiateAutoServer chooses.
                if (usedServerItem == null) {
                    tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, new ArrayList<ServerItem>(servers.values()), MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                    tunnelStateChanger.initiateAutoServer(MainActivity.this.context, protocol);

//Actually start connection
                } else if (preferred_connection_method.equals("fully_automatic")) {
                    // The fully automatic mode also uses initiateAutoServer even when an earlier
                    // click left a server in usedServerItem.
                    tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, new ArrayList<ServerItem>(servers.values()), MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                    tunnelStateChanger.initiateAutoServer(MainActivity.this.context, protocol);
                } else if (protocol == Protocol.WIREGUARD) {
                    if (usedServerItem.protocols.contains(Protocol.WIREGUARD.label)) {
                        tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, MainActivity.this.usedServerItem.connection_address, MainActivity.this.usedServerItem.api_url, MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                        tunnelStateChanger.initiateWireguard(false, 5);
                    } else if (usedServerItem.protocols.contains(Protocol.SSH.label)) {
                        tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, MainActivity.this.usedServerItem.connection_address, MainActivity.this.usedServerItem.ssh_connection_address, MainActivity.this.usedServerItem.api_url, MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                        tunnelStateChanger.initiateSsh(MainActivity.this.context);
                    } else {
                        tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, MainActivity.this.usedServerItem.connection_address, MainActivity.this.usedServerItem.api_url, MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                        tunnelStateChanger.initiateWireguard(false, 5);
                    }
                } else if (protocol == Protocol.SSH) {
                    if (usedServerItem.protocols.contains(Protocol.SSH.label)) {
                        tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, MainActivity.this.usedServerItem.connection_address, MainActivity.this.usedServerItem.ssh_connection_address, MainActivity.this.usedServerItem.api_url, MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                        tunnelStateChanger.initiateSsh(MainActivity.this.context);
                    } else {
                        tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, MainActivity.this.usedServerItem.connection_address, MainActivity.this.usedServerItem.api_url, MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                        tunnelStateChanger.initiateWireguard(false, 5);
                    }
                } else if (protocol == Protocol.AUTO) {
                    if (usedServerItem.protocols.contains(Protocol.SSH.label)) {
                        tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, MainActivity.this.usedServerItem.connection_address, MainActivity.this.usedServerItem.ssh_connection_address, MainActivity.this.usedServerItem.api_url, MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                        tunnelStateChanger.initiateAuto(MainActivity.this.context);
                    } else {
                        tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, MainActivity.this.token, MainActivity.this.usedServerItem.connection_address, MainActivity.this.usedServerItem.api_url, MainActivity.this.dns_ip, MainActivity.this.mtu_value, LANsharing, ForceConnect);
                        tunnelStateChanger.initiateWireguard(false, 5);
                    }
                }

                // The restarted stopwatch measures the launch. getNanoTime()/1000000000 is integer
                // division, so with a 30 s limit a poll at 30.9 s reads 30 and waits, while one at
                // 31.2 s reads 31 and triggers a shutdown.
                connectionTimeoutTimer.reset();
                connectionTimeoutTimer = new StopWatch();
                connectionTimeoutTimer.start();
                // The address is cleared so the UI shows the placeholder until the polling loop
                // fetches the address seen through the new tunnel.
                current_ip = null;
                connectionUpdateThread.interrupt();
                executeIPAddressRequest.setIp(null);
            }
        });


    }

    public void onClickSettings(View view) {
        // Request code 0 makes onActivityResult read all settings again when the settings screen
        // closes.
        Intent settings_activity = new Intent(this, SettingsActivity.class);
        startActivityForResult(settings_activity, 0, ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_child, R.anim.fade_out_parent).toBundle());
    }

    public void onClickServerSelector(View view) {
        Intent server_selection_activity = new Intent(this, ServerSelectorActivity.class);
        try {
            // The list is attached only when its UTF-8 size in whole KiB is under 17. For example,
            // 17407 bytes gives 16 and is sent, while 17408 bytes gives 17 and is left out, so the
            // selector then receives no server_list extra.
            if (((serversJson.getBytes("UTF-8").length) / 1024) < 17) {
                server_selection_activity.putExtra("server_list", serversJson);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // The premium list has its own size check with the same 17 KiB limit as the regular
            // list.
            if (((serversPremiumJson.getBytes("UTF-8").length) / 1024) < 17) {
                server_selection_activity.putExtra("premium_server_list", serversPremiumJson);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // This is null when there was no cached account and no fetch has succeeded yet.
        server_selection_activity.putExtra("account_info", account_info_json);
        startActivityForResult(server_selection_activity, 0, ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_child, R.anim.fade_out_parent).toBundle());
    }

    public void onRadioClickFastestConnection(View v) {
        // Saves the mode in the settings file, where onClickConnect and onActivityResult read it
        // again.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("autoserver_preference", "fastest");
        editor.commit();
        preferred_connection_method = "fastest";
        // The button shows the last connected server name next to the automatic label when one is
        // known.
        if (PersistentConnectionProperties.getInstance().getServerName() != null) {
            server_picker_button.setText(getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
            server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
        } else {
            server_picker_button.setText(getString(R.string.automatic_server_selection));
            server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection));
        }
    }

    public void onRadioClickRandomConnection(View view) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("autoserver_preference", "random");
        editor.commit();
        preferred_connection_method = "random";
        if (PersistentConnectionProperties.getInstance().getServerName() != null) {
            server_picker_button.setText(getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
            server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
        } else {
            server_picker_button.setText(getString(R.string.automatic_server_selection));
            server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection));
        }
    }

    public void onRadioClickManualConnection(View v) {
        // Switches to manual mode and clears only the in-memory manual server; the stored one
        // stays. Within one UI-loop tick (up to 500 ms), the loop sees use_manual with no server,
        // writes fully_automatic back to storage and relabels the button, while this field stays
        // use_manual.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("autoserver_preference", "use_manual");
        editor.commit();
        preferred_connection_method = "use_manual";

        preferred_manual_server = null;
        server_picker_button.setText(R.string.server_not_selected);
        server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.server_not_selected));
    }


    /**
     * Starts a new account thread on every call. The loop condition reads the field, which the
     * newest thread keeps non-null, so an older thread still running its loop also continues until
     * it succeeds, is rejected or is interrupted.
     */
    private void updateAccountInfo() {
        updateAccountInfoThread = new Thread() {
            @Override
            public void run() {
                Log.d("MainActivity/updateAccountInfoThread", "Updating account info");
                // The field is never cleared in the code shown, so the loop exits only through the
                // break after a success, the return after a rejected token, or an interrupt (onPause)
                // during the wait. Two failed attempts in a row wait 3 s and try again.
                while (updateAccountInfoThread != null) {
                    ExecuteGetAccountRequest executeGetAccountRequest = new ExecuteGetAccountRequest();
                    try {
                        // A blocking request on this worker thread. The result is cached under
                        // "account", and onCreate reads that cache on the next offline start.
                        account_info_json = executeGetAccountRequest.getaccount(token);
                        CacheHelper.saveStringToCache(MainActivity.this.context, "account", account_info_json);
                        Gson gson = new Gson();
                        account = gson.fromJson(account_info_json, Account.class);
                        Log.d("MainActivity/updateAccountInfoThread", "Account info updated: " + account_info_json.toString());
                        connectionFailed = false;
                    } catch (Exception e) {
                        // Only 401 and 403 lead to an auth re-check. connectionFailed is reset
                        // just before, so afterwards it shows whether that check failed for
                        // network reasons (stay) or the token was rejected (go to login).
                        if (executeGetAccountRequest.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED || executeGetAccountRequest.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                            connectionFailed = false;
                            Log.d("MainActivity/updateAccountInfoThread", "/getaccount method failed, re-checking authorization");
                            if (!authorizationCheck()) {
                                if (!connectionFailed) {
                                    Log.d("MainActivity/updateAccountInfoThread", "Authorization token rejected, redirecting to login page");
                                    Intent login_intent = new Intent(MainActivity.this.context, LoginActivity.class);
                                    // startActivity and finish are called from the worker thread.
                                    startActivity(login_intent);
                                    finish();
                                    return;
                                }
                            }
                        }
                        e.printStackTrace();
                        try {
                            // One immediate retry with a fresh request before the 3 s back-off.
                            account_info_json = executeGetAccountRequest.getaccount(token);
                            CacheHelper.saveStringToCache(MainActivity.this.context, "account", account_info_json);
                            Gson gson = new Gson();
                            account = gson.fromJson(account_info_json, Account.class);
                            Log.d("MainActivity/updateAccountInfoThread", "Account info updated: " + account_info_json.toString());
                            connectionFailed = false;
                        } catch (Exception ex) {
                            if (executeGetAccountRequest.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED || executeGetAccountRequest.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                                connectionFailed = false;
                                Log.d("MainActivity/updateAccountInfoThread", "/getaccount method failed, re-checking authorization");
                                if (!authorizationCheck()) {
                                    if (!connectionFailed) {
                                        Log.d("MainActivity/updateAccountInfoThread", "Authorization token rejected, redirecting to login page");
                                        Intent login_intent = new Intent(MainActivity.this.context, LoginActivity.class);
                                        startActivity(login_intent);
                                        finish();
                                        return;
                                    }
                                }
                            }
                            ex.printStackTrace();
                            // Marks the session as offline, so the UI loop shows
                            // no_connection_indicator until a later fetch succeeds and clears the
                            // flag.
                            connectionFailed = true;
                            try {
                                sleep(3000); // Re-check connection every 3 seconds
                                continue;
                            } catch (InterruptedException ex2) {
                                Log.d("MainActivity/updateAccountInfoThread", "suspended");
                                return;
                            }
                        }
                    }
                    // A successful first try or a successful retry ends the loop, so the account
                    // is fetched once per call.
                    break;
                }
            }
        };
        updateAccountInfoThread.start();
    }

    /**
     * Polling loop started by onResume and stopped by onPause's interrupt. Each pass fetches the
     * IP, runs the state body and then sleeps 1 to 2 s.
     */
    private void updateConnectionData() {
        dataModelUpdateThread = new Thread() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // The IP request thread is started only the first time. Later passes run
                        // the request itself (a finished Thread's run() does nothing), synchronously
                        // on this loop's thread.
                        if (executeIPAddressRequestThread == null) {
                            executeIPAddressRequestThread = new Thread(executeIPAddressRequest);
                            executeIPAddressRequestThread.start();
                        } else {
                            executeIPAddressRequest.run();
                        }

                        // This Thread is never started. It only wraps the state body, and is kept
                        // in a field so that onClickConnect can run() the same logic at once.
                        connectionUpdateThread = new Thread() {
                            @Override
                            public void run() {

                                try {
                                    if (connectionTimeoutTimer != null) {
                                        // Four conditions must all hold for a shutdown: the
                                        // stopwatch is running, the user wants a connection,
                                        // getState still reports DISCONNECTED, and the elapsed
                                        // whole seconds exceed the configured timeout.
                                        if (!connectionTimeoutTimer.isStopped() && (PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED && MainActivity.this.getState() == connectionStatus.DISCONNECTED && connectionTimeoutTimer.getNanoTime() / 1000000000 > PersistentConnectionProperties.getInstance().getConnectionTimeoutSeconds())) {
                                            PersistentConnectionProperties.getInstance().setTargetConnectionStatus(connectionStatus.DISCONNECTED);
                                            targetConnectionStatus = connectionStatus.DISCONNECTED;
                                            tunnelStateChanger = new TunnelStateChanger(MainActivity.this.context, MainActivity.this.backend, MainActivity.this.tunnel, null, null, null, null, null, false, false);
                                            tunnelStateChanger.shutdown(MainActivity.this.context);
                                            connectionTimeoutTimer.stop();

                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // On the first pass the IP request runs on its own thread and may
                                // not have finished yet. Then this reads null and the UI keeps the
                                // placeholder.
                                current_ip = executeIPAddressRequest.getIp();

                                // Starts a refresh whenever servers is null at this point in the
                                // pass.
                                if (servers == null) {
                                    updateServerList();
                                }

                                try {
                                    // Matches the WireGuard backend's tunnel state against the
                                    // target. Up or toggling while the target is DISCONNECTED
                                    // counts as leaving. Up while the target is CONNECTED counts
                                    // as settled. Down while the target is DISCONNECTED counts as
                                    // settled and clears the server name. The last branch is
                                    // reached only for TOGGLE, because UP with target CONNECTED is
                                    // caught earlier.
                                    if ((MainActivity.this.backend.getState(tunnel) == Tunnel.State.UP || MainActivity.this.backend.getState(tunnel) == Tunnel.State.TOGGLE) && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                        changingState = true;
                                        if (!connectionTimeoutTimer.isStopped()) {
                                            connectionTimeoutTimer.stop();
                                        }

                                        connectionStatusUpdateTime = 2000;
                                    } else if (MainActivity.this.backend.getState(tunnel) == Tunnel.State.UP && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                        changingState = false;
                                        if (!connectionTimeoutTimer.isStopped()) {
                                            connectionTimeoutTimer.stop();
                                        }

                                        connectionStatusUpdateTime = 2000;
                                    } else if (MainActivity.this.backend.getState(tunnel) == Tunnel.State.DOWN && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                        PersistentConnectionProperties.getInstance().setServerName(null);
                                        connectionStatusUpdateTime = 2000;
                                        changingState = false;
                                    } else if ((MainActivity.this.backend.getState(tunnel) == Tunnel.State.UP || MainActivity.this.backend.getState(tunnel) == Tunnel.State.TOGGLE) && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                        changingState = true;
                                        if (!connectionTimeoutTimer.isStopped()) {
                                            connectionTimeoutTimer.stop();
                                        }

                                        connectionStatusUpdateTime = 2000;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        connectionUpdateThread.run();

                        // The branches above and the UI loop write 2000, so 1000 ms applies only
                        // on passes where changingState is still true at this point.
                        if (changingState) {
                            connectionStatusUpdateTime = 1000; //Update it faster if we're changing states
                        }

                        sleep(connectionStatusUpdateTime);


                    } catch (InterruptedException e) {
                        // sleep() clears the interrupt flag when it throws. Setting the flag again
                        // is what lets the while condition end the loop.
                        Thread.currentThread().interrupt();
                        Log.d("privacydot/data-model-update", "suspended");
                    }
                }

            }
        };
        dataModelUpdateThread.start();
    }

    // Refreshes the status text, server button, IP address and connection indicator every 500 ms
    private void updateConnectionInfo() {
        // This outer thread only schedules. The UI work runs in the Runnable posted to the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                // This loop is not stopped by onPause. It keeps posting UI updates every 500 ms
                // until the activity is destroyed.
                while (!MainActivity.this.isDestroyed()) {
                    try {
                        // A Thread object used only as a Runnable for runOnUiThread and never
                        // started.
                        connectionUIUpdateThread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Chooses the status text from getState and the target.
                                    // getState returns only CONNECTED or DISCONNECTED, so together
                                    // with the two target values these four branches cover every
                                    // combination the shared target can take.
                                    if ((MainActivity.this.getState() == connectionStatus.CONNECTED) && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                        if (connectButtonText != null) {
                                            connectButtonText.setText(R.string.disconnecting);
                                        } else {
                                            viewModel.setConnectionStatusText(getString(R.string.disconnecting));
                                            viewModel.setConnectionStatusTextAlt(getString(R.string.connection_status_alt) + getString(R.string.disconnecting));
                                        }
                                        changingState = true;
                                        connectionStatusUpdateTime = 2000;
                                    } else if ((MainActivity.this.getState() == connectionStatus.CONNECTED) && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                        if (connectButtonText != null) {
                                            connectButtonText.setText(R.string.connected);
                                        } else {
                                            viewModel.setConnectionStatusText(getString(R.string.connected));
                                            viewModel.setConnectionStatusTextAlt(getString(R.string.connection_status_alt) + getString(R.string.connected));
                                        }
                                        changingState = false;
                                        connectionStatusUpdateTime = 2000;
                                    } else if (MainActivity.this.getState() == connectionStatus.DISCONNECTED && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.DISCONNECTED) {
                                        viewModel.setConnectionStatusText(getString(R.string.not_connected));
                                        viewModel.setConnectionStatusTextAlt(getString(R.string.connection_status_alt) + getString(R.string.not_connected));
                                        connectionStatusUpdateTime = 2000;
                                        changingState = false;
                                    } else if (MainActivity.this.getState() == connectionStatus.DISCONNECTED && PersistentConnectionProperties.getInstance().getTargetConnectionStatus() == connectionStatus.CONNECTED) {
                                        viewModel.setConnectionStatusText(getString(R.string.connecting));
                                        viewModel.setConnectionStatusTextAlt(getString(R.string.connection_status_alt) + getString(R.string.connecting));
                                        changingState = true;
                                        connectionStatusUpdateTime = 2000;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

//                                Update panels
                                if (preferred_connection_method.equals("use_manual")) {
                                    // Manual mode with no server stored writes fully_automatic to
                                    // storage on each 500 ms tick. The in-memory mode stays
                                    // use_manual, so this repeats until that field changes.
                                    if ("".equals(preferred_manual_server) || preferred_manual_server == null || preferred_manual_server == "\0") {
                                        SharedPreferences.Editor settings_mEditor = settings.edit();
                                        settings_mEditor.putString("autoserver_preference", "fully_automatic");
                                        settings_mEditor.commit();
                                        server_picker_button.setText(R.string.automatic_server_selection);
                                        server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection));
                                    } else {
                                        server_picker_button.setText(preferred_manual_server);
                                        server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + preferred_manual_server);
                                    }
                                } else if (PersistentConnectionProperties.getInstance().getServerName() != null) {
                                    server_picker_button.setText(getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
                                    server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
                                } else {
                                    server_picker_button.setText(getString(R.string.automatic_server_selection));
                                    server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection));
                                }

                                // The placeholder text set here is the one onClickCopyIp compares
                                // against to skip copying.
                                if (current_ip != null) {
                                    ipAddress.setText(getString(R.string.public_ip) + " " + current_ip);
                                    ipAddress.setContentDescription(getString(R.string.public_ip) + " " + current_ip);
                                } else {
                                    ipAddress.setText(getString(R.string.public_ip) + " " + getString(R.string.updating_ip));
                                    ipAddress.setContentDescription(getString(R.string.public_ip) + " " + getString(R.string.updating_ip));
                                }

                                if (connectionFailed) {
                                    no_connection_indicator.setVisibility(View.VISIBLE);
                                } else {
                                    no_connection_indicator.setVisibility(View.GONE);
                                }

                            }
                        };
                        // runOnUiThread only queues the Runnable. This thread continues to the
                        // sleep without waiting for the redraw.
                        MainActivity.this.runOnUiThread(connectionUIUpdateThread);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        // The 500 ms pause sets the redraw rate. An interrupt only prints the
                        // stack trace, so the loop runs on until the activity is destroyed.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * Background refresh. The authorized and premium lists download in parallel. If the authorized
     * list fails, the public list is fetched in its place. Then the downloaded list is pinged, and
     * servers, bestServer and the serversJson cache are replaced with the pinged results.
     */
    private void updateServerList() {
        updateServerListThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("privacydot/updateServerList", "Updating server list");

//                                Initializing threads to download server list
                    ExecuteGetServerListRequestAuthorized executeGetServerListRequestAuthorized = new ExecuteGetServerListRequestAuthorized();
                    // The token field is read when this runs, so this must come after
                    // authorizationCheck has loaded it.
                    executeGetServerListRequestAuthorized.setToken(token);
                    executeGetServerListRequestAuthorizedThread = new Thread(executeGetServerListRequestAuthorized);

                    ExecuteGetServerListPremiumRequest executeGetServerListPremiumRequest = new ExecuteGetServerListPremiumRequest();
                    executeGetServerListRequestPremiumThread = new Thread(executeGetServerListPremiumRequest);

//                                Starting threads
                    executeGetServerListRequestAuthorizedThread.start();
                    executeGetServerListRequestPremiumThread.start();

//Waiting for threads to complete download
                    try {
                        // join() without a timeout: this thread waits as long as the download
                        // takes.
                        executeGetServerListRequestAuthorizedThread.join();
                        Log.d("privacydot/updateServerList", "Download finished for serverlist");
                        // If the authorized request hit a critical exception, the public list is
                        // fetched sequentially on its own thread.
                        if (!executeGetServerListRequestAuthorized.anyCriticalExceptions()) {
//                                                Retrieving serverlist from internet
                            MainActivity.this.serversTemp = executeGetServerListRequestAuthorized.getServersMap();
                            // The raw list goes through saveStringToCacheIfEmpty here. The pinged
                            // list overwrites the serversJson cache unconditionally after the
                            // ping.
                            MainActivity.this.serversJsonTemp = new Gson().toJson(serversTemp);
                            CacheHelper.saveStringToCacheIfEmpty(MainActivity.this.context, "serversJson", MainActivity.this.serversJsonTemp);
                            Log.d("privacydot/updateServerList", "Extracted serverlist");
                        } else {
//                                                Downloading non-authorized serverlist
                            Log.d("privacydot/updateServerList", "Re-downloading serverlist");
                            ExecuteGetServerListRequest executeGetServerListRequest = new ExecuteGetServerListRequest();
                            executeGetServerListRequestThread = new Thread(executeGetServerListRequest);
                            executeGetServerListRequestThread.start();
                            executeGetServerListRequestThread.join();
                            // If both downloads fail, serversTemp keeps its previous value. On the
                            // very first run it is still null, so values() below throws into the
                            // outer catch, and servers and bestServer stay as they were.
                            if (!executeGetServerListRequest.anyCriticalExceptions()) {
                                MainActivity.this.serversTemp = executeGetServerListRequest.getServersMap();
                                MainActivity.this.serversJsonTemp = new Gson().toJson(serversTemp);
                                CacheHelper.saveStringToCacheIfEmpty(MainActivity.this.context, "serversJson", MainActivity.this.serversJsonTemp);
                                Log.d("privacydot/updateServerList", "Extracted serverlist");
                            }
                        }

                        executeGetServerListRequestPremiumThread.join();
                        Log.d("privacydot/updateServerList", "Download finished for serverlist premium");
                        // The premium list is replaced and cached only on success; otherwise the
                        // previous premium list stays.
                        if (!executeGetServerListPremiumRequest.anyCriticalExceptions()) {
                            // Storing the premium serverlist and caching it
                            MainActivity.this.serversPremium = executeGetServerListPremiumRequest.getServersMap();
                            MainActivity.this.serversPremiumJson = new Gson().toJson(serversPremium);
                            CacheHelper.saveStringToCache(MainActivity.this.context, "serversPremiumJson", MainActivity.this.serversPremiumJson);
                            Log.d("privacydot/updateServerList", "Extracted serverlist premium");
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The ping round always works on the raw downloaded list, not on the current
                    // servers map.
                    getBestPing.setServers(new ArrayList<>(serversTemp.values()));

                    // A Thread can be started only once. After the first pass getBestPingThread is
                    // already started, so start() throws IllegalThreadStateException. The catch
                    // then stores the freshly downloaded list directly, but only if it is
                    // non-empty, and pings it on a new thread, whose results the join below reads.
                    if (getBestPingThread == null) {
                        // The field starts non-null and is only ever reassigned to new Thread
                        // objects, so in practice the else branch runs. On the first call the
                        // thread has not been started yet, so start() succeeds there.
                        getBestPingThread = new Thread(getBestPing);
                        getBestPingThread.start();
                    } else {
                        getBestPingThread.interrupt();
                        try {
                            getBestPingThread.start();
                        } catch (Exception e) {
                            if (serversTemp.size() > 0) {
                                CacheHelper.saveStringToCache(MainActivity.this.context, "serversJson", serversJsonTemp);
                            }
                            getBestPingThread = new Thread(getBestPing);
                            getBestPingThread.start();
                        }
                    }

                    try {
                        // Waits for the ping to finish. Then bestServer and servers are replaced
                        // as new objects, not changed in place, and the pinged list becomes the
                        // serversJson cache.
                        getBestPingThread.join();
                        MainActivity.this.bestServer = getBestPing.getBestServer();
                        MainActivity.this.servers = getBestPing.getPingedServersMap();
                        MainActivity.this.serversJson = new Gson().toJson(servers);
                        CacheHelper.saveStringToCache(MainActivity.this.context, "serversJson", MainActivity.this.serversJson);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d("privacydot/updateServerList", "Server list updated");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        updateServerListThread.start();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity started here uses request code 0: settings, server selector and VPN
        // consent. The result code is not checked, so all three lead to the same refresh of
        // settings and data.
        super.onActivityResult(requestCode, resultCode, data);

        // onActivityResult already runs on the main thread, so runOnUiThread executes this
        // Runnable at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                preferred_connection_method = settings.getString("autoserver_preference", "fully_automatic");
                preferred_manual_server = sharedpreferences.getString("preferred_manual_server", null);
                // The manual server name is shown only in use_manual mode and only when a
                // non-empty name is stored.
                if (!"".equals(preferred_manual_server) && preferred_manual_server != null && preferred_manual_server != "\0") {
                    if ("use_manual".equals(preferred_connection_method)) {
                        server_picker_button.setText(preferred_manual_server);
                        server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + preferred_manual_server);
                    }
                }

                // Automatic modes show the automatic label, plus the server name when one is
                // known.
                if (!preferred_connection_method.equals("use_manual")) {
                    if (PersistentConnectionProperties.getInstance().getServerName() != null) {
                        server_picker_button.setText(getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
                        server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection) + " (" + PersistentConnectionProperties.getInstance().getServerName() + ")");
                    } else {
                        server_picker_button.setText(getString(R.string.automatic_server_selection));
                        server_picker_button.setContentDescription(getString(R.string.selected_server_alt) + getString(R.string.automatic_server_selection));
                    }
                }

            }
        });

        // The settings screen may have changed these values. Reading them again here means the
        // next connect click uses the new values.
        dns_ip = settings.getString("dns_value", "1.1.1.1");
        LANsharing = Boolean.parseBoolean(settings.getString("lan_sharing", "false"));
        mtu_value = settings.getString("mtu_value", "1400");
        ForceConnect = Boolean.parseBoolean(settings.getString("force_connect", "true"));
        String main_api = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).getString("main_api_value", "https://api.example:2083");
        PersistentConnectionProperties.getInstance().setMainApi(main_api);
        bypass_https = Boolean.parseBoolean(settings.getString("ignore_certificates", "false"));
        PersistentConnectionProperties.getInstance().setIgnore_https(bypass_https);


        String protocol_preference = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).getString("protocol_preference", "auto");
        if (protocol_preference.equals("auto")) {
            protocol = Protocol.AUTO;
        } else if (protocol_preference.equals("wireguard")) {
            protocol = Protocol.WIREGUARD;
        } else if (protocol_preference.equals("ssh")) {
            protocol = Protocol.SSH;
        } else {
            protocol = Protocol.AUTO;
        }


        // Goes through the same serial executor as onClickConnect, so it runs after any connect
        // click already queued. updateAccountInfo starts a new account thread regardless of any
        // existing one.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                updateAccountInfo();
            }
        });

        // Refreshes the lists in case the server selector or the API setting changed them.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                updateServerList();
            }
        });


    }

    /**
     * join(timeout) returns after the timeout whether or not the list is ready. The polling thread
     * is interrupted then, so it stops polling.
     * serverlistIsReady is only ever set to true here and never cleared, so a later call can see
     * true from an earlier wait.
     */
    public void waitForServer(long timeout) throws InterruptedException {
        // Runs on its own thread so that join can bound the wait. The caller blocks for up to the
        // timeout, 5000 ms from onClickConnect.
        Thread waitForServerListThread = new Thread() {
            @Override
            public void run() {
                if (!checkForServer()) {
                    // Starts a refresh only when no refresh is running. onCreate sets
                    // updateServerListThread before any connect click can call this.
                    if (!updateServerListThread.isAlive()) {
                        updateServerList();
                    }
                }

                while (!interrupted()) {
                    // The 200 ms sleep between checks ends early when the interrupt arrives from
                    // the finally block below.
                    if (checkForServer()) {
                        serverlistIsReady = true;
                        break;
                    } else {
                        try {
                            sleep(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        };
        waitForServerListThread.start();
        try {
            waitForServerListThread.join(timeout);
        } finally {
            waitForServerListThread.interrupt();
        }
    }

    private boolean checkForServer() {
        // onCreate always sets servers to a map, even an empty one, so after onCreate this is true
        // at once. Callers must therefore check servers.size() themselves.
        return servers != null || serversTemp != null;
    }

    /**
     * A stricter wait than waitForServer: it also needs bestServer, which a ping round or the
     * fastest branch sets. Both waits set the same serverlistIsReady flag.
     */
    public void waitForBestServer(long timeout) throws InterruptedException {
        Thread waitForServerListThread = new Thread() {
            @Override
            public void run() {
                if (!checkForBestServer()) {
                    if (!updateServerListThread.isAlive()) {
                        updateServerList();
                    }
                }

                while (!interrupted()) {
                    if (checkForBestServer()) {
                        serverlistIsReady = true;
                        break;
                    } else {
                        try {
                            sleep(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        };
        waitForServerListThread.start();
        try {
            waitForServerListThread.join(timeout);
        } finally {
            waitForServerListThread.interrupt();
        }
    }

    private boolean checkForBestServer() {
        // Both values must be present. An empty servers map still counts as ready once bestServer
        // is set.
        return servers != null && bestServer != null;
    }

    /**
     * Static, and reads only the shared holder, so it can be called without an activity instance.
     */
    public static connectionStatus getState() {
        try {
            Thread auto_protocol_thread = PersistentConnectionProperties.getInstance().getAutoProtocolThread();

            // While the auto-protocol thread is alive, the state is reported as DISCONNECTED even
            // if a tunnel is up, so the UI keeps showing "connecting" during the automatic
            // protocol attempt.
            if (auto_protocol_thread != null) {
                if (auto_protocol_thread.isAlive()) {
                    return connectionStatus.DISCONNECTED;
                }
            }

            // UP on either the WireGuard tunnel or the SSH backend counts as CONNECTED. Unlike the
            // polling loop, which reads only WireGuard, this also covers SSH.
            if (PersistentConnectionProperties.getInstance().getBackend().getState(PersistentConnectionProperties.getInstance().getTunnel()) == Tunnel.State.UP || PersistentConnectionProperties.getInstance().getSshBackend().getState() == SshBackend.State.UP) {
                return connectionStatus.CONNECTED;
            } else {
                return connectionStatus.DISCONNECTED;
            }
        } catch (Exception e) {
            // Any exception, for example a holder value that is not yet set, is reported as
            // DISCONNECTED, so callers never see an exception or a third value.
            return connectionStatus.DISCONNECTED;
        }
    }

}
