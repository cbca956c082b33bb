// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipMultipartPartVector extends ArrayList<SipMultipartPart> {
}
