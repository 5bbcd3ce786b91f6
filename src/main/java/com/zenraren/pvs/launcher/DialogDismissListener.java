package com.zenraren.pvs.launcher;

import android.content.DialogInterface;

/**
 * Finishes the activity once its "master app needed" dialog is dismissed.
 */
class DialogDismissListener implements DialogInterface.OnDismissListener {
    private final LaunchActivity activity;

    DialogDismissListener(LaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
