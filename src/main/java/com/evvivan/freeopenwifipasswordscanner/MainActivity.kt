/*
 * Hosts the settings screen by putting a PrefsFragment into the window's content container.
 */
package com.evvivan.freeopenwifipasswordscanner

import android.app.Activity
import android.os.Bundle
import com.evvivan.freeopenwifipasswordscanner.fragment.PrefsFragment

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, where the fragment manager restores the earlier fragment itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, PrefsFragment()).commit()
        }
    }
}
