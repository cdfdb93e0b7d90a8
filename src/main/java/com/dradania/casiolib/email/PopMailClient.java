/*
 * Checks one POP3 account for the newest mail that passes the account's filters and reports the
 * result through a listener. checkNewMail queues a MailCheckTask on a single-thread executor. The
 * task connects, reads the greeting, and sends USER, PASS and LIST, then TOP for each message
 * number from highest to lowest until one qualifies; it always ends by disconnecting and calling
 * back. Every socket read runs on a second single-thread executor and is awaited for at most
 * MailUtils.Const.RESPONSE_TIMEOUT, so a silent server cannot hang the check. mClosed and both
 * executors are shared between callers and tasks under mCloseLock; after close, nothing new is
 * submitted and each check not yet started is answered with UNKNOWN_ERR.
 */
package com.dradania.casiolib.email;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Pop3によるメール受信クラス.
 */
public class PopMailClient {

    /**
     * ログ出力タグ.
     */
    private static final String TAG = "POP";

    /**
     * 応答に"OK"が含まれる場合の文字列.
     */
    private static final String RESPONSE_OK_STR = "+OK";

    /**
     * 応答に"ERR"が含まれる場合の文字列.
     */
    private static final String RESPONSE_ERR_STR = "-ERR";

    /**
     * 応答に"."が含まれる場合の文字列.
     */
    private static final String RESPONSE_PERIOD_STR = ".";

    /**
     * メール本文ヘッダの送信者.
     */
    private static final String RESPONSE_FROM_STR = "From:";

    /**
     * メール本文ヘッダの日付.
     */
    private static final String RESPONSE_DATE_STR = "Date:";

    /**
     * コンテキスト.
     */
    private final Context mContext;

    /**
     * メイン処理用エグゼキュータ.
     */
    private final ExecutorService mMainExecutor;

    /**
     * 応答受信用エグゼキュータ.
     */
    private final ExecutorService mReceiveResponseExecutor;

    /**
     * close済みフラグ.
     */
    private boolean mClosed = false;

