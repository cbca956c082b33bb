package com.pelberen.sdk.services.sip.pj.models;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * A pjsua2 Account that forwards its callbacks to one listener.
 */
public class SipAccount extends Account {
	private final IPjSipCallbacks listener;

	public SipAccount(IPjSipCallbacks listener) {
		this.listener = listener;
	}

	@Override
	public void onRegState(OnRegStateParam prm) {
		listener.onRegState(prm);
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm) {
		listener.onIncomingCall(prm);
	}

	@Override
	public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
		listener.onInstantMessageStatus(prm);
	}
}
