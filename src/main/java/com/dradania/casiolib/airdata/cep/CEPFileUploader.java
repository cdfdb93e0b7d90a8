package com.dradania.casiolib.airdata.cep;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.FileUploader;

import java.io.File;

/**
 * Downloads the CEP (GPS ephemeris) file from the air data server.
 * <p>
 * The file is the object {@link #S3_KEY} of the bucket {@link #S3_BUCKET}; it is kept as
 * {@code cep/cep_data.bin} under the local air data folder, where {@link CEPData} reads it.
 */
public final class CEPFileUploader {

    /**
     * Listener of the end of a CEP download.
     */
    public interface IOnFileUploadedListener {
        /**
         * Called on the main thread when the download has ended.
         *
         * @param success {@code true} if the file was downloaded
         */
        void onFileUploaded(boolean success);
    }

    /** Bucket of the CEP file: the production air data bucket. */
    static final String S3_BUCKET = "airdata-prod-example";

    /** Key of the CEP file in the bucket. */
    static final String S3_KEY = "cep/cep_data.bin";

    /** Path of the CEP file under the local air data folder. */
    private static final String LOCAL_PATH = "cep/cep_data.bin";

    /**
     * Constructor.
     */
    private CEPFileUploader() {
    }

    /**
     * Returns the local CEP file.
     *
     * @param context the context
     * @return the file
     */
    static File getLocalFile(Context context) {
        return new File(AirDataConfig.getLocalDir(context, false), LOCAL_PATH);
    }

    /**
     * Downloads the CEP file in the background whatever the age of the one held, replacing it on
     * success and keeping it on failure.
     *
     * @param context the context
     * @param listener called on the main thread at the end
     */
    public static void uploadForceAsync(Context context, final IOnFileUploadedListener listener) {
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File local = getLocalFile(appContext);
                File temp = new File(local.getPath() + ".download");
                boolean success = FileUploader.download(appContext, S3_BUCKET, S3_KEY, temp) && temp.renameTo(local);
                if (!success) {
                    temp.delete();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFileUploaded(success);
                    }
                });
            }
        }, "CEPFileUploader").start();
    }
}
