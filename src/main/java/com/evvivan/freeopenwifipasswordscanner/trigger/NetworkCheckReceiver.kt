/*
 * Starts or stops ScanService on connectivity-change broadcasts, but only while the
 * service-enabled preference is on. onReceive checks the preference, then the action, and passes
 * the current Wi-Fi state to startOrStopService: enabled Wi-Fi starts the service, any other state
 * stops it. On O and later the start goes through startForegroundService, which ScanService
 * answers by calling startForeground in its onCreate.
 */
package com.evvivan.freeopenwifipasswordscanner.trigger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.evvivan.freeopenwifipasswordscanner.service.ScanService
import unnamed.PrefKeys

class NetworkCheckReceiver : BroadcastReceiver() {

    companion object NetworkCheckReceiverCompanion {
        private val tag = "NetworkCheckReceiver"
    }

    private fun startOrStopService(context: Context, shouldRun: Boolean) {
        val intent = Intent(context, ScanService::class.java)
        // Any exception from starting or stopping is only logged, so broadcast handling always
        // returns normally.
        try {
            if (shouldRun) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, intent)
                } else {
                    context.startService(intent)
                }
                Log.d(NetworkCheckReceiver.NetworkCheckReceiverCompanion.tag, "Starting Service")
            } else {
                context.stopService(intent)
                Log.d(NetworkCheckReceiver.NetworkCheckReceiverCompanion.tag, "Stop Service")
            }
        } catch (e: Exception) {
            Log.d(NetworkCheckReceiver.NetworkCheckReceiverCompanion.tag, e.toString())
        }
    }

    // different context used for both api 24 or not
    private fun isWifiEnabled(context: Context): Boolean {
        // Both branches compare with WIFI_STATE_ENABLED, so enabling, disabling and unknown states
        // all count as off and lead to a stop.
        var enabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            enabled = wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
        } else {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            enabled = wm.wifiState == WifiManager.WIFI_STATE_ENABLED
        }
        return enabled
    }

    override fun onReceive(context: Context, intent: Intent) {
        // With the flag off the receiver does nothing, including not stopping a running service;
        // the settings screen stops it instead.
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PrefKeys.serviceEnabledKey(), PrefKeys.serviceEnabledDefault())
        ) {
            // Other actions delivered to this receiver are ignored.
            if (intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                startOrStopService(context, isWifiEnabled(context))
            }
        }
    }
}
