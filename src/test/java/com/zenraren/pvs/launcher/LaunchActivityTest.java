/*
 * Drives LaunchActivity through Robolectric in four start-ups. The first grants permissions
 * without the master app installed, the second grants them with the master app installed, the
 * third denies a permission, and the fourth sends a start intent whose 'lauch' extra is false.
 * Every test grants PERMISSIONS up front except the denial test, which leaves the activity to
 * request them itself. Dialog checks look up the notice layout's views by id. textsOf flattens a
 * view subtree into one string, so the message is found however deeply the layout nests it.
 */
package com.zenraren.pvs.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galtenor.multiaccount.assist.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * These are the three runtime permissions the activity is expected to ask for. The denial test
     * checks that its request has exactly this many.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void withoutMasterAppTheDownloadDialogOpensTheStoreAndFinishes() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // The dialog is the one shown during setup(). Its left button is hidden, so download is
        // the only action offered.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = app.getString(R.string.version_main_needed, app.getString(R.string.master_app_name));
        assertTrue(textsOf(dialog.findViewById(R.id.fl_content)).contains(message));
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_left).getVisibility());
        TextView right = dialog.findViewById(R.id.tv_right);
        assertEquals(app.getString(R.string.b64_download), right.getText().toString());

        // The click starts the store intent for the master package and dismisses the dialog. The
        // finish comes from the dismiss listener, which is delivered through the main looper, so
        // the looper is idled before isFinishing is checked.
        right.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galtenor.multiaccount", store.getDataString());
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedMasterAppIsStartedAndTheLauncherHidden() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Registering the master package with a MAIN/LAUNCHER activity makes a launch intent
        // resolvable for it.
        String master = LaunchActivity.getMasterPackageName();
        PackageInfo info = new PackageInfo();
        info.packageName = master;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(master, master + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // With the master app present, the activity starts it and finishes without showing a
        // dialog. It also disables its own component, which is how it is hidden from the launcher.
        assertEquals(master, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, LaunchActivity.class)));
    }

    @Test
    public void deniedPermissionToastsThenFinishesAfter200ms() {
        // No permissions are granted here, so after setup() the activity is still running and
        // waiting on its request.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // One denial among three results is enough for the toast. DelayedFinishHandler's message
        // 11 then finishes the activity 200 ms later. The two idleFor steps bracket that moment:
        // at 199 ms the activity is still running, and at 200 ms it is finishing.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Unable to run correctly without necessary permissions!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchExtraFalseFinishesWithoutDialog() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // With the extra set to false, the activity is expected to finish during setup and never
        // show a dialog.
        Intent intent = new Intent(app, LaunchActivity.class).putExtra("lauch", false);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Returns a TextView's own text, or for a ViewGroup its children's texts joined depth-first
     * with no separator. Any other view contributes an empty string.
     */
    static String textsOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.append(textsOf(group.getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
