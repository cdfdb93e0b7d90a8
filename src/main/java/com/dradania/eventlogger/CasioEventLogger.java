/*
 * Appends serialized event records to daily text files in a casio_log directory under the app's
 * files directory, starting a new sequence-numbered file once the newest one passes the size
 * limit, and reads them back for a date range as one string or as a ZIP archive. Adding, loading
 * and exporting each wrap their work in a Runnable, register it in a static task list and post it
 * to one shared background HandlerThread, so file access runs off the caller's thread and results
 * reach the optional listeners on that thread. The thread is started lazily and quit when the task
 * list becomes empty. Range queries go through findLogFiles, which selects files by the date in
 * their names and, given a filter, writes "_filtered" copies. A sweep, at most about once a day,
 * deletes those copies and files older than the retention window.
 */
package com.dradania.eventlogger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** CASIOのイベントロガー */
public class CasioEventLogger {
    /** ログ出力中の1ファイル上限 */
    private static final long MAX_FILE_SIZE = 5000000;// kotlin ALLOW_HARDCODE_NUMBER
    /** ログ出力の基本ディレクトリ名 */
    private static final String LOG_BASE_DIR = "casio_log";
    /** Log出力のタグ */
    private static final String TAG = "CasioLog";
    /** ログが残っていて良い日数　ここまでの個数は削除されない */
    private static final int LATEST_LOG_FILE_DATE = 14;

    /** イベント追加時のコールバック */
    private OnAddEventLogListener mAddEventLogListener;
    /** ZIP出力時のコールバック */
    private OnExportToZipListener mExportToZipListener;
    /** ログ読み込み時のコールバック */
    private OnLoadLogListener mLoadLogListener;

    /** イベントログを出力対象に含めるかを判定するフィルター */
    public interface EventLogFilter {
        /**
         * Called for each line of a log file that parses as a CasioEventLog during a filtered
         * copy; returning false drops that line, while lines that do not parse are kept without
         * being offered to the filter.
         */
        boolean isIncludeEventLog(CasioEventLog log);
    }

    /** イベント追加時のコールバックインターフェース */
    public interface OnAddEventLogListener {
        /**
         * Invoked on the background thread after the record has been appended, with its timestamp
         * already set.
         */
        void onAdd(CasioEventLog log);
        /**
         * Invoked on the background thread when opening or writing the log file throws; the error
         * passed is Generic.
         */
        void onAddError(CasioEventLoggerError error);
    }

    /** ZIPファイル出力時のコールバックインターフェース */
    public interface OnExportToZipListener {
        /**
         * Receives the finished archive in the requested directory, on the background thread.
         */
        void onFinish(File zipFile);
        /**
         * NoLogs when no file falls in the range or a filtered copy failed, Generic when writing
         * the archive failed.
         */
        void onExportError(CasioEventLoggerError error);
    }

    /** ログ読み込み時のコールバックインターフェース */
    public interface OnLoadLogListener {
        void onLoad(String log);
        /**
         * getLogs passes only Generic here, including when no file matches the range.
         */
        void onLoadError(CasioEventLoggerError error);
    }

    /** エラーコード */
    public enum CasioEventLoggerError {
        Generic, // 未定義エラー
        NoLogs, // ログが無い
    }

    /**
     * Used only to resolve the app's private files directory that holds the log directory.
     */
    private final Context mContext;

    /**
     * Shared by every instance; created by getHandler and set back to null by onTaskFinished when
     * the last pending task ends.
     */
    private static Handler sHandler;
    /**
     * Guards creation and teardown of sHandler together with the emptiness check on sTasks.
     */
    private static final Object sLock = new Object();

    /** 実行状態を保持しているリスト */
    private static CopyOnWriteArrayList<Runnable> sTasks = new CopyOnWriteArrayList<>();
    /** 最終ログファイル整理日 */
    private static Date sLastLogFileSwept = null;

    public CasioEventLogger(Context context) {
        mContext = context;
    }

