package ru.quarezo.privacydot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.trilead.ssh2.Connection;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;
import com.wireguard.crypto.KeyPair;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.data.Protocol;
import ru.quarezo.privacydot.networking.HttpsConnectivityChecker;
import ru.quarezo.privacydot.networking.TunnelStateChanger;
import ru.quarezo.privacydot.networking.api.ExecuteForcePrivateKeyRequest;
import ru.quarezo.privacydot.networking.api.ExecuteForceSshPrivateKeyRequest;
import ru.quarezo.privacydot.networking.api.ExecuteGetServerListRequestAuthorized;
import ru.quarezo.privacydot.networking.api.ExecutePrivateKeyRequest;
import ru.quarezo.privacydot.networking.api.ExecuteSshPrivateKeyRequest;
import ru.quarezo.privacydot.networking.api.HttpsGet;
import ru.quarezo.privacydot.networking.ssh.PortForward;
import ru.quarezo.privacydot.networking.ssh.SshBackend;
import ru.quarezo.privacydot.networking.wireguard.WgController;
import ru.quarezo.privacydot.utils.CacheHelper;
import ru.quarezo.privacydot.utils.SimplifiedCompletionHandler;
import ru.quarezo.privacydot.views.Main.MainActivity;

public class ConnectTest extends AppHarness {
    /** Logs in with the server chosen in manual mode and taps Connect until it shows Connected. */
    private void connect(String protocol, String server, String username, int seconds) {
        chooseServer(protocol, server);
        logIn(username);
        tap(R.id.InitiateConnectionCompact);
        waitForStatus(R.string.connected, seconds);
    }

    private void waitForStatus(int status, int seconds) {
        waitUntil(() -> text(R.id.connectionStatus).equals(context.getString(status)), seconds);
    }

    @Test
    public void wireguardConnectsWithTheIssuedConfigAndReleasesItsAddress() throws Exception {
        setting("dns_value", "9.9.9.9");
        setting("mtu_value", "1280");
        connect("wireguard", "Frankfurt 2", "standard", 20);

        PersistentConnectionProperties properties = PersistentConnectionProperties.getInstance();
        Config config = properties.getBackend().getConfig(properties.getTunnel());
        assertTrue(config.getInterface().getAddresses().iterator().next().toString().startsWith("10.8.0."));
        assertEquals(Set.of(InetAddress.getByName("9.9.9.9")), config.getInterface().getDnsServers());
        assertEquals(1280, (int) config.getInterface().getMtu().get());
        Peer peer = config.getPeers().get(0);
        assertEquals(HttpsGet.get(api + "/getpublickey/"), peer.getPublicKey().toBase64());
        assertEquals("127.0.0.1:51821", peer.getEndpoint().get().toString());
        assertEquals(1, connections());

        tap(R.id.InitiateConnectionCompact);
        waitForStatus(R.string.not_connected, 20);
        assertEquals(Tunnel.State.DOWN, wireguardState());
        waitUntil(() -> connections() == 0, 10);
    }

