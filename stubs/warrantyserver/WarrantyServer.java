// Stand-in for the warranty server that WatchSerialGetter asks for a watch's serial and warranty, and asks to delete them: a small HTTP server on 127.0.0.1 at a port chosen at start.
package warrantyserver;

import com.dradania.casiolib.util.AWSEncryptionUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Holds the records that a run puts in, by module ID, and answers the form that the app posts
 * (AppID and ModuleID, each encrypted with AWSEncryptionUtil and URL-encoded) with JSON: status
 * "1" and the record's fields, each encrypted and URL-encoded, for a module ID it holds, status
 * "0" for one it does not. A delete removes the record. WatchSerialGetter.PROPERTY_SERVER_OVERRIDE
 * set to getBase() points the app here.
 */
public final class WarrantyServer implements AutoCloseable {

    private static final String[] FIELDS = {"serial", "model_name_global", "warranty_start_date", "warranty_period"};

    private final Map<String, String[]> mRecords = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    /**
     * Starts listening on 127.0.0.1 at a free port.
     */
    public WarrantyServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/connect/app/get_warranty_api.php", exchange -> answer(exchange, false));
        mServer.createContext("/connect/app/delete_personal_info_api.php", exchange -> answer(exchange, true));
        mServer.start();
    }

    /**
     * "http://host:port" of this server.
     */
    public String getBase() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    /**
     * Holds a watch's serial, global model name, warranty start date and warranty period under its
     * module ID.
     */
    public void putRecord(String moduleId, String serial, String modelNameGlobal, String warrantyStartDate, String warrantyPeriod) {
        mRecords.put(moduleId, new String[] {serial, modelNameGlobal, warrantyStartDate, warrantyPeriod});
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange, boolean delete) throws IOException {
        int code = HttpURLConnection.HTTP_OK;
        byte[] body;
        try {
            Map<String, String> form = readForm(exchange);
            AWSEncryptionUtil.decrypt(form.get("AppID"));
            String moduleId = AWSEncryptionUtil.decrypt(form.get("ModuleID"));
            String[] record = delete ? mRecords.remove(moduleId) : mRecords.get(moduleId);
            JSONObject json = new JSONObject().put("status", record == null ? "0" : "1");
            for (int i = 0; record != null && !delete && i < FIELDS.length; i++) {
                json.put(FIELDS[i], URLEncoder.encode(AWSEncryptionUtil.encrypt(record[i]), "UTF-8"));
            }
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A form without both values, or values not encrypted with the app's key.
            code = HttpURLConnection.HTTP_BAD_REQUEST;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }
}
