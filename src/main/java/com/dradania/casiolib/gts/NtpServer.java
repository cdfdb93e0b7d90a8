package com.dradania.casiolib.gts;

import androidx.annotation.NonNull;

/**
 * NTP servers that TimeCorrectInfoUpdater queries at once. The offset is taken only when at
 * least three of them answer, so at least three must stay enabled.
 */
public enum NtpServer {
    POOL_0("0.pool.ntp.org", true),
    POOL_1("1.pool.ntp.org", true),
    POOL_2("2.pool.ntp.org", true),
    POOL_3("3.pool.ntp.org", true);

    /**
     * System property that points every server at one other address, as "host" or "host:port".
     * Runs and tests set it to an SNTP responder of their own on this machine.
     */
    public static final String PROPERTY_SERVER_OVERRIDE = "casiolib.ntp.server";

    private final String mUrl;
    private final boolean mEnable;

    NtpServer(String aUrl, boolean aEnable) {
        mUrl = aUrl;
        mEnable = aEnable;
    }

    /**
     * The address given to SntpClient#requestTime, "host" or "host:port".
     */
    @NonNull
    public String getUrl() {
        final String override = System.getProperty(PROPERTY_SERVER_OVERRIDE);
        return (override == null || override.isEmpty()) ? mUrl : override;
    }

    public boolean isEnable() {
        return mEnable;
    }
}
