// Part of the watch stand-in (WatchDevice): one kind of data transfer between the phone and the watch.
package watchdevice;

/**
 * One kind of data transfer that the watch takes part in: the phone's Data Request SP and Convoy
 * writes (without their all-features class byte) are offered to each transfer of the watch in
 * turn, on the watch's own thread, until one takes it.
 */
interface Transfer {

    /**
     * @param aRequest commands, category, a 3-byte and a 2-byte argument, little endian
     * @return whether this transfer took the request
     */
    boolean onDataRequest(byte[] aRequest);

    /**
     * @return whether this transfer took the value
     */
    boolean onConvoy(byte[] aValue);

    /**
     * @return the 3-byte argument of a Data Request SP (little endian)
     */
    static int argument(byte[] aRequest) {
        return (aRequest[2] & 0xFF) | (aRequest[3] & 0xFF) << 8 | (aRequest[4] & 0xFF) << 16;
    }
}
