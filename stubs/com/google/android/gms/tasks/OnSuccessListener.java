// Stand-in for Play services' OnSuccessListener: receives a task's result.
package com.google.android.gms.tasks;

/** Receives a successful task's result. */
public interface OnSuccessListener<TResult> {
    /** Called on the main thread with the result. */
    void onSuccess(TResult result);
}
