/*
 * Receives the pjsua2 events that SipCall forwards, plus account-level events such as incoming
 * calls, registration state and IP change progress. Call-level methods get the SipCall that raised
 * the event, so one listener can serve many calls.
 */
package com.pelberen.sdk.services.sip.pj.models;

import org.pjsip.pjsua2.OnCallMediaEventParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRxReinviteParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnDtmfDigitParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnIpChangeProgressParam;
import org.pjsip.pjsua2.OnRegStateParam;

public interface IPjSipCallbacks {
	public void onCallState(SipCall call, OnCallStateParam prm);

	public void onCallMediaState(SipCall call, OnCallMediaStateParam prm);

	public void onIncomingCall(OnIncomingCallParam prm);

	public void onInstantMessageStatus(OnInstantMessageStatusParam prm);

	public void onCallMediaEvent(SipCall call, OnCallMediaEventParam prm);

	public void onCallTsxState(SipCall call, OnCallTsxStateParam prm);

	public void onRegState(OnRegStateParam prm);

	public void onIpChangeProgress(OnIpChangeProgressParam prm);

	public void onCallRxReinvite(SipCall call, OnCallRxReinviteParam prm);

	public void onDtmfReceived(SipCall call, OnDtmfDigitParam prm);

	/**
	 * Receives only the call; SipCall drops the RTCP parameter before forwarding.
	 */
	void onRxRtcp(SipCall sipCall);
}
