package com.dradetra.magictags.application.logging;

import android.util.Log;

import timber.log.Timber;

/**
 * Timber tree for release builds: only warnings, errors and asserts are kept, and they go to
 * android.util.Log (Timber has already added any throwable's stack trace to the message).
 */
public class ReleaseTree extends Timber.Tree {

    @Override
    protected boolean isLoggable(String tag, int priority) {
        // Verbose, debug and info messages are dropped.
        return priority >= Log.WARN;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Messages without a tag are logged under "MagicTags".
        Log.println(priority, tag != null ? tag : "MagicTags", message);
    }
}
