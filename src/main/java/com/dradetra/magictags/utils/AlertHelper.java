package com.dradetra.magictags.utils;

import android.view.View;

import com.dradetra.magictags.views.alerts.SnackAlert;

/**
 * Helper class for showing alerts
 */
public class AlertHelper {
    public static final int ALERT_TYPE_MESSAGE = 1;
    public static final int ALERT_TYPE_ERROR = 0;

    /**
     * Shows SnackAlert with given type and message, unless one is already displayed
     *
     * @param view    Anchor view
     * @param type    Alert type
     * @param message Alert message
     */
    public static void showSnackAlertIfNotAlreadyShowing(View view, int type,
                                                         String message) {

        // Drops the alert rather than queueing it while another snackbar is on screen.
        if (!SnackAlert.isSnackBarDisplayed()) {
            // Only ERROR is checked, so any other type value, including MESSAGE, shows a plain
            // message.
            if (type == ALERT_TYPE_ERROR) {
                SnackAlert.showError(view, message);
            } else {
                SnackAlert.showMessage(view, message);
            }
        }
    }

}
