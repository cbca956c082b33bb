/*
 * Extends a pjsua2 Call so that each call-level callback is forwarded to an IPjSipCallbacks
 * listener together with the call itself. Also holds per-call state for other code: its video
 * window, its video preview, whether video is being sent and the conference flags. logSipCall
 * writes a debug dump of the call's video and media details.
 */
package com.pelberen.sdk.services.sip.pj.models;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.OnCallMediaEventParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnDtmfDigitParam;
import org.pjsip.pjsua2.OnDtmfEventParam;
import org.pjsip.pjsua2.OnRxRtcpParam;
import org.pjsip.pjsua2.StreamInfo;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.sip.pjsip.PjSipAdapter;

public class SipCall extends Call {
	private final boolean IsConference;
	private final IPjSipCallbacks listener;
	private VideoWindow VidWin = null;
	private VideoPreview VidPrev = null;
	private boolean transmittingVideo;
	private boolean isMultiSpeakerConferenceCall;
	private static final Logger logger = LoggerFactory.getLogger("SipCall");

	/**
	 * Binds to the given call id. The multi-speaker flag starts false here and can be changed only
	 * through its setter.
	 */
	public SipCall(SipAccount acc, int call_id, boolean isConference,
			IPjSipCallbacks listener) {
		super(acc, call_id);
		this.IsConference = isConference;
		this.listener = listener;
	}

	/**
	 * Creates the call without a call id; this constructor sets the multi-speaker flag from the
	 * start.
	 */
	public SipCall(SipAccount acc, boolean isConference, IPjSipCallbacks listener, boolean isMultiSpeakerConferenceCall) {
		super(acc);
		this.IsConference = isConference;
		this.listener = listener;
		this.isMultiSpeakerConferenceCall = isMultiSpeakerConferenceCall;
	}

	public boolean getTransmittingVideo() {
		return transmittingVideo;
	}

	public VideoPreview getVidPrev() {
		return VidPrev;
	}

	public VideoWindow getVidWin() {
		return VidWin;
	}

	public boolean isConference() {
		return IsConference;
	}

	@Override
	public synchronized void delete() {
		PjSipAdapter.registerThread();
		super.delete();
	}

	public boolean isMultiSpeakerConferenceCall() {
		return isMultiSpeakerConferenceCall;
	}

	public void logSipCall() {
		// Any exception while querying is logged as an error, and the text gathered so far is
		// still logged at debug level. A null CallInfo returns before anything is logged.
		String s = "logSipCall:\n";
		try {
			CallInfo call_info = this.getInfo();
			if (call_info == null) return;
			s += "Rem vid cnt = " + call_info.getRemVideoCount() + "\n";
			s += "Rem offerer = " + call_info.getRemOfferer() + "\n";
			CallSetting call_setting = call_info.getSetting();
			if (call_setting != null) {
				s += "Local vid cnt = " + call_setting.getVideoCount() + "\n";
			}
			s += "Vid stream index = " + this.vidGetStreamIdx() + "\n";
			// A stream index of -1 means the call has no video stream, so stream info is requested
			// only for a non-negative index.
			if (this.vidGetStreamIdx() > -1) {
				StreamInfo si = this.getStreamInfo(this.vidGetStreamIdx());
				if (si != null) {
					s += "Stream type = " + si.getType() + "\n";
					s += "Stream dir = " + si.getDir() + "\n";
				}
			}
			CallMediaInfoVector cmiv = call_info.getMedia();
			if (cmiv != null) {
				for (int i = 0; i < cmiv.size(); i++) {
					CallMediaInfo cmi = cmiv.get(i);
					if (cmi != null) {
						s += "Media type = " + cmi.getType() + "\n";
						s += "Media dir = " + cmi.getDir() + "\n";
					}
				}
			}
		} catch (Exception e) {
			com.pelberen.sdk.common.logging.Logger.logError(logger, "Error when trying to logSipCall: " + e);
		}
		com.pelberen.sdk.common.logging.Logger.logDebug(logger, s);
	}

	@Override
	public void onCallMediaEvent(OnCallMediaEventParam prm) {
		listener.onCallMediaEvent(this, prm);
	}

	@Override
	public void onCallMediaState(OnCallMediaStateParam prm) {
		listener.onCallMediaState(this, prm);
	}

	@Override
	public void onCallState(OnCallStateParam prm) {
		listener.onCallState(this, prm);
	}

	@Override
	public void onCallTsxState(OnCallTsxStateParam prm) {
		listener.onCallTsxState(this, prm);
	}

	@Override
	public void onDtmfDigit(OnDtmfDigitParam prm) {
		// Only digit callbacks reach the listener, through onDtmfReceived; onDtmfEvent below
		// deliberately does nothing.
		listener.onDtmfReceived(this, prm);
	}

	@Override
	public void onDtmfEvent(OnDtmfEventParam prm) {
	}

	@Override
	public void onRxRtcp(OnRxRtcpParam prm) {
		listener.onRxRtcp(this);
	}

	public void setIsMultiSpeakerConferenceCall(boolean isMultiSpeakerConferenceCall) {
		this.isMultiSpeakerConferenceCall = isMultiSpeakerConferenceCall;
	}

	public void setTransmittingVideo(boolean b) {
		transmittingVideo = b;
	}

	public void setVidPrev(VideoPreview ve) {
		VidPrev = ve;
	}

	public void setVidWin(VideoWindow ve) {
		VidWin = ve;
	}
}
