/*
 * Feeds AppListManager's parser hand-written config files under a fresh temporary folder and
 * checks which glist entries become AppInfo objects. writeConfig wraps the given entries in an
 * <apps> root. jar creates an empty <glib>.jar in game_res/3rd/jar, beside the game_res/3rd/config
 * folder that holds the config. ids reduces a result to its game ids in list order, so the tests
 * check both which entries survive and their order.
 */
package com.zenraren.pvs.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenraren.pvs.appinfo.AppInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListManagerTest {
    private AppListManager manager;
    private File root;
    private File config;

    @Before
    public void setUp() throws Exception {
        manager = AppListManager.getInstance(RuntimeEnvironment.getApplication());
        root = Files.createTempDirectory("applist").toFile();
        // The config sits at game_res/3rd/config so that the files made by jar() are where entries
        // without a savepath are expected to be found. The path assertion in the second test
        // checks exactly that.
        config = new File(root, "game_res/3rd/config/app_list.config");
        config.getParentFile().mkdirs();
    }

    private File jar(String glib) throws Exception {
        File jar = new File(root, "game_res/3rd/jar/" + glib + ".jar");
        jar.getParentFile().mkdirs();
        jar.createNewFile();
        return jar;
    }

    private void writeConfig(String entries) throws Exception {
        Files.write(config.toPath(), ("<apps>" + entries + "</apps>").getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> ids(List<AppInfo> apps) {
        List<String> ids = new ArrayList<>();
        for (AppInfo app : apps) {
            ids.add(app.getGameId());
        }
        return ids;
    }

    @Test
    public void missingBlankAndMalformedFilesGiveNoApps() throws Exception {
        // Nothing has been written yet, so this first call covers a missing file.
        assertTrue(manager.parseAppList(config.getPath()).isEmpty());
        Files.write(config.toPath(), "  ".getBytes(StandardCharsets.UTF_8));
        assertTrue(manager.parseAppList(config.getPath()).isEmpty());
        // A blank file yields no apps but is kept. The unterminated XML below also yields none,
        // and afterwards the config file has been deleted.
        assertTrue(config.exists());
        Files.write(config.toPath(), "<apps><glist gid=\"1\"".getBytes(StandardCharsets.UTF_8));
        assertTrue(manager.parseAppList(config.getPath()).isEmpty());
        assertFalse(config.exists());
    }

    @Test
    public void entriesNeedTheirJarAndAMatchingType() throws Exception {
        File saved = new File(root, "saved/b.apk");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        jar("a");
        // Entry 1 has a jar and no gtype. Entry 2 names a jar that does not exist. Entry 3 has a
        // jar but gtype 0. Entry 4 has gtype 0 and an existing savepath. Only 1 and 4 are
        // expected: 1 takes the jar path, and 4 takes glib 'b' as its package name.
        writeConfig("<glist gid=\"1\" glib=\"a\"/>"
                + "<glist gid=\"2\" glib=\"missing\"/>"
                + "<glist gid=\"3\" glib=\"a\" gtype=\"0\"/>"
                + "<glist gid=\"4\" glib=\"b\" gtype=\"0\" savepath=\"" + saved + "\"/>");

        List<AppInfo> apps = manager.parseAppList(config.getPath());
        assertEquals(List.of("1", "4"), ids(apps));
        assertEquals(new File(root, "game_res/3rd/jar/a.jar").getPath(), apps.get(0).getPath());
        assertEquals("b", apps.get(1).getAppPackageName());

        writeConfig("<glist gid=\"5\" glib=\"b\" gtype=\"2\" savepath=\"" + saved + "\"/>"
                + "<glist gid=\"6\" glib=\"b\" gtype=\"3\" savepath=\"" + saved + "\"/>"
                + "<glist gid=\"7\" glib=\"b\" gtype=\"2\" adt=\"0\" savepath=\"" + saved + "\"/>");
        // Asking for type 2 with uid 4 keeps entry 5. It drops 6, whose type is 3, and 7, whose
        // adt is 0. The kept entry carries the uid passed in.
        apps = manager.parseAppListByType(config.getPath(), 2, 4);
        assertEquals(List.of("5"), ids(apps));
        assertEquals(4, apps.get(0).getUid());
    }

    @Test
    public void duplicateTypeOneEntriesFollowTheirGameIds() throws Exception {
        File saved = new File(root, "saved/a.apk");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        String entry = "<glist glib=\"a\" gtype=\"1\" savepath=\"" + saved + "\" gid=";
        // Three type-1 entries share glib a, with gids 20000, 500 and 200000. Only one survives,
        // and it is expected to be 500, the middle one written. So the choice rests on the gid
        // values, not on where an entry stands.
        writeConfig(entry + "\"20000\"/>" + entry + "\"500\"/>" + entry + "\"200000\"/>");

        assertEquals(List.of("500"), ids(manager.parseAppList(config.getPath())));
    }
}
