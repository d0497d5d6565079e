/*
 * Uploads local data files to a remote management API and exits with a status code describing the
 * outcome. main derives endpoint URLs from the endpoint.url system property, then gets the
 * importer bean from the Spring context; that bean holds the settings and login values set through
 * its setters. run drives a fixed sequence of import steps, and all of them share one Context. For
 * each step, list picks the files from a configured directory, and Context.upload posts them one
 * at a time and deletes each file after it succeeds. Context logs in lazily on first use, resolves
 * the site ID that is added to every later URI, and logs out when closed.
 */
package jp.co.elviro.napa2.tool;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Rtoaster データインポート アップロードツール 2.1.0
 */
public class Importer {

    private static final Logger logger = LoggerFactory.getLogger(Importer.class);

    /** 正常終了 */
    private static final int NO_ERROR   = 0;
    /** 初期化エラー */
    private static final int ERR_INIT   = 1;
    /** 設定エラー */
    private static final int ERR_PATH   = 2;
    /**
     * Returned when a configured import mode is not one of the values accepted by mode.
     */
    private static final int ERR_MODE   = 3;
    /**
     * Returned when a required list name is blank or has no matching entry on the server.
     */
    private static final int ERR_RCMD   = 4;
    /** 処理エラー */
    private static final int ERR_SEND   = 5;
    /** システムエラー */
    private static final int ERR_INTR   = 9;

    /** バージョン番号 */
    private static final String VERSION = "2.1.0";

    /** 文字セット */
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /** パラメータ文字列のプレースホルダ */
    private static final Pattern PH = Pattern.compile("\\$\\{([\\w.-]+)\\}");

    // 設定キー
    // プロキシー
    private static final String PX_HOST = "importer.proxy.host";
    /**
     * A missing or non-numeric port falls back to 8080 for HTTP proxies and 1080 for SOCKS
     * proxies; a missing type means HTTP.
     */
    private static final String PX_PORT = "importer.proxy.port";
    private static final String PX_TYPE = "importer.proxy.type";
    private static final String PX_USER = "importer.proxy.userName";
    private static final String PX_PASS = "importer.proxy.password";
    // アップロードファイルパス
    private static final String TF_ATTR = "importer.attribute.path";
    /**
     * A blank or missing path means that import step is skipped with success.
     */
    private static final String TF_RCMD = "importer.recommend.path";
    private static final String TF_ASSO = "importer.associate.path";
    private static final String TF_ITEM = "importer.item.path";
    private static final String TF_CONT = "importer.content.path";
    private static final String TF_CONT_V2 = "importer.contentV2.path";
    // ファイルタイプまたはインポートモード
    private static final String TM_ITEM = "importer.item.mode";
    /**
     * Accepted values are merge, update, renew or sync, in any case; a blank value means merge.
     */
    private static final String TM_CONT = "importer.content.mode";
    // ファイル名指定
    private static final String TN_ASSO = "importer.associate.name";
    /**
     * The recommend list name must be set whenever recommend files exist; the associate name is
     * optional.
     */
    private static final String TN_RCMD = "importer.recommend.name";

    /** API のベース URL */
    private static String URL;
    private static final String API;
    /** エンドポイントのホスト名 */
    private static String HOST;

    // API
    private static final String LOGIN;
    private static final String LOGOUT;
    private static final String SITE;
    private static final String ITEM_DATA;
    private static final String ITEM_LIST;
    private static final String ITEM_RCMD;
    private static final String USER_ATTR;
    private static final String USER_LIST;
    private static final String USER_RCMD;
    private static final String CONT_UPLD;
    private static final String CONT_UPLD_V2;
    private static final String CONT_PREV;
    private static final String COMMIT;

    static {
        String url = System.getProperty("endpoint.url");
        int n = StringUtils.length(url);
        if (n == 0) {
            HOST = "admin.service.example";
            URL = "https://" + HOST + '/';
        } else {
            // find, not matches, is used, so only a scheme and host prefix must be present; the
            // optional user-info and port parts are skipped when capturing the host.
            Matcher m = Pattern.compile("https?://(?:[^/]*?@)?([^:/]+)(?::\\d+)?").matcher(url);
            if (m.find()) {
                HOST = m.group(1);
                // A trailing slash is ensured so that appending "api/manager/1" below forms a
                // valid path.
                URL = url + (url.charAt(n - 1) == '/' ? "" : "/");
            } else {
                HOST = null;
                URL = url;
            }
        }
        // Every endpoint is derived once from URL, so the endpoint cannot change after the class
        // is loaded.
        API         = URL     + "api/manager/1";
        LOGIN       = API     + "/login";
        LOGOUT      = API     + "/logout";
        SITE        = API     + "/site";
        ITEM_DATA   = SITE    + "/item/master/bulk";
        ITEM_LIST   = SITE    + "/item/recommend/names";
        ITEM_RCMD   = SITE    + "/item/recommend/bulk";
        USER_ATTR   = API     + "/user/attribute/mapping/bulk";
        USER_LIST   = API     + "/content/useritemlist/names";
        USER_RCMD   = API     + "/content/useritemlist/bulk";
        CONT_UPLD   = API     + "/content/web/bulk";
        CONT_UPLD_V2   = API     + "/content/web/v2/bulk";
        CONT_PREV   = API     + "/content/web/preview";
        COMMIT      = API     + "/changes/self";
    }

