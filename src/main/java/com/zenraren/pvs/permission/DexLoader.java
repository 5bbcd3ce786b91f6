package com.zenraren.pvs.permission;

import dalvik.system.DexClassLoader;

/**
 * Loads the runtime plugin jar and keeps its class loader for AppProxyHelper.
 */
public class DexLoader {
    private static ClassLoader classLoader;

    public static ClassLoader loadDex(String dexPath, String optimizedDir, String libDir, ClassLoader parent,
                                      boolean flag1, boolean flag2) {
        classLoader = new DexClassLoader(dexPath, optimizedDir, libDir, parent);
        return classLoader;
    }

    /**
     * The loader of the last loaded jar, or null while none is loaded.
     */
    public static ClassLoader getClassLoader() {
        return classLoader;
    }
}
