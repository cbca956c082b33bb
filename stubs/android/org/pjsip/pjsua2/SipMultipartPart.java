// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

public class SipMultipartPart {
    private SipHeaderVector headers = new SipHeaderVector();
    private SipMediaType contentType = new SipMediaType();
    private String body = "";

    public SipHeaderVector getHeaders() {
        return headers;
    }

    public void setHeaders(SipHeaderVector headers) {
        this.headers = headers;
    }

    public SipMediaType getContentType() {
        return contentType;
    }

    public void setContentType(SipMediaType contentType) {
        this.contentType = contentType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

}
