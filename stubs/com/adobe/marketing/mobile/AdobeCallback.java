// Stand-in for the Adobe mobile SDK's AdobeCallback (com.adobe.marketing.mobile), which no registry serves:
// the callback through which the SDK hands back a result.
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
