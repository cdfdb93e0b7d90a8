package com.dradania.casiolib.airdata.cep;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataVersion;

/**
 * The CEP (GPS ephemeris) data that {@link CEPFileUploader} downloaded, written to the watch as
 * it is.
 */
public final class CEPData {

    /**
     * Constructor.
     */
    private CEPData() {
    }

    /**
     * Returns the CEP data held by the app.
     *
     * @param context the context
     * @return the data, null if none has been downloaded
     */
    public static byte[] getCEPData(Context context) {
        return AirDataVersion.loadBytes(context, false, CEPFileUploader.getLocalFile(context));
    }
}