    /** USER_AGENT */
    private static final String USER_AGENT = "Rtoaster Importer/" + VERSION + " ("
            + System.getProperty("os.name") + "; " + System.getProperty("os.version") + "; "
            + System.getProperty("java.version") + ")";

    /** 空のファイルリスト */
    private static final File[] EMPTY = new File[0];

    // リトライハンドラ
    private static final HttpRequestRetryHandler RETRY_HANDLER = new DefaultHttpRequestRetryHandler(5,
            true, Arrays.asList(ConnectException.class, UnknownHostException.class, SSLException.class)) { };

    /**
     * インポータツールのエントリーポイント
     * @param args 引数は空想定
     */
    public static void main(String[] args) {
        logger.info("Begin Importer [Version: {}]", VERSION);
        // The try-with-resources closes the Spring context on a normal return. The bean's
        // properties, credentials and account ID must already be set when run is called.
        try (ConfigurableApplicationContext context = new ClassPathXmlApplicationContext("importer.xml")) {
            int code;
            // HOST is null only when endpoint.url was set but did not match the scheme pattern.
            if (HOST == null) {
                logger.error("Invalid endpoint.url parameger: {}", URL);
                code = ERR_INIT;
            } else {
                code = context.getBean("importer", Importer.class).run();
            }
            if (code != NO_ERROR) {
                logger.error("Abort Importer");
                // A non-zero step result becomes the process exit status, for example 2 when a
                // configured directory is missing.
                System.exit(code);
            }
        } catch (Throwable t) {
            // Any throwable, including a failure to build the Spring context, ends the process
            // with status 9.
            logger.error("Abort Importer", t);
            System.exit(ERR_INTR);
        }
        logger.info("End Importer");
    }

    /**
     * 設定パラメータとログイン情報
     */
    private Properties properties;
    /**
     * The user name and password are sent only in the login JSON body; accountId selects the site
     * whose ID is added to later URIs.
     */
    private String userName;
    private String password;
    private String accountId;

