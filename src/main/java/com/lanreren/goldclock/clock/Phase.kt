package com.lanreren.goldclock.clock

/** Where the shift clock stands: no session, a running segment, or a paused session. */
enum class Phase { IDLE, RUNNING, PAUSED }
