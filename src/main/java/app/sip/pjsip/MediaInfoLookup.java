package app.sip.pjsip;

import com.pelberen.sdk.services.sip.pj.models.SipCall;

import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;

/**
 * Finds a call's active audio or video media line.
 */
final class MediaInfoLookup {
    /** pjmedia_type */
    private static final int MEDIA_TYPE_AUDIO = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
    /** pjsua_call_media_status: active */
    private static final int MEDIA_STATUS_ACTIVE = 1;

    private MediaInfoLookup() {
    }

    static CallMediaInfo findAudioMediaInfo(SipCall call) {
        return find(call, MEDIA_TYPE_AUDIO);
    }

    static CallMediaInfo findVideoMediaInfo(SipCall call) {
        return find(call, MEDIA_TYPE_VIDEO);
    }

    /**
     * The first active media line of the type, or null (also for a null call or one whose info
     * cannot be read).
     */
    private static CallMediaInfo find(SipCall call, int type) {
        if (call == null) {
            return null;
        }
        try {
            CallMediaInfoVector media = call.getInfo().getMedia();
            for (int i = 0; i < media.size(); i++) {
                CallMediaInfo info = media.get(i);
                if (info.getType() == type && info.getStatus() == MEDIA_STATUS_ACTIVE) {
                    return info;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
