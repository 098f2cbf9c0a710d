package com.lanreren.goldclock.pay

/** The pay breakdown granularity. */
enum class Granularity { DAY, WEEK, MONTH }
