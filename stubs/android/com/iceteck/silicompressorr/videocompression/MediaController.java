// Stand-in for the video compressor of the SiliCompressor library (com.iceteck.silicompressorr), which no
// registry serves. It does NOT re-encode: convertVideo copies the input video unchanged to the destination and
// reports success when the copy is complete. Width, height and bitrate are not applied.
package com.iceteck.silicompressorr.videocompression;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaController {

    private static final String TAG = "MediaController";

    /** The file the last conversion wrote. */
    public static File cachedFile;

    private static volatile MediaController instance;

    private final Context context;

    private MediaController(Context context) {
        this.context = context;
    }

    public static MediaController getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaController.class) {
                if (instance == null) {
                    instance = new MediaController(context == null ? null : context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Copies the video at {@code sourcePath} to {@code destination}; a destination that is a directory gets a
     * file of the source's name. {@link #cachedFile} names the written file. Returns false when the copy fails.
     */
    public boolean convertVideo(String sourcePath, File destination, int outWidth, int outHeight, int outBitrate) {
        File source = new File(sourcePath);
        File target = destination.isDirectory() ? new File(destination, source.getName()) : destination;
        cachedFile = target;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "cannot create " + parent);
            return false;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copying " + sourcePath + " failed", e);
            return false;
        }
    }
}
