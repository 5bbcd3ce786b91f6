/*
 * Calls AssistantProvider the way the master app does: ContentResolver.call with method
 * 'assistant_call', a command number and an ArrayList of arguments. It reads back the first
 * element of the returned result list. The commands used here are a ping, a kill, installing a
 * runtime jar from a file descriptor, and other numbers passed on to a loaded runtime. startIn
 * fakes the process name and pid that PluginApplication sees, then runs its attachBaseContext and
 * onCreate. Each test can then check, by process suffix, whether the runtime got loaded and
 * whether it received the lifecycle calls. RuntimeEntry's static fields record the calls it
 * received.
 */
package com.zenraren.pvs.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.galtenor.multiaccount.runtime.RuntimeEntry;
import com.zenraren.pvs.permission.DexLoader;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The master app's calls to AssistantProvider, and PluginApplication in the plugin processes. */
@RunWith(RobolectricTestRunner.class)
public class PluginApplicationTest {
    private static final Uri ASSISTANT = Uri.parse("content://com.galtenor.multiaccount.assist.AssistantProvider");
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DexLoader keeps its loader in a static field, and RuntimeEntry keeps the applications it
        // was handed in static fields. Both are cleared before each test, and the loader again
        // after it, so no test sees another's runtime.
        setLoadedRuntime(null);
        RuntimeEntry.attachedApplication = null;
        RuntimeEntry.createdApplication = null;
    }

    @After
    public void tearDown() throws Exception {
        setLoadedRuntime(null);
    }

    private static void setLoadedRuntime(ClassLoader loader) throws Exception {
        // The private static field is set by reflection because DexLoader has no setter. Null
        // stands for no runtime loaded.
        Field field = DexLoader.class.getDeclaredField("classLoader");
        field.setAccessible(true);
        field.set(null, loader);
    }

    private Object assistantCall(int cmd, Object... args) {
        Bundle extras = new Bundle();
        extras.putInt("extra.assistantcall.cmd", cmd);
        extras.putSerializable("extra.assistantcall.args", new ArrayList<>(Arrays.asList(args)));
        Bundle result = app.getContentResolver().call(ASSISTANT, "assistant_call", null, extras);
        // The provider's answer is a list stored under the result key. A null Bundle here would
        // throw, so every call made through this helper expects a reply.
        return ((List<?>) result.getSerializable("extra.assistantcall.result")).get(0);
    }

    private File install(byte[] bytes) throws Exception {
        File source = File.createTempFile("runtime", ".jar");
        Files.write(source.toPath(), bytes);
        // This command hands the provider a read-only descriptor for the source file. The reply
        // true means the bytes were copied to the plugin path.
        Object installed = assistantCall(1879048194,
                ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY));
        assertEquals(true, installed);
        return new File(PluginApplication.getPluginPath(app));
    }

    private PluginApplication startIn(String processSuffix) {
        // pid 4321 together with the app's own uid makes this entry the current process, so
        // PluginApplication sees its process name as the package name plus the suffix.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + processSuffix, 4321, null);
        info.uid = Process.myUid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
        ShadowProcess.setPid(4321);
        PluginApplication plugin = new PluginApplication();
        // The test Application is passed as the base, so attachedBase is expected to be that same
        // object.
        plugin.attachBaseContext(app);
        plugin.onCreate();
        return plugin;
    }

    @Test
    public void pingAnswersTrue() {
        assertEquals(true, assistantCall(1879048192));
    }

    @Test
    public void installWritesThePluginJar() throws Exception {
        File plugin = install(new byte[]{7, 8, 9});
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(plugin.toPath()));
    }

    @Test
    public void corePluginProcessHandsLifecycleAndCommandsToTheRuntime() throws Exception {
        install(new byte[]{1});
        PluginApplication plugin = startIn(":lbcore");

        // In the ':lbcore' process the jar is loaded and the lifecycle reaches the runtime, with
        // the plugin as the application. The reply '5:[a, 2]' shows that command 5 and its
        // arguments were passed through to the runtime.
        assertTrue(DexLoader.getClassLoader() instanceof DexClassLoader);
        assertSame(plugin, RuntimeEntry.attachedApplication);
        assertSame(app, RuntimeEntry.attachedBase);
        assertSame(plugin, RuntimeEntry.createdApplication);
        assertEquals("5:[a, 2]", assistantCall(5, "a", 2));
    }

    @Test
    public void assistantProcessLoadsTheRuntimeWithoutHandingItTheLifecycle() throws Exception {
        install(new byte[]{1});
        startIn(":lbassist");

        // ':lbassist' loads the jar, but neither lifecycle call reaches RuntimeEntry.
        assertTrue(DexLoader.getClassLoader() instanceof DexClassLoader);
        assertNull(RuntimeEntry.attachedApplication);
        assertNull(RuntimeEntry.createdApplication);
    }

    @Test
    public void mainProcessLoadsNothing() throws Exception {
        install(new byte[]{1});
        startIn("");

        // The main process loads nothing, so command 5 answers null.
        assertNull(DexLoader.getClassLoader());
        assertNull(RuntimeEntry.attachedApplication);
        assertNull(assistantCall(5));
    }

    @Test
    public void withoutPluginTheFolderIsMadeAndCommandsGiveNull() {
        File plugin = new File(PluginApplication.getPluginPath(app));
        // The jar is deleted first so that its folder is empty and can be deleted too. Starting a
        // plugin process then recreates the folder but finds no jar to load.
        plugin.delete();
        plugin.getParentFile().delete();
        startIn(":platform.gameplugin1");

        assertTrue(plugin.getParentFile().isDirectory());
        assertNull(DexLoader.getClassLoader());
        assertNull(assistantCall(5));
    }

    @Test
    public void killStopsTheOtherProcessesAndExits() {
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":lbcore", 555, null);
        other.uid = Process.myUid();
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":lbassist", 4321, null);
        self.uid = Process.myUid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(other, self));
        ShadowProcess.setPid(4321);
        // System.exit is intercepted by a SecurityManager whose checkExit records the status and
        // throws, so the test JVM keeps running. checkPermission is overridden to allow everything
        // else, and the previous manager is restored in finally.
        SecurityManager previous = System.getSecurityManager();
        final int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // The kill command is expected to kill the other process listed (pid 555), spare its
            // own pid 4321, and then exit with status 0. The SecurityException thrown at that exit
            // is swallowed.
            assistantCall(1879048193);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
        assertTrue(ShadowProcess.wasKilled(555));
        assertFalse(ShadowProcess.wasKilled(4321));
    }

    @Test
    public void otherMethodOrNoExtrasGiveNull() {
        // A method other than 'assistant_call', or a call with no extras, gets a null Bundle back.
        assertNull(app.getContentResolver().call(ASSISTANT, "other", null, new Bundle()));
        assertNull(app.getContentResolver().call(ASSISTANT, "assistant_call", null, null));
    }
}
