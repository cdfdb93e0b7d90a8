package com.dradania.casiolib.application;

/**
 * A POP3 mail account whose new mail the watch is told of.
 */
public class MailAccountInfo {

    private final String mAddress;
    private final String mAccountName;
    private final String mAccountPassword;
    private final String mHost;
    private final int mPort;
    private final long mNewestData;

    /**
     * @param address mail address; it names the account
     * @param accountName user name at the POP3 server
     * @param accountPassword password at the POP3 server
     * @param host host of the POP3 server
     * @param port port of the POP3 server
     * @param newestData date of the newest mail already reported, in milliseconds, or -1
     */
    public MailAccountInfo(final String address, final String accountName, final String accountPassword,
                           final String host, final int port, final long newestData) {
        mAddress = address;
        mAccountName = accountName;
        mAccountPassword = accountPassword;
        mHost = host;
        mPort = port;
        mNewestData = newestData;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getAccountPassword() {
        return mAccountPassword;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * @return date of the newest mail already reported, in milliseconds, or -1
     */
    public long getNewestData() {
        return mNewestData;
    }
}
