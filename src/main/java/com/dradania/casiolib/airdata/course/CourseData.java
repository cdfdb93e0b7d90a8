package com.dradania.casiolib.airdata.course;

import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Course data that the app has saved for writing to the watch.
 * <p>
 * A group is the folder the app saved one course in: {@code course_header.bin} and
 * {@code course.bin} for the course, and optionally {@code poi_header.bin} and {@code poi.bin}
 * for its points of interest.
 */
public final class CourseData {

    /**
     * A header and its data.
     */
    public static final class DataInfo {
        public byte[] mHeaderData;
        public int mHeaderDataLength;
        public byte[] mData;
        public int mDataLength;
    }

    /**
     * Constructor.
     */
    private CourseData() {
    }

    /**
     * Reads the course of a group.
     *
     * @param aGroup folder of the course
     * @return the course header and data, null if missing
     */
    public static DataInfo getCourseDataInfo(String aGroup) {
        return load(aGroup, "course_header.bin", "course.bin");
    }

    /**
     * Reads the points of interest of a group.
     *
     * @param aGroup folder of the course
     * @return the POI header and data, null if missing
     */
    public static DataInfo getPOIDataInfo(String aGroup) {
        return load(aGroup, "poi_header.bin", "poi.bin");
    }

    private static DataInfo load(String aGroup, String aHeaderName, String aDataName) {
        try {
            DataInfo info = new DataInfo();
            info.mHeaderData = Files.readAllBytes(new File(aGroup, aHeaderName).toPath());
            info.mHeaderDataLength = info.mHeaderData.length;
            info.mData = Files.readAllBytes(new File(aGroup, aDataName).toPath());
            info.mDataLength = info.mData.length;
            return info;
        } catch (IOException e) {
            Log.d(Log.Tag.OTHER, "CourseData not found. group=" + aGroup + ", file=" + aHeaderName);
            return null;
        }
    }
}
