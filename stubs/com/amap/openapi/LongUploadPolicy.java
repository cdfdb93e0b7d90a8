// Stand-in for the AMap location SDK's LongUploadPolicy (com.amap.openapi), which no served AMap jar
// holds.
package com.amap.openapi;

public interface LongUploadPolicy extends UploadPolicy {
    /** Fewest records that make an upload. */
    long getUploadThreshold();
}
