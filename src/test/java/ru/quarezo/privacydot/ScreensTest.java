/*
 * Drives the server picker, the settings screens, the account screen and logout through the
 * harness host, and also runs plain unit checks on natural ordering, country flags, TCP round-trip
 * measurement and best-server selection. The helpers rows, freeRows and row read server rows out
 * of the picker's list views through the server_name and server_flag views inside each child.
 * openPicker logs in, waits for the premium list to be cached and then taps into the picker.
 * screen, open and back all act on whatever fragment fills settings_frame of the current
 * SettingsActivity, so each open needs a settings screen in front and is paired with a back.
 */
package ru.quarezo.privacydot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wireguard.android.backend.Tunnel;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.quarezo.privacydot.data.CountryFlags;
import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.data.model.ServerItem;
import ru.quarezo.privacydot.networking.GetBestPing;
import ru.quarezo.privacydot.networking.TcpRtt;
import ru.quarezo.privacydot.utils.CacheHelper;
import ru.quarezo.privacydot.utils.NaturalOrderComparator;
import ru.quarezo.privacydot.views.Login.LoginActivity;
import ru.quarezo.privacydot.views.Main.MainActivity;
import ru.quarezo.privacydot.views.Settings.ServerSelectorActivity;
import ru.quarezo.privacydot.views.Settings.SettingsActivity;

