package com.dradania.casiolib.application;

import android.location.Location;

/**
 * What the library asks of the application that uses it. The application creates one subclass
 * instance; the newest one created is the one that {@link #getInstance()} hands out.
 */
public abstract class CasioLibApplicationApi {

    private static CasioLibApplicationApi sInstance;

    protected CasioLibApplicationApi() {
        synchronized (CasioLibApplicationApi.class) {
            sInstance = this;
        }
    }

    /**
     * @return the application's instance, {@code null} before it made one
     */
    public static synchronized CasioLibApplicationApi getInstance() {
        return sInstance;
    }

    /**
     * @param location a GPS fix in WGS-84
     * @return the fix in the coordinates that maps of mainland China use
     */
    public abstract Location convertGPSLatLngToChinaLatLng(Location location);
}
