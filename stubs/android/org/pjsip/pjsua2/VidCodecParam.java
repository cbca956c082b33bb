// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class VidCodecParam {
    private int dir;
    private int packing;
    private MediaFormatVideo encFmt = new MediaFormatVideo();
    private CodecFmtpVector encFmtp = new CodecFmtpVector();
    private long encMtu;
    private MediaFormatVideo decFmt = new MediaFormatVideo();
    private CodecFmtpVector decFmtp = new CodecFmtpVector();
    private boolean ignoreFmtp;

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public int getPacking() {
        return packing;
    }

    public void setPacking(int packing) {
        this.packing = packing;
    }

    public MediaFormatVideo getEncFmt() {
        return encFmt;
    }

    public CodecFmtpVector getEncFmtp() {
        return encFmtp;
    }

    public void setEncFmtp(CodecFmtpVector encFmtp) {
        this.encFmtp = encFmtp;
    }

    public long getEncMtu() {
        return encMtu;
    }

    public void setEncMtu(long encMtu) {
        this.encMtu = encMtu;
    }

    public MediaFormatVideo getDecFmt() {
        return decFmt;
    }

    public CodecFmtpVector getDecFmtp() {
        return decFmtp;
    }

    public void setDecFmtp(CodecFmtpVector decFmtp) {
        this.decFmtp = decFmtp;
    }

    public boolean getIgnoreFmtp() {
        return ignoreFmtp;
    }

    public void setIgnoreFmtp(boolean ignoreFmtp) {
        this.ignoreFmtp = ignoreFmtp;
    }

}
