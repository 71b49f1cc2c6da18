// Stand-in for the AWS SDK's TransferState (com.amazonaws.mobileconnectors.s3.transferutility):
// the states a stand-in transfer passes through.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Only four states; the SDK's enum also has PAUSED, CANCELED, WAITING_FOR_NETWORK and others.
 */
public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
