/*
 * Shows dialogs through NoticeDialogUtil's Builder and through both showNoticeDialog forms on a
 * bare Robolectric activity. It clicks their buttons and checkbox and records what the callbacks
 * receive. The shared clicks callback appends 'left' or 'right' to events and the dialog it was
 * handed to dialogs. A test can therefore check both the click order and that each handler got the
 * very dialog that was shown.
 */
package com.zenraren.pvs.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtenor.multiaccount.assist.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeDialogUtilTest {
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final List<Dialog> dialogs = new ArrayList<>();

    /**
     * events and dialogs are instance fields, and JUnit builds a new test instance for each test,
     * so both lists start empty every time.
     */
    private final NoticeDialogUtil.DialogClickCallback clicks = new NoticeDialogUtil.DialogClickCallback() {
        @Override
        public void onLeftClick(Dialog dialog) {
            events.add("left");
            dialogs.add(dialog);
        }

        @Override
        public void onRightClick(Dialog dialog) {
            events.add("right");
            dialogs.add(dialog);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void builderDialogReportsBothButtonsWithItself() {
        Dialog dialog = new NoticeDialogUtil.Builder().setContent("Body").setRightText("Go")
                .setClickListener(clicks).show(activity);

        // A dialog built without a checkbox hides the checkbox row. Its left button still reports
        // clicks, even though only the right text was set.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_checkbox).getVisibility());
        TextView right = dialog.findViewById(R.id.tv_right);
        assertEquals("Go", right.getText().toString());
        dialog.findViewById(R.id.tv_left).performClick();
        right.performClick();
        assertEquals(List.of("left", "right"), events);
        assertSame(dialog, dialogs.get(0));
        assertSame(dialog, dialogs.get(1));
    }

    @Test
    public void titledDialogWithCheckboxReportsToggles() {
        final List<Boolean> toggles = new ArrayList<>();
        // The true placed just before the NoToastCallback turns on the checkbox row, and each
        // toggle is reported to that callback. The last argument becomes the title.
        Dialog dialog = NoticeDialogUtil.showNoticeDialog(activity, false, "Body", false, "No", "Yes", clicks, true,
                new NoticeDialogUtil.NoToastCallback() {
                    @Override
                    public void onNoToastChecked(boolean checked) {
                        toggles.add(checked);
                    }
                }, "Title");

        assertEquals("Title", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        TextView left = dialog.findViewById(R.id.tv_left);
        assertEquals("No", left.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_checkbox).getVisibility());
        CheckBox checkBox = dialog.findViewById(R.id.cb_noToast);
        // The box starts unchecked, so two clicks report true and then false.
        checkBox.performClick();
        checkBox.performClick();
        assertEquals(List.of(true, false), toggles);
        left.performClick();
        dialog.findViewById(R.id.tv_right).performClick();
        assertEquals(List.of("left", "right"), events);
        // Index 1 holds the dialog handed to the right-button handler on the second click.
        assertSame(dialog, dialogs.get(1));
    }

    @Test
    public void emptyContentGivesNoDialog() {
        // With no content given, the Builder returns null, and so does the short form when its
        // content is empty. Neither shows a dialog.
        assertNull(new NoticeDialogUtil.Builder().setClickListener(clicks).show(activity));
        assertNull(NoticeDialogUtil.showNoticeDialog(activity, "", false, "L", "R", clicks));
    }
}
