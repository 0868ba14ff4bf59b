// Stand-in for the platform's web API (sign-in, config, pay order, upgrade, reports, notices), which can't be had here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the SDK's fixed https addresses on 127.0.0.1:443 from in-memory data that tests set with plain calls.
 * A Robolectric sandbox may load this class again: the server of another class loader is stopped before binding.
 */
public class PlatformServer {

    private static final String SERVER_KEY = "stubs.PlatformServer";
    private static final String LOGIN_URL = "https://m.sdkapi.example/openapi/authorize.do";
    private static final String DOWNLOAD_URL = "https://api.sdk.example/download/";
    private static final String LOGIN_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Login</title>"
            + "</head><body><form id=\"login\"><input name=\"username\"><input name=\"password\" type=\"password\">"
            + "<button>Log in</button></form>"
            + "<script>document.getElementById('login').onsubmit = function (event) { event.preventDefault();"
            + " var request = new XMLHttpRequest(); request.open('POST', location.href);"
            + " request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
            + " request.onload = function () { window.android.parseLoginResponse(request.responseText); };"
            + " request.send(new URLSearchParams(new FormData(this)).toString()); };</script></body></html>";

    private static PlatformServer running;

    private static final class Account {
        String username, password, uid, nick, accessToken, suid;
    }

    private static final class Session {
        String state, code;
        Account account;
        boolean live = true;
    }

    private HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> games = new HashMap<String, JSONObject>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, String> oldTokens = new HashMap<String, String>();
    private final Map<String, String[]> complaints = new HashMap<String, String[]>();
    private final Map<String, byte[]> downloads = new HashMap<String, byte[]>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, JSONObject> replies = new HashMap<String, JSONObject>();
    private JSONObject upgrade;
    private String patchBaseMd5;
    private String checkCode;
    private int nextSuid = 70001;

    public static synchronized PlatformServer start() throws Exception {
        if (running == null) {
            running = new PlatformServer();
        }
        if (running.server == null || System.getProperties().get(SERVER_KEY) != running.server) {
            running.bind();
        }
        return running;
    }

    private void bind() throws Exception {
        Object old = System.getProperties().get(SERVER_KEY);
        if (old != null) {
            ((HttpServer) old).stop(0);
        }
        char[] password = System.getProperty("stub.tls.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) {
            keyStore.load(in, password);
        }
        Provider provider = org.conscrypt.Conscrypt.newProvider();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX", provider);
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", provider);
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("m.sdkapi.example"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "platform-server");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", this::handle);
        https.start();
        server = https;
        System.getProperties().put(SERVER_KEY, https);
    }

    /** Stops answering (the SDK then can't reach its servers); the next start() binds again. */
    public synchronized void stop() {
        server.stop(0);
        server = null;
        System.getProperties().remove(SERVER_KEY);
    }

    public synchronized void reset() {
        for (Map<?, ?> map : Arrays.asList(games, accounts, sessions, oldTokens, complaints, downloads, requests, replies)) {
            map.clear();
        }
        upgrade = null;
        patchBaseMd5 = null;
        checkCode = null;
    }

    public synchronized void addGame(String gameKey, JSONObject config) {
        games.put(gameKey, config);
    }

    public synchronized void addAccount(String username, String password, String uid, String nick) {
        Account account = new Account();
        account.username = username;
        account.password = password;
        account.uid = uid;
        account.nick = nick;
        account.accessToken = randomHex(16);
        account.suid = String.valueOf(nextSuid++);
        accounts.put(username, account);
    }

    /** Returns {state, code} of a new live session of the account. */
    public synchronized String[] openSession(String username) {
        Session session = newSession(accounts.get(username));
        return new String[]{session.state, session.code};
    }

    public synchronized void setOldToken(String username, String token) {
        oldTokens.put(username, token);
    }

    /** upgradeFields: id, packag, version, versioncode, dateline, is_compel, update_info; patch may be null. */
    public synchronized void offerUpgrade(JSONObject upgradeFields, byte[] apk, byte[] patch, String patchBaseMd5)
            throws JSONException, GeneralSecurityException {
        String name = "upgrade-" + upgradeFields.optInt("versioncode") + ".apk";
        downloads.put(name, apk);
        upgrade = new JSONObject(upgradeFields.toString())
                .put("md5_file", md5Hex(apk)).put("size", sizeText(apk)).put("size_byte", apk.length)
                .put("downurl", DOWNLOAD_URL + name);
        this.patchBaseMd5 = patch == null ? null : patchBaseMd5;
        if (patch != null) {
            downloads.put(name + ".patch", patch);
            upgrade.put("patch", DOWNLOAD_URL + name + ".patch").put("patchSize", sizeText(patch))
                    .put("patchMd5", md5Hex(patch));
        }
    }

