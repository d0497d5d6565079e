/*
 * Runs the importer's main class in a separate JVM against a local admin API server and checks
 * each run's exit code and log text. One plain HTTP server is started from the stubs folder before
 * all tests, and the URL it prints is passed to every run as endpoint.url. Each run writes
 * importer.properties into the test's own temporary folder and runs in that folder, so base, set
 * from ${user.dir}, points at the input folders the test created. Tests that need HTTPS or a proxy
 * start those processes themselves and destroy them in a finally block. Server-side effects are
 * checked by reading the server's or the proxy's log.
 */
package jp.co.elviro.napa2.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * インポータツールのテスト。<br>
 * 利用者と同じく main を別の JVM で起動し、終了コードとログを確かめる。
 * API は stubs/ の管理 API スタンドインが応答する。
 */
class ImporterTest {

    /**
     * Java and keytool are taken from the JDK running the tests, not from the PATH.
     */
    private static final Path BIN = Path.of(System.getProperty("java.home"), "bin");
    private static final String JAVA = BIN.resolve("java").toString();
    /**
     * Resolved against the test JVM's working directory, so the tests must run from the folder
     * that holds stubs.
     */
    private static final Path STUBS = Path.of("stubs").toAbsolutePath();
    /** 各実行の設定の先頭（フォルダーは ${base} の下） */
    private static final String LOGIN = "importer.userName=importer\nimporter.password=secret\n"
            + "importer.accountId=ACC-001\nbase=${user.dir}\n";

    /**
     * Set once in startStub and shared by all tests, so data uploaded by one test stays in this
     * server for the later ones.
     */
    private static Path stubLog;
    private static Process stub;
    private static String endpoint;

    /**
     * A new empty folder for each test method; it is both the working directory and the input root
     * of every run in that test.
     */
    @TempDir
    Path dir;

    /**
     * Exit code and the merged stdout and stderr of one run.
     */
    record Run(int code, String log) { }

    @BeforeAll
    static void startStub(@TempDir Path logs) throws Exception {
        stubLog = logs.resolve("stub.log");
        // Port 0 lets the server bind any free port, so its URL is known only from the line it
        // prints.
        stub = start(STUBS, stubLog, JAVA, "AdminApiStub.java", "0", "admin-api.txt");
        endpoint = listening(stubLog);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    private static Process start(Path workDir, Path log, String... command) throws IOException {
        // Output goes to a file that callers poll later; the process is returned without waiting
        // for it.
        return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
    }

    /** スタンドインの起動を待ち、その URL を返す。 */
    private static String listening(Path log) throws Exception {
        // The first check is immediate, then it retries every 100 ms for up to 300 passes, about
        // 30 seconds, rereading the whole log each time because the file keeps growing.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            Matcher m = Pattern.compile("listening on (\\S+)").matcher(read(log));
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("The stand-in did not start: " + read(log));
    }

    /** プロキシーが接続を受け付けるまで待つ。 */
    private static void awaitPort(int port) throws Exception {
        // The loop has no bound of its own: a refused connection is retried every 100 ms until the
        // failure at i = 101, the 102nd attempt, which is rethrown.
        for (int i = 0; ; i++, Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
            }
        }
    }

