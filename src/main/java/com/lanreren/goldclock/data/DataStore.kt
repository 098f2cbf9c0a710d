package com.lanreren.goldclock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences DataStore behind [Store]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "goldclock")
