/*
 * A lazily created singleton, built through Builder with the application context, that delegates
 * video conversion to the compression library's MediaController. It converts to the given width,
 * height and bitrate and returns the path of the controller's cached output file.
 */
package video;

import android.content.Context;
import android.util.Log;

import com.iceteck.silicompressorr.videocompression.MediaController;

import java.io.File;
import java.net.URISyntaxException;

public class VideoConverter {

    private static final String TAG = "a";
    /**
     * Static, so each constructor call overwrites it and every instance uses the most recently
     * given context.
     */
    private static Context appContext;

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully constructed object;
     * the second check inside the lock stops two threads from both building one.
     */
    volatile static VideoConverter instance;

    public static VideoConverter getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoConverter.class) {
                if (instance == null) {
                    instance = new Builder(context).build();
                }
            }
        }
        return instance;
    }

    public VideoConverter(Context appContext) {
        VideoConverter.appContext = appContext;
    }

    public String convertVideo(String inputPath, String outputPath, int widthValue, int heightValue,
                               int bitrateValue) throws URISyntaxException {

        File file = new File(outputPath);
        MediaController mediaController = MediaController.getInstance(appContext);
        boolean conversionResult = mediaController.convertVideo(inputPath, file, widthValue, heightValue, bitrateValue);

        if (conversionResult) {
            Log.v(TAG, "Video Conversion Complete");
        } else {
            Log.v(TAG, "Video conversion in progress");
        }

        // Returns MediaController.cachedFile's path rather than outputPath, whatever
        // conversionResult was.
        return MediaController.cachedFile.getPath();
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            // A null context is rejected here, before getApplicationContext would be called on it.
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext();
        }

        public VideoConverter build() {
            return new VideoConverter(this.context);
        }
    }
}
