// Stand-in for the Adobe mobile SDK's FloatingButtonListener (com.adobe.marketing.mobile.services.ui), which
// no registry serves: hears taps and pans on the SDK's floating button.
package com.adobe.marketing.mobile.services.ui;

public interface FloatingButtonListener {
    void onTapDetected();

    void onPanDetected();
}
