package com.dradania.casiolib.ble.common;

/**
 * Told once when a Bluetooth LE sequence ends.
 */
public interface IOnFinishListener {

    /**
     * @param success {@code true} when the sequence completed
     */
    void onFinish(boolean success);
}
