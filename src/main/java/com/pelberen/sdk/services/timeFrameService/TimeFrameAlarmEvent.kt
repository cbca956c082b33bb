package com.pelberen.sdk.services.timeFrameService

/**
 * Posted when the time frame alarm fires, so the frames are applied again.
 */
class TimeFrameAlarmEvent
