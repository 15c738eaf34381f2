/*
 * Robolectric tests of the path from a connectivity broadcast through the receiver to ScanService.
 * The shadow WifiManager supplies wifi state and scan results, and the shadows record started and
 * stopped services and posted notifications. In these results the open networks are the ones whose
 * capabilities hold only [ESS].
 */
package com.evvivan.freeopenwifipasswordscanner

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.preference.PreferenceManager
import com.evvivan.freeopenwifipasswordscanner.service.ScanService
import com.evvivan.freeopenwifipasswordscanner.trigger.NetworkCheckReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.PrefKeys

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The wifi state is set before sending so the receiver reads it, and idling the main looper
     * delivers the broadcast before any assert.
     */
    private fun connectivityChange(wifiState: Int) {
        shadowOf(wifi).setWifiState(wifiState)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        ShadowLooper.idleMainLooper()
    }

    private fun network(ssid: String, capabilities: String) = ScanResult().apply {
        SSID = ssid
        this.capabilities = capabilities
    }

    @Test
    fun wifiOnStartsTheServiceWhichNotifiesTheFirstOpenNetwork() {
        // Cafe and Library are both open; the expected text Cafe is the first of them in list
        // order.
        shadowOf(wifi).setScanResults(listOf(
            network("Home", "[WPA2-PSK-CCMP][ESS]"),
            network("Cafe", "[ESS]"),
            network("Library", "[ESS]"),
        ))
        connectivityChange(WifiManager.WIFI_STATE_ENABLED)
        val started = shadowOf(app).nextStartedService
        assertEquals(ScanService::class.java.name, started.component!!.className)

        // Built from the very intent the receiver started, with only onCreate run.
        val controller = Robolectric.buildService(ScanService::class.java, started).create()
        ShadowLooper.idleMainLooper()
        val shown = shadowOf(notifications).allNotifications
        assertEquals(1, shown.size)
        val notification = shadowOf(notifications).getNotification(101)
        // android.title and android.text are the extras keys under which Notification.Builder
        // stores its content title and text.
        assertEquals(app.getString(R.string.app_name), notification.extras.getString("android.title"))
        assertEquals("Cafe", notification.extras.getString("android.text"))
        assertEquals(101, shadowOf(controller.get()).lastForegroundNotificationId)

        controller.destroy()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is ScanService.WifiReceiver })
    }

    @Test
    fun securedNetworksOnlyNameNoNetworkButTheServiceIsInTheForeground() {
        shadowOf(wifi).setScanResults(listOf(
            network("Home", "[WPA2-PSK-CCMP][ESS]"),
            network("Office", "[WPA2-EAP-CCMP][ESS]"),
            network("Old", "[WEP][ESS]"),
        ))
        // Started without an intent. WPA2-PSK, WPA2-EAP and WEP all count as secured, so the text
        // is null while notification 101 still keeps the service in the foreground.
        val controller = Robolectric.buildService(ScanService::class.java).create()
        ShadowLooper.idleMainLooper()
        assertEquals(101, shadowOf(controller.get()).lastForegroundNotificationId)
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        assertNull(shadowOf(notifications).getNotification(101).extras.getString("android.text"))
    }

    @Test
    fun wifiNotEnabledStopsTheService() {
        // ENABLING is not yet enabled, so the same broadcast stops the service instead of starting
        // it.
        connectivityChange(WifiManager.WIFI_STATE_ENABLING)
        assertEquals(ScanService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun otherActionOrServiceOffDoesNothing() {
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED)
        // An explicit intent with an unrelated action reaches the receiver and must be ignored.
        app.sendBroadcast(Intent(app, NetworkCheckReceiver::class.java).setAction(Intent.ACTION_BATTERY_LOW))
        ShadowLooper.idleMainLooper()
        // commit writes at once, so the two broadcasts after it already see the switch off and
        // neither starts nor stops the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(PrefKeys.serviceEnabledKey(), false).commit()
        connectivityChange(WifiManager.WIFI_STATE_ENABLED)
        connectivityChange(WifiManager.WIFI_STATE_DISABLED)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStoppedService)
    }
}
