// Stand-in for the AMap location SDK's HTTP client interface, which no served AMap jar holds: the app
// hands one in through OfflineConfig.httpClient, and the upload manager posts through it, so the app's
// client decides where the data goes.
package com.amap.location.common.network;

import java.io.IOException;
import java.util.Map;

public interface IHttpClient {
    /**
     * Posts one body.
     *
     * @param headers       header fields by name
     * @param body          the bytes to send
     * @param timeoutMillis time allowed for the request
     * @return the HTTP status code of the answer
     * @throws IOException when the request fails
     */
    int post(Map<String, String> headers, byte[] body, int timeoutMillis) throws IOException;
}
