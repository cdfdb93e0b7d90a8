package com.dradania.casiolib.email;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * メールチェック処理の基底クラス.<br>
 * Holds one check's account and settings and the connection to the account's mail server: the
 * socket, the reader of the server's lines and the writer of commands. A subclass speaks the
 * protocol and decides, through the checks here, which new mail is reported.
 */
public abstract class MailCheckBase {

    /**
     * ネットワーク待ちの接続再試行間隔.
     */
    private static final long WAIT_RADIO_ON_INTERVAL = 500L;

    /**
     * 未来のメールとみなす時間. A mail dated more than a day ahead has a wrong clock and is
     * skipped.
     */
    private static final long TOO_FUTURE_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * 通知対象とする時間. Outside an unread check, only mail of the last day is reported.
     */
    private static final long TIME_LIMIT_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * POP3 over TLS のポート. An account on this port is reached through TLS, others in plain.
     */
    private static final int POP3S_PORT = 995;

    /**
     * 時計へ書き込む文字列の最大バイト数, that of a new alert's text.
     */
    private static final int WRITING_DATA_MAX_BYTES = 18;

    /**
     * ログ出力タグ.
     */
    private final String mTag;

    /**
     * デバイス種別.
     */
    private final CasioLibUtil.DeviceType mDevice;

    /**
     * メールアカウント情報.
     */
    private final MailAccountInfo mMailAccountInfo;

    /**
     * サービスの動作状態. A running service may find the radio still off and retries the connect.
     */
    private final boolean mServiceRunning;

    /**
     * ネットワーク待ち時間(ミリ秒).
     */
    private final long mWaitRadioOnMillis;

    /**
     * 未読メッセージチェック. An unread check reports mail of any age.
     */
    private final boolean mCheckUnreadMsg;

    /**
     * ソケット.
     */
    private Socket mSocket = null;

    /**
     * 送信用ストリーム.
     */
    private OutputStream mWriter = null;

    /**
     * 応答受信用リーダー.
     */
    protected BufferedReader mReader = null;

    /**
     * コンストラクタ.
     *
     * @param tag ログ出力タグ
     * @param device デバイス種別
     * @param mailAccountInfo メールアカウント情報
     * @param serviceRunning サービスの動作状態
     * @param waitRadioOnMillis 待ち時間(ミリ秒)
     * @param checkUnreadMsg 未読メッセージチェック
     */
    protected MailCheckBase(String tag, CasioLibUtil.DeviceType device, MailAccountInfo mailAccountInfo,
            boolean serviceRunning, long waitRadioOnMillis, boolean checkUnreadMsg) {
        mTag = tag;
        mDevice = device;
        mMailAccountInfo = mailAccountInfo;
        mServiceRunning = serviceRunning;
        mWaitRadioOnMillis = waitRadioOnMillis;
        mCheckUnreadMsg = checkUnreadMsg;
    }

    /**
     * メールアカウント情報を取得する.
     *
     * @return メールアカウント情報
     */
    protected MailAccountInfo getMailAccountInfo() {
        return mMailAccountInfo;
    }

    /**
     * サーバーに接続する.
     *
     * @return 接続できた場合はtrue
     */
    protected boolean connect() {
        String host = mMailAccountInfo.getHost();
        int port = mMailAccountInfo.getPort();
        boolean ssl = (port == POP3S_PORT);
        Log.d(Log.Tag.MAIL, mTag + " connect host=" + host + ", port=" + port + ", ssl=" + ssl);
        // A running service may be woken before the radio is back: a failed connect is retried
        // every 500 ms until the wait time has passed.
        long end = SystemClock.elapsedRealtime() + (mServiceRunning ? mWaitRadioOnMillis : 0L);
        while (true) {
            try {
                Socket socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                mSocket = socket;
                socket.connect(new InetSocketAddress(host, port), MailUtils.Const.RESPONSE_TIMEOUT);
                if (ssl) {
                    SSLSocket sslSocket = (SSLSocket) socket;
                    sslSocket.startHandshake();
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                        throw new SSLPeerUnverifiedException("host name mismatch: " + host);
                    }
                }
                mWriter = socket.getOutputStream();
                mReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                return true;
            } catch (IOException | RuntimeException e) {
                Log.w(Log.Tag.MAIL, mTag + " failed to connect. " + e.toString());
                disconnect();
            }
            if (SystemClock.elapsedRealtime() + WAIT_RADIO_ON_INTERVAL > end) {
                return false;
            }
            SystemClock.sleep(WAIT_RADIO_ON_INTERVAL);
        }
    }

    /**
     * サーバーとの接続を切断する.
     */
    protected void disconnect() {
        Socket socket = mSocket;
        mSocket = null;
        mWriter = null;
        if (socket != null) {
            try {
                // Closing the socket also ends a read that waits on the reader.
                socket.close();
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }
        }
    }

    /**
     * コマンドを送信する.
     *
     * @param command コマンド
     * @return 送信できた場合はtrue
     */
    protected boolean sendData(String command) {
        return sendData(command, command);
    }

    /**
     * コマンドを送信する.
     *
     * @param command コマンド
     * @param logCommand ログに出力するコマンド(パスワードを隠す場合など)
     * @return 送信できた場合はtrue
     */
    protected boolean sendData(String command, String logCommand) {
        Log.d(Log.Tag.MAIL, mTag + " send --> [" + logCommand + "]");
        OutputStream writer = mWriter;
        if (writer == null) {
            return false;
        }
        try {
            writer.write((command + MailUtils.Const.CRLF).getBytes(StandardCharsets.UTF_8));
            writer.flush();
            return true;
        } catch (IOException e) {
            Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            return false;
        }
    }

    /**
     * 未来すぎる日付のメールかを判定する.
     *
     * @param info 新着メール情報
     * @return 未来すぎる場合はtrue
     */
    protected boolean isTooFuture(NewMailInfo info) {
        return info.getDate() > System.currentTimeMillis() + TOO_FUTURE_MILLIS;
    }

    /**
     * 通知対象の時間内のメールかを判定する.
     *
     * @param info 新着メール情報
     * @return 通知対象の場合はtrue
     */
    protected boolean isEnableTimeLimit(NewMailInfo info) {
        return mCheckUnreadMsg || info.getDate() >= System.currentTimeMillis() - TIME_LIMIT_MILLIS;
    }

    /**
     * 連絡先フィルタを通過するかを判定し、時計へ書き込む文字列を設定する.<br>
     * The sender's contact name is written when the address is in the contacts, else the address
     * itself. With the contacts filter on, only mail from a contact passes.
     *
     * @param context コンテキスト
     * @param info 新着メール情報
     * @return 通過する場合はtrue
     */
    protected boolean isPassedContactsFilterAndSetWritingData(Context context, NewMailInfo info) {
        long contactId = CasioLibUtil.getContactIdFromAddress(context, info.getAddress());
        String name = null;
        if (contactId != -1L) {
            name = CasioLibUtil.getDisplayStringFromContactId(context, contactId, WRITING_DATA_MAX_BYTES, mDevice);
        } else if (CasioLibPrefs.isEnabledMailContactsFilter(context)) {
            Log.d(Log.Tag.MAIL, mTag + " not in contacts. address=" + info.getAddress());
            return false;
        }
        info.setWritingData(TextUtils.isEmpty(name) ? CasioLibUtil.convertToDisplayString(info.getAddress(), mDevice) : name);
        return true;
    }
}
