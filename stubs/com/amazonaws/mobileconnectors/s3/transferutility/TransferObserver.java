// Stand-in for the AWS SDK's TransferObserver (com.amazonaws.mobileconnectors.s3.transferutility):
// the handle of one stand-in transfer. Events are delivered on the main thread to the listener
// set with setTransferListener; a listener set after the transfer has moved on first hears the
// state, progress and error reached so far.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Has no getState, getBytesTransferred or getBytesTotal, unlike the SDK's observer.
 */
public class TransferObserver {

    private final int id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TransferListener listener;
    private TransferState state = TransferState.WAITING;
    private long bytesCurrent;
    private long bytesTotal;
    private Exception error;

    TransferObserver(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTransferListener(final TransferListener transferListener) {
        mainHandler.post(() -> {
            listener = transferListener;
            if (listener == null) {
                return;
            }
            // Catch the new listener up with what happened before it was set.
            if (bytesTotal > 0) {
                listener.onProgressChanged(id, bytesCurrent, bytesTotal);
            }
            if (error != null) {
                listener.onError(id, error);
            }
            if (state != TransferState.WAITING) {
                listener.onStateChanged(id, state);
            }
        });
    }

    void postState(final TransferState newState) {
        mainHandler.post(() -> {
            state = newState;
            if (listener != null) {
                listener.onStateChanged(id, newState);
            }
        });
    }

    void postProgress(final long current, final long total) {
        mainHandler.post(() -> {
            bytesCurrent = current;
            bytesTotal = total;
            if (listener != null) {
                listener.onProgressChanged(id, current, total);
            }
        });
    }

    void postError(final Exception ex) {
        mainHandler.post(() -> {
            error = ex;
            if (listener != null) {
                listener.onError(id, ex);
            }
        });
    }
}
