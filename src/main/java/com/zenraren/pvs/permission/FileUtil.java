/*
 * Deletes a file, or a directory tree depth-first so each directory is emptied before its own
 * delete call. Null input is ignored, and each visited path is logged with whether it is a
 * directory.
 */
package com.zenraren.pvs.permission;

import android.util.Log;

import java.io.File;

public class FileUtil {
    public static void deleteFile(File file){
        if (file!=null){
            boolean directory=file.isDirectory();
            Log.d("FileUtil", directory+", deletFile: "+file.getAbsolutePath());
            if (directory && file.listFiles()!=null && file.listFiles().length>0){
                File[] listFiles=file.listFiles();
                for (File listFile:listFiles){
                    deleteFile(listFile);
                }
                file.delete();
            }else{
                file.delete();
            }
        }
    }
}
