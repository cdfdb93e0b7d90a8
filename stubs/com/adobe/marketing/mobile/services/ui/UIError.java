// Stand-in for the Adobe mobile SDK's UIError (com.adobe.marketing.mobile.services.ui), which no registry
// serves: why a message could not be shown.
package com.adobe.marketing.mobile.services.ui;

public enum UIError {
    /** Another message is on screen. */
    ANOTHER_MESSAGE_IS_DISPLAYED
}
