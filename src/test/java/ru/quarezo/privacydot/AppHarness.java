package ru.quarezo.privacydot;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.wireguard.android.backend.Tunnel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.launcher.AndroidHost;
import ru.quarezo.privacydot.networking.ssh.PortForward;
import ru.quarezo.privacydot.networking.ssh.SocksPersistent;
import ru.quarezo.privacydot.utils.CacheHelper;
import ru.quarezo.privacydot.views.Main.MainActivity;
import ru.quarezo.privacydot.networking.api.HttpsGet;

/** Starts the stand-in API and SSH server once a class, and the app through the host's launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /** The stand-in's own process: Robolectric's security providers break an HTTPS server in here. */
    private static Process stub;
    private static java.io.Writer stubCommands;
    protected static String api;
    protected Context context;
    protected AndroidHost host;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "stub.StubServer", "0", "0").redirectErrorStream(true).start();
        stubCommands = new OutputStreamWriter(stub.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = output.readLine()) != null && !line.startsWith("API on ")) {
            System.out.println(line);
        }
        api = line.split(" ")[2];
        Thread drain = new Thread(() -> output.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    protected static void stubCommand(String command) throws Exception {
        stubCommands.write(command + "\n");
        stubCommands.flush();
    }

    /** The account's open connections, as the API counts them. */
    protected int connections() {
        try {
            String account = HttpsGet.get(api + "/getaccount/" + appStorage().getString("token", ""));
            return new org.json.JSONObject(account).getInt("concurrent_connections");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void newProcess() throws Exception {
        // The app's singletons live as long as its process: each test starts a new one.
        for (Class<?> singleton : new Class<?>[]{PersistentConnectionProperties.class, PortForward.class, SocksPersistent.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        setting("main_api_value", api);
        newHost();
    }

    /** A fresh host, as when the app is started again: the old process's screens are gone. */
    protected void newHost() {
        if (host != null) {
            host.shutdown();
        }
        host = new AndroidHost(message -> { });
    }

    protected Tunnel.State wireguardState() {
        PersistentConnectionProperties properties = PersistentConnectionProperties.getInstance();
        return properties.getBackend().getState(properties.getTunnel());
    }

    /** The process ends: its screens, services and threads stop (an app thread may outlive its screen). */
    @After
    public void endProcess() {
        host.shutdown();
        PortForward.getInstance().setDoNotConnect(true);
        for (Thread thread : new Thread[]{PortForward.getInstance().getSshThread(), PersistentConnectionProperties.getInstance().getAutoProtocolThread()}) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("ru.quarezo.privacydot.")) {
                thread.interrupt();
            }
        }
    }

    /** Whether any thread is still running the tunnel changer's work. */
    protected static boolean tunnelWorkAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("ru.quarezo.privacydot.networking.TunnelStateChanger")) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void setting(String key, String value) {
        context.getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected SharedPreferences appStorage() {
        return context.getSharedPreferences("appstorage", Context.MODE_PRIVATE);
    }

    /** Chooses the protocol and, in manual mode, the server, as the settings and the picker do. */
    protected void chooseServer(String protocol, String server) {
        setting("protocol_preference", protocol);
        setting("autoserver_preference", "use_manual");
        appStorage().edit().putString("preferred_manual_server", server).commit();
    }

    /** Logs in through the login screen, with VPN consent already given. */
    protected MainActivity logIn(String username) {
        ShadowVpnService.setPrepareResult(null);
        host.launch(MainActivity.class);
        Activity login = host.current();
        ((TextView) login.findViewById(R.id.username_form)).setText(username);
        ((TextView) login.findViewById(R.id.password_form)).setText(username + "-pass");
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> host.current() instanceof MainActivity, 10);
        // As a person would, wait for the server list before anything else.
        waitUntil(() -> CacheHelper.readStringFromCache(context, "serversJson") != null, 15);
        return (MainActivity) host.current();
    }

    protected void tap(int id) {
        host.current().findViewById(id).performClick();
        host.pump(Duration.ofMillis(100));
    }

    protected String text(int id) {
        View view = host.current().findViewById(id);
        return ((TextView) view).getText().toString();
    }

    protected void waitUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pump(Duration.ofMillis(200));
        }
    }
}
