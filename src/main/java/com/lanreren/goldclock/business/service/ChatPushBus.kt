package com.lanreren.goldclock.business.service

import kotlinx.coroutines.flow.MutableSharedFlow

/** Chat pushes as they arrive, for [ChatStore] to follow. */
object ChatPushBus {
    val arrivals = MutableSharedFlow<BusinessPush>(extraBufferCapacity = 16)
}
