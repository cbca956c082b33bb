package com.pelberen.sdk.models.sip;

import java.util.HashMap;

/**
 * SIP header (or multipart) name to value map sent with, or read from, a call.
 */
public class CallExtensionsMap extends HashMap<String, String> {
}
