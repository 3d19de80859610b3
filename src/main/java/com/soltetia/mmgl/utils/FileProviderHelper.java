package com.soltetia.mmgl.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderHelper {

    /**
     * content:// uri for file through the "<package>.fileprovider" authority.
     */
    public static Uri getUriForFile(Context context, File file) {
        // The file must lie under a path configured for this authority, or FileProvider throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
