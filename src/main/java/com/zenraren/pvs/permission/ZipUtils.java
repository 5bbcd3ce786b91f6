/*
 * Writes a zip in which each entry is named by its path below the given folder, with each
 * directory stored as its own entry ending in '/'. It also unpacks such a zip by creating every
 * entry under a target folder. compress walks the tree depth-first through addEntry. Both
 * directions stream bytes through copy.
 */
package com.zenraren.pvs.permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder's contents with entry names relative to it, and unpacks such a zip into a folder.
 */
public class ZipUtils {

    /**
     * The folder itself gets no entry. When listFiles returns null the zip is still written, just
     * with no entries, and the stream is closed in every case.
     */
    public static void compress(String folder, String zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            File[] children = new File(folder).listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(zos, child, child.getName());
                }
            }
        } finally {
            zos.close();
        }
    }

    private static void addEntry(ZipOutputStream zos, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // A directory entry is written and closed before its children, so empty folders
            // survive the round trip. For example, folder/x/y.txt becomes the entries 'x/' and
            // then 'x/y.txt'.
            zos.putNextEntry(new ZipEntry(entryName + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(zos, child, entryName + "/" + child.getName());
                }
            }
        } else {
            // The entry has to be open before copy writes into zos. closeEntry runs after the file
            // is closed, and it ends the entry before the next one starts.
            zos.putNextEntry(new ZipEntry(entryName));
            InputStream in = new FileInputStream(file);
            try {
                copy(in, zos);
            } finally {
                in.close();
            }
            zos.closeEntry();
        }
    }

    public static void extract(String zipFile, String folder) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            // Each getNextEntry positions zis at that entry's data. copy therefore stops at the
            // entry's end (read returns -1), not at the end of the archive.
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made for every file, since a zip need not list directory
                    // entries before the files inside them.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copy(zis, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zis.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
