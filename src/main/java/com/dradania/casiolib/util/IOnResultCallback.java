package com.dradania.casiolib.util;

/**
 * Told once when a request ends.
 */
public interface IOnResultCallback {

    /**
     * @param success {@code true} when the request succeeded
     */
    void onResult(boolean success);
}
