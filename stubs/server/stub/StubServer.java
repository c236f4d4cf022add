package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.KeyPair;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;

import java.io.FileInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the VPN service's API server and for its SSH server, for tries and tests on one
 * machine. The API is served over HTTPS on 127.0.0.1 with a self-signed certificate (made with
 * keytool under target/, with a trust store that the app's JVM is given); the SSH server (Apache
 * SSHD) accepts the keys that the API issued and allows TCP forwarding. Accounts and servers come
 * from the JSON files in stubs/data. Each account may hold as many connections as its plan allows
 * (plan 0: 1, 1: 2, 2: 5, -1: unlimited): a WireGuard address from the key request until its
 * release, an SSH session while it is open. WireGuard-only servers give their API as localhost, so
 * the app's ping fallback does not time a reply from the API's TLS port, which sends none.
 */
public class StubServer {
    public static final Path TRUST_STORE = Paths.get("target", "stub-trust.p12");
    private static final Path KEY_STORE = Paths.get("target", "stub-keystore.p12");
    private static final String STORE_PASSWORD = "changeit";

    private final Gson gson = new Gson();
    private final List<Map<String, Object>> accounts;
    private final Map<String, Map<String, Object>> servers;
    private final Map<String, Map<String, Object>> premiumServers;
    private final Map<String, Map<String, Object>> accountsByToken = new HashMap<>();
    /** Every open connection, oldest first. */
    private final List<Connection> connections = new ArrayList<>();
    /** SSH user name -> the issued key pair and its account. */
    private final Map<String, SshCredential> sshCredentials = new HashMap<>();
    private final KeyPair wireguardServerKeys = new KeyPair();
    private final HttpsServer https;
    private final SshServer ssh;
    private int nextAddress = 2;
    private int nextSshUser = 1;

    static final class Connection {
        final Map<String, Object> account;
        final String wireguardAddress;
        final ServerSession sshSession;

        Connection(Map<String, Object> account, String wireguardAddress, ServerSession sshSession) {
            this.account = account;
            this.wireguardAddress = wireguardAddress;
            this.sshSession = sshSession;
        }
    }

    static final class SshCredential {
        final Map<String, Object> account;
        final PublicKey publicKey;

        SshCredential(Map<String, Object> account, PublicKey publicKey) {
            this.account = account;
            this.publicKey = publicKey;
        }
    }

    public static void main(String[] args) throws Exception {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int sshPort = args.length > 1 ? Integer.parseInt(args[1]) : 2222;
        StubServer server = new StubServer(apiPort, sshPort);
        System.out.println("API on " + server.apiAddress() + " SSH on 127.0.0.1:" + server.sshPort()
                + " trust store " + TRUST_STORE.toAbsolutePath());
        // One command a line: drop-ssh ends every SSH session, as a network failure would.
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String command;
        while ((command = commands.readLine()) != null) {
            if (command.trim().equals("drop-ssh")) {
                server.dropSshSessions();
            }
        }
    }

    private StubServer(int apiPort, int sshPort) throws Exception {
        ensureCertificate();
        ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setPort(sshPort);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        ssh.setPublickeyAuthenticator((username, key, session) -> acceptSshKey(username, key, session));
        ssh.addSessionListener(new SessionListener() {
            @Override
            public void sessionClosed(Session session) {
                synchronized (StubServer.this) {
                    connections.removeIf(c -> c.sshSession == session);
                }
            }
        });
        ssh.start();

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::handle);
        https.start();

