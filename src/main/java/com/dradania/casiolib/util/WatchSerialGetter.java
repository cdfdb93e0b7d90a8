/*
 * Fetches a watch's serial number, global model name and warranty data from a web service, and
 * asks the same service to delete a module's personal info. request and requestDeletePersonalInfo
 * only queue work on one background thread, so jobs run one at a time in submission order. Each
 * job reads the watch record and the package name from GattClientService, encrypts the app and
 * module IDs with AWSEncryptionUtil, POSTs them as a form, parses the JSON reply and posts the
 * outcome to the caller's callback through a Handler. A fetched serial is also written back into a
 * paired watch's record, and close stops accepting new jobs once queued ones finish.
 */
package com.dradania.casiolib.util;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.text.TextUtils;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log.Tag;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * シリアル取得処理です。
 */
public class WatchSerialGetter {
    /**
     * System property holding a base, "scheme://host:port", that replaces https://service.example
     * in SERVER_URL and SERVER_URL_DELETE. Runs and tests set it to a warranty server of their own
     * on this machine; unset, the given URLs stay.
     */
    public static final String PROPERTY_SERVER_OVERRIDE = "casiolib.warranty.server";
    private static final String SERVER_URL = "https://service.example/connect/app/get_warranty_api.php";
    private static final String ENCODE_CHARSET = "UTF-8";
    /**
     * 5000 ms, applied separately to connecting and to reading, so one request can take longer
     * than five seconds in total.
     */
    private static final int TIMEOUT = (int)TimeUnit.SECONDS.toMillis(5);
    private static final String KEY_APP_ID = "AppID";
    private static final String KEY_MODULE_ID = "ModuleID";
    /**
     * The "status" field decides parsing: "1" reads the encrypted fields, "0" marks the serial as
     * "NG", and any other value leaves all four result fields null.
     */
    private static final String KEY_STATUS = "status";
    private static final String VALUE_STATUS_SUCCESS = "1";
    private static final String VALUE_STATUS_FAILED = "0";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_MODEL_NAME_GLOBAL = "model_name_global";
    private static final String KEY_WARRANTY_START_DATE = "warranty_start_date";
    private static final String KEY_WARRANTY_PERIOD = "warranty_period";
    private static final String SERVER_URL_DELETE = "https://service.example/connect/app/delete_personal_info_api.php";

    private final GattClientService mGattClientService;
    private final ExecutorService mExecutor;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the constructor must run on
     * a thread that has one, and every callback then runs on that thread.
     */
    private final Handler mCallbackHandler;

    /**
     * コンストラクタです。
     *
     * @param aGattClientService アプリケーションのBluetoothコントローラ
     */
    public WatchSerialGetter(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        mExecutor = Executors.newSingleThreadExecutor();
        mCallbackHandler = new Handler();
    }

    private static String getUrl(final String aUrl) {
        final String override = System.getProperty(PROPERTY_SERVER_OVERRIDE);
        return (override == null || override.isEmpty()) ? aUrl : aUrl.replace("https://service.example", override);
    }

    /**
     * shutdown lets already queued jobs finish, but later request calls then throw
     * RejectedExecutionException.
     */
    public void close() {
        mExecutor.shutdown();
    }

