// Stand-in for the Adobe mobile SDK's AlertListener (com.adobe.marketing.mobile.services.ui), which no
// registry serves: hears what becomes of an alert that the SDK shows.
package com.adobe.marketing.mobile.services.ui;

public interface AlertListener {
    void onPositiveResponse();

    void onNegativeResponse();

    void onShow();

    void onDismiss();

    void onError(UIError error);
}
