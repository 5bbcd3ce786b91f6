/*
 * Serves file operations to other processes through ContentProvider.call, which dispatches on a
 * method string to handlers that install an APK copy, export or restore per-user app data, clear
 * data and prune old APK slots. APKs are kept under a download directory keyed by vuid and package
 * name, inside a "base0" or "base1" slot subdirectory. App data lives at a plugin path and moves
 * between processes as a zip plus a JSON file of file modes. requestAppData writes that pair and
 * reports its paths under "datafile" and "permissionfile", the same keys copyAppData reads back.
 * Most handlers report a path under "extra.fp.result.packagepath", or null there on failure.
 */
package com.zenraren.pvs.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.zenraren.pvs.appinfo.AppInfo;
import com.zenraren.pvs.launcher.AppListManager;
import com.zenraren.pvs.permission.StoragePathUtil;
import com.zenraren.pvs.permission.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileContentProvider extends ContentProvider
{
    /**
     * These match APK paths ending in "base0/base.apk" or "base1/base.apk". removeOldApk uses them
     * to tell which slot the caller's current APK is in, and so which sibling slot to look for.
     */
    public static final Pattern base0ApkPattern = Pattern.compile("base0" + File.separator + "base.apk$");
    public static final Pattern base1ApkPattern = Pattern.compile("base1" + File.separator + "base.apk$");

    @Override
    public boolean onCreate()
    {
        return false;
    }

    /**
     * The table operations below are not supported: they return null or zero, so all real work
     * goes through call.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
    {
        return 0;
    }

    /**
     * Null counts as plain, so callers that need a name must reject null or empty input
     * themselves, as copyPackage does with TextUtils.isEmpty. A name is rejected when it has a
     * path separator or is exactly "..". For example "com.a.b" passes, while "../x" and "a/b"
     * fail.
     */
    private static boolean isPlainName(String name) {
        return name == null || (name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && !name.equals(".."));
    }

    private File getPackageDir(int vuid, String packageName) {
        Context context = getContext();
        // Builds externalPackageDir + name + "/download/<vuid>/<packageName>". No separator is
        // inserted between the first two parts, and the directories are created on every call.
        String dirPath = new StringBuilder(StoragePathUtil.getExternalPackageDir(context)).append(StoragePathUtil.getGoogleMarketName(context)).append(File.separator).append("download")
                .append(File.separator).append(vuid).append(File.separator).append(packageName).toString();
        File dir = new File(dirPath);
        dir.mkdirs();
        return dir;
    }

    // Uses "base1" when "base0" already exists.
    private  File createApkSlotFile(int vuid , String packageName){
        // The choice is made on each call, so once base0 exists every later call returns base1.
        // The same slot is reused when both exist.
        File dir = getPackageDir(vuid, packageName);
        dir.mkdirs();
        File file = new File(dir, "base0");
        Log.d("FileContentProvider", "ensureDataAppsDir 1: "+file.exists());
        if(file.exists()){
            file = new File(dir, "base1");
        }
        Log.d("FileContentProvider", "ensureDataAppsDir 2: "+file.getAbsolutePath());
        file.mkdirs();
        // File.setExecutable exists from API 9 on. Passing ownerOnly=false makes the slot
        // directory traversable by every user, so other processes can reach files inside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            file.setExecutable(true, false);
        }
        return file;
    }


    private Bundle makeResultBundle(String packagePath) {
        Bundle result = new Bundle();
        result.putString("extra.fp.result.packagepath", packagePath);
        return result;
    }

    /**
     * Each call may create a slot directory as a side effect, so repeated calls for one package
     * can return different slots.
     */
    public File getApkFileForPackage(String packageName, int vuid) {
        return createApkSlotFile(vuid,packageName);
    }

    /**
     * Installs an APK for vuid/packageName. In file mode it copies the bytes from the passed
     * descriptor. In directory mode it unpacks the zip at "extra.fp.arg.fd.apk.zip" into the slot.
     */
    private Bundle copyPackage(Bundle arg) {
        int vuid = arg.getInt("extra.fp.arg.vuid", -1);
        String packageName = arg.getString("extra.fp.arg.packagename");
        String md5 = arg.getString("extra.fp.arg.fd.md5");
        boolean isDir = arg.getBoolean("extra.fp.arg.fd.is.dir", false);
        String apkZip = arg.getString("extra.fp.arg.fd.apk.zip");
        ParcelFileDescriptor fd = arg.getParcelable("extra.fp.arg.fd");

        // A negative vuid, or an empty or non-plain package name, skips all file work and gives a
        // null path.
        if(vuid >= 0 && !TextUtils.isEmpty(packageName) && isPlainName(packageName)) {
            File packageDir = getApkFileForPackage(packageName, vuid);
            File destFile = new File(packageDir, "base.apk");
            Log.d("FileContentProvider", "handleCopyPackage destApkFile: "+destFile.getAbsolutePath());
            // The copy is skipped only when base.apk is an existing regular file and a non-empty
            // md5 was given that equals its current hash. Any other case rewrites the slot.
            if((!destFile.exists() || !destFile.isFile() || TextUtils.isEmpty(md5) || !TextUtils.equals(StoragePathUtil.getFileMd5(destFile.getAbsolutePath()), md5)) ) {
                if (!isDir) {
                    File tmpFile;
                    try {
                        // The temp file sits in the destination directory, so the later renameTo
                        // stays on one filesystem.
                        tmpFile = File.createTempFile("vmdl", ".tmp", packageDir);
                    } catch (IOException e) {
                        Log.e("FileContentProvider", "Couldn\'t create temp file for copy package file.");
                        return makeResultBundle(null);
                    }
                    Log.d("FileContentProvider", "handleCopyPackage: tmp "+tmpFile);
                    try {
                        InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));
                        StoragePathUtil.copyStream(is, os);
                    } catch (Exception e) {
                        Log.e("FileContentProvider", "copy failed !", e);
                        return makeResultBundle(null);
                    }
                    PackageManager pm = getContext().getPackageManager();
                    // The copied bytes must parse as an APK whose package name equals the
                    // requested one. Otherwise the temp file is not moved and the call reports
                    // null.
                    PackageInfo pi = pm.getPackageArchiveInfo(tmpFile.getAbsolutePath(), 0);
                    if (pi != null && TextUtils.equals(packageName, pi.packageName)) {
                        // The old base.apk is removed before the rename so the new copy takes its
                        // place.
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        tmpFile.renameTo(destFile);
                        grantReadAccess(destFile);
                        return makeResultBundle(destFile.getAbsolutePath());
                    } else {
                        Log.e("FileContentProvider", "parse package failed !");
                        return makeResultBundle(null);
                    }
                } else {
                    if (apkZip != null) {
                        try {
                            // createTempFile only reserves a unique name. Deleting it and calling
                            // mkdir turns that name into a scratch directory next to the slot,
                            // under the package directory.
                            File tempApkPath = File.createTempFile("vmdl", ".tmp", packageDir.getParentFile());
                            tempApkPath.delete();
                            tempApkPath.mkdir();

                            ZipUtils.extract(apkZip, tempApkPath.getAbsolutePath());

                            (new File(apkZip)).delete();
                            // If the archive unpacks to one top-level directory, its contents are
                            // used instead. For example, a zip holding "pkg/base.apk" and
                            // "pkg/split.apk" gives sourceApkPath = tmp/pkg.
                            String[] dirList = tempApkPath.list();
                            File sourceApkPath = tempApkPath;
                            if(dirList!=null && dirList.length==1 && (new File(tempApkPath,dirList[0])).isDirectory()){
                                sourceApkPath = new File(tempApkPath,dirList[0]);
                            }else {
                                sourceApkPath = tempApkPath;
                            }
                            dirList = sourceApkPath.list();

                            if(dirList!=null && dirList.length>0){
                                // Every entry is made world-readable. Only the first listed entry
                                // also gets its parent chain opened by grantReadAccess, and
                                // File.list gives no ordering guarantee.
                                for(int i=0; i<dirList.length;i++){
                                    File apkFile = new File(sourceApkPath,dirList[i]);
                                    if (i == 0) {
                                        grantReadAccess(apkFile);
                                    }
                                    apkFile.setReadable(true,false);
                                }
                            }
                            // The slot directory is emptied and replaced by the unpacked
                            // directory, so the reported path is the slot directory, not a
                            // base.apk file.
                            StoragePathUtil.deleteRecursively(packageDir);

                            sourceApkPath.renameTo(packageDir);
                            packageDir.setReadable(true,false);
                            // Removes the scratch directory, which is still there when the code
                            // descended into a single wrapper folder.
                            StoragePathUtil.deleteRecursively(tempApkPath);
                            return makeResultBundle(packageDir.getAbsolutePath());
                        } catch (Exception e) {
                            Log.e("FileContentProvider", "Couldn\'t create temp file for copy package file.");
                            return makeResultBundle(null);
                        }
                    }
                    Log.e("FileContentProvider", "handleCopyPackage: apkZip error");
                    return makeResultBundle(null);
                }
            }else{
                // Unchanged APK: the existing path is reported without copying.
                Log.d("FileContentProvider", "handleCopyPackage: "+destFile.length());
                return makeResultBundle(destFile.getAbsolutePath());
            }
        } else {
            Log.d("FileContentProvider", "handleCopyPackage: " +vuid+"\t"+packageName);
            return makeResultBundle(null);
        }
    }

    /**
     * Makes the file world-readable, then walks up its parents making each one world-executable.
     * The walk stops at "/", "/data", "/data/data", "/data/app" or "/data/user", which are left
     * untouched. For /data/user/0/x/files/a.apk, the directories files, x and 0 are changed and
     * the walk stops at /data/user.
     */
    private static void grantReadAccess(File apkFile) {
        apkFile.setReadable(true, false);
        File parent = apkFile.getParentFile();
        while (parent!=null && parent.exists() && !parent.getAbsolutePath().matches("/(data(/data|/app|/user)?)?")) {
            parent.setExecutable(true, false);
            parent = parent.getParentFile();
            // getParentFile returns null at the filesystem root. Breaking here avoids logging a
            // null parent.
            if (parent == null) {
                break;
            }
            Log.d("FileContentProvider", "setCanReadOfFile: " + parent.getAbsolutePath());
        }

    }

    /**
     * Restores app data from the zip named by "datafile", and the file modes from the JSON array
     * in the file named by "permissionfile", into the per-vuid plugin path.
     */
    private Bundle copyAppData(Bundle arg) {
        int vuid = arg.getInt("extra.fp.arg.vuid", -1);
        String packageName = arg.getString("extra.fp.arg.packagename");
        if(vuid >= 0 && !TextUtils.isEmpty(packageName) && isPlainName(packageName)) {
            String destFilePath = StoragePathUtil.getPluginPath(getContext(), vuid, packageName);
            File destFile = new File(destFilePath);
            File destOrgFile = null;
            boolean exists;
            // Existing data is moved aside to "<path>.org" so that a failed restore can put it
            // back.
            if (destFile.exists()) {
                exists = true;
                destOrgFile = new File(destFilePath + ".org");
                destFile.renameTo(destOrgFile);
            } else {
                exists = false;
            }

            File parentFile = destFile.getParentFile();
            if(!parentFile.exists() || !parentFile.isDirectory()) {
                parentFile.mkdirs();
            }

            try {
                String dataFilePath = arg != null ? arg.getString("datafile") : null;
                String permissionFilePath = arg != null ? arg.getString("permissionfile") : null;
                ZipUtils.extract(dataFilePath, destFile.getAbsolutePath());
                String permissionStr = StoragePathUtil.readFileText(permissionFilePath);
                Log.d("FileContentProvider", "handleCopyAppData: orgin "+ StoragePathUtil.getFileModes(destFile));
                // A malformed permission JSON throws here, which triggers the same rollback as a
                // failed extraction.
                StoragePathUtil.applyFileModes(destFile, new JSONArray(permissionStr));
                if(exists) {
                    // Only after extraction and mode restore both succeed is the backup discarded.
                    StoragePathUtil.deleteRecursively(destOrgFile);
                }
                Log.d("FileContentProvider", "handleCopyAppData: "+dataFilePath+"\t"+permissionFilePath);
                return makeResultBundle(destFilePath);
            } catch (Exception e) {
                // Rollback deletes the partly extracted data and renames the backup to its
                // original path.
                StoragePathUtil.deleteRecursively(destFile);
                if (exists) {
                    destOrgFile.renameTo(destFile);
                }
                Log.e("FileContentProvider", "copy failed !", e);
            }
        }
        return makeResultBundle(null);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result;
        if (TextUtils.equals(method, "method.fp.copypackage")) {
            result = copyPackage(extras);
        } else if (TextUtils.equals(method, "method.fp.copyappdata")) {
            result = copyAppData(extras);
        } else if (TextUtils.equals(method, "method.fp.requestappdata")) {
            result = requestAppData(extras);
        } else if (TextUtils.equals(method, "clear_data")) {
            result = clearAppData(extras);
        } else if(TextUtils.equals(method, "restore_assistance_app_data")){
            result = restoreAssistanceAppData();
        } else if (TextUtils.equals(method, "test.connect")) {
            Log.d("FileContentProvider", "test");
            result = makeResultBundle("test");
        }else if(TextUtils.equals(method,"method_remove_old_apk")){
            result = removeOldApk(extras);
        } else if(TextUtils.equals(method, "method.sms.permission")){
            // The SMS check reports its boolean under the same key as the method name.
            result = new Bundle();
            boolean havePermission = SmsPermissionUtil.checkSmsPermission(getContext());
            result.putBoolean("method.sms.permission", havePermission);
        }else {
            result = super.call(method, arg, extras);
        }
        return result;
    }


    /**
     * Trims a package's APK slots down to the one named by "extra.del.arg.path". When that path is
     * empty, the whole package directory is deleted. The handler always returns null.
     */
    private Bundle removeOldApk(Bundle extras) {
        String packageName = extras.getString("extra.del.arg.packagename");
        String apkPath =  extras.getString("extra.del.arg.path");
        int vuid = extras.getInt("extra.fp.arg.vuid", -1);
        Log.d("FileContentProvider", "removeOldApk pkgName: "+packageName+" vuid: "+vuid);
        if (!isPlainName(packageName)) {
            return null;
        }
        File dir = getPackageDir(vuid, packageName);
        dir.mkdirs();
        String path = dir.getAbsolutePath();
        Log.d("FileContentProvider", "removeOldApk path: "+path);
        Log.d("FileContentProvider", "removeOldApk apkPath: ["+apkPath+"]");
        if(!TextUtils.isEmpty(apkPath)){
            String append = null;
            // For apkPath ".../pkg/base0/base.apk", append is ".../pkg/base1". If that slot
            // exists, each entry of pkg whose absolute path is not a substring of apkPath is
            // deleted. That removes base1 and any leftover temp files while keeping base0.
            if(base0ApkPattern.matcher(apkPath).find()){
                append = path +"/base1";
            }
            else if(base1ApkPattern.matcher(apkPath).find()){
                append = path +"/base0";
            }
            Log.d("FileContentProvider", "removeOldApk append: "+append);

            if(!TextUtils.isEmpty(append)){
                File fileAppend = new File(append);
                Log.d("FileContentProvider", "removeOldApk append exists: "+fileAppend.exists());
                if(fileAppend.exists()){
                    File[] listFiles = fileAppend.getParentFile().listFiles();
                    Log.d("FileContentProvider", "removeOldApk clearOldApk: "+listFiles);
                    if(listFiles!=null && listFiles.length>0){
                        for(File file : listFiles){
                            if(!apkPath.contains(file.getAbsolutePath())){
                                deleteRecursively(file);
                            }
                        }
                    }
                }
            }

        }else if(TextUtils.isEmpty(apkPath)){
            Log.d("FileContentProvider", "removeOldApk clearAllB64 ");
            // getPackageDir has just created this directory, so the empty-path case always has a
            // directory to remove.
            deleteRecursively(dir);
        }
        return null;

    }
    /**
     * Deletes depth-first, so each directory is emptied before its own delete. A path that does
     * not exist is a no-op.
     */
    public static void deleteRecursively(File file) {
        if(file.exists()) {
            if(file.isFile()) {
                file.delete();
            } else {
                File[] children = file.listFiles();
                if(children != null) {
                    for(File child: children) {
                        deleteRecursively(child);
                    }
                }

                file.delete();
            }
        }
    }

    /**
     * Rebuilds APK copies for every app in the saved app list. Each APK is fed through copyPackage
     * as if a client had sent it, with the source's md5, so an already matching copy is not
     * rewritten. The result is a JSON array of path, uid, pkg and standby entries under "data",
     * which is "[]" when nothing succeeded.
     */
    private Bundle restoreAssistanceAppData() {
        ArrayList<AppInfo> appList = AppListManager.getInstance(getContext()).loadAppList();
        JSONArray apkArray = new JSONArray();
        if(appList != null) {
            for (AppInfo info : appList) {
                ParcelFileDescriptor apkDescriptor;
                try {
                    Log.d("FileContentProvider", "restoreAssistanceAppData: "+info+"\t"+info.getPath());
                    File apkFile = new File(info.getPath());
                    // An APK that cannot be opened is logged and skipped, and the rest of the list
                    // continues.
                    apkDescriptor = ParcelFileDescriptor.open(apkFile, ParcelFileDescriptor.MODE_READ_ONLY);

                } catch (Exception e) {
                    Log.e("FileContentProvider", "IO error", e);
                    continue;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("extra.fp.arg.vuid", info.getUid());
                bundle.putString("extra.fp.arg.packagename", info.getAppPackageName());
                bundle.putParcelable("extra.fp.arg.fd", apkDescriptor);
                bundle.putString("extra.fp.arg.fd.md5",StoragePathUtil.getFileMd5(info.getPath()));
                Bundle result = copyPackage(bundle);
                try {
                    apkDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(result == null || TextUtils.isEmpty(result.getString("extra.fp.result.packagepath"))) {
                    Log.e("FileContentProvider", "restoreAssistanceAppData: "+info);
                } else {
                    JSONObject object = new JSONObject();

                    try {
                        object.put("path", result.getString("extra.fp.result.packagepath"));
                        object.put("uid", info.getUid());
                        object.put("pkg", info.getAppPackageName());
                        // standby is true for every game type except "5".
                        object.put("standby", !TextUtils.equals(info.getGameType(), "5"));
                        apkArray.put(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Bundle result1 = new Bundle();
        result1.putString("data", apkArray.toString());
        return result1;
    }

    /**
     * With arguments, it clears one package: data, APK slots and exported zip. With a null bundle,
     * it deletes the APK path of every saved app and then the app-list config directory.
     */
    private Bundle clearAppData(Bundle arg) {
        if(arg != null) {
            int vuid = arg.getInt("extra.fp.arg.vuid", -1);
            String pkgName = arg.getString("extra.fp.arg.packagename");
            if (!isPlainName(pkgName)) {
                return null;
            }
            // The zip is a sibling named "<relativePath>.zip", while the permission file is inside
            // the relativePath directory.
            File data = new File(StoragePathUtil.getPluginPath(getContext(), vuid, pkgName));
            String relativePath = StoragePathUtil.getExternalPluginPath(getContext(), vuid, pkgName);
            File zipFile = new File(relativePath + ".zip");
            File permissionFile = new File(relativePath, ".permission.json");
            // Live data is removed only when an exported zip and permission file both exist.
            if(zipFile.exists() && zipFile.isFile() && permissionFile.exists() && permissionFile.isFile()) {
                StoragePathUtil.deleteRecursively(data);
            }

            File packageDir = getPackageDir(vuid, pkgName);
            if (packageDir.exists()) {
                StoragePathUtil.deleteRecursively(packageDir);
            }

            zipFile.delete();
            permissionFile.delete();
        } else {
            AppListManager alm = AppListManager.getInstance(getContext());
            ArrayList<AppInfo> appList = alm.loadAppList();
            Iterator<AppInfo> iterator = appList.iterator();

            while(iterator.hasNext()) {
                AppInfo appInfo = iterator.next();
                File apk = new File(appInfo.getPath());
                if(apk.exists()) {
                    StoragePathUtil.deleteRecursively(apk);
                }
            }

            File configDir = new File(alm.getConfigPath());
            StoragePathUtil.deleteRecursively(configDir);
            Log.d("FileContentProvider", "clearAppData: "+configDir.exists());
        }

        return null;
    }

    /**
     * Returns an empty bundle when the name is not plain or no data could be exported. Otherwise
     * the bundle carries the "datafile" and "permissionfile" paths.
     */
    private Bundle requestAppData(Bundle arg) {
        int vuid = arg.getInt("extra.fp.arg.vuid", -1);
        String pkg = arg.getString("extra.fp.arg.packagename");
        Bundle result = new Bundle();
        if (!isPlainName(pkg)) {
            return result;
        }
        copyDataFromAssistant(getContext(), vuid, pkg, result);
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static String copyDataFromAssistant(Context context, int vuid, String packageName, Bundle result) {
        long startTime = System.currentTimeMillis();
        String fromPath = StoragePathUtil.getPluginPath(context, vuid, packageName);
        File from = new File(fromPath);
        if(!from.exists() || !from.isDirectory()) {
            Log.d("FileContentProvider", "copyDataFromAssistant: null data");
            return null;
        } else {
            String relativePath = StoragePathUtil.getExternalPluginPath(context, vuid, packageName);
            File zipFile = new File(relativePath + ".zip");
            File permissionFile = new File(relativePath, ".permission.json");
            if(from.exists()) {
                if (zipFile.exists()) {
                    // Stale exports are deleted first so a failed compress cannot leave an old zip
                    // that looks current.
                    zipFile.delete();
                }

                if (permissionFile.exists()) {
                    permissionFile.delete();
                }
                zipFile.setReadable(true,false);
                permissionFile.setReadable(true,false);
                // The modes file is written before compressing, so it can exist even when the zip
                // does not.
                StoragePathUtil.writeFileAtomically(permissionFile.getAbsolutePath(), StoragePathUtil.getFileModes(from).toString());
                try {
                    ZipUtils.compress(fromPath, zipFile.getAbsolutePath());
                }catch (IOException e){
                    // A failed compress deletes the partial zip, so the check below then reports
                    // no data.
                    zipFile.delete();
                    e.printStackTrace();
                }
            }
            long endTime = System.currentTimeMillis();
            Log.d("FileContentProvider", "copyDataFromAssistant: "+(endTime-startTime));
            // The bundle is filled only when a zip file really exists, which keeps the permission
            // path from being reported alone.
            if(zipFile.exists() && zipFile.isFile()) {
                result.putString("datafile", zipFile.getAbsolutePath());
                result.putString("permissionfile", permissionFile.getAbsolutePath());
                return zipFile.getAbsolutePath();
            } else {
                Log.d("FileContentProvider", "copyDataFromAssistant: null data");
                return null;
            }
        }
    }

}
