/*
 * Shows the settings screen built from the preferences XML and links a few entries to actions: the
 * feedback and translation entries each open an email chooser, the version entry shows a fixed
 * summary, and an empty language setting is filled from the device locale. While the fragment is
 * resumed it listens for preference changes. When the service-enabled flag turns off, it stops
 * ScanService and cancels all notifications through WifiNotificationHelper. Turning the flag on
 * starts nothing here. On Android O and later, onCreate removes the service category from the
 * screen.
 */
package com.evvivan.freeopenwifipasswordscanner.fragment

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import com.evvivan.freeopenwifipasswordscanner.R
import com.evvivan.freeopenwifipasswordscanner.service.ScanService
import unnamed.PrefKeys
import unnamed.WifiNotificationHelper
import java.util.HashMap
import java.util.Locale

class PrefsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var cache: HashMap<*, *>? = null
    /**
     * Assigned in onCreate. The change listener that reads it is registered only from onResume, so
     * it is always initialised by the time it is read.
     */
    private lateinit var prefs: SharedPreferences // Preference file
    private val tag = "PrefsFragment"

    private fun composeFeedbackEmail() {

        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:support@mail.example") // only email apps should handle this
            putExtra(Intent.EXTRA_EMAIL, "support@mail.example")

        }
        val packageName = activity.packageName
        // The subject holds the package name, the fixed version 1.0 and the device brand, model,
        // device and release. For example, a device reporting brand B, model M, device D and
        // release 10 gives "Feedback <package> 1.0 (B M D 10)".
        val subject = "Feedback $packageName 1.0 (${Build.BRAND} ${Build.MODEL} ${Build.DEVICE} ${Build.VERSION.RELEASE})"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject) //Subject line

        // resolveActivity returns null when no installed app handles mailto; the click then does
        // nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(activity.packageManager) != null) {
            startActivity(Intent.createChooser(intent, "Send feedback"))
        }
    }

    private fun composeTranslationEmail() {

        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:support@mail.example") // only email apps should handle this
            putExtra(Intent.EXTRA_EMAIL, "support@mail.example")

        }
        val packageName = activity.packageName
        val subject = "Translate $packageName 1.0"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject) //Subject line
        // The body comes from a string resource, so it follows the app's current language.
        val body = getString(R.string.what_language_translate)
        intent.putExtra(Intent.EXTRA_TEXT, body)

        if (intent.resolveActivity(activity.packageManager) != null) {
            startActivity(Intent.createChooser(intent, "Send feedback"))
        }
    }

    fun clearCache() {
        cache?.clear()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val transFeedback = findPreference("feedback")
        // Returning true marks the click as handled, so no further default click handling runs.
        transFeedback.setOnPreferenceClickListener { composeFeedbackEmail(); true }

        val version: Preference = findPreference("version")
        version.summary = "1.0"

        val pTranslate = findPreference("pref_translate")
        pTranslate.setOnPreferenceClickListener { composeTranslationEmail(); true }

        val languagePref: ListPreference = findPreference("pref_language") as ListPreference
        // The default "" stands for a language that has never been chosen. The !! only holds
        // because a default is supplied.
        val language = prefs.getString("pref_language", "")!!
        if (language.equals("", ignoreCase = true)) {
            try {
                val locale: Locale = Locale.getDefault()
                // Setting the ListPreference value also persists it, so this seeding happens only
                // while the stored value is empty. An English locale, for example, stores "en".
                languagePref.value = locale.language
            } catch (ex: Exception) {

            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            preferenceScreen.removePreference(findPreference("pref_service_category"))
        }
    }



    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }



    override fun onPause() {
        super.onPause()
        // Unregistering in onPause, paired with registering in onResume, means changes made while
        // the screen is hidden trigger no callbacks here.
        preferenceScreen.sharedPreferences
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Log.d(this.tag, key.toString())
        // Changes to any other key are only logged.
        if (key == PrefKeys.serviceEnabledKey()) {
            var serviceEnabled = prefs.getBoolean(PrefKeys.serviceEnabledKey(), PrefKeys.serviceEnabledDefault())
            val intent = Intent(activity, ScanService::class.java)
            if (!serviceEnabled) {
                activity.stopService(intent)
                // Failures from building the helper or cancelling notifications are swallowed, so
                // turning the flag off still completes after the service stop.
                try {
                    val notifications = WifiNotificationHelper(activity)
                    notifications.notificationManager.cancelAll()
                } catch (ex: Exception) {
                }
            }
        }
    }
}