    /** 指定された日付範囲のログファイルの一覧を取得
     * @param from 開始日
     * @param to 終了日
     * @param filter イベントログフィルター　保険用複写時にマッチしなかったイベントログを除外したい場合に使用 */
    @SuppressWarnings({"ConstantConditions", "JavaExpressionTooComplex"})
    private File[] findLogFiles(Date from, final Date to, final EventLogFilter filter) {
        // 指定日は0時から23時59分まで対象に含める
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
        // Adds one day to `to` and clears the hour (12-hour field), minute, second and millisecond
        // fields; with the strict before below, a file named for the `to` day itself can still be
        // selected.
        calendar.setTime(to);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final Date toDateActual = calendar.getTime();

        // Filtered copies from earlier calls are skipped so they are never filtered again or
        // exported twice; names that give no date are skipped too, and both bounds are exclusive.
        File[] allFilteredFiles = getLogDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.getName().contains("_filtered")) {
                    return false;
                }
                Date logDate = getDateOfLog(file);
                return (logDate != null && logDate.after(from) && logDate.before(toDateActual));
            }
        });

        // Names begin with yyyyMMdd and end with a four-digit sequence number, so ascending name
        // order is chronological; callers rely on the first and last entries being the oldest and
        // newest.
        Arrays.sort(allFilteredFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        // フィルタ指定時はフィルタ後のファイルを作成し、その一覧を返す
        if (filter != null) {
            List<File> filteredFiles = new ArrayList<>();
            for (File originalFile: allFilteredFiles) {
                String filePath = originalFile.getName();
                // The copy sits next to the original with _filtered inserted before the extension,
                // so a name ending 0002.txt gets a copy ending 0002_filtered.txt, overwriting an
                // earlier copy.
                String extension = filePath.substring(filePath.lastIndexOf("."));
                String fileName = filePath.substring(0, filePath.lastIndexOf(".")) + "_filtered" + extension;
                File outFile = new File(originalFile.getParent(), fileName);

                FileWriter writer = null;
                BufferedReader reader = null;
                try {

                    reader = new BufferedReader(new FileReader(originalFile));
                    writer = new FileWriter(outFile);
                    // readLine strips the line terminator, so a newline is appended to every kept
                    // line.
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        CasioEventLog log = CasioEventLog.createFromString(line);
                        if (log != null) {
                            if (!filter.isIncludeEventLog(log)) {
                                continue;
                            }
                            line += "\n";
                        } else {
                            line += "\n";
                        }
                        writer.write(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // One failing file abandons the whole call; copies already written stay on
                    // disk until cleanLogFiles removes them.
                    return null;
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
                // The copy is listed only when it was written without an error. Otherwise null
                // is returned.
                filteredFiles.add(outFile);
            }
            allFilteredFiles = filteredFiles.toArray(new File[filteredFiles.size()]);
        }
        return allFilteredFiles;
    }

    /** ログファイルの出力日を取得
     * @param file ファイル
     * @return Date(ファイル名の日付) */
    private static Date getDateOfLog(File file) {
        String fileName = file.getName();
        // The part before the first underscore is split into a four-digit year, a two-digit month
        // and the remaining digits as the day.
        int _index = fileName.indexOf("_");
        if (_index > 0) {
            String dateName = fileName.substring(0, _index);
            try {
                int year  = Integer.parseInt(dateName.substring(0, 4));// kotlin ALLOW_HARDCODE_NUMBER
                // Calendar months are zero-based, so month 01 in the name becomes 0.
                int month = Integer.parseInt(dateName.substring(4, 6)) - 1;// kotlin ALLOW_HARDCODE_NUMBER
                int day   = Integer.parseInt(dateName.substring(6));// kotlin ALLOW_HARDCODE_NUMBER
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
                // Only year, month and day are set, so the hour, minute and second of the result
                // are those of the moment this runs.
                calendar.set(year, month, day);
                return calendar.getTime();
            } catch (Exception ex) {
                // 日付として解釈できない場合はnullを返す
            }
        }
        // A name with no usable underscore or with non-numeric or too-short date parts gives null,
        // which makes findLogFiles skip it.
        return null;
    }

    /** ログ処理用スレッドのハンドラを取得　なければ新しく作成する */
    private Handler getHandler() {
        // Lazily starts one HandlerThread per process; onTaskFinished nulls this field after
        // quitting the looper, so a later call starts a fresh thread.
        synchronized (sLock) {
            if (sHandler == null) {
                HandlerThread thread = new HandlerThread("casio_log_handler");
                thread.start();
                sHandler = new Handler(thread.getLooper());
            }
        }
        return sHandler;
    }

    /** ログファイル群を出力するディレクトリを取得 */
    private File getLogDir() {
        // Created on demand each time, so callers need not prepare the directory first.
        File dir = new File(mContext.getFilesDir(), LOG_BASE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** ログの追記先ファイルを取得
     * @param isWrite これが書き込みでの利用の場合1ファイルあたりのファイルサイズがMAX_FILE_SIZEを超えていれば、次の連番ファイルを渡す */
    private File getLogFile(boolean isWrite) {
        // Today's prefix in the default time zone; the trailing underscore limits the match to
        // this day's files.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_", Locale.JAPAN);
        final String dateStr = sdf.format(new Date());

        File[] logFiles = getLogDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // _filtered copies share the date prefix and must not be counted as sequence
                // files.
                return s.startsWith(dateStr) && !s.contains("_filtered");
            }
        });

        Arrays.sort(logFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Descending order puts the highest sequence number first, the file currently
                // appended to.
                return f2.getName().compareTo(f1.getName());
            }
        });

        int count = 0;
        if (logFiles != null && logFiles.length > 0) {
            // Only the newest file is size-checked and the next number comes from the file count,
            // so numbering from 0000 without gaps is assumed. With 0000 to 0002 present, count is
            // 3 when 0002 exceeds MAX_FILE_SIZE, giving 0003.txt, and 2 otherwise, reusing
            // 0002.txt; with none it is 0000.txt.
            if (isWrite && logFiles[0].length() > MAX_FILE_SIZE) {
                count = logFiles.length;
            } else {
                count = logFiles.length - 1;
            }
        }

        String fileName = String.format("%s%04d.txt", dateStr, count);// kotlin ALLOW_HARDCODE_NUMBER
        File resultFile = new File(getLogDir(), fileName);
        return resultFile;
    }

    /** タスク終了時にコールバックで呼び出すメソッド */
    private void onTaskFinished(Runnable runnable) {
        // Runs at the end of each task; when it removes the last pending task the looper is quit
        // and the handler cleared, so the thread stops while no work is queued.
        synchronized (sLock) {
            sTasks.remove(runnable);

            if (sTasks.size() <= 0) {
                sHandler.getLooper().quit();
                sHandler = null;
            }
        }
    }

    /** 指定期間内のログファイルをZIPに出力
     * @param from 出力開始日(日付のみ)
     * @param to 出力終了日(日付のみ)
     * @param dir ZIPの出力先ディレクトリ
     * @param prefix ZIPの出力ファイル名接頭辞
     */
    public void exportToZip(Date from, Date to, File dir, String prefix) {
        // Same as the five-argument form with no filter, so the original files go into the
        // archive.
        exportToZip(from, to, dir, prefix, null);
    }
    /** 指定期間内のログファイルをZIPに出力
     * @param from 出力開始日(日付のみ)
     * @param to 出力終了日(日付のみ)
     * @param dir ZIPの出力先ディレクトリ
     * @param prefix ZIPの出力ファイル名接頭辞
     * @param filter イベントログフィルター　保険用複写時にマッチしなかったイベントログを除外したい場合に使用
     */
    public void exportToZip(final Date from, final Date to, final File dir, final String prefix, final EventLogFilter filter) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                File zipFile = null;
                CasioEventLoggerError error = CasioEventLoggerError.Generic;

                int buffer_len = 1024;
                byte[] data = new byte[buffer_len];
                // A null result from a failed filtered copy and an empty range both take the
                // NoLogs branch below.
                File[] logFiles = findLogFiles(from, to, filter);
                if (logFiles != null && logFiles.length > 0) {
                    // Because the files are sorted by name, these are the dates of the oldest and
                    // newest files, giving an archive name of prefix_first_last.zip.
                    Date logFirstDate = getDateOfLog(logFiles[0]);
                    Date logLastDate = getDateOfLog(logFiles[logFiles.length - 1]);

                    ZipOutputStream zos = null;
                    BufferedInputStream bis = null;

                    try {
                        String fileName = prefix + "_";
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
                        fileName += sdf.format(logFirstDate) + "_" + sdf.format(logLastDate);
                        fileName += ".zip";

                        zipFile = new File(dir, fileName);
                        // Any archive of the same name is removed first so the output holds only
                        // this run's entries.
                        zipFile.delete();
                        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

                        int length = logFiles.length;
                        for (int i = 0; i < length; i++) {
                            File file = logFiles[i];
                            // Entries are named by their path relative to the log directory, with
                            // _filtered removed so a filtered copy appears under its original file
                            // name.
                            String entryName = file.getAbsolutePath().replace(getLogDir().getAbsolutePath() + File.separator, "");

                            entryName = entryName.replace("_filtered", "");
                            ZipEntry entry = new ZipEntry(entryName);
                            zos.putNextEntry(entry);

                            bis = new BufferedInputStream(new FileInputStream(file));
                            int readBlockSize;
                            // Copies the file through the 1024-byte buffer; read returns -1 at end
                            // of stream, ending the loop.
                            while ((readBlockSize = bis.read(data)) > 0) {
                                zos.write(data, 0, readBlockSize);
                            }
                            bis.close();
                            bis = null;
                        }
                    } catch (IOException e) {
                        // A partial archive is deleted, so the listener receives Generic instead
                        // of a truncated file.
                        if (zipFile != null) {
                            zipFile.delete();
                            zipFile = null;
                        }
                    } finally {
                        try {
                            if (bis != null) {
                                bis.close();
                            }
                            if (zos != null) {
                                // Closing writes the ZIP central directory; if it throws, the
                                // archive is discarded as incomplete.
                                zos.close();
                            }
                        } catch (Exception ignore) {
                            if (zipFile != null) {
                                zipFile.delete();
                                zipFile = null;
                            }
                        }
                    }
                } else {
                    zipFile = null;
                    error = CasioEventLoggerError.NoLogs;
                }

                if (mExportToZipListener != null) {
                    if (zipFile != null) {
                        mExportToZipListener.onFinish(zipFile);
                    } else {
                        mExportToZipListener.onExportError(error);
                    }
                }
                // Called last so the thread is not quit while this task is still reporting.
                onTaskFinished(this);
            }
        };
        // Registered before posting so that another task finishing meanwhile cannot find the list
        // empty and quit the thread this one is queued on.
        sTasks.add(task);
        getHandler().post(task);
    }

    /** 指定期間内のログをロードして結果文字列をリスナーに渡す
     * @param from 読み込み開始日(日付のみ)
     * @param to 読み込み終了日(日付のみ)*/
    public void getLogs(Date from, Date to) {
        getLogs(from, to, null);
    }

    /** 指定期間内のログをロードして結果文字列をリスナーに渡す
     * @param from 読み込み開始日(日付のみ)
     * @param to 読み込み終了日(日付のみ)
     * @param filter イベントログフィルター　保険用複写時にマッチしなかったイベントログを除外したい場合に使用 */
    public void getLogs(final Date from, final Date to, final EventLogFilter filter) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String resultLog = null;
                // When findLogFiles returns null or no files, resultLog stays null and the
                // listener receives Generic.
                File[] logFiles = findLogFiles(from, to, filter);
                if (logFiles != null && logFiles.length > 0) {
                    StringBuffer allLogBuffer = new StringBuffer();
                    BufferedReader reader = null;
                    try {
                        for (File logFile : logFiles) {
                            reader = new BufferedReader(new FileReader(logFile));
                            while (true) {
                                String line = reader.readLine();
                                // isEmpty is true both at end of file and for a blank line, so
                                // reading a file stops at its first empty line.
                                if (TextUtils.isEmpty(line)) {
                                    break;
                                }
                                allLogBuffer.append(line + "\n");
                            }
                            reader.close();
                            reader = null;
                        }
                        resultLog = allLogBuffer.toString();
                    } catch (FileNotFoundException ignore) {
                        // ファイルが見つからない場合はエラーとして扱う
                    } catch (IOException e) {
                        // A read failure discards the whole result rather than returning a partial
                        // string.
                        resultLog = null;
                    } catch (OutOfMemoryError e) {
                        // A range too large to hold in memory is reported as Generic as well.
                        resultLog = null;
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception ignore) {
                                // A close failure also turns the result into an error.
                                resultLog = null;
                            }
                        }
                    }
                }

                if (mLoadLogListener != null) {
                    if (resultLog != null) {
                        mLoadLogListener.onLoad(resultLog);
                    } else {
                        mLoadLogListener.onLoadError(CasioEventLoggerError.Generic);
                    }
                }
                onTaskFinished(this);
            }
        };
        sTasks.add(task);
        getHandler().post(task);
    }

    /** ログ追加
     * @param log CasioEventLog */
    public void addLogEvent(final CasioEventLog log) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean result = false;

                // The timestamp is set when the task runs on the background thread, not when
                // addLogEvent is called, replacing any value already in the log.
                log.setTimestamp(new Date());

                FileWriter writer = null;
                try {
                    // Opens today's current sequence file in append mode; a new number is used
                    // only once the newest file exceeds MAX_FILE_SIZE, so a file can pass the
                    // limit by one record.
                    writer = new FileWriter(getLogFile(true), true);
                    writer.write(log.serialize() + "\n");
                    // Closed here so a close failure counts as an error; the close in finally
                    // covers a failing write, and closing an already closed writer has no effect.
                    writer.close();
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception ignore) {
                        }
                    }
                }

                if (mAddEventLogListener != null) {
                    if (result) {
                        mAddEventLogListener.onAdd(log);
                    } else {
                        mAddEventLogListener.onAddError(CasioEventLoggerError.Generic);
                    }
                }
                onTaskFinished(this);
            }
        };
        sTasks.add(task);
        getHandler().post(task);

        // 前回整理日から一日を超えていたら残されて良い期間より前のファイルを削除
        boolean sweepLogFile = true;
        // Sweeping is throttled through static state shared by all instances: the first add in the
        // process sweeps, later ones only when more than 24 * 60 * 60 * 1000 = 86,400,000 ms
        // passed since the last sweep, and abs makes a clock set back by over a day trigger one
        // too.
        if (sLastLogFileSwept != null) {
            Date today = new Date();
            long diff = Math.abs(today.getTime() - sLastLogFileSwept.getTime());
            if (diff <= 24 * 60 * 60 * 1000) {// kotlin ALLOW_HARDCODE_NUMBER
                sweepLogFile = false;
            }
        }
        if (sweepLogFile) {
            // The cleanup is queued after the add task, and the sweep time is recorded when it is
            // queued, not when it completes.
            cleanLogFiles();
            sLastLogFileSwept = new Date();
        }
    }

    /** リスナーをセット
     * @param listener OnAddEventLogListener */
    public void setOnAddEventLogListener(OnAddEventLogListener listener) {
        // Queued tasks read the listener field when they finish, so replacing or clearing it also
        // affects work already posted.
        mAddEventLogListener = listener;
    }

    /** リスナーをセット
     * @param listener OnExportToZipListener */
    public void setOnExportToZipListener(OnExportToZipListener listener) {
        mExportToZipListener = listener;
    }

    /** リスナーをセット
     * @param listener OnLoadLogListener */
    public void setOnLoadLogListener(OnLoadLogListener listener) {
        mLoadLogListener = listener;
    }

    /** 古いログを削除 */
    private void cleanLogFiles() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // 本日からLATEST_LOG_FILE_DATEを超えて前のファイルを全削除
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
                // A fixed early start puts every older log file inside the range.
                calendar.set(2000, Calendar.JANUARY, 1);
                Date from = calendar.getTime();

                calendar = new GregorianCalendar();
                calendar.setTime(new Date());
                // Going back LATEST_LOG_FILE_DATE + 1 = 15 days, after which findLogFiles adds one
                // day, so roughly the last 14 days of files stay and earlier ones are deleted.
                calendar.add(Calendar.DAY_OF_MONTH, -(LATEST_LOG_FILE_DATE + 1));
                Date to = calendar.getTime();

                // No filter is passed, so the original files are returned and deleted, not copies.
                File[] needRemoveFiles = findLogFiles(from, to, null);
                if (needRemoveFiles != null) {
                    for (File file : needRemoveFiles) {
                        file.delete();
                    }
                }

                // フィルタ後のファイル削除
                File[] filteredFiles = getLogDir().listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return (file.getName().contains("_filtered"));
                    }
                });
                if (filteredFiles != null) {
                    for (File file : filteredFiles) {
                        file.delete();
                    }
                }
                onTaskFinished(this);
            }
        };
        sTasks.add(task);
        getHandler().post(task);
    }
}
