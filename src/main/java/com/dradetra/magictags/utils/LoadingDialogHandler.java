package com.dradetra.magictags.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 *  Handles showing and hiding the loading dialog view
 */
public final class LoadingDialogHandler extends Handler {
    /**
     * Values for Message.what. Any other value is ignored.
     */
    public final static int SHOW_LOADING_DIALOG = 1;
    public final static int HIDE_LOADING_DIALOG = 0;
    // The view to be passed in
    public View mLoadingDialogContainer;
    // Weak *Activity* reference
    private final WeakReference<Activity> mActivity;

    // Constructor for encapsulating Activity
    public LoadingDialogHandler(Activity activity) {
        // A weak reference lets a finished Activity be garbage collected even while messages are
        // still queued on this handler.
        mActivity = new WeakReference<>(activity);
    }

    // Handle message for what action to take
    @Override
    public void handleMessage(Message msg) {
        Activity activity = mActivity.get();
        // After the Activity is gone, messages are dropped. mLoadingDialogContainer must be set
        // before any message arrives, or this throws a NullPointerException.
        if (activity != null) {
            if (msg.what == SHOW_LOADING_DIALOG) {
                mLoadingDialogContainer.setVisibility(View.VISIBLE);
            } else if (msg.what == HIDE_LOADING_DIALOG) {
                mLoadingDialogContainer.setVisibility(View.GONE);
            }
        }
    }
}
