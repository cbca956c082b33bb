// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

import java.util.UUID;

/**
 * A SIP call. makeCall() puts an outgoing call in the calling state; answer() moves an incoming
 * call to early (1xx) or confirmed (2xx, media active), hangup() disconnects it (CANCEL before an
 * answer, BYE after). Every change is reported through onCallState (and onCallMediaState when
 * media start), with the message text that was sent or received.
 *
 * The far end: there is no SIP server on this machine, so the stand-in also plays the called
 * party, kept small. It answers every outgoing INVITE, on the library's worker thread as pjsua
 * reports what it receives: 180 Ringing one round trip later (early), 200 OK shortly after the
 * ringing has been reported (connecting, then confirmed with media active). When the INVITE asks
 * for the floor (X-Ptt-Request), the 200 OK grants it (X-Ptt-Response: true), as a device of this
 * app answers a push-to-talk call while nobody else holds its floor; it does so for any
 * destination, groups too, whose conference server would grant by DTMF instead. Inside the call it
 * answers the push-to-talk signals sent by INFO or RTP DTMF in the same way (farEndSignals). While
 * the call is confirmed, its RTCP reports come every few seconds (farEndReports), as any RTP peer
 * sends them. It never hangs up and sends nothing else of its own.
 */
public class Call {
    private static final int AUDIO = 1;
    private static final int VIDEO = 2;
    /** How long the far end rings before it answers. */
    private static final long RINGING_MS = 100;
    /** How often the far end's RTCP reports come (pjmedia's and RFC 3550's 5 s interval). */
    private static final long RTCP_INTERVAL_MS = 5000;

