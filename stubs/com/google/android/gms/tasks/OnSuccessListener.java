// Stand-in for the Play services Tasks API (com.google.android.gms.tasks.OnSuccessListener):
// receives the result of a Task that completed successfully.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
