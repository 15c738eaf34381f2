/*
 * Robolectric tests that launch MainActivity and work its preference screen the way a user would,
 * by clicking rows of its ListView and answering its dialogs. The outcome is read from the default
 * SharedPreferences, the started activities and services, and the NotificationManager. Mail
 * actions are only expected to open a chooser once addMailApp has registered a mailto handler.
 */
package com.evvivan.freeopenwifipasswordscanner

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.widget.ListView
import com.evvivan.freeopenwifipasswordscanner.service.ScanService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import unnamed.PrefKeys
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The fragment transaction from onCreate is committed asynchronously, so the looper is idled
     * before the fragment is looked up.
     */
    private fun launch(): MainActivity {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun settings(activity: MainActivity) =
        activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment

    // Clicks a row of the settings list, as a finger on the screen would.
    private fun click(activity: MainActivity, key: String) {
        val fragment = settings(activity)
        val adapter = fragment.preferenceScreen.rootAdapter
        // Rows are matched by the Preference object itself. first throws when the key is not on
        // the screen, so a hidden preference cannot be clicked.
        val position = (0 until adapter.count).first { adapter.getItem(it) == fragment.findPreference(key) }
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)!!
        // Going through the ListView's item click runs the same handler a tap would, including the
        // preference's click handling and any dialog it opens.
        list.performItemClick(null, position, adapter.getItemId(position))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Without this, the package manager resolves no activity for a mailto SENDTO intent, and
     * feedbackWithoutMailAppDoesNothing relies on that.
     */
    private fun addMailApp() {
        val filter = IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mailto")
        }
        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp, filter)
    }

    @Test
    fun launcherShowsTheSettingsScreen() {
        // With no stored language the screen is expected to store the default locale's code, so
        // the locale is fixed to English first.
        Locale.setDefault(Locale.ENGLISH)
        val fragment = settings(launch())
        assertEquals("1.0", fragment.findPreference("version").summary)
        assertEquals("en", prefs.getString("pref_language", null))
        assertNull(fragment.findPreference("pref_service_category"))
        assertNull(fragment.findPreference(PrefKeys.serviceEnabledKey()))
    }

    @Test
    fun storedLanguageIsKept() {
        // A stored code must survive launch rather than be overwritten by the locale default.
        prefs.edit().putString("pref_language", "de").commit()
        launch()
        assertEquals("de", prefs.getString("pref_language", null))
    }

    @Test
    fun feedbackOpensAMailChooser() {
        addMailApp()
        val activity = launch()
        click(activity, "feedback")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:support@mail.example"), mail.data)
        // Only the prefix up to the opening parenthesis is fixed; what follows it is not checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!
            .startsWith("Feedback com.evvivan.freeopenwifipasswordscanner 1.0 ("))
    }

    @Test
    fun feedbackWithoutMailAppDoesNothing() {
        val activity = launch()
        click(activity, "feedback")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun translateOpensAMailChooser() {
        addMailApp()
        val activity = launch()
        click(activity, "pref_translate")
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Unlike feedback, the translate subject is matched whole and carries no parenthesized
        // suffix.
        assertEquals("Translate com.evvivan.freeopenwifipasswordscanner 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(app.getString(R.string.what_language_translate), mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun choosingALanguageStoresItsCode() {
        val activity = launch()
        click(activity, "pref_language")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val values = app.resources.getStringArray(R.array.language_values)
        // The dialog rows are clicked by index, which relies on them following the order of
        // language_values.
        shadowOf(dialog).clickOnItem(values.indexOf("fr"))
        ShadowLooper.idleMainLooper()
        assertEquals("fr", prefs.getString("pref_language", null))
    }

    @Test
    fun turningTheServiceOffStopsItAndClearsNotifications() {
        launch()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification 101 is posted directly so the test can see the preference change cancel it.
        manager.notify(101, Notification.Builder(app, "any").setSmallIcon(android.R.drawable.stat_sys_warning).build())

        prefs.edit().putBoolean(PrefKeys.serviceEnabledKey(), false).commit()
        // No looper idle is needed: the stop and the cancel are already recorded once commit
        // returns.
        assertEquals(ScanService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        prefs.edit().putBoolean(PrefKeys.serviceEnabledKey(), true).commit()
        // Switching back on starts nothing from here; starting is left to the connectivity
        // broadcast.
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStoppedService)
    }
}