    private final Account account;
    private final CallInfo info = new CallInfo();
    private final AudioMedia audioMedia = new AudioMedia();
    private int id;
    private int cseq = 1;

    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        info.setId(callId);
        info.setRole(1);
        info.setState(2);
        info.setStateText("INCOMING");
        info.setCallIdString(UUID.randomUUID().toString());
        if (account != null)
            info.setLocalUri(account.getInfo().getUri());
        Endpoint endpoint = Endpoint.instance();
        if (endpoint != null)
            endpoint.putCall(callId, this);
    }

    public Call(Account account) {
        this.account = account;
        this.id = -1;
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() {
        return info;
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        Endpoint endpoint = Endpoint.instance();
        if (endpoint == null || endpoint.libGetState() != 4)
            throw new IllegalStateException("library is not running");
        id = endpoint.addCall(this);
        info.setId(id);
        info.setRole(0);
        info.setLocalUri(account != null ? account.getInfo().getUri() : "");
        info.setRemoteUri(dstUri);
        info.setCallIdString(UUID.randomUUID().toString());
        info.setSetting(prm.getOpt());
        buildMedia(prm.getOpt());
        String invite = request("INVITE", dstUri, prm.getTxOption());
        changeState(1, "CALLING", 0, "", 2, invite);

        boolean floorRequested = invite.contains("\r\nX-Ptt-Request: ");
        endpoint.receive(() -> {
            farEndAnswers(180, "Ringing", false);
            // the answer follows the ringing once the stack has reported it, however long that took
            endpoint.receive(() -> farEndAnswers(200, "OK", floorRequested), RINGING_MS);
        }, Endpoint.ROUND_TRIP_MS);
    }

    /**
     * The far end's response to this call's INVITE, unless the call has ended or answered
     * meanwhile.
     */
    private void farEndAnswers(int code, String reason, boolean grantFloor) {
        if (info.getState() != 1 && info.getState() != 3)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        sb.append("From: ").append(info.getLocalUri()).append("\r\n");
        sb.append("To: <").append(info.getRemoteUri()).append(">;tag=").append(Integer.toHexString(info.getCallIdString().hashCode())).append("\r\n");
        sb.append("Call-ID: ").append(info.getCallIdString()).append("\r\n");
        sb.append("CSeq: 1 INVITE\r\n");
        sb.append("Contact: <").append(info.getRemoteUri()).append(">\r\n");
        if (code < 200) {
            sb.append("Content-Length: 0\r\n\r\n");
            changeState(3, "EARLY", code, reason, 3, sb.toString());
            return;
        }
        if (grantFloor)
            sb.append("X-Ptt-Response: true\r\n");
        String sdp = "v=0\r\ns=-\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
        sb.append("Content-Type: application/sdp\r\nContent-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp);
        info.setRemoteContact("<" + info.getRemoteUri() + ">");
        changeState(4, "CONNECTING", code, reason, 3, sb.toString());
        confirm();
    }

    public void answer(CallOpParam prm) {
        int code = prm.getStatusCode();
        if (prm.getOpt() != null)
            info.setSetting(prm.getOpt());
        String message = response(code, prm.getTxOption());
        if (code >= 100 && code < 200) {
            changeState(3, "EARLY", code, prm.getReason(), 2, message);
        } else if (code >= 200 && code < 300) {
            buildMedia(info.getSetting());
            changeState(4, "CONNECTING", code, prm.getReason(), 2, message);
            confirm();
        } else {
            changeState(6, "DISCONNECTED", code, prm.getReason(), 2, message);
        }
    }

    public void hangup(CallOpParam prm) {
        if (info.getState() == 6)
            return;
        int code = prm.getStatusCode() != 0 ? prm.getStatusCode() : 200;
        String message = info.getRole() == 1 && info.getState() < 5
                ? response(code, prm.getTxOption())
                : request(info.getState() < 4 ? "CANCEL" : "BYE", info.getRemoteUri(), prm.getTxOption());
        for (int i = 0; i < info.getMedia().size(); i++) {
            info.getMedia().get(i).setStatus(0);
        }
        changeState(6, "DISCONNECTED", code, prm.getReason(), 2, message);
    }

    public void reinvite(CallOpParam prm) {
        if (info.getState() != 5)
            throw new IllegalStateException("call is not confirmed");
        info.setSetting(prm.getOpt());
        buildMedia(prm.getOpt());
        changeState(5, "CONFIRMED", 200, "OK", 2, request("INVITE", info.getRemoteUri(), prm.getTxOption()));
        onCallMediaState(new OnCallMediaStateParam());
    }

    /**
     * Sends a request inside the call (e.g. INFO) and reports its transaction as sent.
     */
    public void sendRequest(CallSendRequestParam prm) {
        if (info.getState() == 6)
            throw new IllegalStateException("call is disconnected");
        OnCallTsxStateParam tsxParam = new OnCallTsxStateParam();
        SipEvent event = tsxParam.getE();
        event.setType(5);
        TsxStateEvent tsxState = event.getBody().getTsxState();
        tsxState.setType(2);
        tsxState.getTsx().setMethod(prm.getMethod());
        tsxState.getTsx().setRole(0);
        String sent = request(prm.getMethod(), info.getRemoteUri(), prm.getTxOption());
        tsxState.getSrc().getTdata().setWholeMsg(sent);
        onCallTsxState(tsxParam);
        java.util.regex.Matcher signal = java.util.regex.Pattern.compile("application/dtmf-relay\r\n[\\s\\S]*Signal=(.)").matcher(sent);
        if (signal.find())
            farEndSignals(signal.group(1), true);
    }

    /**
     * The far end's answer to a push-to-talk signal sent inside the call (by INFO or RTP DTMF), as
     * a device of this app answers while nobody else holds its floor: a floor request (A, B) is
     * granted (C), a release (#) acknowledged (2), a keep-alive (0) acknowledged (1); it comes back
     * the way the signal went, one round trip later.
     */
    private void farEndSignals(String digit, boolean byInfo) {
        String answer = digit.equals("A") || digit.equals("B") ? "C" : digit.equals("#") ? "2" : digit.equals("0") ? "1" : null;
        Endpoint endpoint = Endpoint.instance();
        if (answer == null || endpoint == null)
            return;
        endpoint.receive(() -> {
            if (info.getState() != 5)
                return;
            if (!byInfo) {
                OnDtmfDigitParam dtmf = new OnDtmfDigitParam();
                dtmf.setDigit(answer);
                onDtmfDigit(dtmf);
                return;
            }
            String body = "Signal=" + answer + "\r\nDuration=250";
            OnCallTsxStateParam prm = new OnCallTsxStateParam();
            prm.getE().setType(5);
            TsxStateEvent tsxState = prm.getE().getBody().getTsxState();
            tsxState.setType(3);
            tsxState.getTsx().setMethod("INFO");
            tsxState.getTsx().setRole(1);
            tsxState.getSrc().getRdata().setWholeMsg("INFO " + info.getLocalUri() + " SIP/2.0\r\nFrom: <" + info.getRemoteUri()
                    + ">\r\nTo: " + info.getLocalUri() + "\r\nCall-ID: " + info.getCallIdString() + "\r\nCSeq: " + cseq++
                    + " INFO\r\nContent-Type: application/dtmf-relay\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
            onCallTsxState(prm);
        }, Endpoint.ROUND_TRIP_MS);
    }

    /**
     * The far end's RTCP reports on the call's media, reported through onRxRtcp every
     * RTCP_INTERVAL_MS until the call leaves the confirmed state.
     */
    private void farEndReports() {
        Endpoint endpoint = Endpoint.instance();
        if (endpoint == null)
            return;
        endpoint.receive(() -> {
            if (info.getState() != 5)
                return;
            onRxRtcp(new OnRxRtcpParam());
            farEndReports();
        }, RTCP_INTERVAL_MS);
    }

    /**
     * Answers a received request of the transaction reported in prm.
     */
    public void sendTsxResponse(OnCallTsxStateParam prm, int statusCode) {
        prm.getE().getBody().getTsxState().getTsx().setStatusCode(statusCode);
    }

    public Media getMedia(long index) {
        for (int i = 0; i < info.getMedia().size(); i++) {
            CallMediaInfo media = info.getMedia().get(i);
            if (media.getIndex() == index && media.getType() == AUDIO && media.getStatus() == 1)
                return audioMedia;
        }
        return null;
    }

    public int vidGetStreamIdx() {
        for (int i = 0; i < info.getMedia().size(); i++) {
            CallMediaInfo media = info.getMedia().get(i);
            if (media.getType() == VIDEO)
                return (int) media.getIndex();
        }
        return -1;
    }

    /**
     * op follows pjsua_call_vid_strm_op: 5 starts sending, 6 stops it, 7 sends a key frame.
     */
    public void vidSetStream(int op, CallVidSetStreamParam param) {
        int index = param.getMedIdx() >= 0 ? param.getMedIdx() : vidGetStreamIdx();
        if (index < 0)
            throw new IllegalStateException("call has no video stream");
        CallMediaInfo media = info.getMedia().get(index);
        if (op == 5)
            media.setDir(media.getDir() | 1);
        else if (op == 6)
            media.setDir(media.getDir() & ~1);
    }

    public StreamInfo getStreamInfo(long index) {
        if (index < 0 || index >= info.getMedia().size())
            throw new IllegalArgumentException("no media " + index);
        CallMediaInfo media = info.getMedia().get((int) index);
        StreamInfo streamInfo = new StreamInfo();
        streamInfo.setType(media.getType());
        streamInfo.setDir(media.getDir());
        return streamInfo;
    }

    public StreamStat getStreamStat(long index) {
        if (index < 0 || index >= info.getMedia().size())
            throw new IllegalArgumentException("no media " + index);
        return new StreamStat();
    }

    public void dialDtmf(String digits) {
        if (info.getState() != 5)
            throw new IllegalStateException("call is not confirmed");
        for (char digit : digits.toCharArray())
            farEndSignals(String.valueOf(digit), false);
    }

    public void delete() {
        Endpoint endpoint = Endpoint.instance();
        if (endpoint != null && id >= 0)
            endpoint.removeCall(id);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onCallTsxState(OnCallTsxStateParam prm) {
    }

    public void onCallMediaEvent(OnCallMediaEventParam prm) {
    }

    public void onDtmfDigit(OnDtmfDigitParam prm) {
    }

    public void onDtmfEvent(OnDtmfEventParam prm) {
    }

    public void onRxRtcp(OnRxRtcpParam prm) {
    }

    private void confirm() {
        info.setState(5);
        info.setStateText("CONFIRMED");
        for (int i = 0; i < info.getMedia().size(); i++) {
            info.getMedia().get(i).setStatus(1);
        }
        onCallState(new OnCallStateParam());
        onCallMediaState(new OnCallMediaStateParam());
        farEndReports();
    }

    private void buildMedia(CallSetting setting) {
        info.getMedia().clear();
        long index = 0;
        for (int i = 0; i < setting.getAudioCount(); i++) {
            info.getMedia().add(mediaInfo(index++, AUDIO));
        }
        for (int i = 0; i < setting.getVideoCount(); i++) {
            CallMediaInfo video = mediaInfo(index++, VIDEO);
            video.setVideoIncomingWindowId((int) video.getIndex());
            info.getMedia().add(video);
        }
    }

    private static CallMediaInfo mediaInfo(long index, int type) {
        CallMediaInfo media = new CallMediaInfo();
        media.setIndex(index);
        media.setType(type);
        media.setDir(3);
        return media;
    }

    private void changeState(int state, String text, int code, String reason, int eventType, String message) {
        info.setState(state);
        info.setStateText(text);
        info.setLastStatusCode(code);
        info.setLastReason(reason == null ? "" : reason);
        OnCallStateParam prm = new OnCallStateParam();
        prm.getE().setType(eventType);
        if (eventType == 3)
            prm.getE().getBody().getRxMsg().getRdata().setWholeMsg(message);
        else
            prm.getE().getBody().getTxMsg().getTdata().setWholeMsg(message);
        onCallState(prm);
    }

    private String request(String method, String uri, SipTxOption option) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(uri).append(" SIP/2.0\r\n");
        sb.append("From: ").append(info.getLocalUri()).append("\r\n");
        sb.append("To: <").append(info.getRemoteUri()).append(">\r\n");
        sb.append("Call-ID: ").append(info.getCallIdString()).append("\r\n");
        sb.append("CSeq: ").append(cseq++).append(' ').append(method).append("\r\n");
        appendHeadersAndBody(sb, option);
        return sb.toString();
    }

    private String response(int code, SipTxOption option) {
        StringBuilder sb = new StringBuilder();
        sb.append("SIP/2.0 ").append(code).append("\r\n");
        sb.append("Call-ID: ").append(info.getCallIdString()).append("\r\n");
        appendHeadersAndBody(sb, option);
        return sb.toString();
    }

    private static void appendHeadersAndBody(StringBuilder sb, SipTxOption option) {
        String body = "";
        if (option != null) {
            for (SipHeader header : option.getHeaders()) {
                sb.append(header.getHName()).append(": ").append(header.getHValue()).append("\r\n");
            }
            body = option.getMsgBody();
            if (!body.isEmpty())
                sb.append("Content-Type: ").append(option.getContentType()).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body);
    }
}
