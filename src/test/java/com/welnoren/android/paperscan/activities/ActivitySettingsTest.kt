package com.welnoren.android.paperscan.activities

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.CheckBox
import com.welnoren.android.paperscan.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivitySettingsTest {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), ActivitySettings::class.java)) =
        Robolectric.buildActivity(ActivitySettings::class.java, intent).setup().get()

    @Test
    fun tickingTheBoxesSetsThePreferencesTheScannerAndTheGridRead() {
        val activity = start()
        activity.findViewById<CheckBox>(R.id.checkBoxGrayscale).performClick()
        activity.findViewById<CheckBox>(R.id.checkBoxDeleteUploaded).performClick()

        assertTrue(preferences.getBoolean("grayscale", false))
        assertTrue(preferences.getBoolean(ActivitySettings.DELETE_UPLOADED, false))
    }

    @Test
    fun startedAfterAnUndoneAutomaticDeleteItSwitchesDeletingOff() {
        preferences.edit().putBoolean(ActivitySettings.DELETE_UPLOADED, true).commit()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivitySettings::class.java)
            .putExtra("resetAutomaticDelete", true)

        val activity = start(intent)

        assertFalse(activity.findViewById<CheckBox>(R.id.checkBoxDeleteUploaded).isChecked)
        assertFalse(preferences.getBoolean(ActivitySettings.DELETE_UPLOADED, true))
    }
}
