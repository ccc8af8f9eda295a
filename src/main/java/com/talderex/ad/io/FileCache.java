/*
 * Stores and reads one UTF-8 text value per key, as a file in a fixed folder of the app's files
 * directory. All three methods are synchronized on the class, so within one process a read never
 * overlaps a write. Failures are printed and swallowed: set returns without any sign of failure,
 * and getString returns null.
 */
package com.talderex.ad.io;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 以 key 为文件名，把文本保存在应用自己的 files 目录下
 */
public class FileCache {

    private static final String DIR_NAME = "douban_ad_cache";

    private static File getFile(Context context, String key) {
        // The key becomes the file name unchanged.
        return new File(new File(context.getFilesDir(), DIR_NAME), key);
    }

    public static synchronized void set(Context context, String key, String value) {
        File file = getFile(context, key);
        file.getParentFile().mkdirs();
        try {
            // Opening the stream truncates any old value, so set replaces it whole.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(value.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored under the key or the file cannot be read.
     */
    public static synchronized String getString(Context context, String key) {
        File file = getFile(context, key);
        if (!file.exists()) {
            return null;
        }
        try {
            // The array is sized from the file length. readFully fills it or throws EOFException,
            // an IOException, which leads to null.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void delete(Context context, String key) {
        // Deleting a missing key does nothing, and the result is ignored.
        getFile(context, key).delete();
    }
}
