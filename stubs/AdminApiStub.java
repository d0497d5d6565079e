/*
 * Rtoaster 管理 API のスタンドイン（代替サーバー）。
 * 本物の管理 API はここでは手に入らないため、Importer が呼ぶ API だけを JDK のみで実装する。
 * ユーザー、サイト、リストは同じフォルダーのデータファイル（admin-api.txt）から読み、
 * アップロードされた CSV はメモリ上のデータセットに反映する。
 *
 * 起動: java stubs/AdminApiStub.java PORT stubs/admin-api.txt [KEYSTORE KEYSTORE_PASSWORD]
 * （PORT 0 は空きポート。KEYSTORE（keytool で作成）を与えると HTTPS で待ち受ける）
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdminApiStub {

    private static final String API = "/api/manager/1";
    private static final String COOKIE = "STUBSESSION";

    /** リスト（ID、名前、利用可否） */
    record Named(String id, String name, boolean available) { }

    /** サイトとそのリスト群 */
    record Site(String id, String account, String name, Map<String, Named> recommends, Map<String, Named> userItemLists) { }

    /** 応答（状態コード、JSON、ログに出す変更内容） */
    record Reply(int status, String json, String note) { }

    /** 処理を打ち切るエラー応答 */
    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<String>> userSites = new HashMap<>();
    private final Map<String, Site> sites = new LinkedHashMap<>();
    /** セッション Cookie 値からユーザー名 */
    private final Map<String, String> sessions = new HashMap<>();
    /** 公開済みデータセット（キー: サイト ID/種別[/リスト ID]、値: 先頭列から行） */
    private final Map<String, Map<String, String>> published = new HashMap<>();
    /** ユーザーごとの未公開のコンテンツ変更 */
    private final Map<String, Map<String, Map<String, String>>> pending = new HashMap<>();

    public static void main(String[] args) throws Exception {
        AdminApiStub stub = new AdminApiStub();
        stub.load(Path.of(args[1]));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server;
        if (args.length > 3) {
            char[] password = args[3].toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(args[2]), password), password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Admin API stand-in listening on " + (args.length > 3 ? "https" : "http")
                + "://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * データファイルを読み込む。
     * @param file データファイル
     * @throws IOException 入出力エラー
     */
    private void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            List<String> f = List.of(line.trim().split("\\s+"));
            switch (line.startsWith("#") ? "" : f.get(0)) {
                case "user" -> {
                    passwords.put(f.get(1), f.get(2));
                    userSites.put(f.get(1), f.subList(3, f.size()));
                }
                case "site" -> sites.put(f.get(1), new Site(f.get(1), f.get(2), String.join(" ", f.subList(3, f.size())),
                        new LinkedHashMap<>(), new LinkedHashMap<>()));
                case "recommend" -> sites.get(f.get(1)).recommends().put(f.get(2), named(f));
                case "useritemlist" -> sites.get(f.get(1)).userItemLists().put(f.get(2), named(f));
                default -> { }
            }
        }
    }

    /** データファイルの 1 行（種別 サイト ID リスト ID 利用可否 名前）からリストを作る。 */
    private static Named named(List<String> f) {
        return new Named(f.get(2), String.join(" ", f.subList(4, f.size())), "yes".equals(f.get(3)));
    }

    /**
     * 1 件の API 呼び出しに応答し、1 行ログに出す。
     * @param exchange HTTP 交換
     * @throws IOException 入出力エラー
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Fail e) {
            reply = new Reply(e.status, "{\"message\":" + json(e.getMessage()) + "}", e.getMessage());
        } catch (Exception e) {
            reply = new Reply(500, "{\"message\":" + json(String.valueOf(e)) + "}", String.valueOf(e));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status()
                + (reply.note().isEmpty() ? "" : ": " + reply.note()));
        byte[] body = reply.json().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status(), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Reply answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(API)) {
            throw new Fail(404, "Not found");
        }
        String call = exchange.getRequestMethod() + " " + path.substring(API.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (call.equals("POST /login")) {
            return login(exchange);
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile(COOKIE + "=([\\w-]+)").matcher(cookie == null ? "" : cookie);
        String user = m.find() ? sessions.get(m.group(1)) : null;
        if (user == null) {
            throw new Fail(401, "Login required");
        }
        if (call.equals("POST /logout")) {
            sessions.remove(m.group(1));
            return new Reply(200, "{}", "user " + user + " logged out");
        }
        if (call.equals("GET /site")) {
            List<Named> list = new ArrayList<>();
            userSites.get(user).forEach(id -> list.add(new Named(id, sites.get(id).name(), true)));
            return names(list, true);
        }
        Site site = site(user, query.get("sid"));
        Map<String, Map<String, String>> changes = pending.computeIfAbsent(user, k -> new LinkedHashMap<>());
        switch (call) {
            case "GET /site/item/recommend/names":
                return names(site.recommends().values(), false);
            case "GET /content/useritemlist/names":
                return names(site.userItemLists().values().stream().filter(
                        l -> l.available() || !"availableOnly".equals(query.get("filter"))).toList(), false);
            case "POST /site/item/master/bulk":
                return upload(exchange, published, site.id() + "/item", renew(query));
            case "POST /user/attribute/mapping/bulk":
                return upload(exchange, published, site.id() + "/attribute", false);
            case "POST /content/web/bulk":
                return upload(exchange, changes, site.id() + "/content", renew(query));
            case "POST /content/web/v2/bulk":
                return upload(exchange, changes, site.id() + "/contentV2", renew(query));
            case "POST /content/useritemlist/bulk":
                return upload(exchange, published, site.id() + "/useritemlist/" + list(site.userItemLists(), query.get("gid")), false);
            case "POST /site/item/recommend/bulk":
                return upload(exchange, published, site.id() + "/recommend"
                        + (query.containsKey("id") ? "/" + list(site.recommends(), query.get("id")) : ""), false);
            case "PUT /content/web/preview":
                if (changes.keySet().stream().noneMatch(k -> k.startsWith(site.id() + "/"))) {
                    throw new Fail(409, "No pending changes to preview");
                }
                return new Reply(200, "{}", "preview of " + changes.keySet());
            case "PUT /changes/self":
                if (!"ACCEPT".equals(query.get("type"))) {
                    throw new Fail(400, "Unknown change type: " + query.get("type"));
                }
                List<String> done = changes.keySet().stream().filter(k -> k.startsWith(site.id() + "/")).toList();
                done.forEach(k -> published.put(k, changes.remove(k)));
                return new Reply(200, "{}", done.isEmpty() ? "nothing to publish" : "published " + done);
            default:
                throw new Fail(404, "Not found");
        }
    }

    private Reply login(HttpExchange exchange) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user = field(body, "user");
        String password = field(body, "password");
        if (user == null || password == null || !password.equals(passwords.get(user))) {
            throw new Fail(403, "Invalid user name or password");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
        return new Reply(200, "{}", "user " + user + " logged in");
    }

    /**
     * アップロードされた CSV を読み、データセットに反映する。
     * @param exchange HTTP 交換
     * @param sets 反映先（公開済み、またはユーザーの未公開変更）
     * @param key データセットのキー
     * @param renew 全置換の場合 true、それ以外は追加・更新
     * @return 応答
     * @throws Exception 入出力エラー、不正なリクエスト
     */
    private Reply upload(HttpExchange exchange, Map<String, Map<String, String>> sets, String key, boolean renew) throws Exception {
        InputStream in = exchange.getRequestBody();
        boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        byte[] body = (gzip ? new GZIPInputStream(in) : in).readAllBytes();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = b.find() ? text.indexOf("\r\n--" + b.group(1), start) : -1;
        if (part < 0 || end < 0) {
            throw new Fail(400, "No file part in the request");
        }
        String[] lines = new String(body, start, end - start, StandardCharsets.UTF_8).split("\r?\n");
        int columns = fields(lines[0]).size();
        Map<String, String> rows = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        int read = 0;
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].isEmpty()) {
                continue;
            }
            List<String> row = fields(lines[i]);
            read++;
            if (row.size() != columns) {
                errors.add("line " + (i + 1) + ": " + row.size() + " columns, the header has " + columns);
            }
            rows.put(row.get(0), lines[i]);
        }
        String set = key + (gzip ? " (gzip)" : "") + (renew ? " renew" : " merge");
        if (!errors.isEmpty()) {
            return new Reply(200, "{\"infos\":[" + json(read + " rows read, nothing applied") + "],\"errors\":"
                    + array(errors) + ",\"changed\":false,\"error\":true}", set + ": rejected " + errors);
        }
        Map<String, String> old = sets.containsKey(key) ? sets.get(key) : published.getOrDefault(key, Map.of());
        Map<String, String> next = new LinkedHashMap<>(renew ? Map.of() : old);
        next.putAll(rows);
        int added = 0, updated = 0, removed = 0;
        for (Map.Entry<String, String> e : next.entrySet()) {
            String was = old.get(e.getKey());
            added += was == null ? 1 : 0;
            updated += was != null && !was.equals(e.getValue()) ? 1 : 0;
        }
        for (String k : old.keySet()) {
            removed += next.containsKey(k) ? 0 : 1;
        }
        boolean changed = added + updated + removed > 0;
        if (changed) {
            sets.put(key, next);
        }
        String info = read + " rows read: " + added + " added, " + updated + " updated, " + removed + " removed";
        return new Reply(200, "{\"infos\":[" + json(info) + "],\"errors\":[],\"changed\":" + changed + ",\"error\":false}",
                set + ": " + info + ", now " + next.size() + " rows");
    }

    /**
     * CSV の 1 行を列に分ける（二重引用符で囲まれた列に対応）。
     * @param line 行
     * @return 列
     */
    private static List<String> fields(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        fields.add(sb.toString());
        return fields;
    }

    private static boolean renew(Map<String, String> query) throws Fail {
        String type = query.getOrDefault("type", "merge");
        if (!type.equals("merge") && !type.equals("renew")) {
            throw new Fail(400, "Unknown import type: " + type);
        }
        return type.equals("renew");
    }

    private Site site(String user, String id) throws Fail {
        if (id == null || !userSites.get(user).contains(id)) {
            throw new Fail(404, "Unknown site: " + id);
        }
        return sites.get(id);
    }

    private static String list(Map<String, Named> lists, String id) throws Fail {
        if (id == null || !lists.containsKey(id)) {
            throw new Fail(404, "Unknown list: " + id);
        }
        return id;
    }

    private Reply names(Collection<Named> list, boolean withAccount) {
        List<String> items = new ArrayList<>();
        for (Named n : list) {
            items.add("{\"id\":" + json(n.id()) + ",\"name\":" + json(n.name())
                    + (withAccount ? ",\"account\":" + json(sites.get(n.id()).account()) : "") + "}");
        }
        return new Reply(200, "{\"items\":[" + String.join(",", items) + "]}", list.size() + " items");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** JSON の文字列フィールドを取り出す。 */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String array(List<String> values) {
        List<String> quoted = new ArrayList<>();
        values.forEach(v -> quoted.add(json(v)));
        return "[" + String.join(",", quoted) + "]";
    }

    private static String json(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
