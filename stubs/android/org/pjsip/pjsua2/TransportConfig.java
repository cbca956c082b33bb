// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;
    private pj_qos_params qosParams = new pj_qos_params();
    private TlsConfig tlsConfig = new TlsConfig();

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public pj_qos_params getQosParams() {
        return qosParams;
    }

    public void setQosParams(pj_qos_params qosParams) {
        this.qosParams = qosParams;
    }

    public TlsConfig getTlsConfig() {
        return tlsConfig;
    }

    public void setTlsConfig(TlsConfig tlsConfig) {
        this.tlsConfig = tlsConfig;
    }

}