        Path data = Paths.get("stubs", "data");
        accounts = gson.fromJson(Files.readString(data.resolve("accounts.json")), new TypeToken<List<Map<String, Object>>>() {
        }.getType());
        servers = loadServers(data.resolve("servers.json"));
        premiumServers = loadServers(data.resolve("premium_servers.json"));
    }

    private String apiAddress() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    private int sshPort() {
        return ssh.getPort();
    }

    /** How many connections the account of this user name holds now. */
    private synchronized int connectionCount(String username) {
        return (int) connections.stream().filter(c -> username.equals(c.account.get("username"))).count();
    }

    /** Drops every SSH session as a network failure would; the issued keys stay valid. */
    private void dropSshSessions() {
        ssh.getActiveSessions().forEach(session -> session.close(true));
    }

    private Map<String, Map<String, Object>> loadServers(Path file) throws IOException {
        String json = Files.readString(file).replace("{api}", apiAddress())
                .replace("{api-port}", String.valueOf(https.getAddress().getPort())).replace("{ssh}", String.valueOf(sshPort()));
        return gson.fromJson(json, new TypeToken<LinkedHashMap<String, Map<String, Object>>>() {
        }.getType());
    }

    private static void ensureCertificate() throws Exception {
        if (Files.exists(TRUST_STORE) && Files.exists(KEY_STORE)) {
            return;
        }
        Files.createDirectories(KEY_STORE.getParent());
        Files.deleteIfExists(KEY_STORE);
        Files.deleteIfExists(TRUST_STORE);
        Path certificate = Paths.get("target", "stub-cert.pem");
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "stub", "-file", certificate.toString(),
                "-keystore", KEY_STORE.toString(), "-storepass", STORE_PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", certificate.toString(),
                "-keystore", TRUST_STORE.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE.toFile())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String action = parts.length > 1 ? parts[1] : "";
        String argument = parts.length > 2 ? parts[2] : null;
        int status = 200;
        String body;
        synchronized (this) {
            Map<String, Object> account = argument == null ? null : accountsByToken.get(argument);
            switch (action) {
                case "":
                    body = "ok";
                    break;
                case "login":
                    String token = login(exchange);
                    status = token == null ? 401 : 200;
                    body = token == null ? "Wrong user name or password" : token;
                    break;
                case "authstatus":
                    status = account == null ? 403 : 200;
                    body = account == null ? "Auth failed" : "Auth ok";
                    break;
                case "getaccount":
                    status = account == null ? 401 : 200;
                    body = account == null ? "Unknown token" : accountJson(account);
                    break;
                case "getserverlist":
                    if (argument != null && account == null) {
                        status = 403;
                        body = "Unknown token";
                    } else {
                        Map<String, Map<String, Object>> list = new LinkedHashMap<>(servers);
                        if (account != null && plan(account) != 0) {
                            list.putAll(premiumServers);
                        }
                        body = gson.toJson(list);
                    }
                    break;
                case "getserverlistpremium":
                    body = gson.toJson(premiumServers);
                    break;
                case "getip":
                    body = exchange.getRemoteAddress().getAddress().getHostAddress();
                    break;
                case "getpublickey":
                    body = wireguardServerKeys.getPublicKey().toBase64();
                    break;
                case "getprivatekey":
                case "forcegetprivatekey":
                case "getsshkey":
                case "forcegetsshkey":
                    if (account == null) {
                        status = 403;
                        body = "Unknown token";
                    } else if (action.startsWith("force")) {
                        freeOldestAtLimit(account);
                        body = action.endsWith("sshkey") ? issueSshKey(account) : issueWireguardKey(account);
                    } else if (atLimit(account)) {
                        status = 403;
                        body = "Connection limit reached";
                    } else {
                        body = action.endsWith("sshkey") ? issueSshKey(account) : issueWireguardKey(account);
                    }
                    break;
                case "disconnect":
                    Map<String, Object> owner = parts.length > 3 ? accountsByToken.get(parts[3]) : null;
                    boolean released = owner != null && connections.removeIf(c -> c.account == owner && argument.equals(c.wireguardAddress));
                    status = released ? 200 : 404;
                    body = released ? "Disconnected" : "No such connection";
                    break;
                default:
                    status = 404;
                    body = "Not found";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        for (Map<String, Object> account : accounts) {
            if (account.get("username").equals(form.get("username")) && account.get("password").equals(form.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                accountsByToken.put(token, account);
                return token;
            }
        }
        return null;
    }

    private String accountJson(Map<String, Object> account) {
        JsonObject json = new JsonObject();
        json.addProperty("id", (String) account.get("id"));
        json.addProperty("plan", plan(account));
        json.addProperty("balance", (Double) account.get("balance"));
        json.addProperty("currency", (String) account.get("currency"));
        json.addProperty("concurrent_connections", connectionCount((String) account.get("username")));
        return json.toString();
    }

    private static int plan(Map<String, Object> account) {
        return ((Number) account.get("plan")).intValue();
    }

    private boolean atLimit(Map<String, Object> account) {
        int allowed;
        switch (plan(account)) {
            case -1:
                return false;
            case 1:
                allowed = 2;
                break;
            case 2:
                allowed = 5;
                break;
            default:
                allowed = 1;
        }
        return connectionCount((String) account.get("username")) >= allowed;
    }

    /** At the limit, the account's oldest connection is released (an SSH session is closed). */
    private void freeOldestAtLimit(Map<String, Object> account) {
        if (!atLimit(account)) {
            return;
        }
        for (Connection connection : connections) {
            if (connection.account == account) {
                connections.remove(connection);
                if (connection.sshSession != null) {
                    sshCredentials.remove(connection.sshSession.getUsername());
                    connection.sshSession.close(true);
                }
                return;
            }
        }
    }

    private String issueWireguardKey(Map<String, Object> account) {
        String address = null;
        for (int i = 0; i < 253 && address == null; i++) {
            String candidate = "10.8.0." + (2 + (nextAddress - 2 + i) % 253);
            if (connections.stream().noneMatch(c -> candidate.equals(c.wireguardAddress))) {
                address = candidate;
            }
        }
        nextAddress = Integer.parseInt(address.substring(address.lastIndexOf('.') + 1)) + 1;
        connections.add(new Connection(account, address, null));
        JsonObject json = new JsonObject();
        json.addProperty("privatekey", new KeyPair().getPrivateKey().toBase64());
        json.addProperty("ip", address + "/32");
        return json.toString();
    }

    private String issueSshKey(Map<String, Object> account) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            java.security.KeyPair keyPair = generator.generateKeyPair();
            String username = "vpn" + nextSshUser++;
            sshCredentials.put(username, new SshCredential(account, keyPair.getPublic()));
            String pem = "-----BEGIN RSA PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pkcs1(keyPair.getPrivate().getEncoded()))
                    + "\n-----END RSA PRIVATE KEY-----\n";
            JsonObject json = new JsonObject();
            json.addProperty("username", username);
            json.addProperty("privatekey", pem);
            return json.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The RSAPrivateKey (PKCS#1) inside a PKCS#8 PrivateKeyInfo: SEQUENCE { version, algorithm,
     * OCTET STRING privateKey }. sshlib reads PKCS#1 PEM with all of its CRT values.
     */
    static byte[] pkcs1(byte[] pkcs8) {
        int[] position = {0};
        derHeader(pkcs8, position);
        for (int element = 0; element < 2; element++) {
            int length = derHeader(pkcs8, position);
            position[0] += length;
        }
        int length = derHeader(pkcs8, position);
        return Arrays.copyOfRange(pkcs8, position[0], position[0] + length);
    }

    /** Reads a DER tag and length at position, leaves position at the content, returns its length. */
    private static int derHeader(byte[] der, int[] position) {
        position[0]++;
        int length = der[position[0]++] & 0xff;
        if (length > 0x80) {
            int bytes = length - 0x80;
            length = 0;
            for (int i = 0; i < bytes; i++) {
                length = (length << 8) | (der[position[0]++] & 0xff);
            }
        }
        return length;
    }

    /** An issued key opens one session that counts as a connection until it closes. */
    private synchronized boolean acceptSshKey(String username, PublicKey key, ServerSession session) {
        SshCredential credential = sshCredentials.get(username);
        if (credential == null || !KeyUtils.compareKeys(credential.publicKey, key)) {
            return false;
        }
        if (connections.stream().noneMatch(c -> c.sshSession == session)) {
            connections.add(new Connection(credential.account, null, session));
        }
        return true;
    }
}
