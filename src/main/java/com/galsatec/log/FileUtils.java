/*
 * File helpers used for logging. createFile returns an existing regular file, or creates it along
 * with any missing parent directories. writeToFile appends text and sends failures only to the
 * stack trace, and delete removes a file or a directory tree depth-first.
 */
package com.galsatec.log;

import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;

/**
 * 写文件工具类
 */
public class FileUtils {

    /**
     * Returns null for an empty path, a path without a parent, a parent that cannot be created, a
     * path that is a directory, or when createNewFile returns false.
     */
    public static synchronized File createFile(String path) {
        if (TextUtils.isEmpty(path)) return null;
        File file = new File(path);

        if (file.isFile()) {
            return file;
        }

        File parentFile = file.getParentFile();

        if (parentFile == null || (!parentFile.isDirectory() && !parentFile.mkdirs())) {
            return null;
        }

        try {
            if (file.createNewFile()) {
                return file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void writeToFile(String content, String filePath) {
        FileWriter fileWriter = null;
        try {
            // The second argument true appends to the file instead of truncating it.
            fileWriter = new FileWriter(filePath, true);
            fileWriter.write(content);
            fileWriter.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Null counts as already deleted, and a missing file counts as success. Deletion stops at the
     * first child that fails, leaving the rest in place.
     */
    public static synchronized boolean delete(File file) {
        if (file == null) {
            return true;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File temp : files) {
                    if (!delete(temp)) {
                        return false;
                    }
                }
            }
        }

        if (file.exists() && !file.delete()) { // 不是无文件，且删除文件失败
            return false;
        }

        return true;
    }


}
