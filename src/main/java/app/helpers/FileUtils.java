/*
 * Static file and stream helpers: re-encoding an image file in place as a smaller JPEG, reading
 * and copying streams, reading and writing text files in a fixed folder under the app's external
 * files directory, and copying a raw resource into internal storage. I/O failures are logged or
 * printed and turned into a null result or a no-op rather than thrown.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger("FileUtils");

    /**
     * Compress image
     * @param filename image file
     * @return compressed image with the same file name
     */
    public static File compressImage(File filename) {

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass decodes only the bounds into outWidth and outHeight without
            // allocating pixels. The stream is reopened below for the real decode.
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;
            FileInputStream inputStream = new FileInputStream(filename);
            try {
                BitmapFactory.decodeStream(inputStream, null, o);
            } finally {
                inputStream.close();
            }

            // The new size we want to scale to
            final int REQUIRED_SIZE = 75;

            // Find the correct scale value.
            float scale = 1;
            // Grows scale by 1.5 while both halved dimensions stay at least 75. For 600x400, scale
            // goes 1, 1.5, 2.25, 3.375 and stops because 400 / 3.375 / 2 is about 59, giving
            // inSampleSize 3.
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE &&
                    o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 1.5;
            }

            // Decode with inSampleSize
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = (int) scale;
            inputStream = new FileInputStream(filename);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, option);
            } finally {
                inputStream.close();
            }
            // here i override the original image file
            if (!filename.createNewFile()) {
                // createNewFile returns false when the file already exists, as it does after the
                // reads above, so this logs in that case. The FileOutputStream below overwrites
                // the file either way.
                com.pelberen.sdk.common.logging.Logger.logError(LOGGER, "Create a new image file failed");
            }
            if (bitmap == null) {
                return null;
            } else {
                FileOutputStream outputStream = new FileOutputStream(filename);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , outputStream);
                } finally {
                    outputStream.close();
                }
                return filename;
            }
        } catch (Exception e) {
            // Any failure, including a missing file, gives null, the same result as an undecodable
            // image.
            return null;
        }
    }

    public static String readStream(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a "\n" appended, including the last, so "a\r\nb" reads as
                // "a\nb\n" and an empty stream gives "".
                builder.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            // On a read error the partial text is dropped and null is returned.
            return null;
        }

        return builder.toString();
    }

    /**
     * Copies in 1 KB chunks until end of stream. Neither stream is closed here, so the caller owns
     * both. An I/O error stops the copy and is only logged.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(LOGGER, "copyStream(): Error:", e);
        }
    }

    public static String readExternalFile(Context context, String filename) {
        String result = null;
        // Reads from the same folder that writeExternalFile uses. A missing file gives null after
        // its stack trace is printed.
        File folder = new File(context.getExternalFilesDir(null), "iTalkApp");
        File file = new File(folder, filename);
        try {
            FileInputStream is = new FileInputStream(file);
            result = readStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void writeExternalFile(String filename, String data, Context context) {
        File folder = new File(context.getExternalFilesDir(null), "iTalkApp");
        if (!folder.exists()) {
            // mkdir creates only this single folder level.
            folder.mkdir();
        }

        try {
            File file = new File(folder, filename);
            // FileWriter truncates an existing file, so data replaces the previous contents rather
            // than being appended.
            Writer writer = new FileWriter(file);
            try {
                writer.append(data);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the absolute path of the copy in getFilesDir, or null if the resource or output file
     * could not be opened. An existing file with that name is overwritten.
     */
    public static String saveRawFileToInternalStorage(Context context, int rawFileId, String fileName) {
        String result = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            File outFile = new File(context.getFilesDir(), fileName);
            in = context.getResources().openRawResource(rawFileId);
            out = new FileOutputStream(outFile);
            copyStream(in, out);

            // copyStream logs its own I/O errors, so a partial copy still returns the path.
            result = outFile.getAbsolutePath();
        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logError(LOGGER,
                    "Error when trying to saveRawFileToFS: " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                com.pelberen.sdk.common.logging.Logger.logError(LOGGER,
                        "Error when trying to close streams: " + e.getMessage());
            }
        }

        com.pelberen.sdk.common.logging.Logger.logDebug(LOGGER, "saveRawFileToInternalStorage: path = " + result);

        return result;
    }
}
