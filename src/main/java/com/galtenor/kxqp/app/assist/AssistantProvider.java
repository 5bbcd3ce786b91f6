package com.galtenor.kxqp.app.assist;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;

import com.zenraren.pvs.plugin.PluginApplication;
import com.zenraren.pvs.appproxy.AppProxyHelper;

import java.util.ArrayList;
import java.util.List;

public class AssistantProvider extends ContentProvider {
    public boolean onCreate() {
        return false;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    private void killOtherProcesses(Context context) {
        ActivityManager am = null;
        int myUid;
        int myPid;
        if (context != null) {
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null && !processes.isEmpty()) {
                myUid = Process.myUid();
                myPid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.uid == myUid) {
                        int pid = info.pid;
                        if (pid != myPid) {
                            Process.killProcess(pid);
                        }
                    }
                }
            }
        }
    }

    /**
     * 分发方法
     *
     * @param method       call方法名
     * @param arg          参数
     * @param extras       参数
     */
    public Bundle call(String method, String arg, Bundle extras) {
        if (method == null || extras == null || !TextUtils.equals(method, "assistant_call")) {
            return null;
        }
        int cmd = extras.getInt("extra.assistantcall.cmd");
        ArrayList<Object> args = (ArrayList<Object>) extras.getSerializable("extra.assistantcall.args");
        final int len = args.size();
        Object[] array = new Object[len];
        for (int i = 0; i < len; i++) {
            array[i] = args.get(i);
        }

        Object retValue = null;
        Context context = getContext().getApplicationContext();
        switch (cmd) {
            case 1879048193:
                killOtherProcesses(context);
                System.exit(0);
                break;
            case 1879048194:
                retValue = PluginApplication.installPlugin(context, (ParcelFileDescriptor) array[0]);
                break;
            case 1879048192:
                retValue = true;
                break;
            default:
                retValue = AppProxyHelper.getInstance().callAssistant(context, cmd, array);
        }

        ArrayList<Object> list = new ArrayList<>();
        list.add(retValue);
        Bundle result = new Bundle();
        result.putSerializable("extra.assistantcall.result", list);
        return result;
    }
}
