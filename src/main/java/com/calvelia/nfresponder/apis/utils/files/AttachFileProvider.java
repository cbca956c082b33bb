/*
 * Creates files under the app cache directory for sharing and turns them into content URIs through
 * an AndroidX FileProvider. Callers get a File from getShareFile, which creates the folder for the
 * chosen Share kind, and pass it to getShareUri.
 */
package com.calvelia.nfresponder.apis.utils.files;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.calvelia.nfresponder.apis.utils.logcat.Log;

import java.io.File;

public class AttachFileProvider {
    public enum Share {
        ATTACHMENT,
        LOGS,
    }

    /**
     * The extension is taken from the last part of the string. The lookup returns null when
     * MimeTypeMap does not know that extension.
     */
    public static String getMimeTypeFromUri(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Log.debugLog("AttachFileProvider", "File ext=" + extension + " means mime " + mimeType);
        return mimeType;
    }

    public static Uri getShareUri(Context context, File file) {
        // The authority is the package name plus ".attachprovider". FileProvider throws
        // IllegalArgumentException if the file lies outside the paths configured for that
        // authority.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".attachprovider", file);
    }

    private static File getShareDirectory(Context context, Share share) {
        File dir;
        if (share == AttachFileProvider.Share.ATTACHMENT) {
            dir = new File(context.getCacheDir(), "attach");
        } else if (share == AttachFileProvider.Share.LOGS) {
            dir = new File(context.getCacheDir(), "logs");
        } else {
            // Reached only for a null share, since both constants are handled above.
            throw new RuntimeException("No path for that");
        }
        return dir;
    }

    public static File getShareFile(Context context, Share share, String fileName) {
        File dir = getShareDirectory(context, share);
        // The result of mkdirs is ignored because it returns false when the folder already exists,
        // so repeated calls still work.
        dir.mkdirs();
        return new File(dir, fileName);
    }
}
