// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class VideoWindowHandle {
    private int type;
    private WindowHandle handle = new WindowHandle();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public WindowHandle getHandle() {
        return handle;
    }

}
