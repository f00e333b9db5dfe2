/*
 * Shows two checkboxes whose states are booleans in the app's default shared preferences, under
 * "grayscale" and DELETE_UPLOADED. onCreate first clears the delete option when the intent asks
 * for it, and only then binds each box through keep, so the box shows the cleared value.
 */
package com.welnoren.android.paperscan.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.databinding.ActivitySettingsBinding

/**
 * Scanning in grayscale (read by ScanCoreActivity) and deleting documents after their upload (read
 * by the documents grid). Started with "resetAutomaticDelete" after the user undid such a delete.
 */
class ActivitySettings : AppCompatActivity() {

    companion object {
        const val DELETE_UPLOADED = "deleteUploaded"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.settings_title)

        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        if (intent.getBooleanExtra("resetAutomaticDelete", false)) {
            // apply writes to disk later but updates the in-memory value at once, so the
            // getBoolean in keep already returns false.
            preferences.edit().putBoolean(DELETE_UPLOADED, false).apply()
        }
        keep(binding.checkBoxGrayscale, "grayscale", preferences)
        keep(binding.checkBoxDeleteUploaded, DELETE_UPLOADED, preferences)
    }

    /**
     * The box takes the stored value first (false when the key is missing) and gets its listener
     * only afterwards, so that first setting writes nothing back; each later toggle is stored at
     * once.
     */
    private fun keep(box: CheckBox, key: String, preferences: SharedPreferences) {
        box.isChecked = preferences.getBoolean(key, false)
        box.setOnCheckedChangeListener { _, checked -> preferences.edit().putBoolean(key, checked).apply() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow just finishes the activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
