package com.zenraren.pvs.launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Finishes the activity on message 11, which is posted after a permission is denied.
 */
class DelayedFinishHandler extends Handler {
    private final LaunchActivity activity;

    DelayedFinishHandler(LaunchActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 11) {
            activity.finish();
        }
    }
}
