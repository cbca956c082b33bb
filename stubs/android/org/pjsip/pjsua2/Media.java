// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

/**
 * A media port; type 1 is audio and 2 is video.
 */
public class Media {
    private final int type;

    protected Media(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void delete() {
    }
}
