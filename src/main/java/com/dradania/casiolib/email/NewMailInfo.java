/*
 * Holds one new mail reported by a mail check: the sender's address, its date, and the text
 * written to the watch. Each field stays null or 0 until set.
 */
package com.dradania.casiolib.email;

/**
 * 新着メール情報クラス.
 */
public class NewMailInfo {

    /**
     * 送信元アドレス.
     */
    private String mAddress = null;

    /**
     * 日付(UTC、ミリ秒). 0 means not known.
     */
    private long mDate = 0;

    /**
     * 時計へ書き込む文字列(連絡先の名前、またはアドレス).
     */
    private String mWritingData = null;

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    /**
     * MailServer.onFinishedCheck sends this value as the alert's content, and it is null if never
     * set.
     */
    public String getWritingData() {
        return mWritingData;
    }

    public void setWritingData(String writingData) {
        mWritingData = writingData;
    }

    @Override
    public String toString() {
        return "NewMailInfo{address=" + mAddress + ", date=" + mDate + ", writingData=" + mWritingData + "}";
    }
}
