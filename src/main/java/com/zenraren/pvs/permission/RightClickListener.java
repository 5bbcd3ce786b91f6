/*
 * Turns a click on one view into an onRightClick call on a NoticeDialogUtil.DialogClickCallback,
 * handing it a dialog fixed at construction.
 */
package com.zenraren.pvs.permission;

import android.app.Dialog;
import android.view.View;

final class RightClickListener implements View.OnClickListener {
    final NoticeDialogUtil.DialogClickCallback target;
    final Dialog dialog;

    RightClickListener(NoticeDialogUtil.DialogClickCallback target, Dialog dialog) {
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The dialog passed is the one stored at construction, not the clicked view.
        target.onRightClick(dialog);
    }
}