    /**
     * Posting moves onFinish off the worker thread; the caller of this method returns right after,
     * so the response is not changed once posted.
     */
    private void callback(final OnGetSerialCallback aCallback, final GetSerialResponse aResponse) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                aCallback.onFinish(aResponse);
            }
        });
    }

    /**
     * Returns at once; the job waits behind any earlier request or delete job on the single
     * worker.
     */
    public void request(final BluetoothDevice aDevice, final OnGetSerialCallback aCallback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                requestInternal(aDevice, aCallback);
            }
        });
    }

    public void requestDeletePersonalInfo(final String aModuleId, final IOnResultCallback aCallback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                requestDeletePersonalInfoInternal(aModuleId, aCallback);
            }
        });
    }

    private void callback(final IOnResultCallback aCallback, final boolean aSuccess) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                aCallback.onResult(aSuccess);
            }
        });
    }

    /**
     * Each of the four exits below calls the callback exactly once, including the early failures.
     */
    private void requestInternal(final BluetoothDevice aDevice, final OnGetSerialCallback aCallback) {
        GetSerialResponse response = new GetSerialResponse();
        // デバイス情報がNULLの場合はエラー
        if (aDevice == null) {
            Log.w(Tag.OTHER, "WatchSerialGetter failed. BluetoothDevice is null.");
            callback(aCallback, response);
            return;
        }
        final WatchInfo targetWatch = mGattClientService.getWatchInfo(aDevice);
        // Stored values are copied in first, so any failure below still reports what the watch
        // record already holds.
        response.mSavedSerial = targetWatch.getSerial();
        response.mModelNameGlobal = targetWatch.getModelNameGlobal();
        response.mWarrantyStartDate = targetWatch.getWarrantyStartDate();
        response.mWarrantyPeriod = targetWatch.getWarrantyPeriod();

        String moduleId = targetWatch.getModuleId();
        // モジュールIDがNULLの場合はエラー
        if (moduleId == null) {
            callback(aCallback, response);
            Log.w(Tag.OTHER, "WatchSerialGetter failed. ModuleId is null.");
            return;
        }

        // The app's package name is what gets encrypted and sent as AppID.
        String appId = mGattClientService.getPackageName();

        // 暗号化
        String encAppId = null;
        String encModuleId;
        // If encrypting appId throws, encAppId stays null; if moduleId's throws, encModuleId is
        // set null, so the single null check below covers both.
        try {
            encAppId = AWSEncryptionUtil.encrypt(appId);
            encModuleId = AWSEncryptionUtil.encrypt(moduleId);
        } catch (Exception e) {
            Log.w(Tag.OTHER, "catch:", e);
            encModuleId = null;
        }
        Log.d(Tag.OTHER, "WatchSerialGetter appId: " + appId + ", " + encAppId);
        Log.d(Tag.OTHER, "WatchSerialGetter moduleId: " + moduleId + ", " + encModuleId);
        // 暗号化に失敗しているのでエラー
        if (encAppId == null || encModuleId == null) {
            Log.w(Tag.OTHER, "WatchSerialGetter failed encrypt id.");
            callback(aCallback, response);
            return;
        }

        HttpURLConnection connection = null;
        try {
            // エンコード
            encAppId = URLEncoder.encode(encAppId, ENCODE_CHARSET);
            encModuleId = URLEncoder.encode(encModuleId, ENCODE_CHARSET);

            URL url = new URL(getUrl(SERVER_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            OutputStream out = connection.getOutputStream();
            PrintStream ps = new PrintStream(out, true, ENCODE_CHARSET);
            // Body has the shape "AppID=<value>&ModuleID=<value>", using the URL-encoded
            // ciphertexts.
            String send = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_APP_ID, encAppId, KEY_MODULE_ID, encModuleId);
            ps.print(send);
            ps.close();
            out.close();
            Log.d(Tag.OTHER, "WatchSerialGetter send: " + send);

            // For status codes of 400 and above getInputStream throws IOException; the catch below
            // then leaves the response with its preloaded values.
            int statusCode = connection.getResponseCode();
            String jsonData = ServerUtil.convertToString(connection.getInputStream());
            Log.d(Tag.OTHER, "WatchSerialGetter HttpStatusCode: " + statusCode);
            Log.d(Tag.OTHER, "WatchSerialGetter ResponseData: " + jsonData);

            // Only 200 is parsed; any other code leaves the response as preloaded.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                parseResponseAndSave(aDevice, jsonData, response);
            }
        } catch (Exception e) {
            Log.w(Tag.OTHER, "catch:", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached after success and after a caught exception alike; mGetSerial stays null unless a
        // 200 reply carried status "0" or a usable serial.
        callback(aCallback, response);
    }

    /**
     * deleteSuccess stays false for a null module ID, an encryption failure, any exception, a
     * non-200 code or a status other than "1"; the one callback at the end reports it.
     */
    private void requestDeletePersonalInfoInternal(final String aModuleId, final IOnResultCallback aCallback) {
        boolean deleteSuccess = false;

        if (aModuleId == null) {
            Log.w(Tag.OTHER, "requestDeletePersonalInfo failed. ModuleId is null.");
        } else {
            String appId = mGattClientService.getPackageName();

            String encAppId = null;
            String encModuleId;
            try {
                encAppId = AWSEncryptionUtil.encrypt(appId);
                encModuleId = AWSEncryptionUtil.encrypt(aModuleId);
            } catch (Exception e) {
                Log.w(Tag.OTHER, "catch:", e);
                encModuleId = null;
            }

            Log.d(Tag.OTHER, "WatchSerialGetter delete appId: " + appId + ", " + encAppId);
            Log.d(Tag.OTHER, "WatchSerialGetter delete moduleId: " + aModuleId + ", " + encModuleId);
            if (encAppId == null || encModuleId == null) {
                Log.w(Tag.OTHER, "requestDeletePersonalInfo failed encrypt id.");
            } else {
                HttpURLConnection connection = null;
                try {
                    // エンコード
                    encAppId = URLEncoder.encode(encAppId, ENCODE_CHARSET);
                    encModuleId = URLEncoder.encode(encModuleId, ENCODE_CHARSET);

                    URL url = new URL(getUrl(SERVER_URL_DELETE));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.connect();

                    OutputStream out = connection.getOutputStream();
                    PrintStream ps = new PrintStream(out, true, ENCODE_CHARSET);
                    String send = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_APP_ID, encAppId, KEY_MODULE_ID, encModuleId);
                    ps.print(send);
                    ps.close();
                    out.close();
                    Log.d(Tag.OTHER, "WatchSerialGetter delete send: " + send);

                    int statusCode = connection.getResponseCode();
                    String jsonData = ServerUtil.convertToString(connection.getInputStream());
                    Log.d(Tag.OTHER, "WatchSerialGetter delete HttpStatusCode: " + statusCode);
                    Log.d(Tag.OTHER, "WatchSerialGetter delete ResponseData: " + jsonData);

                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        deleteSuccess = parseDeletePersonalInfoResponse(jsonData);
                    }
                } catch (Exception e) {
                    Log.w(Tag.OTHER, "catch:", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        callback(aCallback,deleteSuccess);
    }

    /**
     * A missing "status" key makes getString throw JSONException, which the caller catches,
     * leaving the result false.
     */
    private boolean parseDeletePersonalInfoResponse(String aJsonData) throws Exception {
        JSONObject resultJson = new JSONObject(aJsonData);
        final String status = URLDecoder.decode(resultJson.getString(KEY_STATUS), ENCODE_CHARSET);
        Log.d(Tag.OTHER, "WatchSerialGetter status: " + status);

        if (VALUE_STATUS_SUCCESS.equals(status)) {
            return true;
        } else {
            return false;
        }
    }

    // 応答テキストのパース
    private void parseResponseAndSave(final BluetoothDevice aDevice, final String aJsonData,
            final GetSerialResponse aResponse) throws Exception {
        // All four response fields are assigned together at the end, so any exception here, such
        // as a missing key or a failed decrypt, propagates before the response changes and the
        // caller's catch keeps the preloaded values.
        JSONObject resultJson = new JSONObject(aJsonData);
        final String status = URLDecoder.decode(resultJson.getString(KEY_STATUS), ENCODE_CHARSET);
        Log.d(Tag.OTHER, "WatchSerialGetter status: " + status);

        String serial = null;
        String modelNameGlobal = null;
        String warrantyStartDate = null;
        String warrantyPeriod = null;
        // Status "0" sets serial to the text "NG"; being non-null, it also reaches the save step
        // below, with the other three fields null.
        if (VALUE_STATUS_FAILED.equals(status)) {
            // ステータス値：NG
            serial = "NG";
        } else if (VALUE_STATUS_SUCCESS.equals(status)) {
            // ステータス値：OK
            String encSerial = URLDecoder.decode(resultJson.getString(KEY_SERIAL), ENCODE_CHARSET);
            // Each field is URL-decoded, then decrypted, and an empty result becomes null; the
            // same three steps repeat for the model name and both warranty fields.
            serial = AWSEncryptionUtil.decrypt(encSerial);
            Log.d(Tag.OTHER, "WatchSerialGetter serial: " + encSerial + ", " + serial);
            if (TextUtils.isEmpty(serial)) {
                serial = null;
            }

            String encModelNameGlobal = URLDecoder.decode(resultJson.getString(KEY_MODEL_NAME_GLOBAL), ENCODE_CHARSET);
            modelNameGlobal = AWSEncryptionUtil.decrypt(encModelNameGlobal);
            Log.d(Tag.OTHER, "WatchSerialGetter modelNameGlobal: " + encModelNameGlobal + ", " + modelNameGlobal);
            if (TextUtils.isEmpty(modelNameGlobal)) {
                modelNameGlobal = null;
            }

            String encWarrantyStartDate = URLDecoder.decode(resultJson.getString(KEY_WARRANTY_START_DATE), ENCODE_CHARSET);
            warrantyStartDate = AWSEncryptionUtil.decrypt(encWarrantyStartDate);
            Log.d(Tag.OTHER, "WatchSerialGetter warrantyStartDate: " + encWarrantyStartDate + ", " + warrantyStartDate);
            if (TextUtils.isEmpty(warrantyStartDate)) {
                warrantyStartDate = null;
            }

            String encWarrantyPeriod = URLDecoder.decode(resultJson.getString(KEY_WARRANTY_PERIOD), ENCODE_CHARSET);
            warrantyPeriod = AWSEncryptionUtil.decrypt(encWarrantyPeriod);
            Log.d(Tag.OTHER, "WatchSerialGetter warrantyStartDate: " + encWarrantyPeriod + ", " + warrantyPeriod);
            if (TextUtils.isEmpty(warrantyPeriod)) {
                warrantyPeriod = null;
            }
        }
        // These overwrite the preloaded model name and warranty values, so an unrecognised status
        // clears them in the response while mSavedSerial keeps the stored serial.
        aResponse.mGetSerial = serial;
        aResponse.mModelNameGlobal = modelNameGlobal;
        aResponse.mWarrantyStartDate = warrantyStartDate;
        aResponse.mWarrantyPeriod = warrantyPeriod;
        if (serial != null) {
            // 有効なシリアルだった場合のみ保存
            aResponse.mSavedSerial = serial;
            // The watch record is fetched again and changed only when isPaired() is true; the
            // response's mSavedSerial is updated either way.
            final WatchInfo targetWatch = mGattClientService.getWatchInfo(aDevice);
            if (targetWatch.isPaired()) {
                targetWatch.setSerial(serial);
                targetWatch.setModelNameGlobal(modelNameGlobal);
                targetWatch.setWarrantyStartDate(warrantyStartDate);
                targetWatch.setWarrantyPeriod(warrantyPeriod);
                mGattClientService.updateWatchInfo(targetWatch);
            }
        }
    }

    /**
     * シリアル取得完了コールバックインターフェースです。
     */
    public interface OnGetSerialCallback {
        /**
         * 処理が完了した際に実行されます。
         *
         * @param aResponse 結果
         */
        void onFinish(GetSerialResponse aResponse);
    }

    /**
     * mSavedSerial holds the watch's stored serial, replaced by the server's when one comes back;
     * mGetSerial holds only what this request returned and stays null when nothing usable arrived.
     * The other three fields start as the stored values and are replaced by any parsed 200 reply.
     */
    public static class GetSerialResponse {
        public String mSavedSerial = null;
        public String mGetSerial = null;
        public String mModelNameGlobal = null;
        public String mWarrantyStartDate = null;
        public String mWarrantyPeriod = null;
    }



}
