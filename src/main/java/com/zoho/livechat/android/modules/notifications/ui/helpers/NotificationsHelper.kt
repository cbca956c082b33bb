/*
 * Exposes notification helpers as static members for Java callers: a badge count, an asynchronous
 * payload fetch and a check of the stored click-action source. The badge and payload repositories
 * are built lazily on first use, and both wrap the same lazily obtained NotificationsRepository.
 * The payload fetch runs in the shared Mobilisten coroutine scope and hands its outcome to the
 * callback on the main dispatcher.
 */
package com.zoho.livechat.android.modules.notifications.ui.helpers

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.notifications.sdk.entities.SalesIQNotificationPayload
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.ZohoSalesIQ
import conversations.entities.ChatError
import conversations.entities.Result2
import listeners.ChatCallback
import extensions.orZero
import lz.NotificationsRepository
import qz.BadgeCountRepository
import qz.PayloadRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object NotificationsHelper {

    private val notificationsRepositoryLazy: Lazy<NotificationsRepository> = lazy {
        NotificationsRepository.getInstance()
    }

    private val notificationBadgeCountLazy: Lazy<BadgeCountRepository> = lazy {
        // Reading `repository` here resolves notificationsRepositoryLazy, so this wrapper and the
        // payload wrapper share one NotificationsRepository instance.
        BadgeCountRepository(repository = repository)
    }
    private val salesIQNotificationPayloadLazy: Lazy<PayloadRepository> = lazy {
        PayloadRepository(repository = repository)
    }

    private val payloadDataSource: PayloadRepository
        get() = salesIQNotificationPayloadLazy.value

    private val repository: NotificationsRepository
        get() = notificationsRepositoryLazy.value

    /**
     * The scope is looked up again on every access rather than cached in this object.
     */
    private val scope: CoroutineScope
        get() = MobilistenCoroutine.getCoroutineScope()

    @JvmStatic
    val badgeCount: Int
        get() = notificationBadgeCountLazy.value.count.invoke().orZero()

    @JvmStatic
    fun fetchPayload(
        map: Map<String, String>,
        setBadgeCount: Boolean,
        callback: ChatCallback<SalesIQNotificationPayload?>,
    ) {
        scope.launch {
            val result = payloadDataSource.fetch(
                map,
                setBadgeCount,
            )
            // Switching to the main dispatcher means the callback always runs on the main thread,
            // whatever thread the fetch ran on.
            withContext(Dispatchers.Main) {
                with(result) {
                    // A success whose payload is null still goes through this branch, so the
                    // callback receives a successful result holding null.
                    if (isSuccess) {
                        callback.onResult(
                            Result2.success(
                                getOrNull(),
                            ),
                        )
                    }
                    if (!isSuccess) {
                        // Any failure is reported as PayloadUnavailable, and the failure's own
                        // details are dropped.
                        callback.onResult(Result2.error(ChatError.PayloadUnavailable))
                    }
                }
            }
        }
    }

    @JvmStatic
    val isNotificationClickActionSdk: Boolean
        get() = MobilistenUtil.SharedPreferences.getInstance().getString(
            PreferenceKey.NotificationClickActionSource,
            ZohoSalesIQ.ActionSource.SDK.name,
        ) == ZohoSalesIQ.ActionSource.SDK.name
}
