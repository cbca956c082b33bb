/*
 * Models out-of-band data in the jabber:x:oob namespace: a link plus optional description,
 * thumbnail, size, media dimensions, duration, playback link, destination and transcription.
 * Instances can only be made through the nested builder because the constructor is private, and
 * the extension has no setters. toXML writes each value as a child of <x> only when it is set, so
 * the builder's null and zero defaults produce no element. The provider in the same package reads
 * these element names back into a builder.
 */
package app.oob;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class OobExtension implements ExtensionElement {
    private String description;
    private String destination;
    private int duration;
    private int mediaHeight;
    private int mediaWidth;
    private String playbackUrl;
    private long size;
    private String thumbnailUrl;
    private String transcription;
    private String url;

    public String getDescription() {
        return this.description;
    }

    public String getDestination() {
        return this.destination;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getMediaHeight() {
        return this.mediaHeight;
    }

    public int getMediaWidth() {
        return this.mediaWidth;
    }

    public String getPlaybackUrl() {
        return this.playbackUrl;
    }

    public long getSize() {
        return this.size;
    }

    @Override
    public String getElementName() {
        // Together with getNamespace, this makes the start tag come out as <x
        // xmlns="jabber:x:oob">.
        return "x";
    }

    @Override
    public String getNamespace() {
        return "jabber:x:oob";
    }

    public String getTranscription() {
        return this.transcription;
    }

    public String getUrl() {
        return this.url;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    /**
     * Private, so OobExtensionBuilder.build is the only way to create an instance; the arguments
     * are stored without checks.
     */
    private OobExtension(String url, String description, String thumbnailUrl, long size, int duration, String playbackUrl, int mediaWidth, int mediaHeight, String destination, String transcription) {
        this.url = url;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
        this.size = size;
        this.duration = duration;
        this.playbackUrl = playbackUrl;
        this.mediaWidth = mediaWidth;
        this.mediaHeight = mediaHeight;
        this.destination = destination;
        this.transcription = transcription;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        // Passing this makes the builder open the element from getElementName and getNamespace;
        // rightAngleBracket then closes the start tag so that children can follow.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Children are always written in this fixed order. Example: url "u", size 0 and mediaWidth
        // 640 give <x xmlns="jabber:x:oob"><url>u</url><media_width>640</media_width></x>.
        if (this.url != null) {
            xml.optElement("url", this.url);
        }
        if (this.description != null) {
            xml.optElement("desc", this.description);
        }
        if (this.thumbnailUrl != null) {
            xml.optElement("thumbnail_url", this.thumbnailUrl);
        }
        if (this.destination != null) {
            xml.optElement("destination", this.destination);
        }
        // Any nonzero size is written, negative values included, so a stored -1 comes out as
        // <size>-1</size>.
        if (this.size != 0) {
            xml.optElement("size", Long.valueOf(this.size));
        }
        // Dimensions and duration, unlike size, are written only when strictly positive; zero and
        // negative values are dropped.
        if (this.mediaWidth > 0) {
            xml.optElement("media_width", Integer.valueOf(this.mediaWidth));
        }
        if (this.mediaHeight > 0) {
            xml.optElement("media_height", Integer.valueOf(this.mediaHeight));
        }
        if (this.duration > 0) {
            xml.optElement("duration", Integer.valueOf(this.duration));
        }
        if (this.playbackUrl != null) {
            xml.optElement("playback_url", this.playbackUrl);
        }
        if (this.transcription != null) {
            xml.optElement("transcription", this.transcription);
        }
        // Writes </x>; the builder itself is returned as the CharSequence.
        xml.closeElement(this);
        return xml;
    }

    /**
     * Collects values through chained setters that each return this. Nothing is validated, and
     * fields that are never set keep the Java defaults of null or 0, which toXML omits.
     */
    public static class OobExtensionBuilder {
        private String description;
        private String destination;
        private int duration;
        private int mediaHeight;
        private int mediaWidth;
        private String playbackUrl;
        private long size;
        private String thumbnailUrl;
        private String transcription;
        private String url;

        /**
         * Each call creates a new extension from the current values, so one builder can be reused
         * after more setter calls.
         */
        public OobExtension build() {
            return new OobExtension(this.url, this.description, this.thumbnailUrl, this.size, this.duration, this.playbackUrl, this.mediaWidth, this.mediaHeight, this.destination, this.transcription);
        }

        public OobExtensionBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public OobExtensionBuilder setDestination(String destination) {
            this.destination = destination;
            return this;
        }

        public OobExtensionBuilder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public OobExtensionBuilder setMediaHeight(int mediaHeight) {
            this.mediaHeight = mediaHeight;
            return this;
        }

        public OobExtensionBuilder setMediaWidth(int mediaWidth) {
            this.mediaWidth = mediaWidth;
            return this;
        }

        public OobExtensionBuilder setPlaybackUrl(String playbackUrl) {
            this.playbackUrl = playbackUrl;
            return this;
        }

        public OobExtensionBuilder setSize(long size) {
            this.size = size;
            return this;
        }

        public OobExtensionBuilder setTranscription(String transcription) {
            this.transcription = transcription;
            return this;
        }

        public OobExtensionBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public OobExtensionBuilder setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }
    }
}
