/*
 * Drives the file provider through the application's content resolver under Robolectric. It checks
 * how the provider copies packages into numbered slots, unpacks zipped split APKs, exports and
 * imports app data, clears or restores apps listed in the app-list config, prunes old slots, and
 * answers ping, SMS-permission and unknown calls. Each test builds its Bundle with args, adds
 * method-specific extras, sends it through call, then checks both the returned Bundle and the
 * files left on disk. setUp runs before every test to fetch the application and report external
 * storage as mounted.
 */
package com.zenraren.pvs.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.zenraren.pvs.launcher.AppListManager;
import com.zenraren.pvs.permission.StoragePathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The master app's calls to FileContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class FileContentProviderTest {
    /**
     * Every call in these tests is sent to this authority.
     */
    private static final Uri FILES = Uri.parse("content://com.galtenor.multiaccount.assist.FileContentProvider");
    private static final String PKG = "com.example.game";
    /**
     * Relative path, so it resolves against the directory the tests run from; its bytes are the
     * reference APK for the copy tests.
     */
    private static final File APK = new File("target/test-classes/test.apk");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The string argument is always null, and a null result, as for an unknown method, is passed
     * back as is.
     */
    private Bundle call(String method, Bundle extras) {
        return app.getContentResolver().call(FILES, method, null, extras);
    }

    /**
     * Each provider method used here reads the virtual user id and the package name from these two
     * keys.
     */
    private static Bundle args(int vuid, String pkg) {
        Bundle extras = new Bundle();
        extras.putInt("extra.fp.arg.vuid", vuid);
        extras.putString("extra.fp.arg.packagename", pkg);
        return extras;
    }

    /**
     * Passes the source as a read-only descriptor with an optional MD5 and returns the path the
     * provider reports, or null when the result holds none.
     */
    private String copyPackage(int vuid, String pkg, File source, String md5) throws Exception {
        Bundle extras = args(vuid, pkg);
        extras.putParcelable("extra.fp.arg.fd", ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY));
        extras.putString("extra.fp.arg.fd.md5", md5);
        return call("method.fp.copypackage", extras).getString("extra.fp.result.packagepath");
    }

    private static File write(File file, String text) throws Exception {
        // Missing parent directories are created first because Files.write does not create them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copyPackageCopiesAValidApkOnceIntoItsSlot() throws Exception {
        byte[] apk = Files.readAllBytes(APK.toPath());
        String md5 = StoragePathUtil.getFileMd5(APK.getPath());
        // The first copy, with no MD5, lands in slot base0.
        String first = copyPackage(0, PKG, APK, null);
        assertTrue(first, first.endsWith("download/0/" + PKG + "/base0/base.apk"));
        assertArrayEquals(apk, Files.readAllBytes(new File(first).toPath()));

        // The second copy carries the APK's MD5 yet still gets the next slot, base1.
        String second = copyPackage(0, PKG, APK, md5);
        assertTrue(second, second.endsWith("download/0/" + PKG + "/base1/base.apk"));
        File junk = write(new File(app.getCacheDir(), "junk.bin"), "not an apk");
        // Same MD5 but junk bytes: the provider hands back the existing base1 path, so the MD5
        // alone decides reuse and the junk is never written.
        assertEquals(second, copyPackage(0, PKG, junk, md5));
        assertArrayEquals(apk, Files.readAllBytes(new File(second).toPath()));
    }

    @Test
    public void copyPackageRefusesAnotherPackageABadUserOrAPathName() throws Exception {
        // Three refusals, each yielding no path: a package that does not match the APK, a negative
        // user id, and a name holding a parent-directory step.
        assertNull(copyPackage(0, "com.example.other", APK, null));
        assertNull(copyPackage(-1, PKG, APK, null));
        assertNull(copyPackage(0, "../" + PKG, APK, null));
    }

    @Test
    public void copyPackageFolderFormUnpacksTheZippedApks() throws Exception {
        File zip = new File(app.getCacheDir(), "apks.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Each entry's content is its own name, so the reads below show which entry became which
        // file.
        for (String name : new String[]{"apks/base.apk", "apks/split_a.apk"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        Bundle extras = args(0, PKG);
        // In folder form a zip path replaces the descriptor, and this flag tells the provider to
        // unpack it.
        extras.putBoolean("extra.fp.arg.fd.is.dir", true);
        extras.putString("extra.fp.arg.fd.apk.zip", zip.getPath());

        String dir = call("method.fp.copypackage", extras).getString("extra.fp.result.packagepath");

        // The result is the slot directory itself, and entries are flattened out of their apks
        // folder.
        assertTrue(dir, dir.endsWith("download/0/" + PKG + "/base0"));
        assertEquals("apks/split_a.apk", read(dir + "/split_a.apk"));
        assertEquals("apks/base.apk", read(dir + "/base.apk"));
        // The provider deletes the zip once it is unpacked.
        assertFalse(zip.exists());
    }

    @Test
    public void appDataIsExportedThenImportedForAnotherUser() throws Exception {
        // Seeds user 0's data directory with one prefs file and one file under files.
        File data = new File(StoragePathUtil.getPluginPath(app, 0, PKG));
        write(new File(data, "shared_prefs/prefs.xml"), "<map/>");
        write(new File(data, "files/save.dat"), "level 3");

        Bundle exported = call("method.fp.requestappdata", args(0, PKG));
        // The permission file is a JSON array with one object per exported file, whose path is
        // under the key file.
        JSONArray modes = new JSONArray(read(exported.getString("permissionfile")));
        String listed = "";
        for (int i = 0; i < modes.length(); i++) {
            listed += modes.getJSONObject(i).getString("file") + ";";
        }
        assertTrue(listed, listed.contains("/shared_prefs/prefs.xml;") && listed.contains("/files/save.dat;"));

        // User 2 already holds older data, which a failed import must leave in place.
        String target = StoragePathUtil.getPluginPath(app, 2, PKG);
        write(new File(target, "files/save.dat"), "level 1");
        Bundle extras = args(2, PKG);
        extras.putString("datafile", exported.getString("datafile"));
        // No permission file: the import fails after unpacking and the old data comes back whole.
        assertNull(call("method.fp.copyappdata", extras).getString("extra.fp.result.packagepath"));
        assertEquals("level 1", read(target + "/files/save.dat"));
        assertFalse(new File(target, "shared_prefs").exists());

        extras.putString("permissionfile", exported.getString("permissionfile"));
        String imported = call("method.fp.copyappdata", extras).getString("extra.fp.result.packagepath");

        assertEquals(target, imported);
        assertEquals("<map/>", read(imported + "/shared_prefs/prefs.xml"));
        assertEquals("level 3", read(imported + "/files/save.dat"));
        // A successful import leaves no .org directory beside the target.
        assertFalse(new File(target + ".org").exists());
    }

    @Test
    public void clearDataRemovesOneAppOrEveryListedApp() throws Exception {
        String apk = copyPackage(0, PKG, APK, null);
        File data = new File(StoragePathUtil.getPluginPath(app, 0, PKG));
        write(new File(data, "files/save.dat"), "x");
        Bundle exported = call("method.fp.requestappdata", args(0, PKG));

        // The per-package clear removes the data directory, the package folder two levels above
        // the APK, and both export files.
        call("clear_data", args(0, PKG));
        assertFalse(data.exists());
        assertFalse(new File(apk).getParentFile().getParentFile().exists());
        assertFalse(new File(exported.getString("datafile")).exists());
        assertFalse(new File(exported.getString("permissionfile")).exists());

        File listed = write(new File(app.getFilesDir(), "apps/game.apk"), "apk");
        // The config lists one app whose saved APK sits at savepath.
        File config = write(new File(AppListManager.getInstance(app).getConfigPath()),
                "<apps><glist gid=\"1\" glib=\"" + PKG + "\" savepath=\"" + listed + "\"/></apps>");
        // With null extras the provider clears every listed app, deleting its saved APK and then
        // the config file itself.
        call("clear_data", null);
        assertFalse(listed.exists());
        assertFalse(config.exists());
    }

    @Test
    public void restoreCopiesEachListedApkAndReportsIt() throws Exception {
        File saved = new File(app.getFilesDir(), "apps/game.apk");
        saved.getParentFile().mkdirs();
        Files.copy(APK.toPath(), saved.toPath());
        // Three entries: gid 2 points at a file that does not exist, while gids 1 and 3 share one
        // APK with gtype 5 and 2.
        write(new File(AppListManager.getInstance(app).getConfigPath()), "<apps>"
                + "<glist gid=\"1\" glib=\"" + PKG + "\" gtype=\"5\" savepath=\"" + saved + "\"/>"
                + "<glist gid=\"2\" glib=\"com.example.gone\" savepath=\"" + saved + ".gone\"/>"
                + "<glist gid=\"3\" glib=\"" + PKG + "\" gtype=\"2\" savepath=\"" + saved + "\"/>"
                + "</apps>");

        JSONArray restored = new JSONArray(call("restore_assistance_app_data", null).getString("data"));

        // The missing file is skipped, leaving gid 1 and then gid 3.
        assertEquals(2, restored.length());
        JSONObject first = restored.getJSONObject(0);
        assertTrue(first.getString("path").endsWith("download/0/" + PKG + "/base0/base.apk"));
        assertEquals(0, first.getInt("uid"));
        assertEquals(PKG, first.getString("pkg"));
        assertFalse(first.getBoolean("standby"));
        // The gtype 2 entry is reported as standby, while the gtype 5 entry is not.
        assertTrue(restored.getJSONObject(1).getBoolean("standby"));
    }

    @Test
    public void removeOldApkKeepsTheGivenSlotOrClearsThePackage() throws Exception {
        // Two copies with no MD5 fill slots base0 and base1.
        String base0 = copyPackage(0, PKG, APK, null);
        String base1 = copyPackage(0, PKG, APK, null);
        Bundle extras = args(0, PKG);
        extras.putString("extra.del.arg.packagename", PKG);
        extras.putString("extra.del.arg.path", base0);

        // The slot holding the given path stays and the other slot is deleted.
        call("method_remove_old_apk", extras);
        assertTrue(new File(base0).exists());
        assertFalse(new File(base1).getParentFile().exists());

        // Without a path every slot goes, along with the package folder above them.
        extras.remove("extra.del.arg.path");
        call("method_remove_old_apk", extras);
        assertFalse(new File(base0).getParentFile().getParentFile().exists());
    }

    @Test
    public void pingSmsPermissionAndUnknownMethods() {
        // The ping answers with test under the path key.
        assertEquals("test", call("test.connect", null).getString("extra.fp.result.packagepath"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // True only while both SMS permissions are granted, so revoking one turns it false.
        assertTrue(call("method.sms.permission", null).getBoolean("method.sms.permission"));
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);
        assertFalse(call("method.sms.permission", null).getBoolean("method.sms.permission"));
        // An unknown method gets a null Bundle rather than an empty one.
        assertNull(call("unknown", null));
    }
}
