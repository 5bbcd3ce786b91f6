package com.zenraren.pvs.appinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One app of the app list: its package (the glib), the apk or jar that holds it, and the virtual
 * user it is restored for.
 */
public class AppInfo {
    private final String packageName;
    private final String path;
    private final String gameType;
    private final String gameId;
    private int uid;

    public AppInfo(Context context, String packageName, String name, Drawable icon, String ppath, String path,
                   String flag, String gameType, String gameId, long sid) {
        this.packageName = packageName;
        this.path = path;
        this.gameType = gameType;
        this.gameId = gameId;
    }

    public String getAppPackageName() {
        return packageName;
    }

    public String getPath() {
        return path;
    }

    public String getGameType() {
        return gameType;
    }

    public String getGameId() {
        return gameId;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
