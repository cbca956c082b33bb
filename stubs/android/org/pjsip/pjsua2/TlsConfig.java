// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class TlsConfig {
    private String caListFile = "";
    private int method;
    private long proto;
    private boolean verifyServer;

    public String getCaListFile() {
        return caListFile;
    }

    public void setCaListFile(String caListFile) {
        this.caListFile = caListFile;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public long getProto() {
        return proto;
    }

    public void setProto(long proto) {
        this.proto = proto;
    }

    public boolean getVerifyServer() {
        return verifyServer;
    }

    public void setVerifyServer(boolean verifyServer) {
        this.verifyServer = verifyServer;
    }

}
