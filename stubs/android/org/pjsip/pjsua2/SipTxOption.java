// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class SipTxOption {
    private String targetUri = "";
    private SipHeaderVector headers = new SipHeaderVector();
    private String contentType = "";
    private String msgBody = "";
    private SipMediaType multipartContentType = new SipMediaType();
    private SipMultipartPartVector multipartParts = new SipMultipartPartVector();

    public String getTargetUri() {
        return targetUri;
    }

    public void setTargetUri(String targetUri) {
        this.targetUri = targetUri;
    }

    public SipHeaderVector getHeaders() {
        return headers;
    }

    public void setHeaders(SipHeaderVector headers) {
        this.headers = headers;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public SipMediaType getMultipartContentType() {
        return multipartContentType;
    }

    public void setMultipartContentType(SipMediaType multipartContentType) {
        this.multipartContentType = multipartContentType;
    }

    public SipMultipartPartVector getMultipartParts() {
        return multipartParts;
    }

    public void setMultipartParts(SipMultipartPartVector multipartParts) {
        this.multipartParts = multipartParts;
    }

}
