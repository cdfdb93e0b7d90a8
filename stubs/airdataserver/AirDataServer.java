// Stand-in for the air data server (Amazon S3 in region ap-northeast-1, with Amazon Cognito
// Identity handing out credentials), which cannot be had here: a small HTTPS server on 127.0.0.1
// that serves and stores the objects of a folder (folder/bucket/key) the way the AWS Android
// SDK's S3 calls ask, and answers Cognito's GetId and GetCredentialsForIdentity with local
// credentials. start() points the SDK at it through the SDK's own region-file setting
// (com.amazonaws.regions.RegionUtils.fileOverride) and makes this process trust its certificate.
package airdataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AirDataServer {
    /** The SDK's setting that names a file of region endpoints. */
    public static final String REGIONS_FILE_PROPERTY = "com.amazonaws.regions.RegionUtils.fileOverride";
    /** The region the app's S3 client and Cognito provider use. */
    private static final String REGION = "ap-northeast-1";
    private static final String PASSWORD = "airdata";

    private static AirDataServer sInstance;

    private final HttpsServer mServer;
    private volatile File mRoot;
    private volatile int mFailStatus;

    private AirDataServer(HttpsServer server, File root) {
        mServer = server;
        mRoot = root;
    }

    /**
     * Starts the server once for this process, serving the given folder, and points the AWS SDK
     * and the process's HTTPS connections at it. Later calls change the folder only: the SDK reads
     * its region file once.
     *
     * @param root folder holding bucket/key files
     * @return the server
     */
    public static synchronized AirDataServer start(File root) throws Exception {
        if (sInstance != null) {
            sInstance.setRoot(root);
            return sInstance;
        }
        File work = Files.createTempDirectory("airdataserver").toFile();
        File keyStoreFile = new File(work, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AirDataServer instance = new AirDataServer(server, root);
        server.createContext("/", instance::handle);
        server.start();
        // This process trusts the server's own certificate for its HTTPS connections.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        String host = "127.0.0.1:" + server.getAddress().getPort();
        File regions = new File(work, "regions.xml");
        Files.write(regions.toPath(), ("<XmlFile><Regions><Region><Name>" + REGION + "</Name><Domain>amazonaws.com</Domain>"
                + endpoint("s3", host) + endpoint("cognito-identity", host) + endpoint("sts", host)
                + "</Region></Regions></XmlFile>").getBytes(StandardCharsets.UTF_8));
        System.setProperty(REGIONS_FILE_PROPERTY, regions.getPath());
        sInstance = instance;
        return instance;
    }

    private static String endpoint(String service, String host) {
        return "<Endpoint><ServiceName>" + service + "</ServiceName><Http>false</Http><Https>true</Https><Hostname>"
                + host + "</Hostname></Endpoint>";
    }

    /** Serves another folder. */
    public void setRoot(File root) {
        mRoot = root;
    }

    /** Makes every S3 request fail with this HTTP status; 0 serves normally. */
    public void setFailStatus(int status) {
        mFailStatus = status;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Requests are served without checking the AWS request signature that S3 verifies on
            // signed requests.
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null) {
                handleCognito(exchange, target);
            } else if (mFailStatus != 0) {
                exchange.getRequestBody().readAllBytes();
                sendError(exchange, mFailStatus, "InternalError");
            } else {
                handleS3(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleCognito(HttpExchange exchange, String target) throws IOException {
        exchange.getRequestBody().readAllBytes();
        // Every caller gets this one fixed identity id, unlike Cognito, which issues an id per
        // identity.
        String identityId = REGION + ":00000000-0000-0000-0000-000000000000";
        String body;
        if (target.endsWith(".GetId")) {
            body = "{\"IdentityId\":\"" + identityId + "\"}";
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            // The credentials are fixed strings valid for one hour from now, where Cognito issues
            // fresh temporary AWS keys.
            body = "{\"IdentityId\":\"" + identityId + "\",\"Credentials\":{\"AccessKeyId\":\"LOCALACCESSKEY\","
                    + "\"SecretKey\":\"LOCALSECRETKEY\",\"SessionToken\":\"LOCALSESSIONTOKEN\",\"Expiration\":"
                    + expiration + "}}";
        } else {
            sendError(exchange, 400, "InvalidAction");
            return;
        }
        send(exchange, 200, "application/x-amz-json-1.1", body.getBytes(StandardCharsets.UTF_8));
    }

    private void handleS3(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(mRoot, path).getCanonicalFile();
        // Keys ending in "/" get a 400 here, though S3 accepts such keys.
        if (!file.getPath().startsWith(mRoot.getCanonicalPath() + File.separator) || path.endsWith("/")) {
            sendError(exchange, 400, "InvalidRequest");
            return;
        }
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            file.getParentFile().mkdirs();
            File temp = new File(file.getPath() + ".part");
            Files.copy(exchange.getRequestBody(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(Files.readAllBytes(file.toPath())) + "\"");
            send(exchange, 200, null, new byte[0]);
            return;
        }
        // Only PUT, GET and HEAD are served; other S3 object calls, such as DELETE, get a 405
        // here.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            sendError(exchange, 405, "MethodNotAllowed");
            return;
        }
        if (!file.isFile()) {
            sendError(exchange, 404, "NoSuchKey");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            data = java.util.Arrays.copyOfRange(data, from, to + 1);
            status = 206;
        }
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        send(exchange, status, "application/octet-stream", data);
    }

    private static void sendError(HttpExchange exchange, int status, String code) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message><RequestId>local</RequestId></Error>";
        send(exchange, status, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.getResponseHeaders().set("x-amz-request-id", "local");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
