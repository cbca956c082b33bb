// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class pj_qos_params {
    private short flags;
    private short dscp_val;

    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public short getDscp_val() {
        return dscp_val;
    }

    public void setDscp_val(short dscp_val) {
        this.dscp_val = dscp_val;
    }

}
