/*
 * Forwards a check-box toggle to a NoticeDialogUtil.NoToastCallback, passing along only the new
 * checked state.
 */
package com.zenraren.pvs.permission;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final NoticeDialogUtil.NoToastCallback target;

    CheckedChangeListener(NoticeDialogUtil.NoToastCallback target) {
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The callback may be null, and then the toggle is ignored.
        if (target != null) {
            target.onNoToastChecked(isChecked);
        }
    }
}