    /**
     * ファイルを削除する。
     * @param file ファイル
     */
    private static void remove(File file) {
        // Up to three delete attempts are made, with finalization and garbage collection between
        // them so that unreachable streams still holding the file can be released. If all three
        // fail, the file is only scheduled for deletion at JVM exit and no error is raised.
        if (file != null && file.exists() && !file.delete()) {
            System.runFinalization();
            System.gc();
            if (file.exists() && !file.delete()) {
                System.runFinalization();
                System.gc();
                if (file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
    }

    /**
     * パラメータ値からプレースホルダを解決する（再帰呼び出し）。
     * @param value 値
     * @return 解決された値
     */
    private String resolve(String value) {
        // Null or blank values are returned unchanged, so an absent key stays null.
        if (StringUtils.isBlank(value)) {
            return value;
        }
        Matcher matcher = PH.matcher(value);
        if (matcher.find()) {
            StringBuffer sb = new StringBuffer();
            do {
                String key = matcher.group(1);
                String found = properties.getProperty(key);
                // Each placeholder is looked up in the bean properties, then system properties,
                // then environment variables, and becomes empty if none has it. Example: with
                // dir=/data, "${dir}/item" becomes "/data/item".
                if (found == null && (found = System.getProperty(key)) == null && (found = System.getenv(key)) == null) {
                    found = "";
                }
                // quoteReplacement is needed because a looked-up value containing '$' or '\' would
                // otherwise be read as a group reference or escape by appendReplacement.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(found));
            } while (matcher.find());
            matcher.appendTail(sb);
            // The result is resolved again so that placeholders brought in by substituted values
            // are also expanded.
            return resolve(sb.toString());
        }
        return value;
    }

    /**
     * パラメータ値からプレースホルダを解決する。
     * @param key キー
     * @return 解決された値
     */
    private String property(String key) {
        // Returns null when the key is absent and an empty string when the key is present but
        // empty.
        return resolve(properties.getProperty(key));
    }

    /**
     * パラメータ値（デフォルト付き）からプレースホルダを解決する。
     * @param key キー
     * @param value デフォルト値
     * @return 解決された値
     */
    private String property(String key, String value) {
        // The default applies only when the key is absent; a present but empty value, or one whose
        // placeholders resolve to nothing, is returned as is.
        String v = property(key);
        if (v == null) {
            return value;
        }
        return v;
    }

    /**
     * インポートファイルリストを取得する。
     * @param key キー
     * @return インポートファイルリスト
     */
    private File[] list(String key) {
        // There are three outcomes. The shared EMPTY instance means there is nothing to do, and
        // callers test for it by identity. null means a path is configured but is not a directory.
        // Otherwise the returned array holds at least one file.
        String tf = property(key);
        if (StringUtils.isBlank(tf)) {
            return EMPTY;
        }
        logger.info("Checking import directory: {}", tf);
        File path = new File(tf);
        if (!path.exists() || !path.isDirectory()) {
            logger.error("Import directory does not exist");
            return null;
        }
        // Only readable, non-hidden regular files with a length greater than zero are taken.
        File[] files = path.listFiles((File pathname) -> pathname.isFile() && !pathname.isHidden() && pathname.canRead() && pathname.length() > 0L);
        int n;
        if (files == null || (n = files.length) == 0) {
            logger.info("No files found for import");
            return EMPTY;
        }
        if (n > 1) {
            // Files are sorted oldest first by modification time, so they are uploaded in the
            // order they were written.
            Arrays.sort(files, (File x, File y) -> Long.compare(x.lastModified(), y.lastModified()));
        }
        logger.info("Found {} files", n);
        return files;
    }

    /**
     * インポートモードを取得する。
     * @param key キー
     * @return インポートモード
     */
    private String mode(String key) {
        String m = property(key);
        // Example: "SYNC" fails this test and matches the renew branch below, giving "type=renew";
        // an empty value gives "type=merge".
        if (StringUtils.isBlank(m) || StringUtils.equalsIgnoreCase("merge", m)
                || StringUtils.equalsIgnoreCase("update", m)) {
            logger.info("Import mode: merge");
            return "type=merge";
        }
        if (StringUtils.equalsIgnoreCase("renew", m) || StringUtils.equalsIgnoreCase("sync", m)) {
            logger.info("Import mode: renew");
            return "type=renew";
        }
        logger.error("Invalid import mode: {}", key);
        return null;
    }

    /**
     * 参照データ更新処理を実行する。
     * @param context アップロード処理コンテキスト
     * @return 結果
     */
    private int runAttr(Context context) {
        File[] files = list(TF_ATTR);
        // A missing directory gives ERR_PATH. EMPTY gives success without contacting the server.
        // Otherwise the files are posted with no extra query parameter.
        return files == null ? ERR_PATH : files == EMPTY || context.upload(USER_ATTR, files) ? NO_ERROR : ERR_SEND;
    }

    /**
     * ユーザー推奨商品リスト更新処理を実行する。
     * @param context アップロード処理コンテキスト
     * @return 結果
     */
    private int runRcmd(Context context) {
        File[] files = list(TF_RCMD);
        if (files == null) {
            return ERR_PATH;
        }
        if (files == EMPTY) {
            return NO_ERROR;
        }
        // The list lookup only considers entries returned with filter=availableOnly. A blank
        // configured name or no match fails the step before any file is sent.
        String id = context.find(USER_LIST, "filter=availableOnly", "list name", property(TN_RCMD));
        if (id == null) {
            return ERR_RCMD;
        }
        return context.upload(USER_RCMD, "gid=" + id, files) ? NO_ERROR : ERR_SEND;
    }

    /**
     * 関連商品リスト更新処理を実行する。
     * @param context アップロード処理コンテキスト
     * @return 結果
     */
    private int runAsso(Context context) {
        File[] files = list(TF_ASSO);
        if (files == null) {
            return ERR_PATH;
        }
        if (files == EMPTY) {
            return NO_ERROR;
        }
        String name = property(TN_ASSO);
        String parm;
        // Without a configured name, files are posted without an id parameter; a name that is set
        // but not found fails with ERR_RCMD.
        if (StringUtils.isBlank(name)) {
            parm = null;
        } else {
            String id = context.find(ITEM_LIST, null, "list name", name);
            if (id == null) {
                return ERR_RCMD;
            }
            parm = "id=" + id;
        }
        return context.upload(ITEM_RCMD, parm, files) ? NO_ERROR : ERR_SEND;
    }

    /**
     * 商品マスタ更新処理を実行する。
     * @param context アップロード処理コンテキスト
     * @return 結果
     */
    private int runItem(Context context) {
        File[] files = list(TF_ITEM);
        if (files == null) {
            return ERR_PATH;
        }
        if (files == EMPTY) {
            return NO_ERROR;
        }
        // The mode is validated only once files exist, so an invalid mode does not fail a run that
        // has nothing to upload.
        String mode = mode(TM_ITEM);
        if (mode == null) {
            return ERR_MODE;
        }
        return context.upload(ITEM_DATA, mode, files) ? NO_ERROR : ERR_SEND;
    }

    /**
     * コンテンツデータアップロード処理を実行する。
     * @param context アップロード処理コンテキスト
     * @return 結果
     */
    private int runCont(Context context, String pathKey, String uploadUri) {
        // Used for both content upload endpoints; both read the same content mode setting.
        File[] files = list(pathKey);
        if (files == null) {
            return ERR_PATH;
        }
        if (files == EMPTY) {
            return NO_ERROR;
        }
        String mode = mode(TM_CONT);
        if (mode == null) {
            return ERR_MODE;
        }
        // Each file's upload may be followed by an apply request to the preview endpoint. The
        // short-circuit means commit runs only after every file has uploaded.
        return context.upload(uploadUri, mode, files, CONT_PREV) && context.commit() ? NO_ERROR : ERR_SEND;
    }

    /**
     * インポータツールを実行する。
     * @return 処理結果
     */
    private int run() {
        // The single Context means login happens at most once, and only when a step first needs
        // the server; logout happens when the try block closes it.
        try (Context ctx = new Context()) {
            int code;
            // The steps run in a fixed order, and the first non-zero code stops the rest; the
            // empty body exists only because the chain's assignments do the work.
            if ((code = runItem(ctx)) == NO_ERROR
                    && (code = runAttr(ctx)) == NO_ERROR
                    && (code = runCont(ctx,TF_CONT, CONT_UPLD)) == NO_ERROR
                    && (code = runCont(ctx,TF_CONT_V2, CONT_UPLD_V2)) == NO_ERROR
                    && (code = runRcmd(ctx)) == NO_ERROR
                    && (code = runAsso(ctx)) == NO_ERROR) {
                // no op
            }
            return code;
        } catch (Exception e) {
            logger.error("An unexpected error occurred", e);
            // This also covers exceptions thrown by Context.close during logout, which replace any
            // code already computed.
            return ERR_INTR;
        }
    }

    /**
     * パラメータを設定する。
     * @param properties パラメータ
     */
    public void setProperties(Properties properties) {
        // Must be set before run, since every property lookup reads this object directly.
        this.properties = properties;
    }

    /**
     * ユーザー名を設定する。
     * @param userName ユーザー名
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * パスワードを設定する。
     * @param password パスワード
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * アカウント ID を設定する。
     * @param accountId アカウント ID
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * <code>ByteArrayOutputStream</code> を
     * <code>InputStream</code> として取り出すための補助クラス。<br>
     * <br>
     * NOTE: ログイン情報はメモリ上にのみ展開され、ファイルシステムには書き出されない。
     */
    private static class ByteArrayStream extends ByteArrayOutputStream {
        /**
         * The size is only an initial capacity; the buffer grows as the login JSON is written.
         */
        public ByteArrayStream(int size) {
            super(size);
        }

        /**
         * 保持する byte データを取り出す。
         * 手抜き実装で、生の <code>byte[]</code> 配列をそのままバイトストリームとして
         * 解釈することに注意。
         * @return byte データストリーム
         */
        public InputStream toInputStream() {
            // The returned stream reads the internal buffer without copying and sees the first
            // count bytes, so nothing should be written afterwards.
            return new ByteArrayInputStream(buf, 0, count);
        }
    }

    /**
     * SOCKS プロキシードライバ。
     */
    private static class SocksConnectionSocketFactory implements ConnectionSocketFactory {

        /**
         * Sockets created through this proxy let the JDK socket implementation perform the SOCKS
         * handshake to the proxy host and port.
         */
        private final Proxy socks;

        public SocksConnectionSocketFactory(final String host, final int port) {
          super();
          socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
        }

        @Override
        public Socket createSocket(final HttpContext context) throws IOException {
            return new Socket(socks);
        }

        @Override
        public Socket connectSocket(
                final int connectTimeout,
                final Socket socket,
                final HttpHost host,
                final InetSocketAddress remoteAddress,
                final InetSocketAddress localAddress,
                final HttpContext context) throws IOException {
            final Socket conn;
            // A socket already created by the connection manager is reused; otherwise a new SOCKS
            // socket is made.
            if (socket != null) {
                conn = socket;
            } else {
                conn = createSocket(context);
            }
            if (localAddress != null) {
                conn.bind(localAddress);
            }
            try {
                conn.connect(remoteAddress, connectTimeout);
            } catch (final SocketTimeoutException ex) {
                // A socket timeout while connecting is rethrown as HttpClient's connect-timeout
                // exception, which carries the target host and address.
                throw new ConnectTimeoutException(ex, host, remoteAddress.getAddress());
            }
            return conn;
        }

    }

    /**
     * One lookup entry. When account is present, the entry is matched by account and the name is
     * only logged.
     */
    private static class Item {
        public String id;
        public String name;
        public String account;
    }

    /**
     * Response body of a lookup request; only items is mapped, and other JSON fields are ignored
     * by the mapper.
     */
    private static class Data {
        public Item[] items;
    }

    /**
     * Response body of an upload POST. error makes the upload fail, and changed decides whether
     * the apply request is sent.
     */
    private static class Result {
        public String[] infos;
        public String[] errors;
        public boolean changed;
        public boolean error;
    }

    /** 数値の簡易表示フォーマッタ */
    private static final NumberFormat FORMAT = NumberFormat.getInstance();

    static {
        // Values keep at most two fraction digits, always rounded upward: 1.231 prints as 1.24.
        // Grouping follows the default locale.
        FORMAT.setMaximumFractionDigits(2);
        FORMAT.setRoundingMode(RoundingMode.CEILING);
    }

    /**
     * バイト数の簡易表示フォーマッタ。
     * @param size オクテット数
     * @return フォーマット文字列
     */
    private static String formatSize(long size) {
        // Each unit is used up to 1000 of that unit, then the next larger unit applies. Example:
        // 5,000,000 bytes is 5,000,000 / 1,048,576 = 4.768..., shown as "4.77 MiB"; 999 shows as
        // "999 bytes".
        if (size < 1000L) {
            return FORMAT.format(size) + " bytes";
        }
        if (size < 1024000L) {
            return FORMAT.format(size / 1024.0) + " KiB";
        }
        if (size < 1048576000L) {
            return FORMAT.format(size / (1024.0 * 1024.0)) + " MiB";
        }
        if (size < 1073741824000L) {
            return FORMAT.format(size / (1024.0 * 1024.0 * 1024.0)) + " GiB";
        }
        if (size < 1099511627776000L) {
            return FORMAT.format(size / (1024.0 * 1024.0 * 1024.0 * 1024.0)) + " TiB";
        }
        if (size < 1125899906842624000L) {
            return FORMAT.format(size / (1024.0 * 1024.0 * 1024.0 * 1024.0 * 1024.0)) + " PiB";
        }
        return FORMAT.format(size / (1024.0 * 1024.0 * 1024.0 * 1024.0 * 1024.0 * 1024.0)) + " EiB";
    }

    /**
     * 時間の簡易表示フォーマッタ。
     * @param time ミリ秒
     * @return フォーマット文字列
     */
    private static String formatTime(long time) {
        // Example: 125,000 ms is at least 60,000 and below 3,600,000, so it is divided by 60,000
        // to 2.0833 and shown as "2.09 min".
        if (time < 1000L) {
            return FORMAT.format(time) + " ms";
        }
        if (time < 60000L) {
            return FORMAT.format(time / 1000.0) + " s";
        }
        if (time < 3600000L) {
            return FORMAT.format(time / 60000.0) + " min";
        }
        if (time < 86400000L) {
            return FORMAT.format(time / 3600000.0) + " h";
        }
        return FORMAT.format(time / 86400000.0) + " d";
    }

    /**
     * 進捗メッセージに対応した <code>HttpEntity</code> ラッパー。
     */
    private static class ProgressEntityWrapper extends HttpEntityWrapper {

        /**
         * 出力データのバイト数をカウントするアウトプットストリームです。
         */
        private static class ByteCountOutputStream extends FilterOutputStream {
            /**
             * total is the expected content length and time is the start instant, used for the
             * rate and the elapsed time.
             */
            private final long total;
            private final long time;

            private long bytes;
            private long check;

            private ByteCountOutputStream(OutputStream out, long total) {
                super(out);
                this.total = total;
                time = System.currentTimeMillis();
            }

            private void count(int len) {
                // Shifting by 24 counts whole 16 MiB blocks, so progress is logged each time a new
                // block is crossed and once at the end. Example: a 40 MiB body logs at 16 MiB, 32
                // MiB and 40 MiB. The rate is bytes per elapsed millisecond times 1000.
                long step = (bytes += len) >>> 24;
                if (step > check || bytes >= total) {
                    logger.info("Checkpoint: {}% transferred [{}/s]",
                            FORMAT.format(100.0 * bytes / total),
                            formatSize(Math.round(1000.0 * bytes / (System.currentTimeMillis() - time))));
                    check = step;
                }
            }

            @Override
            public void write(int b) throws IOException {
                // Counting happens after the underlying write returns, so only bytes that were
                // accepted are counted.
                out.write(b);
                count(1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Passing the whole block to the underlying stream avoids FilterOutputStream's
                // byte-by-byte default and counts the block once.
                out.write(b, off, len);
                count(len);
            }
        }

        private ProgressEntityWrapper(HttpEntity wrappedEntity) {
            super(wrappedEntity);
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // The size comes from the wrapped entity and is also the total used for the
            // percentage.
            long size = wrappedEntity.getContentLength();
            ByteCountOutputStream bcos = new ByteCountOutputStream(outstream, size);
            logger.info("Sending POST request: size={}", formatSize(size));
            // When this wrapper is placed inside a gzip entity, the bytes counted here are the
            // uncompressed multipart bytes.
            wrappedEntity.writeTo(bcos);
            logger.info("Send POST request done: size={}, elapsed={}", formatSize(bcos.bytes),
                    formatTime(System.currentTimeMillis() - bcos.time));
            // Logged after the whole body has been written; the client reads the response
            // afterwards.
            logger.info("Waiting for response from {}", HOST);
        }
    }

    /**
     * インポートの実行コンテキストです。<br>
     * InterruptedException の発生時、クローズ処理のみ行い続行しません。
     */
    private class Context implements AutoCloseable {

        /** JSON ファクトリー */
        private JsonFactory factory;
        /** JSON マッパー */
        private ObjectMapper mapper;
        /** URL コードエンコーダ */
        private URLCodec codec;
        /** HTTP クライアント */
        private CloseableHttpClient client;
        /** HTTP コンテキスト */
        private HttpContext context;
        /** 操作対象のサイト ID */
        private String siteId;

        /**
         * ポートの取得。
         * @param port デフォルト値
         * @return ポート番号
         */
        private int port(int port) {
            // isNumeric rejects null, blank and signed values. A digit string too large for an
            // int, such as "99999999999", fails parseInt and also falls back to the default.
            String s = property(PX_PORT);
            if (StringUtils.isNumeric(s)) {
                try {
                    return Integer.parseInt(s);
                } catch (NumberFormatException e) { }
            }
            return port;
        }

        /**
         * レスポンスがエラーかどうかを取得する。
         * @param response HTTP レスポンス
         * @return エラーの場合 true
         */
        private boolean error(HttpResponse response) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status outside 2xx, including redirects, counts as a failure.
            return statusCode < 200 || statusCode >= 300;
        }

        /**
         * メッセージを取得する。
         * @param response HTTP レスポンス
         * @return メッセージ
         * @throws IOException 入出力エラー
         */
        private String message(HttpResponse response) throws IOException {
            // Reads and consumes the whole body as UTF-8 text, for logging server error details.
            return EntityUtils.toString(response.getEntity(), CHARSET);
        }

        /**
         * 操作 URI を取得する。
         * @param uri api URI
         * @param parm パラメータ文字列
         * @return 操作 URI
         */
        private String uri(String uri, String parm) {
            // Before the site ID is known, as during login and the site lookup, the URI is used
            // unchanged and any parameter is dropped. Example: siteId "s1" with "type=merge" gives
            // uri + "?sid=s1&type=merge".
            return siteId == null ? uri : uri + "?sid=" + siteId + (StringUtils.isNotEmpty(parm) ? '&' + parm : "");
        }

        /**
         * 商品マスタ・コンテンツ項目等を検索する。<br>
         * 値が未定義の場合は、検索を行わず null を返す。<br>
         * @param uri api URI
         * @param parm パラメータ文字列
         * @param key エラー表示用キー
         * @param value 検索値
         * @return 商品マスタ・コンテンツ項目等のエンコードされた ID、見つからない場合は
         *         <code>null</code>
         */
        public String find(String uri, String parm, String key, String value) {
            // A blank value fails the lookup without sending a request.
            if (StringUtils.isBlank(value)) {
                logger.error("Empty {} value", key);
                return null;
            }
            // Inside open, client is already set when the site lookup runs, so this check does not
            // reopen.
            if (client == null && !open()) {
                return null;
            }
            logger.info("Checking {}: {}", key, value);
            HttpGet get = new HttpGet(uri(uri, parm));
            Data data;
            try (
                    CloseableHttpResponse response = execute(get);
            ) {
                if (error(response)) {
                    logger.error("Check {} failed: {}\n{}", key, value, message(response));
                    return null;
                }
                try (
                        InputStream stream = response.getEntity().getContent();
                ) {
                    data = mapper.readValue(stream, Data.class);
                }
            } catch (IOException e) {
                logger.error("Check {} failed: {}", key, value, e);
                return null;
            }
            for (Item item : data.items) {
                // An entry with an account is compared by account, otherwise by name; the first
                // entry that matches and encodes successfully wins.
                boolean byAccount = item.account != null;
                if (StringUtils.equals(value, byAccount ? item.account : item.name)) {
                    if (byAccount) logger.info("Account {} found", item.name);
                    try {
                        // The ID is URL-encoded here because callers put it straight into query
                        // strings as sid, gid or id.
                        return codec.encode(item.id);
                    } catch (EncoderException e) {
                        // When encoding fails, the loop carries on with later entries and then
                        // reports the value as invalid.
                        logger.error("Invalid {}: {}", key, value, e);
                    }
                }
            }
            logger.error("Invalid {}: {}", key, value);
            return null;
        }

        /**
         * ローカルファイルを HTTP 経由でサーバーにアップロードする。
         * @param uri API URI
         * @param files アップロードファイル群
         * @return 成否
         */
        public boolean upload(String uri, File[] files) {
            // Posts without a query parameter and without an apply request.
            return upload(uri, null, files, null);
        }

        /**
         * ローカルファイルを HTTP 経由でサーバーにアップロードする。
         * @param uri API URI
         * @param parm パラメータ文字列
         * @param files アップロードファイル群
         * @return 成否
         */
        public boolean upload(String uri, String parm, File[] files) {
            return upload(uri, parm, files, null);
        }

        /**
         * ローカルファイルを HTTP 経由でサーバーにアップロードする。
         * @param uri API URI
         * @param parm パラメータ文字列
         * @param files アップロードファイル群
         * @param applyUri 更新予約 API URI
         * @return 成否
         */
        public boolean upload(String uri, String parm, File[] files, String applyUri) {
            // The first upload triggers login and the site lookup if no earlier step has done so.
            if (client == null && !open()) {
                return false;
            }
            // Uploads with no apply URI may be gzip-compressed; uploads with one send an apply
            // request after changed results.
            boolean data = applyUri == null;
            HttpPost post = new HttpPost(uri(uri, parm));
            HttpPut put = data ? null : new HttpPut(uri(applyUri, null));
            for (File file: files) {
                logger.info("Checking {}", file.getName());
                long fsize = file.length();
                long mtime = file.lastModified();
                // ファイルの書き込みが終わるまで待機する
                for (;;) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        // An interrupt stops the whole upload, and the remaining files are left in
                        // place.
                        return false;
                    }
                    long size = file.length();
                    long modified = file.lastModified();
                    if (fsize == size && mtime == modified) {
                        logger.info("Upload {} start\n\tFile size: {}\n\tTimestamp: {}", file.getName(), formatSize(fsize), new Timestamp(mtime));
                        // A fresh multipart entity is built for each file, while the same POST
                        // object is reused across files.
                        HttpEntity entity = new ProgressEntityWrapper(MultipartEntityBuilder.create()
                                .setLaxMode().addBinaryBody("file", file).build());
                        // Only uploads without an apply step and larger than 8192 bytes are
                        // compressed.
                        post.setEntity(data && fsize > 8192 ? new GzipCompressingEntity(entity) : entity);
                        Boolean ok = execute(post, file, "Upload");
                        // A null result means the upload failed. TRUE means the server reported
                        // changes, so the apply request runs; when there is no apply request,
                        // execute returns TRUE for it. FALSE skips the apply step.
                        if (ok == null || ok == Boolean.TRUE && execute(put, file, "Apply") == null) {
                            return false;
                        }
                        // Deletion happens only after success, so a failed file stays for the next
                        // run and the files after it are not attempted.
                        remove(file);
                        break;
                    }
                    fsize = size;
                    mtime = modified;
                }
            }
            return true;
        }

        /**
         * 更新を適用する。
         * @return 成否
         */
        public boolean commit() {
            logger.info("Commit changes start");
            // Succeeds unless the PUT fails; a PUT's body is not parsed.
            return execute(new HttpPut(uri(COMMIT, "type=ACCEPT")), null, "Commit") != null;
        }

        /**
         * API を実行し、結果をログに出力する。
         * @param request HttpUriRequest
         * @param file 対象ファイル
         * @param op 操作名
         * @return API結果、並びにコントロールWEBのアップロード結果（更新対象があったかどうか）　-nullの場合はエラー
         */
        private Boolean execute(HttpUriRequest request, File file, String op) {
            if (request == null) {
                // A missing request counts as success, which lets upload pass a null apply
                // request.
                return Boolean.TRUE;
            }
            try (
                    CloseableHttpResponse response = execute(request);
            ) {
                if (error(response)) {
                    if (file == null) {
                        logger.error("{} failed: {}", op, message(response));
                    } else {
                        logger.error("{} {} failed: {}", op, file.getName(), message(response));
                    }
                    // Callers treat null as failure, while TRUE and FALSE both mean the request
                    // succeeded.
                    return null;
                }
                // A successful PUT only logs completion and falls through to return TRUE.
                if (request instanceof HttpPut) {
                    if (file == null) {
                        logger.info("{} done", op);
                    } else {
                        logger.info("{} {} done", op, file.getName());
                    }
                } else {
                    Result result;
                    try (
                        InputStream stream = response.getEntity().getContent();
                    ) {
                        // Jackson parse errors are IOExceptions, so a malformed body is reported
                        // by the catch below as a failure.
                        result = mapper.readValue(stream, Result.class);
                    }
                    if (result.error) {
                        String infos = StringUtils.join(result.infos, '\n');
                        String errors = StringUtils.join(result.errors, "\n\t");
                        if (file == null) {
                            logger.error("{} failed: {}\nCaused by:\n\t{}", op, infos, errors);
                        } else {
                            logger.error("{} {} failed: {}\nCaused by:\n\t{}", op, file.getName(), infos, errors);
                        }
                        return null;
                    }
                    if (file == null) {
                        logger.info("{} done: {}", op, StringUtils.join(result.infos, '\n'));
                    } else {
                        logger.info("{} {} done: {}", op, file.getName(), StringUtils.join(result.infos, '\n'));
                    }
                    // Returns the server's changed flag, which upload uses to decide whether to
                    // apply.
                    return result.changed;
                }
            } catch (IOException e) {
                if (file == null) {
                    logger.error("{} failed", op, e);
                } else {
                    logger.error("{} {} failed", op, file.getName(), e);
                }
                return null;
            }
            return Boolean.TRUE;
        }

        /**
         * Referer ヘッダーを自動設定して HTTP リクエストを実行する。
         * @param request HTTP リクエスト
         * @return HTTP レスポンス
         * @throws IOException 入出力エラー
         */
        private CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
            // Every request carries the base URL as Referer.
            request.setHeader("Referer", URL);
            // All calls share one client and context, so cookies set by login are kept and sent on
            // later requests.
            return client.execute(request, context);
        }

        /**
         * HTTP クライアントを開いてサーバーにログインする。
         * @return 成否
         */
        private synchronized boolean open() {
            // Synchronized and idempotent: once a client exists, later calls return true without
            // logging in again.
            if (client != null) {
                return true;
            }
            HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
            String host = property(PX_HOST);
            if (StringUtils.isNotEmpty(host)) {
                String type = property(PX_TYPE, "HTTP");
                String user = property(PX_USER);
                // The type falls back to HTTP only when the key is absent; an empty value reaches
                // the default branch.
                switch (StringUtils.upperCase(type)) {
                    case "HTTP":
                        {
                            int port;
                            builder.setProxy(new HttpHost(host, port = port(8080)));
                            if (StringUtils.isEmpty(user)) {
                                logger.info("Using HTTP proxy: host={}, port={}", host, port);
                            } else {
                                logger.info("Using HTTP proxy: host={}, port={}, user={}", host, port, user);
                                CredentialsProvider provider = new BasicCredentialsProvider();
                                // The credentials are scoped to the proxy host and port, so they
                                // are only offered to the proxy.
                                provider.setCredentials(new AuthScope(host, port),
                                        new UsernamePasswordCredentials(user, property(PX_PASS)));
                                builder.setDefaultCredentialsProvider(provider).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
                            }
                        }
                        break;
                    case "SOCKS":
                        {
                            int port;
                            final SocksConnectionSocketFactory socks = new SocksConnectionSocketFactory(host, port = port(1080));
                            // Both schemes connect through SOCKS. For https, the SSL factory's
                            // socket creation is redirected to the SOCKS socket, so TLS runs over
                            // the tunnel.
                            builder.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                                    .register("http", socks)
                                    .register("https", new SSLConnectionSocketFactory(SSLContexts.createSystemDefault()) {
                                        @Override
                                        public Socket createSocket(final HttpContext context) throws IOException {
                                            return socks.createSocket(context);
                                        }
                                    })
                                    .build()));
                            if (StringUtils.isEmpty(user)) {
                                logger.info("Using SOCKS proxy: host={}, port={}", host, port);
                            } else {
                                logger.info("Using SOCKS proxy: host={}, port={}, user={}", host, port, user);
                                String pass = property(PX_PASS);
                                final PasswordAuthentication authentication = new PasswordAuthentication(user,
                                        pass == null ? new char[] { } : pass.toCharArray());
                                // SOCKS credentials are supplied through the JVM-wide default
                                // Authenticator, which the JDK SOCKS socket queries; a missing
                                // password becomes an empty one.
                                Authenticator.setDefault(new Authenticator() {
                                    @Override
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return authentication;
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        // An unknown proxy type only logs a warning and the client connects
                        // without a proxy.
                        logger.warn("Invalid proxy type: {}", type);
                        break;
                }
            }
            // The retry handler retries a failed request up to 5 times, even one already sent, but
            // not on connection refusal, unknown host or SSL errors.
            client = builder.setRetryHandler(RETRY_HANDLER).setUserAgent(USER_AGENT).build();
            context = HttpClientContext.create();
            factory = new JsonFactory();

            logger.info("Logging into {}", HOST);
            // The login JSON is built in memory and posted with its exact byte length.
            ByteArrayStream stream = new ByteArrayStream(256);
            try (
                    JsonGenerator generator = factory.createGenerator(stream);
            ) {
                generator.writeStartObject();
                generator.writeObjectField("user", userName);
                generator.writeObjectField("password", password);
                generator.writeEndObject();
            } catch (IOException e) {
                logger.error("Login failed", e);
                return false;
            }
            HttpPost post = new HttpPost(LOGIN);
            post.setEntity(new InputStreamEntity(stream.toInputStream(), stream.size(), ContentType.APPLICATION_JSON));

            try (
                    CloseableHttpResponse response = execute(post);
            ) {
                if (error(response)) {
                    logger.error("Login failed: {}", message(response));
                    return false;
                }
                // Consuming the body releases the connection back to the client.
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                logger.error("Login failed", e);
                return false;
            }
            logger.info("User {} logged in", userName);

            // The mapper ignores unknown JSON fields, so only the fields declared on Item, Data
            // and Result are read.
            mapper = new ObjectMapper(factory);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            codec = new URLCodec();

            // Find SID
            siteId = find(SITE, null, "accountId", accountId);
            // Login counts as failed when no site entry matches the configured account ID.
            return siteId != null;
        }

        @Override
        public void close() throws Exception {
            // Logout runs only if open created a client; an IOException from logout propagates to
            // the caller.
            if (client != null) {
                // Logout
                HttpPost post = new HttpPost(LOGOUT);
                try (
                        CloseableHttpResponse response = execute(post);
                ) {
                    if (error(response)) {
                        logger.error("Logout failed: {}", message(response));
                    } else {
                        EntityUtils.consume(response.getEntity());
                    }
                }
                // Clearing the state means a later open would build a new client and log in again.
                siteId = null;
                context = null;
                client.close();
                client = null;
            }
        }
    };

}
