/*
 * Sends each message to up to three places: logcat when the fixed "casiolib" tag is loggable at
 * that level, TimeCorrectInfo's log for GTS-tagged messages in debug builds, and an optional UTF-8
 * text file under the app's external files directory. startSdcardOutput opens that file, and
 * stopSdcardOutput closes it and asks the media scanner to index it; while the file is open, each
 * d, w and e call appends one timestamped line. The writer and its path are static state shared by
 * all threads and touched only under SDCARD_OUTPUT_LOCK. The methods taking a plain string tag
 * write to logcat only.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.format.DateFormat;

import com.dradania.casiolib.BuildConfig;
import com.dradania.casiolib.R;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class Log {

    /**
     * Each constant's string is both the logcat tag and the tag written after the level letter in
     * the file, as in "D/Bluetooth: ...".
     */
    public enum Tag {
        USER("User"),
        BLUETOOTH("Bluetooth"),
        FILE("File"),
        MAIL("Mail"),
        GTS("GTS"),
        OTHER("Other");

        private String mTag;

        Tag(String aTag) {
            mTag = aTag;
        }

        public String getTag(){
            return mTag;
        }
    }

    /**
     * isLoggable checks this fixed tag rather than the message's Tag, so one setting (the
     * log.tag.casiolib system property) turns logcat output on or off for every Tag at once; file
     * and GTS output ignore it.
     */
    private final static String LOGGABLE_TAG = "casiolib";

    private static final Object SDCARD_OUTPUT_LOCK = new Object();
    private static final CharSequence FILE_DATE_FORMAT = "log_yyyyMMdd_HHmmss.txt";
    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside outputSdcard while
     * SDCARD_OUTPUT_LOCK is held.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Null means file output is off, and outputSdcard then writes nothing.
     */
    private static BufferedWriter sSdcardBufferedWriter = null;
    /**
     * Path of the open file, kept so stopSdcardOutput can hand it to the media scanner after
     * closing.
     */
    private static String sFilePath = null;

    private Log() {}

    /**
     * Logcat output depends on the level check, but the file write runs on every call, so the file
     * records messages that logcat hides.
     */
    public static void d(Tag aOutputTag, String aMessage) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(aOutputTag.getTag(), aMessage);
        }

        if ((Tag.GTS == aOutputTag) && BuildConfig.DEBUG) {
            TimeCorrectInfo.getInstance().addLog(aMessage);
        }
        outputSdcard(android.util.Log.DEBUG, aOutputTag.getTag(), aMessage);
    }

    /**
     * Logcat only, with a free-form tag string; unlike d, it neither feeds the GTS log nor writes
     * to the file.
     */
    public static void debugForXamarin(String aOutputTag, String aMessage) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(aOutputTag, aMessage);
        }
    }

    public static void e(Tag aOutputTag, String aMessage) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(aOutputTag.getTag(), aMessage);
        }

        if ((Tag.GTS == aOutputTag) && BuildConfig.DEBUG) {
            TimeCorrectInfo.getInstance().addLog(aMessage);
        }

        outputSdcard(android.util.Log.ERROR, aOutputTag.getTag(), aMessage);
    }

    /**
     * The GTS log gets the full stack trace, while the file line gets aMessage followed directly
     * by aThrowable's toString(), with no separator and no stack trace.
     */
    public static void e(Tag aOutputTag, String aMessage, Throwable aThrowable) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(aOutputTag.getTag(), aMessage, aThrowable);
        }

        if ((Tag.GTS == aOutputTag) && BuildConfig.DEBUG) {
            TimeCorrectInfo.getInstance().addLog(aMessage + "\n" + android.util.Log.getStackTraceString(aThrowable));
        }

        outputSdcard(android.util.Log.ERROR, aOutputTag.getTag(), aMessage + aThrowable);
    }

    public static void errorForXamarin(String aOutputTag, String aMessage) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(aOutputTag, aMessage);
        }
    }

    public static boolean isLoggable(int aLevel) {
        return android.util.Log.isLoggable(LOGGABLE_TAG, aLevel);
    }

    /**
     * Maps DEBUG to "D/", WARN to "W/" and every other level to "E/", after a "MM-dd HH:mm:ss.SSS"
     * timestamp. Each line is flushed at once so the file stays complete if the process dies, and
     * IOException is swallowed so a failing write never reaches the caller.
     */
    private static void outputSdcard(int aLevel, String aOutputTag, String aMessage) {
        synchronized (SDCARD_OUTPUT_LOCK) {
            if (sSdcardBufferedWriter != null) {
                try {
                    if (android.util.Log.DEBUG == aLevel) {
                        sSdcardBufferedWriter.write(SDF.format(Calendar.getInstance().getTime()) + " " + "D/" + aOutputTag + ": " + aMessage);
                    }else if (android.util.Log.WARN == aLevel) {
                        sSdcardBufferedWriter.write(SDF.format(Calendar.getInstance().getTime()) + " " + "W/" + aOutputTag + ": " + aMessage);
                    }else {
                        sSdcardBufferedWriter.write(SDF.format(Calendar.getInstance().getTime()) + " " + "E/" + aOutputTag + ": " + aMessage);
                    }
                    sSdcardBufferedWriter.newLine();
                    sSdcardBufferedWriter.flush();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
    }

    /**
     * Stops any current output first, so a second start closes and media-scans the previous file
     * before opening a new one; Java monitors are reentrant, so the nested locking in
     * stopSdcardOutput and Log.w does not deadlock. The writer is null at this point, so the Log.w
     * calls inside reach logcat only.
     */
    public static void startSdcardOutput(final Context aContext, final String aOutputFilePrefix) {
        synchronized (SDCARD_OUTPUT_LOCK) {
            Log.stopSdcardOutput(aContext);
            final File directory = new File(aContext.getExternalFilesDir(null), LOGGABLE_TAG);

            Log.w(Tag.OTHER, "aContext.getExternalFilesDir(null) = " + aContext.getExternalFilesDir(null));
            if (!directory.exists()) {
                // mkdir creates only the last directory level; on failure the method returns with
                // file output still off.
                final boolean success = directory.mkdir();
                if (!success) {
                    Log.w(Tag.OTHER, "filed make directory. directory=" + directory);
                    return;
                }
            }

            final String fileName = aOutputFilePrefix + DateFormat.format(FILE_DATE_FORMAT, Calendar.getInstance()).toString();
            final File file = new File(directory, fileName);

            try {
                // Opened in append mode, so an existing file of the same name is extended, not
                // overwritten; any failure here leaves the writer null and output off.
                final FileOutputStream fos = new FileOutputStream(file, true);
                final OutputStreamWriter os = new OutputStreamWriter(fos, "UTF-8");
                sSdcardBufferedWriter = new BufferedWriter(os);
                sFilePath = file.getPath();
            } catch (Exception e) {
                Log.w(Tag.OTHER, "catch:", e);
            }
        }
        // Logged after the lock is released; if the file was opened, this becomes its first line.
        final String message = "start output sdcard. app-version=" + CasioLibUtil.getApplicationVersionName(aContext) + ", lib-version=" + aContext.getString(R.string.lib_version_name);
        Log.d(Tag.FILE, message);
    }

    /**
     * The writer is detached before close so any log call waiting on the lock then sees null and
     * skips; the media scan runs after the lock is released so log calls don't wait on it.
     */
    public static void stopSdcardOutput(final Context aContext) {
        String filePath = null;

        synchronized (SDCARD_OUTPUT_LOCK) {
            if (sSdcardBufferedWriter != null) {
                BufferedWriter bufferedWriter = sSdcardBufferedWriter;
                sSdcardBufferedWriter = null;

                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.w(Tag.OTHER, "catch:", e);
                }
            }

            // sFilePath is cleared even when no writer was open, so a repeated stop scans nothing.
            filePath = sFilePath;
            sFilePath = null;
        }

        if (filePath != null) {
            MediaScannerConnection.scanFile(aContext.getApplicationContext(),
                    new String[]{filePath}, new String[]{"text/plain"}, null);
        }
    }

    public static void w(Tag aOutputTag, String aMessage) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(aOutputTag.getTag(), aMessage);
        }

        if ((Tag.GTS == aOutputTag) && BuildConfig.DEBUG) {
            TimeCorrectInfo.getInstance().addLog(aMessage);
        }

        outputSdcard(android.util.Log.WARN, aOutputTag.getTag(), aMessage);
    }

    public static void w(Tag aOutputTag, String aMessage, Throwable aThrowable) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(aOutputTag.getTag(), aMessage, aThrowable);
        }

        if ((Tag.GTS == aOutputTag) && BuildConfig.DEBUG) {
            TimeCorrectInfo.getInstance().addLog(aMessage + "\n" + android.util.Log.getStackTraceString(aThrowable));
        }

        outputSdcard(android.util.Log.WARN, aOutputTag.getTag(), aMessage + aThrowable);
    }

    public static void warnForXamarin(String aOutputTag, String aMessage) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(aOutputTag, aMessage);
        }
    }

}
