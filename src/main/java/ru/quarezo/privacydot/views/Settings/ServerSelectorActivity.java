/*
 * Shows the VPN server picker as three lists built from two maps of server items: reachable
 * servers, premium servers for accounts without a paid plan, and unreachable servers. onCreate
 * fills the maps from intent extras. It falls back to the on-device cache, and starts a background
 * fetch when either map is still empty or parsing throws. fetchServers and onPullToRefreshUpdate
 * write the same two maps from background tasks, and updateLists rebuilds every view from them on
 * the main thread. Picking a server stores its name as the manual choice in preferences and closes
 * the screen.
 */
package ru.quarezo.privacydot.views.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import ru.quarezo.privacydot.R;
import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.data.model.Account;
import ru.quarezo.privacydot.data.model.ServerItem;
import ru.quarezo.privacydot.networking.GetBestPing;
import ru.quarezo.privacydot.networking.api.ExecuteGetServerListPremiumRequest;
import ru.quarezo.privacydot.networking.api.ExecuteGetServerListRequestAuthorized;

public class ServerSelectorActivity extends AppCompatActivity {

    // Views
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View rootView;

    // Preferences
    private SharedPreferences sharedpreferences;
    private SharedPreferences settings;

    /**
     * Session token from the appstorage file, empty when none is stored; fetchServers hands it to
     * the authorized list request.
     */
    private String token;
    Context context;

    /**
     * Keys are ordered by NaturalOrderComparator, so the rows follow key order rather than
     * insertion order. Every writer replaces the contents in place with clear then putAll, so all
     * code keeps working on this one instance.
     */
    private TreeMap<String, ServerItem> serverItemList = new TreeMap<>(new ru.quarezo.privacydot.utils.NaturalOrderComparator());
    private TreeMap<String, ServerItem> premiumServerItemList = new TreeMap<>(new ru.quarezo.privacydot.utils.NaturalOrderComparator());
    /**
     * Overwritten in onCreate from the account_info extra, which leaves it null when the extra is
     * missing. fetchServers swaps a null for a fresh Account, and updateLists treats null as a
     * free plan.
     */
    private Account account = new Account();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;

