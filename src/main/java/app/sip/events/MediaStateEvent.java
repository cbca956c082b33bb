package app.sip.events;

import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.MediaState;

/**
 * The media of a call changed (audio, video, paused...).
 */
public class MediaStateEvent {
    public final Call call;
    public final MediaState mediaState;

    public MediaStateEvent(Call call, MediaState mediaState) {
        this.call = call;
        this.mediaState = mediaState;
    }

    public Call getCall() {
        return call;
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    public MediaState getState() {
        return mediaState;
    }

    @Override
    public String toString() {
        return "MediaStateEvent{" + "call=" + call + ", " + "mediaState=" + mediaState + "}";
    }
}
