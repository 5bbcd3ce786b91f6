/*
 * Reads an XML app-list config from a hidden folder under the app's data directory and turns each
 * "glist" element into an AppInfo. The parse methods form a chain that fills in defaults, and all
 * of them end in parseAppListByLib. That method reads the whole file as text, escapes ampersands,
 * pulls the XML apart and drops entries whose jar file is missing or whose gtype does not fit the
 * requested version. It then removes duplicate type-1 entries of the same library by their game id
 * range. A single instance, made by getInstance, holds the application context used for these
 * lookups.
 */
package com.zenraren.pvs.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.zenraren.pvs.appinfo.AppInfo;
import com.zenraren.pvs.GameDetail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppListManager {
    /**
     * Created lazily by getInstance, so the context given on the first call fixes appContext for
     * the rest of the process.
     */
    private static AppListManager instance;
    private Context appContext;
    private Activity activity;
    List<GameDetail> appList = null;
    private static boolean gameCenterFirstStart = true;
    private boolean loaded = false;
    private long loadStartTime = 0;
    private boolean reloadPending = false;
    private int retryCount = 0;
    private boolean cacheValid = false;
    
    private Map<String, Object> extras = new HashMap<>();
    
    public static boolean initialized = true;

    private AppListManager(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // the caller's Activity.
        this.appContext = context.getApplicationContext();

        if (this.activity != null) {
            SharedPreferences prefs = this.appContext.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
            gameCenterFirstStart = prefs.getBoolean("gameCenterFirstStart", true);
        }

        this.loadStartTime = System.currentTimeMillis();
    }

    /**
     * Synchronized so that two first calls racing each other still create one instance; the
     * context passed on later calls is ignored.
     */
    public static synchronized AppListManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppListManager(context);
        }

        return instance;
    }


    
    public ArrayList<AppInfo> loadAppList() {
        // Never returns null: a missing, unreadable or blank config file gives an empty list.
        String configPath = this.getConfigPath();
        return this.parseAppList(configPath);
    }

    public String getConfigPath() {
        // Example: with files dir /data/data/pkg/files this gives
        // /data/data/pkg//.dygameres.apps/game_res/3rd/config/app_list.config, with a double slash
        // because getDataPackagePath already ends in "/".
        return this.getGameResDirectory(this.appContext) + "game_res/3rd/config/app_list.config";
    }
    /**
     * 获取data/data/包名下面的绝对路径，例如 /data/data/com.android.packagename/
     *
     * @param context
     * @return
     */
    public static String getDataPackagePath(Context context) {
        StringBuilder userPath = new StringBuilder(context.getFilesDir().toString());
        // Cuts off the last path segment and keeps the slash, e.g. /data/data/pkg/files becomes
        // /data/data/pkg/.
        userPath = new StringBuilder(userPath.substring(0, userPath.lastIndexOf("/")) + "/");
        Log.d("InitialData", "getDataPkgPath userPath: " + userPath);
        return userPath.toString();
    }

    /**
     * 获取游戏存储地址
     *
     * @return
     */
    public static String getGameResDirectory(Context context) {
        return getDataPackagePath(context) + "/.dygameres.apps/";
    }



    private boolean parsing = true;

    /**
     * Defaults: version -1 disables the version check, type 0 becomes every entry's
     * uid, and a null glib keeps all libraries.
     */
    ArrayList<AppInfo> parseAppList(String xmlPath){
    	return parseAppListByVersion(xmlPath, -1);
    }

    ArrayList<AppInfo> parseAppListByVersion(String xmlPath, int version){
    	return parseAppListByType(xmlPath, version, 0);
    }

    ArrayList<AppInfo> parseAppListByType(String xmlPath, int version, int type){
    	return parseAppListByLib(xmlPath, version, type, null);
    }
    
    ArrayList<AppInfo> parseAppListByLib(String xmlPath, int version, int type, String glib){
    	// The library filter is used only for a non-empty glib; null or "" keeps every element.
    	boolean isOnlyParseLib = !TextUtils.isEmpty(glib);
    	ArrayList<AppInfo> appList_temp = new ArrayList<>();
        File appListFile = new File(xmlPath);
        this.parsing = true;
        if(appListFile.exists()) {
            String content = "";

            try {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(appListFile), "UTF-8");
                BufferedReader br = new BufferedReader(reader);

                // Lines are joined without separators. If a read fails, the error is only logged
                // and whatever text was read so far is parsed, so an early failure ends in the
                // blank-content return below.
                for(String str = ""; (str = br.readLine()) != null; content = content + str) {
                    ;
                }

                reader.close();
            } catch (Exception e) {
                Log.d("InitialData","e=" + e);
            }

            PackageManager packageManager = this.appContext.getPackageManager();
            if(content == null) {
                return appList_temp;
            }

            ByteArrayInputStream xmlInfoStream;
            try {
                if(content.trim().equals("")) {
                    return appList_temp;
                }

                // Bare ampersands are escaped only when the text holds no "&amp;" at all;
                // otherwise the content is passed through unchanged.
                if(!content.contains("&amp;")) {
                    content = content.replaceAll("&", "&amp;");
                }
                xmlInfoStream = new ByteArrayInputStream(content.getBytes());
            } catch (Exception e) {
                Log.d("InitialData","parseDownloadedAppListConfig e" + e);
                e.printStackTrace();
                return appList_temp;
            }

            XmlPullParser xmlResolver = Xml.newPullParser();

            try {
                xmlResolver.setInput(xmlInfoStream, "UTF-8");

                // Only START_TAG events for "glist" (any letter case) do work; every other event
                // just moves the parser on.
                for(int eventType = xmlResolver.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlResolver.next()) {
                        String appPkg;
                        String gameName;
                        String gameId;
                        String gameSid;
                        switch(eventType) {
                            case XmlPullParser.START_TAG:
                                if(xmlResolver.getName().equalsIgnoreCase("glist")) {
	                                	gameId = xmlResolver.getAttributeValue(null, "gid");
	                                    gameName = xmlResolver.getAttributeValue(null, "gname");
	                                    String gameLib = xmlResolver.getAttributeValue(null, "glib");
	                                    // This break leaves the switch only, so the element is
	                                    // skipped and the loop goes on to the next event.
	                                    if(isOnlyParseLib && !glib.equals(gameLib)) {
	                                    	break;
	                                    }
	                                    String adt = xmlResolver.getAttributeValue(null, "adt");
	                                    String savePath = xmlResolver.getAttributeValue(null, "savepath");
	                                    String gameType = xmlResolver.getAttributeValue(null, "gtype");
	                                    String status = xmlResolver.getAttributeValue(null, "flag");
	                                    gameSid = xmlResolver.getAttributeValue(null, "gsid");
		                                
	                                    // Without a gsid, the gid is used as the numeric id passed
	                                    // to AppInfo.
	                                    if(gameSid == null) {
	                                        gameSid = gameId;
	                                    }
	                                    
	                                    if (gameName != null) {
	                                    	gameName = gameName.replaceAll("&amp;", "&");
	                                    }
	                                    
	                                    boolean needFilter = false;
	                                    // Example: for .../game_res/3rd/config/app_list.config the
	                                    // folder is .../game_res/3rd/config, and with no savepath
	                                    // the jar path becomes .../game_res/3rd/jar/<glib>.jar.
	                                    String configXmlPath = xmlPath.substring(0, xmlPath.lastIndexOf("/"));
	                                    String configName = configXmlPath + "/" + gameLib + ".cfg";
	                                    String apkPath = savePath;
	                                    if(apkPath == null || apkPath.length() == 0) {
	                                        int index = configXmlPath.lastIndexOf("/");
	                                        apkPath = configXmlPath.substring(0, index) + "/jar/" + gameLib + ".jar";
	                                    }
	
	                                    File apkFile = new File(apkPath);
	                                    // Rule one: the entry is dropped when the jar path is not
	                                    // an existing regular file.
	                                    if(!(apkPath != null && apkFile.exists() && apkFile.isFile())) {
	                                        needFilter = true;
	                                    } else if(gameType != null && Integer.parseInt(gameType) >= 0 && (Integer.parseInt(gameType) != version && apkPath != null && apkPath.contains("game_res/3rd/"))) {
	                                        needFilter = true;
	                                    }
	
	                                    // Rule three applies only for version >= 0: the entry is
	                                    // dropped on a gtype mismatch or when adt is "0". A
	                                    // non-numeric gtype throws here or above and ends the
	                                    // whole parse in the catch below.
	                                    if(gameType != null && version >= 0 && (Integer.parseInt(gameType) != version || "0".equals(adt))) {
	                                        needFilter = true;
	                                    }
	
	                                    if(!needFilter) {
	                                        appPkg = xmlResolver.getAttributeValue(null, "ppath");
											// If both gsid and gid are missing or not numeric,
											// Long.parseLong throws, and the parse stops with only
											// the entries added so far.
											AppInfo appInfo = new AppInfo(this.appContext,gameLib, gameName, null,
												appPkg, apkPath, status, gameType, gameId,
												Long.parseLong(gameSid));
                                            
                                        // Type-1 entries of the same library are compared by id.
                                        // Example: existing gid 20000, new gid 500, so the
                                        // existing entry is removed and the new one added.
                                        // Existing 500, new 200000, so the new one is skipped.
                                        boolean isExsist = false;
                                        try {
                                            for(Iterator<AppInfo> iterator = appList_temp.iterator(); iterator.hasNext();) {
                                                AppInfo sourceAppInfo = iterator.next();
                                                if(gameLib.equals(sourceAppInfo.getAppPackageName()) && sourceAppInfo.getGameType() != null && gameType != null && Integer.parseInt(gameType) == 1 && Integer.parseInt(sourceAppInfo.getGameType()) == 1) {
                                                    if(Integer.parseInt(gameId) < 100000 && Integer.parseInt(sourceAppInfo.getGameId()) > 10000) {
                                                        iterator.remove();
                                                    } else if(Integer.parseInt(gameId) >= 100000 && Integer.parseInt(sourceAppInfo.getGameId()) < 10000) {
                                                        isExsist = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // 比较出错时照常添加
                                        }
                                            // Every entry that passed the filters gets the
                                            // caller's type as its uid, 0 by default.
                                            appInfo.setUid(type);
                                        if(!isExsist) {
                                                appList_temp.add(appInfo);
                                        }
	                                }
                                }
                                break;
                        }
                }

                xmlInfoStream.close();
                return appList_temp;
            } catch (XmlPullParserException e1) {
				e1.printStackTrace();
				// Malformed XML deletes the config file, so the next call finds no file and
				// returns an empty list. Entries parsed before the error are still returned.
				appListFile.delete();
				Log.d("InitialData", "invalid xml deleted");
			} catch (Exception e) {
	            	e.printStackTrace();
            }
        }
        return appList_temp;
    }

}