    private static int freePort() throws IOException {
        // The port is free only when the socket closes; the proxy started afterwards binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String read(Path file) throws IOException {
        // A log that the child process has not created yet reads as empty, so polling can start at
        // once.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /**
     * rows("X", 500) gives the header and 500 lines, from X0,row number 0 to X499,row number 499,
     * so the ids are X0 to X499.
     */
    private static String rows(String prefix, int count) {
        StringBuilder sb = new StringBuilder("id,name\n");
        for (int i = 0; i < count; i++) {
            sb.append(prefix).append(i).append(",row number ").append(i).append('\n');
        }
        return sb.toString();
    }

    private static String proxy(String type, int port) {
        return "importer.proxy.host=localhost\nimporter.proxy.port=" + port + "\nimporter.proxy.type=" + type
                + "\nimporter.proxy.userName=puser\nimporter.proxy.password=ppass\n";
    }

    /** 鍵ストアを作り、HTTPS のスタンドインを起動する。 */
    private Process startHttps() throws Exception {
        // Creates a self-signed RSA key for localhost in stub.p12. The same file is the server's
        // keystore and the importer's trust store, so keytool must exit with 0 before the server
        // starts.
        assertEquals(0, start(dir, dir.resolve("keytool.log"), BIN.resolve("keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-keystore", "stub.p12", "-storepass", "changeit").waitFor());
        // The two extra arguments switch the server to HTTPS. It logs to its own file so that
        // listening can find its URL.
        return start(STUBS, dir.resolve("https.log"), JAVA, "AdminApiStub.java", "0", "admin-api.txt",
                dir.resolve("stub.p12").toString(), "changeit");
    }

    /** HTTPS のスタンドインを指し、その鍵ストアを信頼する起動オプション。 */
    private String[] trusting(String url) {
        return new String[] { "-Dendpoint.url=" + url, "-Djavax.net.ssl.trustStore=" + dir.resolve("stub.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit" };
    }

    private Path file(String folder, String name, String content) throws IOException {
        Files.createDirectories(dir.resolve(folder));
        return Files.writeString(dir.resolve(folder).resolve(name), content);
    }

    /** 設定ファイルを書いて Importer を起動し、終了を待つ。 */
    private Run run(String settings, String... options) throws Exception {
        // The file is rewritten on every run, so settings from an earlier run in the same test
        // never carry over.
        Files.writeString(dir.resolve("importer.properties"), LOGIN + settings);
        // The test JVM's class path makes Importer and its libraries available to the child JVM.
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"),
                "-Dendpoint.url=" + endpoint));
        // Extra options come after the default endpoint.url, so a second -Dendpoint.url from
        // trusting replaces it in the child JVM.
        command.addAll(List.of(options));
        command.add("jp.co.elviro.napa2.tool.Importer");
        Process process = start(dir, dir.resolve("importer.log"), command.toArray(String[]::new));
        // If the run does not end within three minutes the test fails here, before exitValue is
        // called.
        assertTrue(process.waitFor(3, TimeUnit.MINUTES));
        return new Run(process.exitValue(), read(dir.resolve("importer.log")));
    }

    private static void assertRun(Run run, int code, String... logged) {
        // The run's log is the failure message, so a wrong exit code shows the importer's output.
        assertEquals(code, run.code(), run.log());
        for (String text : logged) {
            assertTrue(run.log().contains(text), text + " not in:\n" + run.log());
        }
    }

    @Test
    void startsAndChecksTheEndpoint() throws Exception {
        Run run = run("");
        assertRun(run, 0, "Begin Importer", "End Importer");
        // Nothing is configured to import, so the run must not log in at all.
        assertFalse(run.log().contains("Logging into"), run.log());
        // An endpoint that is neither http nor https must end the run with code 1.
        assertRun(run("", "-Dendpoint.url=ftp://nowhere"), 1, "Invalid endpoint.url");
    }

    @Test
    void itemMasterRenewsFromTheOldestFileAndGzipsOver8KiB() throws Exception {
        Path old = file("item", "old.csv", "id,name\nA,apple\nB,\"banana, ripe\"\nX0,row number 0\n");
        // Dating old.csv one minute back makes it the oldest file, so it is uploaded first.
        assertTrue(old.toFile().setLastModified(System.currentTimeMillis() - 60000L));
        Path next = file("item", "new.csv", rows("X", 500) + "A,apricot\n");
        // old.csv adds A, B and X0, so 3 added. new.csv renews the set with X0 to X499 and A: X1
        // to X499 are new (499), A changes from apple to apricot (1 updated), X0 is identical, and
        // B is absent (1 removed).
        assertRun(run("importer.item.path=${base}/item\nimporter.item.mode=sync\n"), 0,
                "Upload old.csv done: 3 rows read: 3 added, 0 updated, 0 removed",
                "Upload new.csv done: 501 rows read: 499 added, 1 updated, 1 removed");
        String log = read(stubLog);
        // new.csv is about 9,800 bytes, over 8 KiB, so the server must record it as a gzip upload
        // in renew mode.
        assertTrue(log.contains("s100/item (gzip) renew: 501 rows read"), log);
        // Files that were uploaded successfully are deleted.
        assertFalse(Files.exists(old) || Files.exists(next));
    }

    @Test
    void userAttributeMapping() throws Exception {
        Path file = file("attribute", "a.csv", "user,segment\nu1,gold\nu2,silver\n");
        assertRun(run("importer.attribute.path=${base}/attribute\n"), 0,
                "Upload a.csv done: 2 rows read: 2 added, 0 updated, 0 removed");
        assertFalse(Files.exists(file));
    }

    @ParameterizedTest
    @CsvSource({ "importer.content.path, s100/content", "importer.contentV2.path, s100/contentV2" })
    void webContentIsPreviewedAndCommittedUncompressed(String key, String set) throws Exception {
        // Both content keys go through upload, preview and commit; the server publishes the set
        // only after the commit.
        Path file = file("content", "c.csv", rows("C", 500));
        assertRun(run(key + "=${base}/content\n"), 0, "Upload c.csv done: 500 rows read: 500 added",
                "Apply c.csv done", "Commit done");
        String log = read(stubLog);
        // The server logs no (gzip) tag here, which checks that these 500 rows, about 9,700 bytes,
        // were sent uncompressed.
        assertTrue(log.contains(set + " merge: 500 rows read") && log.contains("published [" + set + "]"), log);
        assertFalse(Files.exists(file));
    }

    @Test
    void userItemListIntoTheNamedList() throws Exception {
        Path file = file("recommend", "r.csv", "user,item\nu1,A\nu2,B\n");
        // The run must turn the list name vip into the list id g20 that the server holds for it.
        assertRun(run("importer.recommend.path=${base}/recommend\nimporter.recommend.name=vip\n"), 0,
                "Upload r.csv done: 2 rows read: 2 added");
        String log = read(stubLog);
        assertTrue(log.contains("s100/useritemlist/g20 merge: 2 rows read"), log);
        assertFalse(Files.exists(file));
    }

    @ParameterizedTest
    @CsvSource({ "related items, s100/recommend/r10 merge", "'', s100/recommend merge" })
    void itemRecommendIntoTheNamedListOrNone(String name, String set) throws Exception {
        Path file = file("associate", "x.csv", "item,related\nA,B\nB,C\n");
        // An empty name must upload into the site's recommend set with no list id.
        assertRun(run("importer.associate.path=${base}/associate\nimporter.associate.name=" + name + "\n"), 0,
                "Upload x.csv done: 2 rows read: 2 added");
        String log = read(stubLog);
        assertTrue(log.contains(set + ": 2 rows read"), log);
        assertFalse(Files.exists(file));
    }

    @Test
    void errorsStopTheRunWithTheirCode() throws Exception {
        // Every run here fails before any upload, except the last one, so i.csv is never consumed.
        Path item = file("item", "i.csv", "id,name\nA,apple\n");
        // Each run below needs its own exit code: 2 for a missing folder, 3 for an unknown mode, 4
        // for a missing or unusable list name, and 5 for login, account or upload errors.
        assertRun(run("importer.item.path=${base}/none\n"), 2, "Import directory does not exist");
        assertRun(run("importer.item.path=${base}/item\nimporter.item.mode=replace\n"), 3, "Invalid import mode");
        file("recommend", "r.csv", "user,item\nu1,A\n");
        assertRun(run("importer.recommend.path=${base}/recommend\n"), 4, "Empty list name value");
        assertRun(run("importer.recommend.path=${base}/recommend\nimporter.recommend.name=retired\n"), 4,
                "Invalid list name: retired");
        assertRun(run("importer.item.path=${base}/item\nimporter.password=wrong\n"), 5, "Login failed");
        assertRun(run("importer.item.path=${base}/item\nimporter.accountId=ACC-404\n"), 5, "Invalid accountId: ACC-404");
        Path bad = file("attribute", "bad.csv", "user,segment\nu1,gold\nu2\n");
        assertRun(run("importer.attribute.path=${base}/attribute\n"), 5, "Upload bad.csv failed",
                "line 3: 1 columns, the header has 2");
        // Files from failed runs must stay in place.
        assertTrue(Files.exists(item) && Files.exists(bad));
    }

    @Test
    void httpProxyWithCredentialsTunnelsToHttps() throws Exception {
        int port = freePort();
        // The proxy listens only on loopback, on the reserved port, and requires the same user
        // name and password that proxy() puts into the settings.
        Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + port + "\nListen 127.0.0.1\nLogLevel Connect\nBasicAuth puser ppass\n");
        Process https = startHttps();
        Process proxy = start(dir, dir.resolve("proxy.log"), "tinyproxy", "-d", "-c", "tinyproxy.conf");
        try {
            // The HTTPS server's URL is read only after both processes have been started, so their
            // startup times overlap.
            String url = listening(dir.resolve("https.log"));
            awaitPort(port);
            Path file = file("item", "i.csv", "id,name\nA,apple\n");
            assertRun(run(proxy("HTTP", port) + "importer.item.path=${base}/item\n", trusting(url)), 0,
                    "Using HTTP proxy", "Upload i.csv done: 1 rows read: 1 added");
            String log = read(dir.resolve("proxy.log"));
            // The proxy log must show a CONNECT to the HTTPS server's host and port, which proves
            // the request was tunnelled.
            assertTrue(log.contains("CONNECT " + URI.create(url).getAuthority()) && log.contains("Established connection"), log);
            assertFalse(Files.exists(file));
        } finally {
            proxy.destroy();
            https.destroy();
        }
    }

