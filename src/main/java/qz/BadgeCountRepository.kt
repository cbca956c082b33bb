package qz

import lz.NotificationsRepository

/** The number shown on the app's chat badge. */
class BadgeCountRepository(private val repository: NotificationsRepository) {
    val count: () -> Int? = { repository.getBadgeCount() }
}
