package com.zenraren.pvs.permission;

import android.widget.CompoundButton;

final class CheckedChangeListener2 implements CompoundButton.OnCheckedChangeListener {
    final NoticeDialogUtil.NoToastCallback target;

    CheckedChangeListener2(NoticeDialogUtil.NoToastCallback target) {
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A null target is allowed; the toggle event is then silently dropped, never thrown.
        if (target != null) {
            target.onNoToastChecked(isChecked);
        }
    }
}
