// Stand-in for the AMap location SDK's UploadRequest (com.amap.openapi), which no served AMap jar holds:
// what UploadManager.startUpload needs, the client to post through and the policies.
package com.amap.openapi;

import com.amap.location.common.network.IHttpClient;

public class UploadRequest {
    public IHttpClient httpClient;
    /** Rules the upload in UploadManager.MODE_INT. */
    public IntUploadPolicy intPolicy;
    /** Rules the upload in UploadManager.MODE_LONG. */
    public LongUploadPolicy longPolicy;
}