    /** Makes check-upgrade answer this code ("87" rejected, "86" error); null answers normally again. */
    public synchronized void setCheckCode(String code) {
        checkCode = code;
    }

    /** code "100" (data only) or "61" (time and data). */
    public synchronized void setComplaint(String username, String code, String time, String data) {
        complaints.put(username, new String[]{code, time, data});
    }

    /** Makes the path (e.g. "/openapi/oauth.html") answer this reply, whatever it is sent, until reset. */
    public synchronized void setReply(String path, JSONObject reply) {
        replies.put(path, reply);
    }

    /** Params of every request received on the path (e.g. "/openapi/collect.html"), oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        return new ArrayList<Map<String, String>>(requests.getOrDefault(path, new ArrayList<Map<String, String>>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (contentType == null || contentType.contains("urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                requests.computeIfAbsent(path, key -> new ArrayList<Map<String, String>>()).add(params);
                JSONObject reply = replies.containsKey(path) ? replies.get(path) : answer(host + path, params, exchange);
                if (reply != null) {
                    send(exchange, 200, "application/json; charset=utf-8",
                            reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The JSON reply of the address, or null when the reply was sent here (login page, downloads). */
    private JSONObject answer(String address, Map<String, String> params, HttpExchange exchange)
            throws IOException, JSONException, GeneralSecurityException {
        switch (address) {
            case "m.sdkapi.example/openapi/oauth.html":
                return validate(params);
            case "m.sdkapi.example/openapi/authorize.do":
                if ("POST".equals(exchange.getRequestMethod())) {
                    return login(params);
                }
                send(exchange, 200, "text/html; charset=utf-8", LOGIN_PAGE.getBytes(StandardCharsets.UTF_8));
                return null;
            case "m.sdkapi.example/openapi/oauth-out.html":
                return logout(params);
            case "m.sdkapi.example/openapi/oauth-migrate.html":
                return migrate(params);
            case "m.sdkapi.example/openapi/config.html":
                JSONObject game = games.get(gameKey(params));
                return game == null ? new JSONObject().put("code", "98").put("message", "unknown game key")
                        : new JSONObject().put("code", "100").put("message", "ok").put("result", game);
            case "m.pay-api.example/openapi/pay.html":
                return pay(params);
            case "api.sdk.example/openapi/check-upgrade.html":
                return checkUpgrade(params);
            case "api.example/openapi/collect.html":
            case "api.example/openapi/heartbeat.html":
                return new JSONObject().put("code", "100");
            case "m.openapi.example/openapi/complaintNew-newInformation.html":
                return complaint(params);
            default:
                String prefix = "api.sdk.example/download/";
                String name = address.startsWith(prefix) ? address.substring(prefix.length()) : "";
                download(downloads.get(name), exchange);
                return null;
        }
    }

    private JSONObject validate(Map<String, String> params) throws JSONException {
        String gameKey = gameKey(params);
        JSONObject game = games.get(gameKey);
        if (game == null) {
            return new JSONObject().put("code", "98").put("result", "false");
        }
        Session session = sessions.get(params.get("state"));
        if (session != null && session.live && session.code.equals(params.get("code"))) {
            return new JSONObject().put("code", "100").put("result", user(session).put("suid", session.account.suid)
                    .put("bindedphone", "").put("avatar_middle", ""));
        }
        String query = "?game_key=" + encode(gameKey) + "&client_id=" + encode(game.optString("client_id"));
        return new JSONObject().put("code", "99").put("result", LOGIN_URL + query)
                .put("backup", LOGIN_URL + query + "&backup=1");
    }

    private JSONObject login(Map<String, String> params) throws JSONException {
        Account account = accounts.get(params.get("username"));
        if (account == null || !account.password.equals(params.get("password"))) {
            return new JSONObject().put("code", "93").put("error", "invalid_user")
                    .put("error_description", "Wrong username or password");
        }
        return new JSONObject().put("code", "100").put("result", user(newSession(account))
                .put("account_type", "4399").put("suid", account.suid));
    }

    private JSONObject logout(Map<String, String> params) throws JSONException {
        Session session = sessions.get(params.get("state"));
        if (session == null) {
            return new JSONObject().put("code", "95").put("result", "false");
        }
        boolean wasLive = session.live;
        session.live = false;
        return new JSONObject().put("code", "100").put("result", String.valueOf(wasLive));
    }

