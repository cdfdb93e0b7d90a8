/*
 * Fetches data from servers. convertToString reads a whole stream into one string, and Downloader
 * either passes an S3 bucket download to the AWS TransferUtility with a listener, or fetches a URL
 * over HttpURLConnection and copies the body into a file. On the HTTP path, connect opens the
 * response and file streams into instance fields, download copies through the instance's shared
 * buffer, and close flushes and releases them in a finally block. Because that state lives in the
 * instance, HTTP downloads on one Downloader must not overlap.
 */
package com.dradania.casiolib.util;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dradania.casiolib.airdata.AWSS3Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * サーバーに接続するクラス群をまとめたユーティリティ
 */
public class ServerUtil {

    /**
     * Default constructor.
     */
    private ServerUtil() {
    }

    /**
     * InputStream を String に変換する
     */
    public static String convertToString(InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        String readLine;

        // readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
        // becomes "ab".
        while (((readLine = reader.readLine()) != null)) {
            result.append(readLine);
        }

        // A failure to close is only logged; the text already read is still returned.
        try {
            inputStream.close();
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }

        return result.toString();
    }

    public enum TargetService {
        AZURE,
        AWS_S3,
    }

    public static class Downloader {
        private static final int BUFFER_SIZE = 1024;
        /**
         * Both timeouts are in milliseconds, as HttpURLConnection expects: reads may stall up to 5
         * seconds and connecting may take up to 30 seconds.
         */
        private static final int TIMEOUT_READ = 5000;
        private static final int TIMEOUT_CONNECT = 30000;

        private FileOutputStream mFileOutputStream = null;
        private BufferedInputStream mBufferedInputStream = null;

        /**
         * Reused by every HTTP download on this instance.
         */
        private final byte[] mBuffer = new byte[BUFFER_SIZE];

        /**
         * クローズ処理を行います.
         */
        private void close() throws IOException {
            // Flushing before closing writes any buffered bytes to the file. Nulling each field
            // lets close run again without error, and leaves download's null check reflecting only
            // a stream opened for the current call.
            if (mFileOutputStream != null) {
                mFileOutputStream.flush();
                mFileOutputStream.close();
                mFileOutputStream = null;
            }

            if (mBufferedInputStream != null) {
                mBufferedInputStream.close();
                mBufferedInputStream = null;
            }
        }

        /**
         * 接続処理を行います.
         */
        private void connect(String url, File output, String post_body) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(TIMEOUT_READ);
            connection.setConnectTimeout(TIMEOUT_CONNECT);

            // A non-null body turns the request into a form-encoded POST. With null, the
            // connection keeps its default GET.
            if (post_body != null) {
                connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream os = connection.getOutputStream();
                // The body is encoded as UTF-8. Closing the streams here finishes sending it
                // before the response is read.
                PrintStream ps = new PrintStream(os, true, "UTF-8");
                ps.print(post_body);
                ps.close();
                os.close();
            }

            // HttpURLConnection throws IOException here for error statuses, which makes download
            // return false.
            InputStream inputStream = connection.getInputStream();
            mBufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            // The output file is opened only after the response stream exists, so a failed
            // connection never creates or truncates it.
            mFileOutputStream = new FileOutputStream(output);
        }

        /**
         * ファイル内容を読み出します.
         * ログを出力する場合のみ呼び出されるのでログ出力以外は不要です
         * @param target 読み出し対象ファイル.
         */
        private void readFile(File target) {
            Log.d(Log.Tag.FILE, "read file=" + target);

            // Only files whose names end in .txt are echoed line by line.
            if (!target.getName().endsWith(".txt")) {
                // テキスト以外読まない
                return;
            }

            FileReader fileReader = null;

            try {
                fileReader = FileReader.createFromFile(target);
                String data;
                while ((data = fileReader.readLine()) != null) {
                    Log.d(Log.Tag.FILE, "  [" + data + "]");
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:" + e.toString(), e);
            } finally {
                if (fileReader != null) {
                    fileReader.close();
                }
            }
        }

        /**
         * The transfer runs through TransferUtility, and progress, completion or errors reach the
         * caller only through the listener. This overload returns nothing.
         */
        public void download(Context context, String filename, String dlBucketName, File output, TransferListener listener) {
            TransferUtility transferUtility = AWSS3Util.getTransferUtility(context);

            transferUtility.download(
                    dlBucketName,    /* ダウンロード元: Azureの場合はコンテナ名, S3の場合はbucket名*/
                    filename,        /* ダウンロードするファイル名 */
                    output,          /* ダウンロードしたファイルの保存先 */
                    listener
            );

        }

        /**
         * 指定URLからファイルを取得して指定のファイルに書き出します.
         * @param url 取得元URL.
         * @param output 保存先ファイル.
         * @return true:成功 / false:失敗.
         */
        public boolean download(String url, File output) {
            // A null body means a plain GET.
            return download(url, output, null);
        }

        /**
         * 指定URLからファイルを取得して指定のファイルに書き出します.
         * @param url 取得元URL.
         * @param output 保存先ファイル.
         * @return true:成功 / false:失敗.
         */
        public boolean download(String url, File output, String post_body) {
            Log.d(Log.Tag.FILE, "download() url   =" + url);
            Log.d(Log.Tag.FILE, "download() output=" + output);
            Log.d(Log.Tag.FILE, "download() body=" + post_body);

            try {
                connect(url, output, post_body);

                if (mBufferedInputStream != null) {
                    int readBytes;
                    // Only readBytes bytes are written from each read. A 2348-byte body arrives as
                    // 1024 + 1024 + 300, and the last write copies just 300.
                    while ((readBytes = mBufferedInputStream.read(mBuffer)) != -1) {
                        mFileOutputStream.write(mBuffer, 0, readBytes);
                    }
                } else {
                    Log.d(Log.Tag.FILE, "bufferedInputStream is null");
                }

            } catch (IOException e) {
                Log.w(Log.Tag.FILE, "catch:" + e.toString(), e);
                Log.d(Log.Tag.OTHER, "[DWLD] " + output.getName() + ", Failed");
                return false;
            } finally {
                try {
                    // close runs on both success and failure. An error while closing is logged and
                    // does not change the return value.
                    close();
                } catch (IOException e) {
                    Log.w(Log.Tag.FILE, "catch:" + e.toString(), e);
                }
            }

            // readFile runs after close, so it sees the fully flushed file.
            if (Log.isLoggable(3)) {
                readFile(output);
            }

            Log.d(Log.Tag.OTHER, "[DWLD] " + output.getName() + ", Success");
            return true;
        }
    }
}