        // Reads the API base address from the default preferences file, with a built-in fallback,
        // and publishes it to the shared connection properties before any request from this
        // screen.
        String mainApi = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).getString("main_api_value", "https://vpnservice.example:2083");
        PersistentConnectionProperties.getInstance().setMainApi(mainApi);

        // Init preferences
        this.sharedpreferences = getSharedPreferences(
                "appstorage", Context.MODE_PRIVATE);
        this.token = sharedpreferences.getString("token", "");
        // The click handlers write to both files: the chosen server name goes to appstorage, and
        // the manual-mode flag goes here.
        this.settings = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE);

        try {
            serverItemList.clear();
            // If the extra is missing, Gson returns null and putAll throws. Control then lands in
            // the outer catch, which starts a background fetch instead.
            serverItemList.putAll(new Gson().fromJson(getIntent().getStringExtra("server_list"), serverItemTreeMapType));
            premiumServerItemList.clear();
            premiumServerItemList.putAll(new Gson().fromJson(getIntent().getStringExtra("premium_server_list"), serverItemTreeMapType));
            // Either map being empty counts as incomplete. For example, an empty premium map alone
            // is enough to send the screen to the cache.
            if (new ArrayList<>(serverItemList.values()).isEmpty() || new ArrayList<>(premiumServerItemList.values()).isEmpty()) {
                // Load serverlist from caches
                try {
                    serverItemList.clear();
                    // serversJson is the same cache key that onPullToRefreshUpdate writes and that
                    // fetchServers reads when a fetch fails.
                    serverItemList.putAll(new Gson().fromJson(ru.quarezo.privacydot.utils.CacheHelper.readStringFromCache(this, "serversJson"), serverItemTreeMapType));
                    premiumServerItemList.clear();
                    premiumServerItemList.putAll(new Gson().fromJson(ru.quarezo.privacydot.utils.CacheHelper.readStringFromCache(this, "serversPremiumJson"), serverItemTreeMapType));
                    Log.d("privacydot", "Serverlist was extracted from caches");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("privacydot", "Failed to load caches, fetching serverlist");
                    // Fetches off the main thread, which the blocking joins inside fetchServers
                    // require. The spinner and rebuild are posted back with runOnUiThread because
                    // views may only be touched there.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefreshLayout.setRefreshing(true);
                                }
                            });

                            fetchServers();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    updateLists();
                                }
                            });
                        }

                    });
                }
            }
            // Checked again after the cache attempt, so a cache that parsed but held an empty map
            // still leads to a network fetch.
            if (new ArrayList<>(serverItemList.values()).isEmpty() || new ArrayList<>(premiumServerItemList.values()).isEmpty()) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(true);
                            }
                        });

                        fetchServers();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                updateLists();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Posted from the fetch's thread, so the UI work runs after onCreate has found the views.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });

                    fetchServers();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            updateLists();
                        }
                    });
                }
            });
        }

        // Parsed after the lists, so a failed list parse above does not stop the account from
        // being read.
        account = new Gson().fromJson(getIntent().getStringExtra("account_info"), Account.class);
        rootView = findViewById(R.id.server_picker);

        // updateLists must follow setContentView, because it looks up the three list containers
        // inside this layout.
        setContentView(R.layout.activity_server_selector);

        updateLists();

        mSwipeRefreshLayout = findViewById(R.id.swipeContainer_available_servers_view);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // onPullToRefreshUpdate clears the spinner itself on every path that
                        // reaches its task.
                        onPullToRefreshUpdate();
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // On API 34 and newer, uses the per-activity close transition; below that, uses the older
        // pending-transition call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            overrideActivityTransition(
                    Activity.OVERRIDE_TRANSITION_CLOSE,
                    R.anim.slide_in_parent,
                    R.anim.fade_out_child);
        }else{
            overridePendingTransition(R.anim.slide_in_parent, R.anim.slide_out_child);
        }
        super.onBackPressed();
    }

    /**
     * Runs on a background thread: it fetches lists, pings servers, and replaces the available
     * list with the pinged result. UI rebuilds and the refresh indicator are posted back to the
     * main thread.
     */
    public void onPullToRefreshUpdate() {
        try {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    // Runs first so the ping below works on freshly fetched servers, or on the
                    // cache copy if the fetch fell back.
                    fetchServers();

                    // Determine fastest server
                    GetBestPing getBestPing = new GetBestPing();
                    // The pinger runs on its own thread, and join waits at most 12 seconds. After
                    // that, whatever has been pinged so far is used.
                    Thread getBestPingThread = new Thread(getBestPing);
                    // Hands the pinger a copied list, so the map can be replaced below without
                    // changing what the pinger iterates.
                    List<ServerItem> staticList = new ArrayList<>(serverItemList.values());
                    getBestPing.setServers(staticList);
                    getBestPingThread.start();
                    try {
                        getBestPingThread.join(12000);
                        // Only a non-empty ping result replaces the list. For example, if nothing
                        // was pinged in time, the fetched list is kept and the cache is merged
                        // into it instead.
                        if (getBestPing.getPingedServersMap().size() > 0) {
                            serverItemList.clear();
                            // The pinged entries are re-sorted by serverItemList's own comparator
                            // when putAll inserts them.
                            serverItemList.putAll(new TreeMap<>(getBestPing.getPingedServersMap()));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateLists();
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            });

                            // Written on this background thread after the redraw is posted, so the
                            // cache write does not hold up the UI.
                            ru.quarezo.privacydot.utils.CacheHelper.saveStringToCache(context, "serversJson", new Gson().toJson(serverItemList));
                        } else {
                            // Load serverlist from caches
                            String serversJsonCache = ru.quarezo.privacydot.utils.CacheHelper.readStringFromCache(context,
                                    "serversJson");
                            // Skips a null, empty or {} cache. Cached entries are added over the
                            // current list without clearing it, so a cached server replaces a
                            // fetched one with the same key.
                            if (serversJsonCache != null && !serversJsonCache.equals("") && !serversJsonCache.equals("{}")) {
                                serverItemList.putAll(new Gson().fromJson(serversJsonCache, serverItemTreeMapType));
                                Log.d("privacydot", "Serverlist was extracted from caches");
                            } else {
                                Log.d("privacydot", "Failed to load caches, loading empty list");
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateLists();
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failure in the ping, the wait or the cache handling still stops the
                        // spinner.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if scheduling the task throws; this line runs on the calling thread.
            e.printStackTrace();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Captures TreeMap<String, ServerItem> as a generic type so Gson builds typed ServerItem
     * values rather than untyped maps. As an instance field it is ready before onCreate runs.
     */
    Type serverItemTreeMapType = new TypeToken<TreeMap<String, ServerItem>>() {
    }.getType();

    /**
     * Blocks its thread for up to 6 seconds per request, so the callers shown run it inside a
     * background task. Results replace both maps. Any exception other than an interrupted wait
     * switches both maps to their cached copies.
     */
    public void fetchServers() {
        try {
            ExecuteGetServerListRequestAuthorized getServerRequest = new ExecuteGetServerListRequestAuthorized();
            getServerRequest.setToken(token);
            Thread getServerRequestThread = new Thread(getServerRequest);
            getServerRequestThread.start();

            try {
                // If the request is still running after 6 seconds, the map read below holds
                // whatever the request object has at that moment.
                getServerRequestThread.join(6000);
                // Turns a request-level failure into an exception, so the outer catch falls back
                // to the cache.
                if (getServerRequest.anyCriticalExceptions()) {
                    throw new RuntimeException();
                }
                serverItemList.clear();
                serverItemList.putAll(new TreeMap<>(getServerRequest.getServersMap()));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // account is null when the account_info extra was missing; a new Account stands in so
            // plan can be read.
            if (account == null) {
                account = new Account();
            }

            // Only plan 0 fetches premium servers, which are then shown as locked. For any other
            // plan the premium map keeps its previous contents.
            if (account.plan == 0) {
                // User is not a premium member, populate premium server list
                ExecuteGetServerListPremiumRequest getPremiumServerRequest = new ExecuteGetServerListPremiumRequest();
                Thread getPremiumServerRequestThread = new Thread(getPremiumServerRequest);
                getPremiumServerRequestThread.start();

                try {
                    getPremiumServerRequestThread.join(6000);
                    premiumServerItemList.clear();
                    premiumServerItemList.putAll(new TreeMap<>(getPremiumServerRequest.getServersMap()));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Something is wrong with connection
            e.printStackTrace();
            Log.d("privacydot", "Fetch failed, trying extracting from caches");
            // Let's try to extract serverlist from cache
            serverItemList.clear();
            String serversJsonCache = ru.quarezo.privacydot.utils.CacheHelper.readStringFromCache(this, "serversJson");
            // Unlike onPullToRefreshUpdate, this check lets a cached {} through, which parses to
            // an empty map.
            if (serversJsonCache != null && !serversJsonCache.equals("")) {
                serverItemList.putAll(new Gson().fromJson(serversJsonCache, serverItemTreeMapType));
                Log.d("privacydot", "Serverlist was extracted from caches");
            } else {
                Log.d("privacydot", "Failed to load caches, loading empty list");
            }

            premiumServerItemList.clear();
            String serversPremiumJsonCache = ru.quarezo.privacydot.utils.CacheHelper.readStringFromCache(this, "serversPremiumJson");
            if (serversPremiumJsonCache != null && !serversPremiumJsonCache.equals("")) {
                premiumServerItemList.putAll(new Gson().fromJson(serversPremiumJsonCache, serverItemTreeMapType));
                Log.d("privacydot", "Serverlist was extracted from caches");
            } else {
                Log.d("privacydot", "Failed to load caches, loading empty list");
            }
        }
    }

    /**
     * Must run on the main thread. It removes and re-adds every row in all three containers on
     * each call, so repeated calls do not duplicate rows.
     */
    public void updateLists() {
        LinearLayout layout = findViewById(R.id.available_servers_list);
        layout.removeAllViews();

        View header = LayoutInflater.from(this).inflate(R.layout.server_list_header_available, null);
        layout.addView(header);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Iterates a copied list of the values. Unreachable items are skipped here and shown in
        // the down section instead.
        for (ServerItem item : new ArrayList<>(serverItemList.values())) {
            if (!item.isReachable()) {
                continue;
            }
             View view = inflater.inflate(R.layout.server_list_item, layout, false);
            TextView nameText = view.findViewById(R.id.server_name);
            nameText.setText(item.name);
            TextView flagText = view.findViewById(R.id.server_flag);
            flagText.setText(ru.quarezo.privacydot.data.CountryFlags.getCountryFlagByCountryCode(item.location));
            TextView pingText = view.findViewById(R.id.server_ping);
            // timeofping is a long, so its string has no dot and split keeps the whole number. For
            // example, 42 becomes "42" followed by the milliseconds suffix.
            pingText.setText(Long.toString(item.timeofping).split("\\.")[0] + getString(R.string.milliseconds_ms));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor settingsEditor = settings.edit();
                    SharedPreferences.Editor appStorageEditor = sharedpreferences.edit();

                    // Stores the displayed name, not the map key, as the manual server.
                    appStorageEditor.putString("preferred_manual_server", nameText.getText().toString());

                    settingsEditor.putString("autoserver_preference", "use_manual");

                    // commit writes synchronously, so both values are on disk before the screen
                    // closes.
                    appStorageEditor.commit();
                    settingsEditor.commit();

                    onBackPressed();
                }
            });
            layout.addView(view);
        }

        LinearLayout premiumServersList = findViewById(R.id.premium_servers_list);
        premiumServersList.removeAllViews();

        // The premium section appears only when account is null or on plan 0; any other plan hides
        // both the header and the rows.
        boolean displayPremiumHeader = true;
        if (account != null) {
            if (account.plan != 0) {
                displayPremiumHeader = false;
            }
        }
        if (displayPremiumHeader) {
            View premiumHeader = LayoutInflater.from(this).inflate(R.layout.server_list_header_premium, null);
            premiumServersList.addView(premiumHeader);
        }

        if (displayPremiumHeader) {
            for (ServerItem item : new ArrayList<>(premiumServerItemList.values())) {
                // Premium rows use the unavailable layout and show no ping; tapping one only shows
                // a premium-required message.
                View view = inflater.inflate(R.layout.server_list_item_unavailable, premiumServersList, false);
                TextView nameText = view.findViewById(R.id.server_name);
                nameText.setText(item.name);
                TextView flagText = view.findViewById(R.id.server_flag);
                flagText.setText(ru.quarezo.privacydot.data.CountryFlags.getCountryFlagByCountryCode(item.location));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Snackbar.make(view, R.string.premium_required, Snackbar.LENGTH_LONG).show();
                    }
                });

                premiumServersList.addView(view);
            }
        }

        LinearLayout unreachableList = findViewById(R.id.down_servers_list);
        unreachableList.removeAllViews();

        // Collects the servers whose isReachable is false; the header is added only when at least
        // one exists.
        ArrayList<ServerItem> unreachableServerList = new ArrayList<>(serverItemList.values().stream().filter(s -> !s.isReachable()).collect(Collectors.toList()));

        if (!unreachableServerList.isEmpty()) {
            View unreachableHeader = LayoutInflater.from(this).inflate(R.layout.server_list_header_unreachable, null);
            unreachableList.addView(unreachableHeader);
        }
        for (ServerItem item : unreachableServerList) {
            View view = inflater.inflate(R.layout.server_list_item_unavailable, layout, false);
            TextView nameText = view.findViewById(R.id.server_name);
            nameText.setText(item.name);
            TextView flagText = view.findViewById(R.id.server_flag);
            flagText.setText(ru.quarezo.privacydot.data.CountryFlags.getCountryFlagByCountryCode(item.location));
            // Stores the same two preferences as an available row. It closes with finish rather
            // than onBackPressed, so the custom back transition is not applied.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor settingsEditor = settings.edit();
                    SharedPreferences.Editor appStorageEditor = sharedpreferences.edit();

                    appStorageEditor.putString("preferred_manual_server", nameText.getText().toString());

                    settingsEditor.putString("autoserver_preference", "use_manual");

                    appStorageEditor.commit();
                    settingsEditor.commit();

                    finish();
                }
            });
            unreachableList.addView(view);
        }

    }

    /**
     * Builds ServerItem objects from Gson's untyped maps by copying five fields by name. Gson
     * reads JSON numbers in such maps as Double, so timeofping is cast and truncated: 37.9 becomes
     * 37.
     */
    private static List<ServerItem> convertFromLinkedTreeMap(List<LinkedTreeMap> oldList) {
        List<ServerItem> newList = new ArrayList<>();

        for (LinkedTreeMap linkedTreeMap : oldList) {
            // Build new server item
            ServerItem newServerItem = new ServerItem();
            newServerItem.name = (String) linkedTreeMap.get("name");
            newServerItem.location = (String) linkedTreeMap.get("location");
            newServerItem.api_url = (String) linkedTreeMap.get("api_url");
            newServerItem.connection_address = (String) linkedTreeMap.get("connection_address");
            newServerItem.timeofping = ((Double) linkedTreeMap.get("timeofping")).longValue();

            newList.add(newServerItem);
        }

        return newList;
    }

    /**
     * Takes a View so it can serve as a layout click handler. It goes through onBackPressed so the
     * same close transition is used.
     */
    public void onClickBack(View v) {
        onBackPressed();
    }

}
