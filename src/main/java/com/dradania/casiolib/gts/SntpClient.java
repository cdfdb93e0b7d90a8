package com.dradania.casiolib.gts;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One SNTP (RFC 4330) query over UDP. After a successful requestTime the answer is held as the
 * server's time at a given elapsed realtime, so later reads extrapolate it by uptime and do not
 * depend on the wall clock.
 */
class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;

    private static final int INDEX_STRATUM = 1;
    private static final int INDEX_ORIGINATE_TIME = 24;
    private static final int INDEX_RECEIVE_TIME = 32;
    private static final int INDEX_TRANSMIT_TIME = 40;

    /**
     * Seconds from 1900-01-01 (NTP epoch) to 1970-01-01 (Java epoch).
     */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private long mNtpTime;
    private long mNtpTimeReference;
    private long mRoundTripTime;
    private int mStratum;
    private String mIPAddress;
    private Exception mError;

    /**
     * Asks the server for its time.
     *
     * @param aHost    "host" or "host:port"; without a port, 123
     * @param aTimeout receive timeout (ms)
     * @return true when a valid answer came; otherwise getError tells why
     */
    public boolean requestTime(String aHost, int aTimeout) {
        mError = null;
        String host = aHost;
        int port = NTP_PORT;
        final int colon = aHost.lastIndexOf(':');
        if (colon > 0 && aHost.indexOf(':') == colon) {
            host = aHost.substring(0, colon);
            port = Integer.parseInt(aHost.substring(colon + 1));
        }

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(aTimeout);
            final InetAddress address = InetAddress.getByName(host);

            final byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = (byte) ((NTP_VERSION << 3) | NTP_MODE_CLIENT);

            // The request's transmit time comes back as the originate time of the answer.
            final long requestTime = System.currentTimeMillis();
            final long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, INDEX_TRANSMIT_TIME, requestTime);

            socket.send(new DatagramPacket(buffer, buffer.length, address, port));
            final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            final long responseTicks = SystemClock.elapsedRealtime();
            final long responseTime = requestTime + (responseTicks - requestTicks);

            final int mode = buffer[0] & 0x7;
            if (response.getLength() < NTP_PACKET_SIZE || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)) {
                throw new IOException("Not an SNTP server answer. mode=" + mode);
            }
            final long originateTime = readTimeStamp(buffer, INDEX_ORIGINATE_TIME);
            final long receiveTime = readTimeStamp(buffer, INDEX_RECEIVE_TIME);
            final long transmitTime = readTimeStamp(buffer, INDEX_TRANSMIT_TIME);
            if (transmitTime == 0) {
                throw new IOException("Zero transmit time.");
            }

            // RFC 4330: the round trip less the server's own processing time, and the clock
            // offset as the mean of the two one-way differences.
            final long roundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            final long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            mRoundTripTime = roundTripTime;
            mStratum = buffer[INDEX_STRATUM] & 0xff;
            mIPAddress = address.getHostAddress();
            return true;
        } catch (Exception e) {
            mError = e;
            return false;
        }
    }

    /**
     * Server time (UTC, ms) at getNtpTimeReference.
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    /**
     * SystemClock.elapsedRealtime() at which getNtpTime was valid.
     */
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    public long getRoundTripTime() {
        return mRoundTripTime;
    }

    public int getStratum() {
        return mStratum;
    }

    public String getIPAddress() {
        return mIPAddress;
    }

    /**
     * The cause of the last failed request, null after a success.
     */
    @Nullable
    public Exception getError() {
        return mError;
    }

    private static long readTimeStamp(byte[] aBuffer, int aOffset) {
        final long seconds = read32(aBuffer, aOffset);
        final long fraction = read32(aBuffer, aOffset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    private static long read32(byte[] aBuffer, int aOffset) {
        return ((aBuffer[aOffset] & 0xffL) << 24) | ((aBuffer[aOffset + 1] & 0xffL) << 16)
                | ((aBuffer[aOffset + 2] & 0xffL) << 8) | (aBuffer[aOffset + 3] & 0xffL);
    }

    private static void writeTimeStamp(byte[] aBuffer, int aOffset, long aTime) {
        final long seconds = aTime / 1000L + OFFSET_1900_TO_1970;
        final long fraction = ((aTime % 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            aBuffer[aOffset + i] = (byte) (seconds >> (24 - 8 * i));
            aBuffer[aOffset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