public class ScreensTest extends AppHarness {
    /** Each row of a server section, as "flag name". */
    private List<String> rows(int listId) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = host.current().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.server_name);
            // Children without a server_name view are skipped, so only server rows count; the flag
            // and the name are joined by one space, giving a flag string followed by " Amsterdam
            // 1".
            if (name != null) {
                rows.add(((TextView) list.getChildAt(i).findViewById(R.id.server_flag)).getText() + " " + name.getText());
            }
        }
        return rows;
    }

    /**
     * Free servers are split between the available and the down lists, so both are joined,
     * available rows first; the order of the result follows that split, not the names.
     */
    private List<String> freeRows() {
        List<String> rows = rows(R.id.available_servers_list);
        rows.addAll(rows(R.id.down_servers_list));
        return rows;
    }

    /**
     * Searches each given list in turn and returns the first child whose server_name text equals
     * name exactly; passing both free lists finds a server in whichever reachability list it
     * landed. If no list has it, the test fails with an AssertionError.
     */
    private View row(String name, int... listIds) {
        for (int listId : listIds) {
            ViewGroup list = host.current().findViewById(listId);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.server_name);
                if (text != null && text.getText().toString().equals(name)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Waits up to 15 seconds for the premium server JSON to reach the cache, then opens the picker
     * and waits for at least three free rows; callers check the exact rows themselves.
     */
    private void openPicker(String username) {
        logIn(username);
        waitUntil(() -> CacheHelper.readStringFromCache(context, "serversPremiumJson") != null, 15);
        tap(R.id.server_picker_button);
        assertTrue(host.current() instanceof ServerSelectorActivity);
        waitUntil(() -> freeRows().size() >= 3, 15);
    }

    @Test
    public void pickerListsServersWithFlagsOffersPremiumToFreePlanAndStoresTheChoice() {
        openPicker("free");
        // On the free plan the three free rows come in natural order, so "Helsinki 10" follows
        // "Frankfurt 2", and the premium servers sit in a separate list.
        assertEquals(Arrays.asList("\uD83C\uDDF3\uD83C\uDDF1 Amsterdam 1", "\uD83C\uDDE9\uD83C\uDDEA Frankfurt 2", "\uD83C\uDDEB\uD83C\uDDEE Helsinki 10"), freeRows());
        assertEquals(Arrays.asList("\uD83C\uDDFA\uD83C\uDDF8 New York 2", "\uD83C\uDDEF\uD83C\uDDF5 Tokyo 1"), rows(R.id.premium_servers_list));

        // Tapping a premium row on the free plan keeps the picker open and shows a snackbar with
        // premium_required; the 300 ms pump gives the snackbar time to appear.
        row("Tokyo 1", R.id.premium_servers_list).performClick();
        host.pump(Duration.ofMillis(300));
        assertEquals(context.getString(R.string.premium_required), text(com.google.android.material.R.id.snackbar_text));

        SwipeRefreshLayout swipe = host.current().findViewById(R.id.swipeContainer_available_servers_view);
        // Refreshing is switched on by hand and the refresh callback called directly, as a pull
        // gesture would do.
        swipe.setRefreshing(true);
        ((ServerSelectorActivity) host.current()).onPullToRefreshUpdate();
        // The spinner shrinks away once the lists are back.
        View spinner = java.util.stream.IntStream.range(0, swipe.getChildCount()).mapToObj(swipe::getChildAt)
                .filter(child -> child.getClass().getSimpleName().equals("CircleImageView")).findFirst().get();
        // The wait also needs exactly three free rows again, so the refreshed lists replace the
        // old rows rather than adding to them.
        waitUntil(() -> !swipe.isRefreshing() && spinner.getScaleX() == 0f && freeRows().size() == 3, 20);

        // Choosing a free row returns to MainActivity, whose picker button then shows the name,
        // and the choice is stored under preferred_manual_server.
        row("Helsinki 10", R.id.available_servers_list, R.id.down_servers_list).performClick();
        waitUntil(() -> host.current() instanceof MainActivity, 5);
        waitUntil(() -> text(R.id.server_picker_button).equals("Helsinki 10"), 5);
        assertEquals("Helsinki 10", appStorage().getString("preferred_manual_server", null));
    }

    @Test
    public void pickerOpenedWithoutListsFetchesAndShowsThem() {
        // Launching the picker directly, without openPicker's wait for the cache, checks that it
        // fetches both lists itself: three free rows and two premium rows.
        logIn("free");
        host.launch(ServerSelectorActivity.class);
        waitUntil(() -> freeRows().size() == 3 && rows(R.id.premium_servers_list).size() == 2, 15);
    }

    @Test
    public void paidPlanGetsPremiumServersInItsListAndNoPremiumSection() {
        openPicker("standard");
        // A paid plan gets five rows in the free lists, the three free servers plus the two
        // premium ones, and the premium list has no children at all.
        waitUntil(() -> freeRows().size() == 5, 15);
        assertEquals(0, ((ViewGroup) host.current().findViewById(R.id.premium_servers_list)).getChildCount());
    }

    @Test
    public void naturalOrderAndFlagsRules() {
        List<String> names = new ArrayList<>(Arrays.asList("server10", "server2", "server02b", "server1", "alpha", "server"));
        names.sort(new NaturalOrderComparator());
        // Digit runs compare as numbers, so server2 comes before server10; a bare prefix sorts
        // before any suffix; and server02b lands after server2 because 02 counts as 2 and the
        // trailing b breaks the tie.
        assertEquals(Arrays.asList("alpha", "server", "server1", "server2", "server02b", "server10"), names);
        assertEquals("\uD83C\uDDF7\uD83C\uDDFA", CountryFlags.getCountryFlagByCountryCode("ru"));
        // A two-letter code, lowercase here, yields a flag, while a three-letter code and null
        // both give an empty string instead of throwing.
        assertEquals("", CountryFlags.getCountryFlagByCountryCode("RUS"));
        assertEquals("", CountryFlags.getCountryFlagByCountryCode(null));
    }

    @Test
    public void pingRulesEndEveryMeasurementAndForgetAStaleBestServer() throws Exception {
        // A peer that reads the probe and closes without a reply: no round trip, and no spin.
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The accept loop runs until try-with-resources closes the socket, which makes accept
            // throw and ends the loop; each connection reads up to four bytes and is closed
            // without a reply.
            Thread closer = new Thread(() -> {
                while (!peer.isClosed()) {
                    try (Socket socket = peer.accept()) {
                        socket.getInputStream().read(new byte[4]);
                    } catch (Exception ignored) {
                    }
                }
            });
            // A daemon thread, so a blocked accept cannot keep the test JVM running.
            closer.setDaemon(true);
            closer.start();
            ExecutorService measurer = Executors.newSingleThreadExecutor();
            long before = openFiles();
            for (int i = 0; i < 20; i++) {
                // Each measurement runs on the executor so that a hang surfaces as a
                // TimeoutException after five seconds instead of blocking the test; a peer that
                // never replies must yield 0.
                Future<Long> rtt = measurer.submit(() -> TcpRtt.measureRtt("127.0.0.1", peer.getLocalPort()));
                assertEquals(0L, (long) rtt.get(5, TimeUnit.SECONDS));
            }
            // Twenty probes that each left a socket open would add at least twenty descriptors;
            // any smaller rise passes, which allows for unrelated descriptors opened meanwhile.
            assertTrue("descriptors left open", openFiles() - before < 20);
            measurer.shutdownNow();
        }
        // An API address without a port gives no measurement, not an aborted task.
        assertEquals(0L, TcpRtt.measureRtt("127.0.0.1", -1));

        // A server that was the best earlier and is unreachable now is not the best any more.
        ServerItem server = new ServerItem();
        server.name = "Amsterdam 1";
        server.connection_address = "127.0.0.1:51820";
        server.setReachable(true);
        server.timeofping = 5;
        // Marked reachable with a ping time of 5, this server is the only candidate, so the first
        // run must pick it.
        GetBestPing ping = new GetBestPing();
        // The threads alive before the runs are recorded, so the later check looks only at pool
        // threads created during them.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        ping.setServers(List.of(server));
        ping.run();
        assertEquals(server, ping.getBestServer());
        // Switching the server to unreachable with a zero ping time and running again must clear
        // the previous best instead of keeping it.
        server.setReachable(false);
        server.timeofping = 0;
        ping.run();
        assertEquals(null, ping.getBestServer());
        // Its pool's threads end with each run.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !threadsBefore.contains(thread) && thread.getName().startsWith("pool-")), 5);
    }

    /**
     * Counts the entries under /proc/self/fd, which are this process's open descriptors, so it
     * works only where that directory exists, as on Linux; the stream is closed so the listing
     * leaves no descriptor behind.
     */
    private static long openFiles() throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            return files.count();
        }
    }

    /**
     * Returns the fragment in settings_frame when it is a preference screen and null otherwise;
     * the cast throws if an activity other than SettingsActivity is in front.
     */
    private PreferenceFragmentCompat screen() {
        Fragment fragment = ((SettingsActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.settings_frame);
        return fragment instanceof PreferenceFragmentCompat ? (PreferenceFragmentCompat) fragment : null;
    }

    /**
     * Clicks a header on the current preference screen and returns whatever fragment then fills
     * settings_frame, which need not be a preference screen, as with application_info. Throws
     * NullPointerException if no preference screen is in front or the key is missing.
     */
    private Fragment open(String headerKey) {
        screen().findPreference(headerKey).performClick();
        host.pump(Duration.ofMillis(300));
        return ((SettingsActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.settings_frame);
    }

    /**
     * Calls onBackPressed directly and pumps 300 ms so the fragment pop or activity finish is
     * processed before the next lookup.
     */
    private void back() {
        host.current().onBackPressed();
        host.pump(Duration.ofMillis(300));
    }

    @Test
    public void settingsScreensStoreStringsThatTheMainScreenUses() {
        setting("autoserver_preference", "use_manual");
        appStorage().edit().putString("preferred_manual_server", "Amsterdam 1").commit();
        logIn("standard");
        tap(R.id.connection_settings_button);
        // Each pair is a header key and a preference that must exist on the sub-screen that header
        // opens; the activity title must also switch to the header's title.
        String[][] screens = {{"dns", "dns_value"}, {"mtu", "mtu_value"}, {"autoserver", "autoserver_preference"},
                {"lan", "lan_sharing"}, {"force", "force_connect"}, {"developer", "protocol_preference"}};
        for (String[] keys : screens) {
            CharSequence title = screen().findPreference(keys[0]).getTitle();
            PreferenceFragmentCompat sub = (PreferenceFragmentCompat) open(keys[0]);
            assertEquals(title, host.current().getTitle());
            assertTrue(keys[1], sub.findPreference(keys[1]) != null);
            if (keys[0].equals("developer")) {
                ((ListPreference) sub.findPreference("protocol_preference")).setValue("ssh");
            } else if (keys[0].equals("dns")) {
                ((EditTextPreference) sub.findPreference("dns_value")).setText("9.9.9.9");
            }
            back();
        }
        // The DNS value is read from this preferences file rather than from appStorage.
        assertEquals("9.9.9.9", context.getSharedPreferences("ru.quarezo.privacydot_preferences", 0).getString("dns_value", null));

        open("application_info");
        assertEquals(context.getString(R.string.app_name), text(R.id.brand_name));
        back();
        open("opensource");
        RecyclerView libraries = host.current().findViewById(R.id.opensource_list);
        waitUntil(() -> libraries.getChildCount() > 0, 5);
        // Tapping the first library row records the androidx license link as opened in a browser.
        libraries.getChildAt(0).performClick();
        host.pump(Duration.ofMillis(200));
        assertEquals("https://github.com/androidx/androidx/blob/androidx-main/LICENSE.txt", host.browserOpened().get(0));
        back();

        // Back on the main screen, Connect takes SSH on a server that offers both.
        back();
        // The back before this wait leaves the settings header list, after the earlier one closed
        // the open source page.
        waitUntil(() -> host.current() instanceof MainActivity, 5);
        tap(R.id.InitiateConnectionCompact);
        waitUntil(() -> text(R.id.connectionStatus).equals(context.getString(R.string.connected)), 30);
        // With protocol set to ssh, WireGuard stays down while the SSH backend held by
        // PersistentConnectionProperties is UP.
        assertEquals(Tunnel.State.DOWN, wireguardState());
        assertTrue(PersistentConnectionProperties.getInstance().getSshBackend().getState() == ru.quarezo.privacydot.networking.ssh.SshBackend.State.UP);
    }

    @Test
    public void accountScreenShowsEachPlansConnectionsAndTier() {
        // Each row holds a plan code, the expected connections text with one in use, and the
        // expected tier string; -1 shows an infinity sign, and the unknown code 7 falls back to
        // "Unknown" with 1/1, the same as plan 0.
        Object[][] plans = {{0, "1/1", R.string.account_tier_0}, {1, "1/2", R.string.account_tier_1},
                {2, "1/5", R.string.account_tier_2}, {-1, "1/\u221E", R.string.account_tier_staff}, {7, "1/1", null}};
        for (Object[] plan : plans) {
            // The account JSON is written straight into the cache before each launch, and the
            // screen shows its values; a balance of 10 appears as "10.0 RUB".
            CacheHelper.saveStringToCache(context, "account", "{\"id\":\"42\",\"plan\":" + plan[0]
                    + ",\"concurrent_connections\":1,\"balance\":10,\"currency\":\"RUB\"}");
            host.launch(SettingsActivity.class);
            open("account");
            List<String> values = new ArrayList<>();
            ViewGroup items = host.current().findViewById(R.id.account_info_items);
            // Only children with a property_value view are collected, in layout order: id,
            // connections, tier, balance.
            for (int i = 0; i < items.getChildCount(); i++) {
                TextView value = items.getChildAt(i).findViewById(R.id.property_value);
                if (value != null) {
                    values.add(value.getText().toString());
                }
            }
            String tier = plan[2] == null ? "Unknown" : context.getString((Integer) plan[2]);
            assertEquals(Arrays.asList("42", (String) plan[1], tier, "10.0 RUB"), values);
            // Finishing and pumping closes this SettingsActivity, so the next plan is shown in a
            // freshly launched one.
            host.current().finish();
            host.pump(Duration.ofMillis(100));
        }
    }

    @Test
    public void logoutClearsTheTokenAndBringsTheTunnelDownWhileCancelGoesBack() {
        chooseServer("wireguard", "Frankfurt 2");
        logIn("free");
        tap(R.id.InitiateConnectionCompact);
        waitUntil(() -> text(R.id.connectionStatus).equals(context.getString(R.string.connected)), 20);
        tap(R.id.connection_settings_button);

        open("logout");
        tap(R.id.cancel_logout_btn);
        host.pump(Duration.ofMillis(300));
        // Cancel leaves the settings list in front, which shows in the logout header still being
        // found.
        assertTrue(screen().findPreference("logout") != null);

        open("logout");
        tap(R.id.logout_btn);
        waitUntil(() -> host.current() instanceof LoginActivity, 5);
        // After confirming, the stored token is an empty string and the WireGuard tunnel brought
        // up earlier is down.
        assertEquals("", appStorage().getString("token", ""));
        assertEquals(Tunnel.State.DOWN, wireguardState());
    }
}