    /**
     * Guards mClosed together with every submission to both executors, so no task is handed to an
     * executor after close has shut it down, which would make the executor reject it.
     */
    private final Object mCloseLock = new Object();

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public PopMailClient(Context context) {
        mContext = context;
        // With one thread each, checks run one after another and reads run in the order they were
        // submitted.
        mMainExecutor = Executors.newSingleThreadExecutor();
        mReceiveResponseExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * メール受信チェック.
     *
     * @param device デバイス種別
     * @param mailAccountInfo メールアカウント情報
     * @param serviceRunning サービスの動作状態
     * @param waitRadioOnMillis 待ち時間(ミリ秒)
     * @param checkUnreadMsg 未読メッセージチェック
     * @param listener メール受信結果通知用リスナー
     */
    public void checkNewMail(CasioLibUtil.DeviceType device, MailAccountInfo mailAccountInfo,
            boolean serviceRunning, long waitRadioOnMillis, boolean checkUnreadMsg,
            final IOnFinishedMailCheckListener listener) {

        boolean closed;
        // The closed test and the submission happen under one lock, so close cannot slip in
        // between them.
        synchronized (mCloseLock) {
            closed = mClosed;
            if (!closed) {
                // execute rather than submit keeps the queued object a MailCheckTask, which lets
                // close recognise it in the list shutdownNow returns.
                mMainExecutor.execute(new MailCheckTask(device, mailAccountInfo, serviceRunning,
                        waitRadioOnMillis, checkUnreadMsg, listener));
            }
        }

        // The listener is called after the lock is released, so listener code never runs while
        // mCloseLock is held.
        if (closed) {
            listener.onFinishedMailCheck(null, ResultCode.UNKNOWN_ERR);
        }
    }

    /**
     * リソースを解放する。
     */
    public void close() {
        List<Runnable> pending;
        synchronized (mCloseLock) {
            // shutdownNow interrupts a running check and its pending read, and returns the queued
            // checks that never started.
            pending = mMainExecutor.shutdownNow();
            mReceiveResponseExecutor.shutdownNow();
            mClosed = true;
        }
        // Checks that never started are reported with null and UNKNOWN_ERR, outside the lock.
        for (Runnable task : pending) {
            if (task instanceof MailCheckTask) {
                ((MailCheckTask) task).mListener.onFinishedMailCheck(null, ResultCode.UNKNOWN_ERR);
            }
        }
    }

    /**
     * 応答内容格納用のクラス.
     */
    private static class ReadResponse {

        /**
         * サーバーの応答を文字列で格納。<br>
         * <br>
         * 例)OKの場合:{ "+OK" }<br>
         * 例)NGの場合:{ "-ERR" }<br>
         * 例)"LIST"の結果:{ "+OK", "1 2222", "2 3333", "." }
         */
        public final List<String> mLines = new ArrayList<String>();

        /**
         * 応答結果状態.
         */
        public boolean mStatus = false;
    }

    /**
     * 応答を受信するクラス.
     */
    private static class ReadResponseTask implements Callable<ReadResponse> {

        private final BufferedReader mReader;

        public ReadResponseTask(BufferedReader reader) {
            mReader = reader;
        }

        @Override
        public ReadResponse call() throws Exception {

            // 応答内容格納用のオブジェクトを生成
            ReadResponse response = new ReadResponse();
            // Reads lines until a multi-line reply ends. A lone "." sets mStatus true; a "-ERR"
            // line, end of stream, an I/O error or an interrupt from shutdownNow stops with
            // mStatus false. Every line read, including the status line and the final ".", is kept
            // in mLines.
            while (true) {

                // インタープリトされていたら終了
                if (Thread.interrupted()) {
                    break;
                }

                try {
                    // 行の読み込み
                    String line = mReader.readLine();
                    Log.d(Log.Tag.MAIL, TAG + " receive <-- [" + line + "]");

                    // EOFの場合(＝サーバーから応答拒否された)
                    if (line == null) {
                        break;
                    }

                    // 応答内容を追加
                    response.mLines.add(line);

                    // "."の場合は返信完了
                    if (line.equals(RESPONSE_PERIOD_STR)) {
                        response.mStatus = true;
                        break;
                    }
                    else if (line.startsWith(RESPONSE_ERR_STR)) {
                        break;
                    }
                } catch (IOException e) {
                    Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                    response.mStatus = false;
                    break;
                }
            }
            return response;
        }
    }

    /**
     * 応答を受信するクラス.
     */
    private static class OneLineReadResponseTask implements Callable<ReadResponse> {

        private final BufferedReader mReader;

        public OneLineReadResponseTask(BufferedReader reader) {
            mReader = reader;
        }

        @Override
        public ReadResponse call() throws Exception {

            // 応答内容格納用のオブジェクトを生成
            ReadResponse response = new ReadResponse();
            // Reads exactly one line, for single-line replies such as the greeting or the USER
            // reply. mStatus is true only when the line starts with "+OK"; end of stream leaves
            // mLines empty and mStatus false.
            try {
                // 行の読み込み
                String line = mReader.readLine();
                Log.d(Log.Tag.MAIL, TAG + " receive <-- [" + line + "]");

                // EOFの場合(＝サーバーから応答拒否された)
                if (line != null) {
                    // 応答内容を追加
                    response.mLines.add(line);

                    // "+OK"であればTRUE
                    response.mStatus = line.startsWith(RESPONSE_OK_STR);
                }
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                response.mStatus = false;
            }
            return response;
        }
    }

    /**
     * メール受信タスク.
     */
    private class MailCheckTask extends MailCheckBase implements Runnable {

        private final IOnFinishedMailCheckListener mListener;

        public MailCheckTask(CasioLibUtil.DeviceType device, MailAccountInfo mailAccountInfo,
                boolean serviceRunning, long waitRadioOnMillis, boolean checkUnreadMsg,
                IOnFinishedMailCheckListener listener) {
            super(TAG, device, mailAccountInfo, serviceRunning, waitRadioOnMillis, checkUnreadMsg);
            mListener = listener;
        }

        /**
         * ヘッダーから日付を取得する。
         *
         * @param line "Date:"で始まるヘッダー行
         * @return 日付(UTC)
         */
        private long getDateFromHeader(String line) {

            // "Date: "以降を抽出して前後の空白を除去
            String date = line.substring(RESPONSE_DATE_STR.length()).trim();
            // The pattern covers the usual mail header form with English day and month names and a
            // numeric zone offset; Locale.US keeps those names parsing on devices set to other
            // languages.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

            // 日付に変換
            long ret = 0;
            // On a parse failure 0 is returned, which parseFetchResponse treats as no date, so
            // that message is skipped.
            try {
                ret = format.parse(date).getTime();
                Log.d(Log.Tag.MAIL, "getDateFromHeader() date=" + date + ", ret=" + ret);
            } catch (ParseException e) {
                Log.w(Log.Tag.MAIL, "failed to parse date. date=" + date, e);
            }
            return ret;
        }

        /**
         * LISTコマンドを送信し、応答を解析する。
         *
         * @return メールそれぞれの"メール番号"(降順)
         */
        private int[] list() {

            // "LIST"コマンドを送信して応答を受信
            ReadResponse response = sendDataAndReadResponse("LIST");
            // Null comes back when the command could not be sent or the read timed out; a reply
            // that never reached "." has mStatus false. Either way list returns null, which run
            // reports as INCORRECT_ACCOUNT.
            if (response != null && response.mStatus) {
                boolean ret = response.mStatus;
                if (ret) {

                    // それぞれの行からメール番号を抜き取ってリストに格納
                    List<Integer> intList = new ArrayList<Integer>();
                    for (String line : response.mLines) {

                        // "+OK"または"."の場合は読み飛ばし
                        if (line.startsWith(RESPONSE_OK_STR) || line.equals(RESPONSE_PERIOD_STR)) {
                            continue;
                        }

                        // "メール番号 サイズ"の形式なので分割して番号を格納
                        String[] split = MailUtils.split(line);
                        if (split.length > 1) {
                            // A non-numeric number becomes -1 through toInt and is still kept.
                            intList.add(MailUtils.toInt(split[0]));
                        }
                    }

                    // リストの内容をint配列に入れて降順ソート
                    int[] mailNumbers = new int[intList.size()];
                    for (int i = 0; i < mailNumbers.length; i++) {
                        mailNumbers[i] = intList.get(i);
                    }
                    // Example: the lines "1 2222" and "2 3333" give {2, 1}, the highest-first
                    // order in which top walks them.
                    MailUtils.sortDescendingOrder(mailNumbers);
                    return mailNumbers;
                }
            }
            return null;
        }

        /**
         * TOPの応答を解析する。
         *
         * @param responses 解析対象の"TOP"の応答
         * @return 新着メール情報
         */
        private NewMailInfo parseFetchResponse(List<String> responses) {

            String line = null;
            NewMailInfo newMailInfo = new NewMailInfo();

            // 応答内容をそれぞれ解析
            int size = responses.size();
            // Stops at the first null line, or as soon as both an address and a nonzero date are
            // known.
            for (int i = 0; i < size; i++) {
                line = responses.get(i);

                // NULLの場合は終了
                if (line == null) {
                    break;
                }

                // 送信元らしい文字列の場合はアドレスを抽出
                if (line.startsWith(RESPONSE_FROM_STR)) {

                    // アドレスが散在している場合を考慮して後続行をチェックし、
                    // アドレスの情報かもしれない場合は値に追加していく
                    for (int j = i + 1; j < size - 1; j++) {
                        String line2 = responses.get(j);

                        // 以下の場合は後続行のチェック終了
                        // 1.文字列の長さが0の場合
                        // 2.終端の場合
                        // 3.ヘッダー名("xxx:")で始まる場合
                        if (TextUtils.isEmpty(line2) || line2.equals(RESPONSE_PERIOD_STR) ||
                                Pattern.compile("^([!-~]+:)").matcher(line2).find()) {
                            break;
                        }
                        line += line2;
                    }
                    // substring(5) drops the five characters of "From:" before the address is
                    // extracted.
                    String address = MailUtils.getAddressFromHeader(line.substring(5));
                    newMailInfo.setAddress(address);
                }
                else if (line.startsWith(RESPONSE_DATE_STR)) {
                    long date = getDateFromHeader(line);
                    newMailInfo.setDate(date);
                }

                // アドレスと日付が取得できたら終了
                if (newMailInfo.getAddress() != null && newMailInfo.getDate() != 0) {
                    break;
                }
            }

            // アドレスか日付取得に失敗した場合はnull
            if (TextUtils.isEmpty(newMailInfo.getAddress()) || newMailInfo.getDate() == 0) {
                newMailInfo = null;
            }

            return newMailInfo;
        }

        /**
         * PASSコマンドを送信する。
         */
        private void pass() {

            // パスワードをログに出力しないようにする
            final String LOG_COMMAND = "PASS *****";

            // パスワードを含むコマンドを送信
            sendData("PASS " + getMailAccountInfo().getAccountPassword(), LOG_COMMAND);
        }

        /**
         * QUITコマンドを送信する。
         */
        private void quit() {
            sendData("QUIT");
        }

        /**
         * Waits up to RESPONSE_TIMEOUT for one reply line and returns true only for "+OK". A
         * closed client, a timeout, an interrupt or a read error all give false.
         */
        private boolean readOneLine() {
            Future<ReadResponse> futureLine;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return false;
                }
                // Submitting under the lock guarantees close has not yet shut the executor down at
                // this point.
                futureLine = mReceiveResponseExecutor.submit(new OneLineReadResponseTask(mReader));
            }

            try {
                return futureLine.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS).mStatus;
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                return false;
            }
        }

        /**
         * コマンドを送信し、応答を受け取り、応答内容を取得する.
         */
        private ReadResponse sendDataAndReadResponse(String command) {

            // コマンドの送信に失敗した場合
            if (!sendData(command)) {
                return null;
            }

            // 応答を受信する
            Future<ReadResponse> futureResponse;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return null;
                }
                futureResponse = mReceiveResponseExecutor.submit(new ReadResponseTask(mReader));
            }

            // 応答を解析
            ReadResponse response;
            try {
                // Returns null if sending failed, the client was closed, or the read threw or
                // exceeded RESPONSE_TIMEOUT. Otherwise the caller must still check mStatus.
                response = futureResponse.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                response = null;
            }

            return response;
        }

        /**
         * TOPコマンドを送信する。
         *
         * @param array TOPコマンドを送信するメール番号の配列
         * @return 新着メール情報
         */
        private NewMailInfo top(int[] array) {

            // "TOP"コマンドを送信して応答を取得する
            NewMailInfo newMailInfo = null;
            // -1 means no message newer than the stored newest date has been seen yet.
            long newestDate = -1;
            // The array is in descending number order, so newer-numbered messages are examined
            // first and the scan can stop at the first one already recorded.
            for (int i : array) {

                // メール番号を指定してTOPコマンドを送信
                ReadResponse response = sendDataAndReadResponse("TOP " + String.valueOf(i) + " 0");
                // A failed TOP abandons the whole scan and returns before the stored newest date
                // is updated.
                if (response == null || !response.mStatus) {
                    return null;
                }

                // 応答内容を解析して未開封メールを取得
                NewMailInfo result = parseFetchResponse(response.mLines);
                // Unparsable and future-dated messages are skipped rather than treated as already
                // recorded.
                if (result == null) {
                    // 解析に失敗したらやり直し
                    continue;
                }

                // 未来の場合は無視
                if (isTooFuture(result)) {
                    continue;
                }

                // DBに記録されていたらループ終了
                if (result.getDate() <= getMailAccountInfo().getNewestData()) {
                    // Example: with stored newest 1000 and messages dated 1300, 1200, 1000 in that
                    // order, 1300 sets newestDate. If it fails the contact filter, 1200 is tried
                    // next, and reaching 1000 ends the scan.
                    break;
                }

                // TOPコマンドがメールが降順になされる前提なので、先頭の新着メールの最新日付をDB反映予定日時として記録
                if (newestDate == -1) {
                    newestDate = result.getDate();
                }

                // 時間制限に引っかかったらループ終了
                if (!isEnableTimeLimit(result)) {
                    break;
                }

                // コンタクトフィルタリング
                if (isPassedContactsFilterAndSetWritingData(mContext, result)) {
                    newMailInfo = result;
                    break;
                }
            }

            // DBの最新日時を更新
            MailAccountInfo mailAccountInfo = getMailAccountInfo();
            // The stored value is written only when a strictly newer date was seen, so it never
            // moves backwards.
            if (newestDate != -1 && mailAccountInfo.getNewestData() < newestDate) {
                CasioLib.getInstance().getDBHelper().updateNewestDataMailAccount(
                        mailAccountInfo.getAddress(), newestDate);
            }
            return newMailInfo;
        }

        /**
         * USERコマンドを送信する。
         */
        private void user() {
            sendData("USER " + getMailAccountInfo().getAccountName());
        }

        @Override
        public void run() {

            // デバッグログ
            Log.d(Log.Tag.MAIL, "run mail check [" + getMailAccountInfo().getAccountName() + "]");

            // Starts as UNKNOWN_ERR and keeps that value if an exception escapes before any later
            // code is set.
            ResultCode resultCode = ResultCode.UNKNOWN_ERR;
            boolean pushQuit = false;
            NewMailInfo newMailInfo = null;
            try {
                // 接続失敗の場合は抜ける
                if (!connect() || !readOneLine()) {
                    resultCode = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                // ユーザ名を送信
                user();
                if (!readOneLine()) {
                    resultCode = ResultCode.INCORRECT_ACCOUNT;
                    return;
                }

                // パスワードを送信
                pass();
                // From here on the server has received credentials, so the finally block sends
                // QUIT; earlier exits only disconnect.
                pushQuit = true;

                // LISTの応答が取得できたかチェック
                int[] array = list();
                if (array == null) {
                    resultCode = ResultCode.INCORRECT_ACCOUNT;
                    return;
                }

                // メールなし
                resultCode = ResultCode.SUCCESS;
                if (array.length == 0) {
                    return;
                }

                // TOPコマンドを送信
                newMailInfo = top(array);
            } finally {
                // QUITコマンドを送信
                if (pushQuit) {
                    // The finally block runs on every exit, including the early returns, so each
                    // check disconnects and calls the listener with whatever code was last set.
                    quit();
                }

                // ソケット切断
                disconnect();

                // コールバック
                mListener.onFinishedMailCheck(newMailInfo, resultCode);
            }
        }
    }
}
