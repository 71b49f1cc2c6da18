// Stand-in for the AWS SDK's TransferListener (com.amazonaws.mobileconnectors.s3.transferutility):
// receives a transfer's state changes, progress and error on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
