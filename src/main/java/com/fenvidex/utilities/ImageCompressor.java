package com.fenvidex.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales a photo down to at most MAX_SIDE pixels on its long side and saves it as a JPEG in the
 * temporary directory (the app's cache directory on a device). Runs off the main thread.
 */
public class ImageCompressor {

    private static final int MAX_SIDE = 1024;

    /**
     * Returns the path of the compressed copy, the original path if the copy cannot be written,
     * or null if the file is not an image.
     */
    public static String compress(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longSide / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        try {
            File file = File.createTempFile("IMG_", ".jpg");
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return path;
        }
    }
}
