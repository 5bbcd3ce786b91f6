package com.galtenor.multiaccount.runtime;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;

/**
 * Stand-in for the entry class of the master app's runtime plugin jar, an outside program that is
 * not rebuilt here. On the JVM the DexClassLoader finds this class through its parent. It remembers
 * the Application it was attached to and started with, and answers each command with its number
 * and arguments.
 */
public class RuntimeEntry {
    public static Application attachedApplication;
    public static Context attachedBase;
    public static Application createdApplication;

    public static void attachBaseContext(Application application, Context base) {
        attachedApplication = application;
        attachedBase = base;
    }

    public static void onCreate(Application application) {
        createdApplication = application;
    }

    public static Object callAssistant(Context context, int cmd, Object[] args) {
        return cmd + ":" + Arrays.toString(args);
    }
}
