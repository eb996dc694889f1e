// Stand-in for Play services' Task: a task already completed with a known result, which
// delivers it to listeners on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** A completed task; listeners get the result in a later main-thread message. */
public class Task<TResult> {
    private final TResult result;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Makes a task completed with the given result. */
    public Task(TResult result) {
        // Every task here has already succeeded, so no failure ever reaches a listener, unlike
        // library tasks.
        this.result = result;
    }

    /** Delivers the result to the listener on the main thread. */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    /** Delivers the result on the main thread unless the activity is finishing or destroyed by then. */
    public Task<TResult> addOnSuccessListener(final Activity activity,
            final OnSuccessListener<? super TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the result is delivered, while the library removes the listener
                // once the activity stops.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }
}
