/*
 * Re-encodes an image file as a JPEG at quality 60, and deletes files by path.
 */
package com.sysarel.ftz.togo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * 把 from 处的图片压缩成较小的 JPEG 写到 to
     */
    public static File compressFile(String from, String to) {
        Bitmap bitmap = BitmapFactory.decodeFile(from);
        File file = new File(to);
        // try-with-resources closes the stream. On an IOException the stack trace is printed and
        // the same File is still returned.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void delFile(String path) {
        File file = new File(path);
        // A path that does not exist is skipped without error.
        if (file.exists()) {
            file.delete();
        }
    }
}