    private JSONObject migrate(Map<String, String> params) throws JSONException {
        for (Map.Entry<String, String> entry : oldTokens.entrySet()) {
            String token = entry.getValue();
            if (token.length() >= 32 && token.substring(token.length() - 32).equals(params.get("accessToken"))
                    && accounts.containsKey(entry.getKey())) {
                Session session = newSession(accounts.get(entry.getKey()));
                return new JSONObject().put("code", "100").put("result", user(session));
            }
        }
        return new JSONObject().put("code", "90").put("message", "unknown token");
    }

    private JSONObject pay(Map<String, String> params) throws JSONException, GeneralSecurityException {
        Session session = sessions.get(params.get("state"));
        if (session == null || !session.live) {
            return new JSONObject().put("code", 82).put("message", "not logged in");
        }
        JSONObject game = games.get(gameKey(params));
        Account account = session.account;
        String text = (game == null ? "" : game.optString("game_union")) + "77" + params.get("pay_money")
                + params.get("mark") + account.uid + encode(account.username) + account.accessToken;
        String sign = md5Hex(Base64.getUrlEncoder().encode(text.getBytes(StandardCharsets.UTF_8))).substring(8, 24);
        if (!sign.equals(params.get("sdk_sign"))) {
            return new JSONObject().put("code", 81).put("message", "sign error");
        }
        return new JSONObject().put("code", 100).put("message", "ok")
                .put("result", new JSONObject().put("token", randomHex(16)));
    }

    private JSONObject checkUpgrade(Map<String, String> params) throws JSONException {
        if (checkCode != null) {
            return new JSONObject().put("code", checkCode)
                    .put("message", "87".equals(checkCode) ? "upgrade rejected" : "upgrade check failed");
        }
        int versionCode = Integer.parseInt(params.getOrDefault("versioncode", "0"));
        if (upgrade == null || upgrade.optInt("versioncode") <= versionCode) {
            return new JSONObject().put("code", "101").put("message", "no update");
        }
        JSONObject result = new JSONObject(upgrade.toString());
        if (patchBaseMd5 == null || !patchBaseMd5.equals(params.get("md5File"))) {
            result.remove("patch");
            result.remove("patchSize");
            result.remove("patchMd5");
        }
        return new JSONObject().put("code", "100").put("message", "new version").put("result", result);
    }

    private void download(byte[] file, HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, "application/octet-stream", file);
        } else {
            int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            if (from >= file.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(exchange, 416, "application/octet-stream", new byte[0]);
            } else {
                String contentRange = "bytes " + from + "-" + (file.length - 1) + "/" + file.length;
                exchange.getResponseHeaders().set("Content-Range", contentRange);
                send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(file, from, file.length));
            }
        }
    }

    private JSONObject complaint(Map<String, String> params) throws JSONException {
        Session session = sessions.get(params.get("state"));
        String[] notice = session == null ? null : complaints.get(session.account.username);
        if (notice == null) {
            return new JSONObject().put("code", "59");
        }
        JSONObject result = new JSONObject().put("data", notice[2]);
        if ("61".equals(notice[0])) {
            result.put("time", notice[1]);
        }
        return new JSONObject().put("code", notice[0]).put("result", result);
    }

    private Session newSession(Account account) {
        Session session = new Session();
        session.account = account;
        session.state = randomHex(16);
        session.code = randomHex(8);
        sessions.put(session.state, session);
        return session;
    }

    private static JSONObject user(Session session) throws JSONException {
        Account account = session.account;
        return new JSONObject().put("state", session.state).put("code", session.code).put("uid", account.uid)
                .put("username", account.username).put("nick", account.nick)
                .put("access_token", account.accessToken);
    }

    private static String gameKey(Map<String, String> params) {
        try {
            return new JSONObject(String.valueOf(params.get("device"))).optString("GAME_KEY");
        } catch (JSONException e) {
            return "";
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            exchange.getResponseBody().write(body);
        }
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private String randomHex(int bytes) {
        return String.format("%0" + bytes * 2 + "x", new BigInteger(bytes * 8, random));
    }

    /** Lowercase hex md5, as the SDK's Md5Helper.fileMd5 gives for a file. */
    private static String md5Hex(byte[] data) throws GeneralSecurityException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static String sizeText(byte[] data) {
        return String.format(Locale.US, "%.2fM", data.length / 1048576.0);
    }
}
