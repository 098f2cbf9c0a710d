/*
 * Tracks whether the device has an internet-capable network, and publishes that state and the time
 * the current outage began as state flows. start registers a system network callback once. Its
 * onAvailable and onLost events go through GC.scope coroutines into pathChanged, which ignores
 * repeats of the current state. When the state changes back to online, it flushes queued
 * attendance writes and the offline queue, then runs the business sync bootstrap, in that order.
 */
package com.lanreren.goldclock.business.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.GC

import com.lanreren.goldclock.business.supabase.OfflineQueue

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A network-path monitor.
 * `isOnline` tracks whether a network with internet capability is available.
 * When the path comes back, the offline queues are flushed and the sync bootstrap runs.
 */
object Reachability {
    /**
     * Set before the ConnectivityManager lookup, so later start calls return early even if that
     * lookup fails.
     */
    private var started = false

    /**
     * Starts true, so the app reads as online until start has run.
     */
    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /** When the current outage began (null while online). */
    private val _offlineSince = MutableStateFlow<Long?>(null)
    val offlineSince: StateFlow<Long?> = _offlineSince.asStateFlow()

    fun start() {
        if (started) return
        started = true
        val cm = GC.app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        val initial = cm.getNetworkCapabilities(cm.activeNetwork)
        // A null capabilities result, such as when there is no active network, counts as online
        // here; only a network that reports no internet capability marks the device offline.
        _isOnline.value = initial?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: true
        if (!_isOnline.value) _offlineSince.value = System.currentTimeMillis()

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                GC.scope.launch { pathChanged(true) }
            }
            override fun onLost(network: Network) {
                // The active network is checked again because losing one network can leave another
                // with internet, for example mobile data still up after Wi-Fi drops.
                val nowOnline = cm.getNetworkCapabilities(cm.activeNetwork)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                GC.scope.launch { pathChanged(nowOnline) }
            }
        })
    }

    private fun pathChanged(online: Boolean) {
        // Repeated callbacks for the same state stop here, so the flushing below runs only on a
        // change from offline to online.
        if (online == _isOnline.value) return
        _isOnline.value = online
        _offlineSince.value = if (online) null else System.currentTimeMillis()
        BizLog.log(if (online) "network came back" else "network went away")
        if (!online) return
        // Came back online: drain queued writes, then run the sync bootstrap.
        GC.scope.launch {
            AttendanceService.flush()
            OfflineQueue.flush()
            BusinessSyncCoordinator.bootstrapAtLaunchIfUsed()
        }
    }
}
