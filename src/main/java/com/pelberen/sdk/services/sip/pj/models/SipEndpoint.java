package com.pelberen.sdk.services.sip.pj.models;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnIpChangeProgressParam;

/**
 * A pjsua2 Endpoint that forwards IP change progress to one listener.
 */
public class SipEndpoint extends Endpoint {
	private final IPjSipCallbacks listener;

	public SipEndpoint(IPjSipCallbacks listener) {
		this.listener = listener;
	}

	@Override
	public void onIpChangeProgress(OnIpChangeProgressParam prm) {
		listener.onIpChangeProgress(prm);
	}
}