    @Test
    public void sshConnectsThroughTheSocksProxyAndEndsItsSession() throws Exception {
        connect("ssh", "Helsinki 10", "free", 30);

        int socksPort = Integer.parseInt(PersistentConnectionProperties.getInstance().getSshIntent().getStringExtra("socksPort"));
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort));
        HttpsURLConnection throughTunnel = (HttpsURLConnection) new URL(api + "/getip/").openConnection(socks);
        assertEquals(200, throughTunnel.getResponseCode());
        assertEquals(1, connections());

        tap(R.id.InitiateConnectionCompact);
        waitForStatus(R.string.not_connected, 20);
        waitUntil(() -> connections() == 0, 10);
        try (Socket socket = new Socket("127.0.0.1", socksPort)) {
            fail("the SOCKS port is still open");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void autoFallsBackToSshWhenWireguardCarriesNoTraffic() {
        connect("auto", "Amsterdam 1", "standard", 45);
        assertEquals(Tunnel.State.DOWN, wireguardState());
        assertTrue(PortForward.getInstance().getConn().isAuthenticationComplete());
        // The wait for WireGuard's traffic ended with its timeout: nothing polls on.
        waitUntil(() -> !tunnelWorkAlive(), 5);
    }

    @Test
    public void fullyAutomaticTriesWireguardThenSshWhenNoServerIsReachable() {
        setting("protocol_preference", "auto");
        setting("autoserver_preference", "fully_automatic");
        logIn("standard");
        tap(R.id.InitiateConnectionCompact);
        waitForStatus(R.string.connected, 60);
        assertEquals(Tunnel.State.DOWN, wireguardState());
        assertTrue(PortForward.getInstance().getConn().isAuthenticationComplete());
    }

    /** Taps Connect and lets the connect time out after two seconds, whatever timeout the mode sets. */
    private void connectAndTimeOut() {
        tap(R.id.InitiateConnectionCompact);
        waitForStatus(R.string.connecting, 5);
        waitUntil(() -> {
            PersistentConnectionProperties.getInstance().setConnectionTimeoutSeconds(2);
            return text(R.id.connectionStatus).equals(context.getString(R.string.not_connected));
        }, 20);
        waitUntil(() -> !tunnelWorkAlive(), 5);
    }

    @Test
    public void aConnectWithNoServerToChooseStillTimesOut() {
        setting("autoserver_preference", "random");
        logIn("free");
        // The API is gone and no list is cached: no server can be chosen.
        CacheHelper.saveStringToCache(context, "serversJson", "");
        setting("main_api_value", "https://127.0.0.1:1");
        newHost();
        host.launch(MainActivity.class);
        connectAndTimeOut();
    }

    @Test
    public void stoppingTheAutomaticSearchDuringItsWireguardWaitSkipsTheSshFallback() {
        logIn("standard");
        String token = appStorage().getString("token", "");
        ExecuteGetServerListRequestAuthorized list = new ExecuteGetServerListRequestAuthorized();
        list.setToken(token);
        list.run();
        TunnelStateChanger changer = new TunnelStateChanger(context, null, null, token, list.getServers(), "1.1.1.1", "1400", false, true);
        changer.initiateAutoServer(context, Protocol.AUTO);
        waitUntil(() -> wireguardState() == Tunnel.State.UP, 15);
        changer.shutdown(context);
        waitUntil(() -> !tunnelWorkAlive(), 5);
        assertEquals(null, PortForward.getInstance().getConn());
        assertEquals(Tunnel.State.DOWN, wireguardState());
    }

    @Test
    public void aTimeoutStopsTheAutomaticSshSearch() throws Exception {
        setting("protocol_preference", "ssh");
        setting("autoserver_preference", "fully_automatic");
        setting("force_connect", "false");
        logIn("free");
        // Another device holds the plan's only connection, so every key is refused.
        keyRequest(new ExecutePrivateKeyRequest(), appStorage().getString("token", ""));
        connectAndTimeOut();
    }

    @Test
    public void refusedKeyWithoutForceFallsBackToNotConnectedAfterTheTimeout() throws Exception {
        chooseServer("wireguard", "Frankfurt 2");
        setting("force_connect", "false");
        logIn("free");
        // Another device holds the plan's only connection.
        ExecutePrivateKeyRequest other = new ExecutePrivateKeyRequest();
        other.setToken(appStorage().getString("token", ""));
        other.setApiAddress(api);
        other.run();
        PersistentConnectionProperties.getInstance().setConnectionTimeoutSeconds(2);

        tap(R.id.InitiateConnectionCompact);
        waitForStatus(R.string.connecting, 5);
        waitForStatus(R.string.not_connected, 20);
        assertEquals(Tunnel.State.DOWN, wireguardState());
    }

    @Test
    public void keysAreRefusedAtThePlanLimitUnlessForced() throws Exception {
        logIn("free");
        String token = appStorage().getString("token", "");
        // The plan's one connection, whatever held it before.
        ExecutePrivateKeyRequest first = keyRequest(new ExecuteForcePrivateKeyRequest(), token);
        assertFalse(first.anyCriticalExceptions());
        assertEquals(1, connections());
        assertTrue(keyRequest(new ExecutePrivateKeyRequest(), token).anyCriticalExceptions());
        ExecuteSshPrivateKeyRequest ssh = new ExecuteSshPrivateKeyRequest();
        ssh.setToken(token);
        ssh.setApiAddress(api);
        ssh.run();
        assertTrue(ssh.anyCriticalExceptions());

        ExecutePrivateKeyRequest forced = keyRequest(new ExecuteForcePrivateKeyRequest(), token);
        assertFalse(forced.anyCriticalExceptions());
        assertNotEquals(first.getIp(), forced.getIp());
        assertEquals(1, connections());

        ExecuteSshPrivateKeyRequest forcedSsh = new ExecuteForceSshPrivateKeyRequest();
        forcedSsh.setToken(token);
        forcedSsh.setApiAddress(api);
        forcedSsh.run();
        assertFalse(forcedSsh.anyCriticalExceptions());
        assertTrue(forcedSsh.getPrivatekey().startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        assertEquals(0, connections());
    }

    private ExecutePrivateKeyRequest keyRequest(ExecutePrivateKeyRequest request, String token) {
        request.setToken(token);
        request.setApiAddress(api);
        request.run();
        return request;
    }

    @Test
    public void lanSharingLeavesThePrivateRangesOutOfTheTunnel() throws Exception {
        PersistentConnectionProperties properties = PersistentConnectionProperties.getInstance();
        properties.setBackend(new GoBackend(context));
        properties.setApiAddress(api);
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        String key = new KeyPair().getPrivateKey().toBase64();
        SimplifiedCompletionHandler failOnError = new SimplifiedCompletionHandler() {
            @Override
            public void handle() {
            }

            @Override
            public void handle(Exception e) {
                throw new AssertionError(e);
            }
        };
        WgController controller = new WgController(context);
        controller.setCompletionHandler(failOnError);

        controller.connect("127.0.0.1:51820", key, "10.8.0.9/32", true, true);
        Peer peer = properties.getBackend().getConfig(properties.getTunnel()).getPeers().get(0);
        for (String lan : new String[]{"10.1.2.3", "172.16.5.5", "172.31.255.1", "192.168.1.10"}) {
            assertFalse(lan, covers(peer.getAllowedIps(), lan));
        }
        for (String internet : new String[]{"8.8.8.8", "172.32.0.1", "192.169.0.1", "1.1.1.1"}) {
            assertTrue(internet, covers(peer.getAllowedIps(), internet));
        }
        assertEquals(25, (int) peer.getPersistentKeepalive().get());

        controller.connect("127.0.0.1:51820", key, "10.8.0.9/32", false, false);
        peer = properties.getBackend().getConfig(properties.getTunnel()).getPeers().get(0);
        assertTrue(covers(peer.getAllowedIps(), "192.168.1.10"));
        assertFalse(peer.getPersistentKeepalive().isPresent());
    }

    private static boolean covers(Set<InetNetwork> networks, String address) throws Exception {
        long value = Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).getInt());
        for (InetNetwork network : networks) {
            byte[] bytes = network.getAddress().getAddress();
            if (bytes.length != 4) {
                continue;
            }
            long start = Integer.toUnsignedLong(java.nio.ByteBuffer.wrap(bytes).getInt());
            long size = 1L << (32 - network.getMask());
            if (value >= start && value < start + size) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void checkerGivesUpWhenItsThreadIsInterrupted() {
        HttpsConnectivityChecker checker = new HttpsConnectivityChecker(Thread.currentThread());
        assertTrue(checker.sendRequestAndCheckResponseWithRetries(api));
        Thread.currentThread().interrupt();
        try {
            assertFalse(checker.sendRequestAndCheckResponseWithRetries(api));
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    public void sshBackendFallsBackToPort22ForAPortOutOfRange() {
        SshBackend backend = new SshBackend(context);
        backend.setState(SshBackend.State.UP, "user", "key", "127.0.0.1", 70000);
        assertEquals("22", PersistentConnectionProperties.getInstance().getSshIntent().getStringExtra("port"));
        backend.setState(SshBackend.State.UP, "user", "key", "127.0.0.1", 0);
        assertEquals("22", PersistentConnectionProperties.getInstance().getSshIntent().getStringExtra("port"));
        backend.setState(SshBackend.State.UP, "user", "key", "127.0.0.1", 2222);
        assertEquals("2222", PersistentConnectionProperties.getInstance().getSshIntent().getStringExtra("port"));
    }

    @Test
    public void sshReconnectsAfterALostConnection() throws Exception {
        connect("ssh", "Helsinki 10", "standard", 30);
        Connection lost = PortForward.getInstance().getConn();

        stubCommand("drop-ssh");
        waitUntil(() -> {
            Connection now = PortForward.getInstance().getConn();
            return now != null && now != lost && now.isAuthenticationComplete();
        }, 20);
        waitForStatus(R.string.connected, 10);
    }
}
