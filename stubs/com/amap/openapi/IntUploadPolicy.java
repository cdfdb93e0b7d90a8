// Stand-in for the AMap location SDK's IntUploadPolicy (com.amap.openapi), which no served AMap jar holds.
package com.amap.openapi;

public interface IntUploadPolicy extends UploadPolicy {
    /** Fewest records that make an upload. */
    int getUploadThreshold();
}
