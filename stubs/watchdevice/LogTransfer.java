// Part of the watch stand-in (WatchDevice): what the watch's log transfers share (LogSender, QW3475LogSender).
package watchdevice;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import jp.co.dradania.crc.CalcCrcApi;

import java.util.Arrays;

/**
 * A transfer of the watch's log memory: the answers of the link inside a log transaction (start
 * state, connection parameter), the memory read from its parts, and a block of it sent as Convoy
 * air data values {05, ...}, each byte inverted, then a CRC-16 (CalcCrcApi), low byte first.
 */
abstract class LogTransfer implements Transfer {

    /** The MTU of the link; a notification holds MTU - 3 bytes. */
    static final int MTU = 23;
    /** Convoy kinds: start state, fail reason, connection parameter, air data. */
    static final byte START_STATE = 0;
    static final byte FAIL_REASON = 3;
    static final byte CONNECTION_PARAMETER = 4;
    private static final byte AIR_DATA = 5;

    final WatchDevice mWatch;
    /**
     * The connection parameter of the link: intervals of 30 and 50 ms (1.25 ms units), no
     * latency, supervision timeout 6 s (10 ms units).
     */
    private byte[] mConnectionParameter = {CONNECTION_PARAMETER, 0, 24, 0, 40, 0, 0, 0, 0x58, 2};
    private volatile boolean mCorruptBlocks;

    LogTransfer(WatchDevice aWatch) {
        mWatch = aWatch;
    }

    /**
     * Each block sent from now on carries a wrong CRC, as over a faulty link.
     */
    void corruptBlocks() {
        mCorruptBlocks = true;
    }

    /**
     * Answers the phone's start state and connection parameter, and takes its fail reason.
     *
     * @param aTransaction the category of the transaction that the start state starts
     * @return whether the value was one of them
     */
    boolean answerLink(byte[] aValue, byte aTransaction) {
        if (aValue[0] == START_STATE) {
            // Ready (state 0, reason 0); then the watch starts the transaction.
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, new byte[] {START_STATE, 0, 0});
            sendDataRequest(0, aTransaction);
        } else if (aValue[0] == CONNECTION_PARAMETER) {
            // A value that asks for a change (byte 1 set) becomes the link's parameter.
            if (aValue[1] != 0) {
                mConnectionParameter = aValue.clone();
            }
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, mConnectionParameter);
        } else {
            return aValue[0] == FAIL_REASON;
        }
        return true;
    }

    void sendDataRequest(int aCommand, byte aCategory) {
        mWatch.sendNotification(GattUuid.CASIO_DATA_REQUEST_SP, new byte[] {(byte) aCommand, aCategory, 0, 0, 0, 0, 0});
    }

    /**
     * @return memory that holds nothing, which reads 0xFF as erased flash does
     */
    static byte[] erased(int aLength) {
        byte[] memory = new byte[aLength];
        Arrays.fill(memory, (byte) 0xFF);
        return memory;
    }

    /**
     * Copies into a block read from an address the part of some data, held from an address, that
     * falls in it.
     */
    static void copy(int aFrom, byte[] aData, int aTo, byte[] aBlock) {
        int start = Math.max(aFrom, aTo);
        int end = Math.min(aFrom + aData.length, aTo + aBlock.length);
        if (start < end) {
            System.arraycopy(aData, start - aFrom, aBlock, start - aTo, end - start);
        }
    }

    /**
     * Sends a block to the phone.
     *
     * @param aCrcOfInverted whether the CRC is taken over the inverted bytes, as sent, rather
     *                       than over the plain block
     */
    void sendBlock(byte[] aBlock, boolean aCrcOfInverted) {
        byte[] value = new byte[aBlock.length + 2];
        for (int i = 0; i < aBlock.length; i++) {
            value[i] = (byte) ~aBlock[i];
        }
        int crc = CalcCrcApi.crc(aBlock.length, aCrcOfInverted ? value : aBlock) ^ (mCorruptBlocks ? 1 : 0);
        value[aBlock.length] = (byte) crc;
        value[aBlock.length + 1] = (byte) (crc >> 8);
        // A notification holds the kind byte and MTU - 4 bytes of the block.
        int piece = MTU - 4;
        for (int offset = 0; offset < value.length; offset += piece) {
            int length = Math.min(piece, value.length - offset);
            byte[] air = new byte[1 + length];
            air[0] = AIR_DATA;
            System.arraycopy(value, offset, air, 1, length);
            mWatch.sendNotification(GattUuid.CASIO_CONVOY, air);
        }
    }
}
