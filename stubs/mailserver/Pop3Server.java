// Stand-in for a POP3 mail server (RFC 1939), which can't be had here: one mailbox on 127.0.0.1,
// at a port chosen at start, holding the mail that a run puts in it.
package mailserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A POP3 server for one user: USER, PASS, LIST, TOP and QUIT, the commands the mail client sends.
 */
public class Pop3Server implements AutoCloseable {

    private final String mUser;
    private final String mPassword;
    private final List<String> mMessages = new ArrayList<>();
    private final ServerSocket mServerSocket;
    private final Thread mAcceptor;

    /**
     * Starts listening on 127.0.0.1 at a free port.
     */
    public Pop3Server(String user, String password) throws IOException {
        mUser = user;
        mPassword = password;
        mServerSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        mAcceptor = new Thread(this::acceptLoop, "pop3-stand-in");
        mAcceptor.setDaemon(true);
        mAcceptor.start();
    }

    public String getHost() {
        return mServerSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /**
     * Puts a mail with the given sender, date, subject and body into the mailbox.
     */
    public synchronized void addMessage(String from, long date, String subject, String body) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        mMessages.add("From: " + from + "\r\n"
                + "To: " + mUser + "\r\n"
                + "Subject: " + subject + "\r\n"
                + "Date: " + format.format(new Date(date)) + "\r\n"
                + "\r\n"
                + body + "\r\n");
    }

    /**
     * Stops listening. It returns once the accepting thread has ended: until then the system may
     * still take a connection on the closed socket, which is then closed at once.
     */
    @Override
    public void close() throws IOException {
        mServerSocket.close();
        try {
            mAcceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                if (mServerSocket.isClosed()) {
                    socket.close();
                    return;
                }
                Thread session = new Thread(() -> serve(socket), "pop3-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            reply(out, "+OK POP3 stand-in ready");
            String user = null;
            boolean authorized = false;
            String line;
            while ((line = in.readLine()) != null) {
                String[] args = line.split(" ");
                String command = args[0].toUpperCase(Locale.US);
                if (command.equals("QUIT")) {
                    reply(out, "+OK bye");
                    return;
                } else if (!authorized) {
                    if (command.equals("USER") && args.length > 1) {
                        user = args[1];
                        reply(out, "+OK");
                    } else if (command.equals("PASS") && user != null) {
                        authorized = mUser.equals(user) && mPassword.equals(line.substring(5));
                        reply(out, authorized ? "+OK logged in" : "-ERR authentication failed");
                    } else {
                        reply(out, "-ERR not logged in");
                    }
                } else {
                    handleTransaction(out, command, args);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away: the session ends.
        }
    }

    private void handleTransaction(OutputStream out, String command, String[] args) throws IOException {
        List<String> messages;
        synchronized (this) {
            messages = new ArrayList<>(mMessages);
        }
        if (command.equals("LIST")) {
            StringBuilder list = new StringBuilder("+OK\r\n");
            for (int i = 1; i <= messages.size(); i++) {
                list.append(i).append(' ').append(messages.get(i - 1).length()).append("\r\n");
            }
            reply(out, list.append('.').toString());
        } else if (command.equals("TOP")) {
            int number = (args.length > 1) ? parse(args[1]) : 0;
            if (number < 1 || number > messages.size()) {
                reply(out, "-ERR no such message");
                return;
            }
            int bodyLines = (args.length > 2) ? parse(args[2]) : 0;
            StringBuilder text = new StringBuilder("+OK\r\n");
            for (String l : top(messages.get(number - 1), bodyLines).split("\r\n", -1)) {
                text.append(l.startsWith(".") ? "." + l : l).append("\r\n");
            }
            reply(out, text.append('.').toString());
        } else {
            reply(out, "-ERR unknown command");
        }
    }

    /** The header, the blank line and the first bodyLines lines of the body, without the last CRLF. */
    private static String top(String message, int bodyLines) {
        int bodyStart = message.indexOf("\r\n\r\n") + 4;
        String[] body = message.substring(bodyStart).split("\r\n");
        StringBuilder text = new StringBuilder(message.substring(0, bodyStart - 2));
        for (int i = 0; i < Math.min(bodyLines, body.length); i++) {
            text.append("\r\n").append(body[i]);
        }
        return text.toString();
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
