/*
 * Helpers for app file paths and file contents. They build plugin directory paths on internal or
 * external storage, read and atomically write UTF-8 text, hash files with MD5, delete directory
 * trees, and capture and restore Unix permission bits. collectFileModes produces a JSON array of
 * relative-path and octal-mode entries, and applyFileModes can later apply that array under
 * another parent directory. The package-directory helpers choose their location by whether the
 * external storage path contains "emulated".
 */
package com.zenraren.pvs.permission;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件存储路径工具类
 */
public class StoragePathUtil {
    private static final String TAG = StoragePathUtil.class.getSimpleName();

    /**
     * Copies in 8KB chunks until end of stream, then closes the input and flushes and closes the
     * output. Callers must not reuse either stream afterwards.
     */
    public static void copyStream(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = from.read(buffer)) != -1) {
            to.write(buffer, 0, len);
        }
        from.close();
        to.flush();
        to.close();
    }

    /**
     * Scans the running app processes for a matching pid and returns the first match's name, or
     * null when none matches.
     */
    public static final String getProcessName(Context context, int pid) {
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (pid == info.pid) {
                processName = info.processName;
                break;
            }
        }
        return processName;
    }


    /**
     * Example: type 0 with name foo gives <dataDir>/gameplugins/foo, while type 2 gives
     * <dataDir>/gameplugins/2/foo.
     */
    public static String getPluginPath(Context context, int type, String pluginName) {
        StringBuilder path = new StringBuilder();
        path.append(getAppDataDir(context))
                .append(File.separator).append("gameplugins").append(File.separator);
        if (type == 0) {
            path.append(pluginName);
        } else {
            path.append(type).append(File.separator).append(pluginName);
        }
        return path.toString();
    }

    public static File getAppDataDir(Context context) {
        // The app data directory is taken as the parent of the cache directory.
        return context.getCacheDir().getParentFile();
    }


    /**
     * 外部存储卡上的 插件路径
     */
    public static String getExternalPluginPath(Context context, int type, String pkg) {
        // Returns null unless external storage is mounted. Otherwise it builds the same
        // gameplugins layout as getPluginPath, rooted at the parent of the app's external files
        // directory.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String path = context.getExternalFilesDir(null).getParent();
            StringBuilder pluginPath = new StringBuilder();
            pluginPath.append(path).append(File.separator).append("gameplugins").append(File.separator);
            if (type == 0) {
                pluginPath.append(pkg);
            } else {
                pluginPath.append(type).append(File.separator).append(pkg);
            }
            return pluginPath.toString();
        }
        return null;
    }


    /**
     * Synchronized on the class, so concurrent reads through this method run one at a time.
     */
    public static synchronized String readFileText(String fileName) {
        File file = new File(fileName);
        InputStreamReader input;
        String content = "";

        if (file.exists()) {
            try {
                input = new InputStreamReader(new FileInputStream(file), "UTF-8");
                BufferedReader br = new BufferedReader(input);
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with their separators dropped. A file holding "a", a
                    // newline and "b" reads back as "ab".
                    content += line;
                }
                input.close();
            } catch (Exception e) {
                Log.d(TAG, "getAppListFileContent: Exception = " + content);
                e.printStackTrace();
            }
        }
        // A missing file, an empty file, or an exception before any line was read all return null.
        // An exception after some lines were read returns the text read so far.
        if (content.length() == 0) {
            content = null;
        }
        return content;
    }

    public static JSONArray getFileModes(File f) {
        // Uses the file's own absolute path as the prefix, so recorded paths are relative to f and
        // f itself is recorded with an empty name.
        return collectFileModes(f, f.getAbsolutePath());
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static JSONArray collectFileModes(File f, String prefix) {
        JSONArray result = new JSONArray();

        String entryName = f.getAbsolutePath();

        if (f.exists()) {
            JSONObject entry = new JSONObject();
            try {
                // We only care about the standard unix mode bits
                int mode = (Os.stat(entryName).st_mode & 07777);
                // The prefix is removed wherever it occurs. With prefix /a and file /a/b/c at mode
                // 0644, the entry is {"file":"/b/c","mode":"644"}.
                entry.put("file", entryName.replace(prefix, ""));
                entry.put("mode", String.format("%o", mode));
                result.put(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    JSONArray subresult = collectFileModes(files[i], prefix);
                    for (int j = 0; j < subresult.length(); ++j) {
                        result.put(subresult.optJSONObject(j));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Inverse of collectFileModes. Each entry's octal mode is applied to parent plus a separator
     * plus its stored relative path. A failing entry is logged and skipped, and the loop
     * continues.
     */
    public static void applyFileModes(File parent, JSONArray modes) {
        if(modes == null) {
            return;
        }
        int len = modes.length();
        for (int i = 0; i < len; ++i) {
            JSONObject metadata = modes.optJSONObject(i);
            try {
                // The mode string is parsed as base 8. For example, "755" becomes 493, which is
                // the value chmod expects.
                int mode = Integer.parseInt(metadata.optString("mode"), 8);
                Os.chmod(parent.getAbsolutePath() + File.separator + metadata.optString("file"), mode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Writes the content to a sibling file named with a .tem suffix, then renames it over the
     * target. The result is the rename's success, or false on any exception.
     */
    public static boolean writeFileAtomically(String user_file, String content) {

        StringBuilder temFile = new StringBuilder(user_file).append(".tem");
        File fileTem = new File(temFile.toString());
        boolean result = true;

        try {
            // A leftover temporary file is deleted first. When there is none, its parent
            // directories are created.
            if (!fileTem.exists()) {
                fileTem.getParentFile().mkdirs();
            } else {
                fileTem.delete();
            }
            fileTem.createNewFile();
            OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(fileTem), "UTF-8");
            BufferedWriter bufferedWriter = new BufferedWriter(stream);
            bufferedWriter.write(content);
            bufferedWriter.close();
            result = new File(temFile.toString()).renameTo(new File(user_file));
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;

    }


    /**
     * Deletes children before their directory, because a directory delete works only when the
     * directory is empty. A null listing is treated as no children.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int fileIndex = 0; children != null && fileIndex < children.length; fileIndex++) {
                deleteRecursively(children[fileIndex]);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 获取文件的md5值
     */
    public static String getFileMd5(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        String value = null;
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        byte[] buffer = new byte[1024];
        int len;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();

            byte[] b = digest.digest();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                int a = b[i];
                // Maps a signed byte to 0..255 and pads values under 16 with a zero. Byte -1
                // becomes 255 and "ff", and byte 10 becomes "0a".
                if (a < 0)
                    a += 256;
                if (a < 16)
                    buf.append("0");
                buf.append(Integer.toString(a, 16));
            }
            value = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static boolean isEmulatedStorage() {
        File externalDir = Environment.getExternalStorageDirectory();
        String path = externalDir.getAbsolutePath();
        // The storage is classed as emulated only when the external storage path contains
        // "emulated".
        return path.contains("emulated");
    }

    public static String getGoogleMarketName(Context context) {
        boolean emulated = isEmulatedStorage() ;
        Log.d(TAG, "getGoogleMarket: " + emulated);
        // 非模拟存储时使用隐藏名称
        if (!emulated) {
            return ".GOOGLE_MARKET";
        } else {
            return "GOOGLE_MARKET";
        }
    }

    public static String getUserPath(Context context) {
        StringBuilder filesDir = new StringBuilder(context.getFilesDir().toString());
        // Cuts the last path segment off the files directory and keeps a trailing separator. For
        // example, /x/pkg/files becomes /x/pkg/.
        String userPath = filesDir.substring(0, filesDir.lastIndexOf("/")) + File.separator;
        Log.d(TAG, "userPath: "+userPath );
        return userPath;
    }

    /**
     * 获取包名对应的存储目录
     */
    public static String getExternalPackageDir(Context context) {
        String pkg = context.getPackageName();
        StringBuilder packagePath = null;
        boolean emulated = isEmulatedStorage();
        // Emulated storage uses the app's internal user path. Otherwise the result is the external
        // storage root plus a dot-prefixed package directory, such as <root>/.com.example/.
        if (emulated) {
            packagePath = new StringBuilder(getUserPath(context));
        } else {
            packagePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append(File.separator).append(".").append(pkg).append(File.separator);
        }
        return packagePath.toString();
    }
}
