/*
 * Lists the screens the navigator knows, each paired with the string resource used as its title,
 * with -1 for screens that have no title resource. isScreenName checks whether a fragment name
 * string is the name of any constant.
 */
package com.calvelia.nfresponder.apis.ui.screens.navigators

import androidx.annotation.StringRes
import com.calvelia.nfresponder.apis.R
import util.TextUtils2

enum class ScreenNames(@param:StringRes val nameId: Int) {
    REPORTER(R.string.report),
    MESSAGES(R.string.messages),
    /**
     * Several constants share R.string.messages, so nameId is not unique and cannot be used to
     * find a constant again.
     */
    MESSAGES_READER(R.string.messages),
    MESSAGES_COMPOSER(R.string.messages),
    MESSAGES_CONTACT_LIST(R.string.messages),
    /**
     * -1 is not a valid resource id, so nameId has to be checked before it is resolved to text.
     */
    UPDATE(-1),
    INCIDENTS(R.string.incidents),
    PROFILE(R.string.profile),
    SETTINGS(R.string.settings),
    TECH_SUPPORT(R.string.techSupport),
    RESPONDER(R.string.responder),
    CHANGE_PASSWORD(R.string.change_password),
    CONTACTS(R.string.contacts),
    INCIDENTS_MAP(R.string.map),
    RING_TONES(R.string.ringTones),

    LOCK_PATTERNS_SETTINGS(R.string.resetPassCode),
    LOCK_PATTERNS_SCREEN(R.string.lockPatternScreenName),
    PTT(R.string.pttChannels),

    PTT_CHANNELS(R.string.pttChannels),
    PTT_MESSAGES(R.string.pttChannels),
    PTT_CHAT_GROUP_EDITOR(R.string.pttChannelChatGroupEditor),

    POLICY_SCREEN(R.string.policy),
    SCAN_CODE_SCREEN(R.string.scanCode),
    SOS_INSTRUCTION_SCREEN(-1),
    DASHBOARD(-1),
    PANIC(R.string.sos),

    CMS(-1),

    ESCORT(R.string.escortMe),
    ASSET_LOOKUP_SEARCH(R.string.assetLookupName),
    ASSET_LOOKUP_TABS(R.string.assetLookupName),
    ASSET_LOOKUP_ADD(R.string.assetLookupNewAsset),
    ASSET_LOOKUP_REPORT(R.string.report),
    UTIL_SETTINGS(R.string.utilsScreen),
    FULL_SCREEN_VIDEO(-1),

    EXPLICIT_ASSET_LOOKUP_SEARCH(R.string.assetLookupName),
    DEBUG(R.string.debug),
    NOTIFICATIONS(R.string.notification_fragment),
    DEVELOPER(R.string.developer_fragment),
    PRIVACY(R.string.menuPrivacyPolicy)
    ;

    companion object {
        @JvmStatic
        fun isScreenName(fragmentName: String?): Boolean {
            var returnValue = false

            // Scans every constant and stops at the first whose enum name matches, so "MESSAGES"
            // matches while a translated title never does.
            for (name in ScreenNames.values()) {
                if (TextUtils2.areEqual(name.name, fragmentName)) {
                    returnValue = true
                    break
                }
            }

            return returnValue
        }
    }
}
