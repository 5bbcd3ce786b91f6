package com.zenraren.pvs.plugin;

import android.app.Application;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.zenraren.pvs.appproxy.AppProxyHelper;
import com.zenraren.pvs.permission.DexLoader;
import com.zenraren.pvs.permission.StoragePathUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PluginApplication extends Application {
    private static final String TAG = PluginApplication.class.getSimpleName();
    private String processName = null;

    public PluginApplication() {
    }

    public void onCreate() {
        super.onCreate();
        String processName = getProcessName(this);
        if (isPluginProcess(processName)) {
            if (!processName.endsWith(":lbassist")) {
                AppProxyHelper.getInstance().callOnCreate(this);
            }
        }
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        String processName = getProcessName(base);
        if (isPluginProcess(processName)) {
            loadPlugin(base);
            if (!processName.endsWith(":lbassist")) {
                AppProxyHelper.getInstance().attachBaseContext(this, base);
            }
        }
    }

    private boolean isPluginProcess(String processName) {
        return !TextUtils.isEmpty(processName) && (processName.endsWith(":lbcore") || processName.endsWith(":lbassist") || processName.contains(":platform.gameplugin"));
    }

    private String getProcessName(Context context) {
        synchronized (this) {
            if (this.processName == null) {
                this.processName = StoragePathUtil.getProcessName(context, Process.myPid());
            }

            return this.processName;
        }
    }

    private void loadPlugin(Context context) {
        File plugin = new File(getPluginPath(context));
        if (plugin.exists()) {
            File libFile = new File(plugin.getParentFile(), "/lib");
            String libDir = libFile.getPath();
            DexLoader.loadDex(plugin.getPath(), plugin.getParent(), libDir, this.getClassLoader(), false, false);
        } else {
            plugin.getParentFile().mkdirs();
        }
    }

    public static String getPluginPath(Context context) {
        return new File(context.getFilesDir().getParentFile(), "/.platformcache/lbvmrt.jar").getPath();
    }

    public static boolean installPlugin(Context context, ParcelFileDescriptor pfd) {
        boolean result = false;
        try {
            File plugin = new File(getPluginPath(context));
            plugin.getParentFile().mkdirs();
            File tempFile = File.createTempFile(plugin.getName(), ".tmp", plugin.getParentFile());
            StoragePathUtil.copyStream(new ParcelFileDescriptor.AutoCloseInputStream(pfd), new BufferedOutputStream(new FileOutputStream(tempFile)));
            plugin.delete();
            if (tempFile.renameTo(plugin)) {
                result = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "install failed !", ex);
        }

        return result;
    }
}
