/*
 * Lists the chat attachment kinds, each with a numeric code, a lowercase file suffix and an
 * optional display label, and converts codes and suffix strings back to constants. fromString and
 * fromValue scan values() in declaration order and return the first match, and the is* checks sort
 * constants into audio, image, video and document groups.
 */
package com.pelberen.sdk.models.chat;

public enum ChatAttachmentType {
    pdf(1, "pdf"),
    jpg(2, "jpg", "image"),
    gif(3, "gif"),
    png(4, "png", "image"),
    doc(5, "doc"),
    docx(6, "docx"),
    xls(7, "xls"),
    xlsx(8, "xlsx"),
    ppt(9, "ppt"),
    pptx(10, "pptx"),
    mp4(11, "mp4", " movie"),
    /**
     * Code 11 is shared by mp4, m3u8 and _3gp, so fromValue(11) always returns mp4, the first of
     * them declared.
     */
    m3u8(11, "m3u8", " movie"),
    _3gp(11, "3gp", " movie"),
    jpeg(12, "jpeg", "image"),
    mp3(13, "mp3", "audio"),
    location(14, "location", "share.location"),
    aac(15, "aac", "audio"),
    webp(16, "webp"),
    m4a(17, "m4a", "audio"),
    mov(18, "mov", "video"),
    webm(19, "webm", "audio");

    private final int value;
    public int get() { return this.value; }

    private final String suffix;
    private final String displayName;

    ChatAttachmentType(int value, String suffix) {
        this.value = value;
        this.suffix = suffix;
        this.displayName = "";
    }

    ChatAttachmentType(int value, String suffix, String displayName) {
        this.value = value;
        this.suffix = suffix;
        this.displayName = displayName;
    }

    public String getDisplayName() { return this.displayName; }
    public String getSuffix() { return this.suffix; }

    /**
     * Lowercases the input before comparing, so "PDF" finds pdf; null or an unknown suffix returns
     * null. Pass "3gp", not the constant name "_3gp".
     */
    public static ChatAttachmentType fromString(String text) {
        for (ChatAttachmentType item : ChatAttachmentType.values()) {
            if (text != null && item.suffix.equals(text.toLowerCase())) {
                return item;
            }
        }
        return null;
    }

    public static ChatAttachmentType fromValue(int value) {
        for (ChatAttachmentType item : ChatAttachmentType.values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
    /**
     * gif, webp and location belong to none of these four groups.
     */
    public boolean isAudio() { return this == mp3 || this == aac || this == m4a || this == webm; }
    public boolean isImage() { return this == jpeg || this == jpg || this == png; }
    public boolean isVideo() { return this == mp4 || this == _3gp || this == mov || this == m3u8; }
    public boolean isDocument() { return this == xlsx || this == xls || this == docx || this == doc || this == pdf || this == ppt || this == pptx; }
    /**
     * Returns the suffix, so fromString(x.toString()) gives back x for every constant.
     */
    public String toString() { return this.suffix; }
}
