// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class VideoWindowInfo {
    private boolean isNative;
    private int renderDeviceId;
    private boolean show;
    private MediaSize size = new MediaSize();

    public boolean getIsNative() {
        return isNative;
    }

    public void setIsNative(boolean isNative) {
        this.isNative = isNative;
    }

    public int getRenderDeviceId() {
        return renderDeviceId;
    }

    public void setRenderDeviceId(int renderDeviceId) {
        this.renderDeviceId = renderDeviceId;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public MediaSize getSize() {
        return size;
    }

}
