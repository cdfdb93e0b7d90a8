// Stand-in for Firebase Realtime Database's DatabaseError (not served by the registry).
package com.google.firebase.database;

/**
 * The error a write or read ends with.
 */
public class DatabaseError {

    /** The value given cannot be stored. */
    public static final int INVALID_TOKEN = -7;

    private final int mCode;
    private final String mMessage;
    private final String mDetails;

    DatabaseError(int code, String message, String details) {
        mCode = code;
        mMessage = message;
        mDetails = details;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
