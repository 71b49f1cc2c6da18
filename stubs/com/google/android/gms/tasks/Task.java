// Stand-in for the Play services Tasks API (com.google.android.gms.tasks.Task): the result of an
// asynchronous operation, here always handed out already completed by the in-memory Firebase
// Realtime Database stand-in. Listeners are called on the main thread.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /**
     * Calls the listener on the main thread once the task has succeeded; returns this task.
     */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    /**
     * Calls the listener on the main thread once the task has failed; returns this task.
     */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
