// Stands in for the public NTP servers that casiolib's GTS queries: a small SNTP (RFC 4330) server on 127.0.0.1.
package ntpserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Answers each SNTP request with this machine's clock moved by a fixed offset, at a given stratum,
 * on a port chosen at start. NtpServer.PROPERTY_SERVER_OVERRIDE set to getAddress() points the
 * client here.
 */
public final class SntpResponder implements Closeable {

    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket mSocket;
    private final long mOffsetMillis;
    private final int mStratum;

    /**
     * @param offsetMillis how far the answered time is ahead of this machine's clock (ms)
     * @param stratum      the stratum put in each answer
     */
    public SntpResponder(long offsetMillis, int stratum) throws IOException {
        mOffsetMillis = offsetMillis;
        mStratum = stratum;
        mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "SntpResponder");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * "host:port" of this responder.
     */
    public String getAddress() {
        return mSocket.getLocalAddress().getHostAddress() + ":" + mSocket.getLocalPort();
    }

    @Override
    public void close() {
        mSocket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(request);
                long receiveTime = System.currentTimeMillis() + mOffsetMillis;
                // The client's transmit time goes back as the originate time.
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = (byte) ((3 << 3) | 4);
                buffer[1] = (byte) mStratum;
                writeTimeStamp(buffer, 32, receiveTime);
                writeTimeStamp(buffer, 40, System.currentTimeMillis() + mOffsetMillis);
                mSocket.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // A bad datagram is dropped; the next one is served.
            }
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = ((time % 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
