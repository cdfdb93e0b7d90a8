// Stand-in for the Adobe mobile SDK's DeviceInforming (com.adobe.marketing.mobile.services), which no
// registry serves: only its listener for a network connection that becomes active.
package com.adobe.marketing.mobile.services;

public interface DeviceInforming {
    interface NetworkConnectionActiveListener {
        void onActive();
    }
}
