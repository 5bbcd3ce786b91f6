package com.zenraren.pvs.launcher;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.zenraren.pvs.permission.NoticeDialogUtil;

/**
 * Buttons of the "master app needed" dialog: the right one opens the master app's store page.
 */
class DialogButtonCallback implements NoticeDialogUtil.DialogClickCallback {
    private final LaunchActivity activity;

    DialogButtonCallback(LaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeftClick(Dialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onRightClick(Dialog dialog) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + LaunchActivity.getMasterPackageName())));
        dialog.dismiss();
    }
}
