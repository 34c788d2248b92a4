/*
 * File helpers for ordering log names and removing files or whole directory trees.
 */
package ui.util;

import java.io.File;
import java.util.Arrays;

/**
 * 文件工具
 */
public class FileUtils {

    //文件名升序排序
    public static void logsNameSort(String[] fileNames) {
        Arrays.sort(fileNames);
    }

    //删除文件，或文件夹及其内容
    public static void deleteAllFilesOfDir(File file) {
        // listFiles is null for a plain file, so recursion stops there, and every directory is
        // deleted only after its children.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAllFilesOfDir(child);
            }
        }
        file.delete();
    }
}
