/*
 * Forwards the Application's attachBaseContext and onCreate, and the assistant command call, by
 * reflection to static methods of one fixed entry class. It looks that class up again on every
 * call, through whatever loader DexLoader holds at that moment. The shared instance keeps no state
 * of its own. Callers get null, not an exception, while no runtime is loaded or when the
 * reflective call fails.
 */
package com.zenraren.pvs.appproxy;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.zenraren.pvs.permission.DexLoader;

/**
 * Hands the Application's lifecycle and the master app's commands to the entry class of the
 * runtime plugin that DexLoader loaded; does nothing while no runtime is loaded.
 */
public class AppProxyHelper {
    private static final String TAG = "AppProxyHelper";
    private static final String RUNTIME_ENTRY_CLASS = "com.galtenor.multiaccount.runtime.RuntimeEntry";
    private static final AppProxyHelper instance = new AppProxyHelper();

    public static AppProxyHelper getInstance() {
        return instance;
    }

    public void attachBaseContext(Application application, Context base) {
        invoke("attachBaseContext", new Class<?>[]{Application.class, Context.class}, application, base);
    }

    public void callOnCreate(Application application) {
        invoke("onCreate", new Class<?>[]{Application.class}, application);
    }

    public Object callAssistant(Context context, int cmd, Object[] args) {
        return invoke("callAssistant", new Class<?>[]{Context.class, int.class, Object[].class}, context, cmd, args);
    }

    /**
     * getMethod needs the exact parameter types, so callAssistant passes int.class to match a
     * primitive int parameter, and reflection unboxes cmd. The receiver is null, so the target
     * must be static. An exception thrown inside the target arrives wrapped in
     * InvocationTargetException, which is logged here and not rethrown.
     */
    private Object invoke(String method, Class<?>[] types, Object... args) {
        ClassLoader loader = DexLoader.getClassLoader();
        if (loader == null) {
            return null;
        }
        try {
            return loader.loadClass(RUNTIME_ENTRY_CLASS).getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, method + " failed", e);
            return null;
        }
    }
}
