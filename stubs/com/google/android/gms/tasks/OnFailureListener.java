// Stand-in for the Play services Tasks API (com.google.android.gms.tasks.OnFailureListener):
// receives the exception of a Task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
