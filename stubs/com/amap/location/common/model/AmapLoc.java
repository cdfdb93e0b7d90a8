// Stand-in for the AMap location SDK's AmapLoc (com.amap.location.common.model), which no served AMap jar
// holds: one location fix.
package com.amap.location.common.model;

public class AmapLoc {
    public double latitude;
    public double longitude;
    /** Accuracy in metres. */
    public float accuracy;

    /**
     * @return "latitude,longitude,accuracy"
     */
    @Override
    public String toString() {
        return latitude + "," + longitude + "," + accuracy;
    }
}
