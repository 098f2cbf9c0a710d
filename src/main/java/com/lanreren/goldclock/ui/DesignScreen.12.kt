package com.lanreren.goldclock.ui
