// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class VideoWindow {
    private VideoWindowHandle windowHandle = new VideoWindowHandle();

    public VideoWindowHandle getWindowHandle() {
        return windowHandle;
    }

    private final int windowId;
    private final VideoWindowInfo info = new VideoWindowInfo();

    public VideoWindow(int windowId) {
        this.windowId = windowId;
    }

    public VideoWindowInfo getInfo() {
        return info;
    }

    public void setWindow(VideoWindowHandle handle) {
        this.windowHandle.getHandle().setWindow(handle.getHandle().getWindow());
    }

    public void delete() {
        windowHandle.getHandle().setWindow(null);
    }
}
