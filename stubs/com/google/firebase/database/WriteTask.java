// Part of the stand-in for the Firebase Realtime Database API: the Task a write returns. Writes go
// straight into the in-memory tree (a write the real client would reject throws at the call), so
// the task has already succeeded when it is handed out; failure listeners are never called.
package com.google.firebase.database;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

final class WriteTask extends Task<Void> {

    @Override
    public Task<Void> addOnSuccessListener(final OnSuccessListener<? super Void> listener) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(null);
            }
        });
        return this;
    }

    @Override
    public Task<Void> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
