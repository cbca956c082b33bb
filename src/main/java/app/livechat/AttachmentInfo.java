/*
 * Holds the facts about a chat attachment file (name, display name, date, size, MIME type and the
 * File itself) plus, for chat images, an image id; everything is set at construction and exposed
 * through getters, with no setters.
 */
package app.livechat;

import android.graphics.drawable.Drawable;

import java.io.File;

public class AttachmentInfo {
    File file;
    long dateAdded;
    CharSequence displayName;
    String fileName;
    String mimeType;
    long size;
    String imageid;

    /**
     * imageid stays null on this path; only the constructor below sets it.
     */
    public AttachmentInfo(String fileName, CharSequence displayName, long dateAdded, long size, String mimeType, File file, Drawable thumbnail) {
        this.dateAdded = dateAdded;
        this.displayName = displayName;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
        this.file = file;
    }
    /**
     * As above, for the image of the message {@code imageid} of the chat.
     */
    public AttachmentInfo(String imageid, String fileName, CharSequence displayName, long dateAdded, long size, String mimeType, File file) {
        // Delegates all the shared fields with a null thumbnail, then adds the id.
        this(fileName, displayName, dateAdded, size, mimeType, file, null);
        this.imageid = imageid;
    }

    public String getImageid() {
        return imageid;
    }

    public File getFile() {
        return file;
    }
    public String getMimeType() {
        return mimeType;
    }
    public String getFileName() {
        return fileName;
    }

    public CharSequence getDisplayName() {
        return displayName;
    }

    public long getSize() {
        return size;
    }
    /**
     * Returns the dateAdded value given to the constructor, in whatever unit the caller used.
     */
    public long getDate() {
        return dateAdded;
    }

}
