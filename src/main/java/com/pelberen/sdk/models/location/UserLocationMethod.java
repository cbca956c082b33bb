/*
 * Maps the three location-sharing modes to fixed integer codes, and fromValue converts a stored
 * code back by a linear search over values().
 */
package com.pelberen.sdk.models.location;

public enum UserLocationMethod {

	OFF(0), Limited(1), Always(2);
	private int value;

	UserLocationMethod(int value) {
		this.value = value;
	}

	/**
	 * Returns null for any code other than 0, 1 or 2, so callers must handle a missing match.
	 */
	public static UserLocationMethod fromValue(int value) {
		UserLocationMethod userAvailability = null;
		for (UserLocationMethod dt : UserLocationMethod.values()) {
			if (dt.value == value) {
				userAvailability = dt;
				break;
			}
		}
		return userAvailability;
	}

	public int get() {
		return value;
	}

	public String toString() {
		return this.name();
	}

}
