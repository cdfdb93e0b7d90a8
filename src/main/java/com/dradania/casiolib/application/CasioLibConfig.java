package com.dradania.casiolib.application;

import com.dradania.casiolib.airdata.AirData;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

/**
 * How the application sets the library up. It fills the fields it needs and hands the config to
 * {@link CasioLib#initialize(android.app.Application, CasioLibConfig)}; each field left alone
 * keeps its default.
 */
public class CasioLibConfig {

    /** Activity that the library's notifications open. */
    public Class<?> mTopClass;

    /** Small icon of the library's notifications. */
    public int mNotificationSmallIconResId = android.R.drawable.stat_sys_data_bluetooth;

    /** String resource with the name under which this application controls the watch. */
    public int mNameOfApplicationResId;

    /** {@code true} to keep watches connected while no activity of the app is shown. */
    public boolean mEnableBackgroundConnection = true;

    /** Lower-case parts of the names of the watches that scans accept. */
    public String[] mEnableDeviceNameFilter = {"casio"};

    /** {@code true} to answer live checks at once and keep data that watches send. */
    public boolean mSaveReceivedWatchData;

    /** {@code true} to write each connection's log to a file. */
    public boolean mOutputSdcardConnectionLog;

    /** Geoid height grid for the altitude correction, or {@code null} to correct without it. */
    public File mEgmFile;

    /** {@code true} to keep the location of each altimeter correction. */
    public boolean mEnableSaveLatLngOnCorrectAltimeter;

    /** Directory of the test air data, read when the library runs on test data. */
    public String mAirDataDirPath;

    /** Asset with the table of time zones whose DST the watch sets itself, or {@code null} for all. */
    public String mDstAutoRepEnableFilePath;

    /** Asset with the version of the watch's configuration parameters, or {@code null} for none. */
    public String mConfigParameterVersionFilePath;

    /** Asset with the watch's configuration parameters, or {@code null} for none. */
    public String mConfigParameterDataFilePath;

    /** Directory under the app's files where data received from watches is saved, or {@code null} to save none. */
    public String mWatchDataOutputDirName;

    /** Kinds of air data that are written to every watch, whatever its version; none by default. */
    public Set<AirData.Type> mForceUpdateAirDataTypes = EnumSet.noneOf(AirData.Type.class);
}
