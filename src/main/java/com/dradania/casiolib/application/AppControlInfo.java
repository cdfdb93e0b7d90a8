package com.dradania.casiolib.application;

/**
 * An application that asked to control the watch's keys, as the library's database keeps it.
 */
public class AppControlInfo {

    private String mPackageName;
    private String mAppName;
    private int mOwner;

    /**
     * @return package of the application
     */
    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(final String packageName) {
        mPackageName = packageName;
    }

    /**
     * @return the name under which the application controls the watch
     */
    public String getAppName() {
        return mAppName;
    }

    public void setAppName(final String appName) {
        mAppName = appName;
    }

    /**
     * @return 1 when the application owns its name, 0 when it only borrows it
     */
    public int getOwner() {
        return mOwner;
    }

    public void setOwner(final int owner) {
        mOwner = owner;
    }
}
