package com.soltetia.mmgl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
    /**
     * Edge limit in pixels for toThumbData.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Downloads an http/https url, otherwise decodes url as a local file path. Returns null on
     * any failure.
     */
    public static Bitmap loadBitmap(String url) {
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    // Data that is not an image yields null.
                    return BitmapFactory.decodeStream(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            }
            return BitmapFactory.decodeFile(url);
        } catch (Exception e) {
            LogUtil.logError("BitmapUtil", "loadBitmap error:" + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Decodes an image from the app's assets, or null on failure.
     */
    public static Bitmap loadFromAssets(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtil.logError("BitmapUtil", "loadFromAssets error:" + Log.getStackTraceString(e));
            return null;
        }
    }

    public static void saveToGallery(Context context, Bitmap bitmap) {
        // Title and description are null, so the gallery entry gets default metadata.
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null);
    }

    /**
     * PNG bytes of the bitmap.
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * PNG bytes of the bitmap scaled down to fit within 150x150, keeping its aspect ratio.
     */
    public static byte[] toThumbData(Bitmap bitmap) {
        // Never scales up; e.g. 600x300 gives scale 0.25 and a 150x75 thumbnail.
        float scale = Math.min(1f, Math.min((float) THUMB_SIZE / bitmap.getWidth(),
                (float) THUMB_SIZE / bitmap.getHeight()));
        // At least 1 pixel per side, e.g. 3000x1 gives 150x1 rather than 150x0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return toByteArray(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }
}
