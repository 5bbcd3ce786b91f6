/*
 * Runs a small entry screen that checks runtime permissions and then hands over to a separate
 * master package. onCreate asks for any missing permissions. If all are granted, it calls
 * hideLauncherIfInstalled and checkMasterApp; otherwise onRequestPermissionsResult later either
 * reports a denial or calls recheckMasterApp. When the master package is installed, this
 * launcher's own component is disabled and the master app is started. When it is not installed, a
 * notice dialog with a download button is shown instead.
 */
package com.zenraren.pvs.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.galtenor.multiaccount.assist.R;
import com.zenraren.pvs.permission.NoticeDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class LaunchActivity extends Activity {
  
  /**
   * After a permission denial, message 11 is posted here with a 200 ms delay.
   */
  Handler handler = new DelayedFinishHandler(this);

  /**
   * 静态上下文
   */
  static Context appContext;
    private boolean handled = false;
    /**
     * Created once by checkMasterApp and reused on later checks.
     */
    private Dialog dialog;
    private boolean launched;
  private boolean masterInstalled;

    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("Launch64Activity", "onCreate");
    // Set to this Activity in every onCreate, so the static field points to the latest instance;
    // the permission checks and dialogs all use it.
    appContext = this;
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      FrameLayout frameLayout = new FrameLayout(appContext);
      setContentView(frameLayout);

    // Passing true makes the check also ask for any missing permissions. Until the answer comes
    // back, the activity stays open with an empty layout.
    boolean permitted = checkPermissions( true);
      if(permitted){
          masterInstalled = hideLauncherIfInstalled(appContext);
          launched = checkMasterApp();
      }
    Log.d("Launch64Activity", "onCreate:permitted = " + permitted + ", lanuch = " + launched);

      // checkMasterApp returned false, meaning no dialog or launch was needed, so nothing is left
      // to show.
      if(permitted && !launched){
      finish();
      Log.d("Launch64Activity", "onCreate:finish ");
    }
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      // A launch with extra type 2 closes the screen as soon as it leaves the foreground.
      if(getIntent()!=null&& getIntent().getIntExtra("type",-1)==2){
        finish();
      }
  }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true when the master app was started or the dialog shown, and false when the
     * intent's extras and action say no launch is needed.
     */
    private boolean checkMasterApp() {
    Intent intent = getIntent();
    boolean show = false;
      boolean needLaunch;
    if(intent==null){
        show = true;
            needLaunch = true;
    }else{
            needLaunch = intent.getBooleanExtra("lauch", true);
        String action = intent.getAction();
            // A launch is skipped when extra "lauch" is false or when the action contains
            // ".action.plta64".
            if (needLaunch && (action == null || !action.contains(".action.plta64"))) {
            show = true;
        }
    }
    if(show){
      if(dialog == null){
          String msg = String.format(getString(R.string.version_main_needed), getString(R.string.master_app_name));
          dialog = NoticeDialogUtil.showNoticeDialog(appContext, msg, true, null, getString(R.string.b64_download), new DialogButtonCallback(LaunchActivity.this));
          dialog.setOnDismissListener(new DialogDismissListener(LaunchActivity.this));
      }
      // A dialog that is already showing is dismissed first, so show below always opens it again.
      if(dialog!=null && dialog.isShowing()){
        dialog.dismiss();
      }
      // show is only true with needLaunch set, so an installed master app with a launcher entry is
      // always started here.
      if(!masterInstalled && dialog!=null) {
          dialog.show();
      } else if (masterInstalled && needLaunch) {
              // 启动主app
          Intent launchIntent = getPackageManager()
                  .getLaunchIntentForPackage(getMasterPackageName());
          // Without a launcher intent for the master package, nothing is started, but the activity
          // still finishes.
          if (launchIntent != null) {
              startActivity(launchIntent);
          }
          finish();
      }
    }
    return show;
  }


  /**
   * 检测应用是否存在
   */
  public static boolean isPackageInstalled(Context aContext, String aPackageName) {
    // Any failure of the lookup, not only NameNotFoundException, counts as not installed.
    final PackageManager pm = aContext.getPackageManager();
    boolean bl = false;
    try {
      PackageInfo packageInfo = pm.getPackageInfo(aPackageName, 0);
      bl = (packageInfo != null);
    } catch (PackageManager.NameNotFoundException e) {
      bl = false;
    } catch (Throwable e) {
      bl = false;
    }
    return bl;
  }

  public static boolean hideLauncherIfInstalled(Context context) {
    final String pkg = getMasterPackageName();
    boolean isPkgInstalled = isPackageInstalled(context, pkg);
    Log.d("Launch64Activity", "hideLaunch: " + isPkgInstalled + pkg);
    // The component is not disabled when this app is itself the master package, so the master
    // never hides its own entry. The return value still reports whether the package is installed.
    if (isPkgInstalled && !TextUtils.equals(context.getPackageName(), pkg)) {
        setComponentEnabled(false, LaunchActivity.class.getName(), context);
    }
    return isPkgInstalled;
  }
  
  public static String getMasterPackageName() {
      return "com.galtenor.multiaccount";
  }
  
  public static void setComponentEnabled(boolean enabled, String componentName, Context context) {
    PackageManager pm = context.getPackageManager();
    ComponentName componentname = new ComponentName(context, componentName);
    // Disabling happens only from the default or enabled state, so an already disabled component
    // is left alone. Enabling resets it to the manifest default.
    int comState = pm.getComponentEnabledSetting(componentname);
    if (!enabled && (comState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT 
        || comState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
      pm.setComponentEnabledSetting(componentname,
                      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                      PackageManager.DONT_KILL_APP);

    } else if (enabled) {
        pm.setComponentEnabledSetting(componentname,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }
  }

    private void recheckMasterApp() {
    masterInstalled = hideLauncherIfInstalled(appContext);
      launched = checkMasterApp();
      if (!launched) {
      finish();
      Log.d("Launch64Activity", "chkMasterPkg:finish ");
    }
  }

    private boolean checkPermissions(boolean requestPermission) {
    boolean hasPermission = true;
    // Below API 23 the check always passes. For a target SDK below 23, all three states stay
    // granted, so it passes as well.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      /**
       * targetVersion不低于23时才做权限校验
       */
        final int targetVersion = appContext.getApplicationInfo().targetSdkVersion;
      int wesp = PackageManager.PERMISSION_GRANTED;
      int readPhoneState = PackageManager.PERMISSION_GRANTED;
      int locState = PackageManager.PERMISSION_GRANTED;

      if (targetVersion >= Build.VERSION_CODES.M) {
        wesp = appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        readPhoneState = appContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
          locState = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
      }


      boolean wespBol = wesp != PackageManager.PERMISSION_GRANTED;
      boolean readPhoneStateBol = readPhoneState != PackageManager.PERMISSION_GRANTED;
      boolean locStateBol = locState != PackageManager.PERMISSION_GRANTED;

      List<String> needRequestPermission = new ArrayList<>();

      if (wespBol) {  needRequestPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);  }

      if (readPhoneStateBol) { needRequestPermission.add(Manifest.permission.READ_PHONE_STATE); }

        if (locStateBol) {
            needRequestPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

      // Returns false whenever anything is missing, even when requestPermission is false and no
      // request is made.
      if (needRequestPermission.size() > 0) {
        if (requestPermission) {
            ActivityCompat.requestPermissions(this, needRequestPermission.toArray(new String[needRequestPermission.size()]), 1);
        }
        hasPermission = false;
      }
    }
    return hasPermission;
  }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. If the result arrays are empty, the loop does nothing
        // and recheckMasterApp runs.
        for(int i=0;i<permissions.length;i++){
            String eachPermission = permissions[i];
            int result = grantResults[i];
            Log.d("Launch64Activity", "onRequestPermissionsResult: permission = " + eachPermission + ", grantResult = " + result
                + ", PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED);
            if (TextUtils.equals(eachPermission, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || TextUtils.equals(eachPermission, Manifest.permission.READ_PHONE_STATE)
                    || TextUtils.equals(eachPermission, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The first denied permission out of the three ends the method, so
                // recheckMasterApp runs only when none of them was denied.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, eachPermission);
                    Toast.makeText(appContext,"Unable to run correctly without necessary permissions!",Toast.LENGTH_LONG).show();
                    handler.sendEmptyMessageDelayed(11, 200);
                    return;
                }
            }
        }
        recheckMasterApp();
    }
    
}
