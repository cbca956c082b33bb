package com.pelberen.sdk.services.sip.pj.models;

/**
 * pjsip log verbosity: 0 logs nothing, each level adds more detail, 6 logs everything.
 */
public enum LogLevel {
	NONE(0),
	ERROR(1),
	WARNING(2),
	INFO(3),
	DEBUG(4),
	VERBOSE(5),
	ALL(6);

	private final int value;

	LogLevel(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}
}
