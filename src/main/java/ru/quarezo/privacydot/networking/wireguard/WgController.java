package ru.quarezo.privacydot.networking.wireguard;

import android.content.Context;
import android.content.SharedPreferences;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.networking.api.HttpsGet;
import ru.quarezo.privacydot.utils.SimplifiedCompletionHandler;

/**
 * Builds the WireGuard config for one server and brings the shared tunnel up or down on the shared
 * backend.
 */
public class WgController {
    /**
     * Every IPv4 address but the private LAN ranges 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16,
     * and all of IPv6.
     */
    static final String ALLOWED_IPS_WITHOUT_LAN = "0.0.0.0/5, 8.0.0.0/7, 11.0.0.0/8, 12.0.0.0/6, 16.0.0.0/4, "
            + "32.0.0.0/3, 64.0.0.0/2, 128.0.0.0/3, 160.0.0.0/5, 168.0.0.0/6, 172.0.0.0/12, 172.32.0.0/11, "
            + "172.64.0.0/10, 172.128.0.0/9, 173.0.0.0/8, 174.0.0.0/7, 176.0.0.0/4, 192.0.0.0/9, "
            + "192.128.0.0/11, 192.160.0.0/13, 192.169.0.0/16, 192.170.0.0/15, 192.172.0.0/14, "
            + "192.176.0.0/12, 192.192.0.0/10, 193.0.0.0/8, 194.0.0.0/7, 196.0.0.0/6, 200.0.0.0/5, "
            + "208.0.0.0/4, 224.0.0.0/3, ::/0";
    static final String ALLOWED_IPS_ALL = "0.0.0.0/0, ::/0";
    private static final int KEEPALIVE_SECONDS = 25;

    private final Context context;
    private SimplifiedCompletionHandler completionHandler;

    public WgController(Context context) {
        this.context = context;
    }

    public void setCompletionHandler(SimplifiedCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
    }

    /**
     * Brings the tunnel up to the server at endpoint ("host:port") with the issued key and address,
     * then tells the completion handler how it went.
     */
    public void connect(String endpoint, String privateKey, String ip, boolean lanSharing, boolean keepalive) {
        try {
            SharedPreferences settings = context.getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE);
            Interface.Builder interfaceBuilder = new Interface.Builder()
                    .parsePrivateKey(privateKey)
                    .parseAddresses(ip)
                    .parseDnsServers(settings.getString("dns_value", "1.1.1.1"))
                    .parseMtu(settings.getString("mtu_value", "1400"));
            String serverPublicKey = HttpsGet.get(PersistentConnectionProperties.getInstance().getApiAddress() + "/getpublickey/").trim();
            Peer.Builder peerBuilder = new Peer.Builder()
                    .parsePublicKey(serverPublicKey)
                    .parseEndpoint(endpoint)
                    .parseAllowedIPs(lanSharing ? ALLOWED_IPS_WITHOUT_LAN : ALLOWED_IPS_ALL);
            if (keepalive) {
                peerBuilder.setPersistentKeepalive(KEEPALIVE_SECONDS);
            }
            Config config = new Config.Builder()
                    .setInterface(interfaceBuilder.build())
                    .addPeer(peerBuilder.build())
                    .build();
            PersistentConnectionProperties properties = PersistentConnectionProperties.getInstance();
            properties.getBackend().setState(properties.getTunnel(), Tunnel.State.UP, config);
        } catch (Exception e) {
            completionHandler.handle(e);
            return;
        }
        completionHandler.handle();
    }

    /**
     * Brings the shared tunnel down.
     */
    public void shutdown() throws Exception {
        PersistentConnectionProperties properties = PersistentConnectionProperties.getInstance();
        properties.getBackend().setState(properties.getTunnel(), Tunnel.State.DOWN, null);
    }
}