    @Test
    void socksProxyWithCredentialsToHttpAndHttps() throws Exception {
        int port = freePort();
        Process https = startHttps();
        Process proxy = start(dir, dir.resolve("proxy.log"), "microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port),
                "-u", "puser", "-P", "ppass");
        try {
            awaitPort(port);
            // ACC-002 selects a different account for the SOCKS runs.
            String settings = proxy("SOCKS", port) + "importer.accountId=ACC-002\nimporter.attribute.path=${base}/attribute\n";
            Path file = file("attribute", "a.csv", "user,segment\nu1,gold\n");
            // The first run goes to the shared plain HTTP server through the SOCKS proxy.
            assertRun(run(settings), 0, "Using SOCKS proxy", "Upload a.csv done: 1 rows read: 1 added");
            String url = listening(dir.resolve("https.log"));
            file("attribute", "b.csv", "user,segment\nu2,gold\n");
            // The second run goes to the HTTPS server, using b.csv because a.csv was already
            // consumed.
            assertRun(run(settings, trusting(url)), 0, "Using SOCKS proxy", "Upload b.csv done: 1 rows read: 1 added");
            String log = read(dir.resolve("proxy.log"));
            // The proxy must have connected to both ports, the HTTP one and the HTTPS one.
            assertTrue(log.contains("connected to 127.0.0.1:" + URI.create(endpoint).getPort())
                    && log.contains("connected to 127.0.0.1:" + URI.create(url).getPort()), log);
            assertFalse(Files.exists(file));
        } finally {
            proxy.destroy();
            https.destroy();
        }
    }
}
