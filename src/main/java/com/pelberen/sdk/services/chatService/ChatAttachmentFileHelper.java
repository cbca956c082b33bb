/*
 * Builds file paths for chat attachments under the app's external files folder and deletes that
 * media tree. A path is the folder chosen by getMediaDirectory plus a name that is either
 * generated from getFilePrefix and the current time or taken from the caller. The storage and
 * context fields are set by a subclass. context must be set before any path method runs, because
 * each one starts from getExternalFilesPath.
 */
package com.pelberen.sdk.services.chatService;

import android.content.Context;
import android.text.TextUtils;

import app.core2.BasePermissions;

import com.pelberen.sdk.models.chat.ChatAttachmentType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatAttachmentFileHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatAttachmentFileHelper.class.getSimpleName());
    BasePermissions storage;
    Context context;


    private String getExternalFilesPath() {
        return context.getExternalFilesDir(null).getPath();
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory; it returns false at
     * the first child that cannot be removed and leaves the rest in place.
     */
    private static boolean deleteRecursively(File filepath) {
        if (filepath.isDirectory()) {
            String[] children = filepath.list();
            for (int i=0; i<children.length; i++) {
                if (!deleteRecursively(new File(filepath, children[i]))) {
                    return false;
                }
            }
        }

        try {
            return filepath.delete();
        } catch(SecurityException e) {
            com.pelberen.sdk.common.logging.Logger.logError(LOGGER, e.toString());
            return false;
        }
    }

    /**
     * jpeg, png and jpg get IMG-, _3gp and mp4 get VID-, mp3 gets AUD-, location gets LOCATION-,
     * and every other type gets FILE-.
     */
    private String getFilePrefix(ChatAttachmentType type) {
        String filePrefix;
        switch (type) {
            case jpeg:
            case png:
            case jpg:
                filePrefix = "IMG-";
                break;

            case _3gp:
            case mp4:
                filePrefix = "VID-";
                break;

            case mp3:
                filePrefix = "AUD-";
                break;

            case location:
                filePrefix = "LOCATION-";
                break;

            default:
                filePrefix = "FILE-";
                break;
        }

        return filePrefix;
    }

    private String getMediaDirectory(ChatAttachmentType type) {
        String mediaTypeDir;

        // pick the sub-directory based on file type
        switch (type) {
            case jpeg:
            case png:
            case jpg:
            case location:
                mediaTypeDir = "Images";
                break;

            case _3gp:
            case mp4:
                mediaTypeDir = "Videos";
                break;

            case mp3:
                mediaTypeDir = "Audio";
                break;

            default:
                mediaTypeDir = "Documents";
                break;
        }

        // The result is the external files path, then Media, then one folder named by a fixed
        // word, a space and the type folder; location attachments share the Images folder.
        return String.format("%s/%s/%s %s", getExternalFilesPath(), "Media", "Acme", mediaTypeDir);
    }

    /**
     * Builds the destination path of an attachment and creates its directory if needed
     * @param filename preferred file name, may be empty
     * @param type Type of file to build
     * @return file path or null in error case
     */
    public String buildAttachmentPath(ChatAttachmentType type, String filename) {
        String path = null;
        String fileName = null;
        String filePrefix = null;
        String destination = null;

        // A null type returns null before any folder is created.
        if (type == null) {
            return null;
        }

        // assign file prefix based on file type
        filePrefix = getFilePrefix(type);

        // get media save directory
        destination = getMediaDirectory(type);
        if (TextUtils.isEmpty(destination) || TextUtils.isEmpty(filePrefix)) {
            return null;
        }

        // create parent directory if not exists
        File file = new File(destination);
        if (!file.exists()) {
            file.mkdirs();
        }

        // keep only the last name component of the preferred file name
        if (!TextUtils.isEmpty(filename)) {
            // getName keeps only the last path segment, so "a/b/photo" becomes "photo"; "." and
            // ".." are cleared and fall back to a generated name.
            filename = new File(filename).getName();
            if (".".equals(filename) || "..".equals(filename)) {
                filename = null;
            }
        }

        // apply file suffix based on file type
        if (TextUtils.isEmpty(filename) || ((type == ChatAttachmentType.jpg) || (type == ChatAttachmentType.png) || (type == ChatAttachmentType.mp4) || (type == ChatAttachmentType.mp3) || (type == ChatAttachmentType.aac))) {
            fileName = String.format("%s%s.%s", filePrefix, System.currentTimeMillis(), type.getSuffix());
            path = String.format("%s/%s", destination, fileName);
        }
        else {
            // For jpeg with the name "photo" this gives ".../photo.<suffix>"; if that file already
            // exists, the current time is appended, as in "photo-<millis>.<suffix>".
            path = String.format("%s/%s.%s", destination, filename, type.getSuffix());
            file = new File(path);
            if (file.exists()) {
                path = String.format("%s/%s-%s.%s", destination, filename, System.currentTimeMillis(), type.getSuffix());
            }
        }

        return path;
    }

    // deletes the whole media directory with all attachments
    public void deleteMediaDirectory() {
        String mediaFilesDir = String.format("%s/%s", getExternalFilesPath(), "Media");
        File destination = new File(mediaFilesDir);

        // Returns without doing anything when Media is missing or is a plain file; the delete
        // result is not passed back to the caller.
        if(!destination.isDirectory()) {
            return;
        }

        deleteRecursively(destination);
    }
}
