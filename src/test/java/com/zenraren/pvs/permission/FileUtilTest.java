/*
 * Checks that a single FileUtil.deleteFile call removes a folder that holds a subfolder with one
 * file in it. Afterwards nothing may remain at the folder's path.
 */
package com.zenraren.pvs.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Test
    public void deleteFileRemovesAFolderWithItsFiles() throws Exception {
        File dir = Files.createTempDirectory("fileutil").toFile();
        assertTrue(new File(dir, "sub").mkdir());
        Files.write(new File(dir, "sub/a.txt").toPath(), new byte[] {1});

        FileUtil.deleteFile(dir);

        assertFalse(dir.exists());
    }
}
