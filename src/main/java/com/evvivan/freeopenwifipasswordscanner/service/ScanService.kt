/*
 * Runs a background Wi-Fi scan and posts a notification naming the first open network in the
 * results. onCreate registers WifiReceiver for scan-results broadcasts, enters the foreground on O
 * and later, and requests a scan. Each broadcast then calls notifyNetworks, which reads the
 * current results. Every notification uses id 101, so a new one replaces the previous one.
 * onDestroy cancels notifications and unregisters the receiver.
 */
package com.evvivan.freeopenwifipasswordscanner.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.evvivan.freeopenwifipasswordscanner.R
import unnamed.WifiNotificationHelper

class ScanService : Service() {

    private var notifications: WifiNotificationHelper? = null
    lateinit var foundNetworks: MutableList<String>
    private var wifiManager: WifiManager? = null
    private lateinit var wifiReceiver: WifiReceiver
    private val handler = Handler()

    companion object ScanServiceCompanion {
        private val tag = "ScanService"
    }

    private fun notifyNetworks() {
        var list = ArrayList<ScanResult>()
        // wifiManager is set in onCreate before the receiver is registered, so it is non-null
        // whenever a broadcast leads here.
        val results = wifiManager!!.scanResults
        list.addAll(results)
        Log.d(ScanService.ScanServiceCompanion.tag, "BackgroundScanResult: " + list.size)
        // only send one notification, for the first open network found.
        for (addr in list) {
            // A network counts as open when its capabilities string names none of these schemes.
            // For example, "[WPA2-PSK-CCMP][ESS]" contains PSK and is skipped, while "[ESS]" is
            // treated as open.
            val passwordRequired = listOf("PSK", "WEP", "EAP", "SAE").any { addr.capabilities.contains(it) }
            if (!passwordRequired) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val builder = notifications?.buildNotificationBuilder(getString(R.string.app_name), addr.SSID)
                    // On O and later the service's foreground notification is updated to the same
                    // notification.
                    startForeground(101, builder?.build())
                    // Posting under the same id 101 refreshes the notification already shown by
                    // startForeground.
                    notifications?.notificationManager?.notify(101, builder?.build())
                    Log.d(ScanService.ScanServiceCompanion.tag, "Android O noti called ")
                } else {
                    val b = notifications?.buildNotification(getString(R.string.app_name), addr.SSID)
                    notifications?.notificationManager?.notify(101, b?.build())
                }
                // Stops at the first open network, so at most one notification is posted per scan
                // result broadcast.
                break
            }
        }
    }

    inner class WifiReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // As an inner class, the receiver calls the enclosing service's notifyNetworks on the
            // main thread for every scan-results broadcast.
            notifyNetworks()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(ScanService.ScanServiceCompanion.tag, "onCreate()")
        foundNetworks = ArrayList()
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiReceiver = WifiReceiver()
        // Registered before startScan, so the broadcast from the first scan is not missed.
        registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        notifications = WifiNotificationHelper(this)
        // Started with startForegroundService on O and later, so the service enters the foreground
        // at once, whether or not a scan later finds an open network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The SSID is passed as null because no network is known yet. A later open-network
            // result replaces this notification under the same id.
            startForeground(101, notifications?.buildNotificationBuilder(getString(R.string.app_name), null)?.build())
        }

        // One scan is requested per onCreate. Later results arrive only when the system broadcasts
        // new scan results.
        wifiManager!!.startScan()
    }

    override fun onDestroy() {
        Log.d(ScanService.ScanServiceCompanion.tag, "onDestroy()")
        // Each cleanup step has its own try, so a failure in cancelling does not skip
        // unregistering or super.onDestroy.
        try {
            notifications?.notificationManager?.cancelAll()
        } catch (e: Exception) {

        }
        try {
            unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {

        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate and a new scan again.
        return START_STICKY
    }
}
