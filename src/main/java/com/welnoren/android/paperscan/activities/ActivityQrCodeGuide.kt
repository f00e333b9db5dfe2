/*
 * Shows QR-scanning instructions and runs a loop between the QR scanner (request code 1) and the
 * login screen (request code 0). The toolbar's continue action checks the camera permission first.
 * If it is already granted, the scanner starts at once; otherwise the system prompt appears and
 * onRequestPermissionsResult starts the scanner after a grant. Scanner results carrying url,
 * username and organization are passed to the login screen, and action_added_account closes this
 * guide.
 */
package com.welnoren.android.paperscan.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.Constants
import com.welnoren.qr_rec.ActivityQR

class ActivityQrCodeGuide : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_guide)
        setUpActionBar()
    }

    /**
     * Installs the layout's toolbar as the support action bar and enables its up arrow, whose
     * clicks reach onOptionsItemSelected as android.R.id.home.
     */
    private fun setUpActionBar() {
        val toolBar = findViewById<Toolbar>(R.id.qr_instruction_toolbar)
        setSupportActionBar(toolBar)
        val actionBar = supportActionBar
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        actionBar?.title = this.getString(R.string.instructions_qr_code_scanning)
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            // When the permission is missing, requestPermission returns false, and the scanner is
            // started later from onRequestPermissionsResult instead.
            R.id.continue_action -> {
                if(this.requestPermission()) {
                    this.startQrCodeActivity()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A scanned code and a manual capture both open the login screen; isScanned records which
        // one it was, for example true only for action_qrcode_login_scanned.
        if (resultCode == R.id.action_qrcode_login_scanned || resultCode == R.id.action_manual_capture) {
            val intent = Intent(this, ActivityWelnoRenLogin::class.java)

            // The extras are copied only when all three are non-empty; otherwise the login screen
            // still starts, just without them.
            if (data?.getStringExtra("url")!!.isNotEmpty() && data.getStringExtra("username")!!.isNotEmpty() && data.getStringExtra("organization")!!.isNotEmpty()) {
                intent.putExtra("url", data.getStringExtra("url"))
                intent.putExtra("username", data.getStringExtra("username"))
                intent.putExtra("organization", data.getStringExtra("organization"))
                intent.putExtra("isScanned", resultCode == R.id.action_qrcode_login_scanned)
            }

            this.startActivityForResult(intent, 0)
        }

        // A result of action_added_account finishes this guide as well.
        if(resultCode == R.id.action_added_account) {
            finish()
        }

        // Going back from the login (request code 0) reopens the scanner; a cancel from the scanner
        // (request code 1) leaves the user on this guide.
        if(requestCode == 0 && (resultCode == RESULT_CANCELED ||resultCode == R.id.action_login_back_pressed)) {
            this.startQrCodeActivity()
        }
    }

    /**
     * Returns the current grant state; on false it also asks the system, and the answer arrives in
     * onRequestPermissionsResult under CAMERA_PERMISSION_REQUEST_ID.
     */
    private fun requestPermission() : Boolean {
        val hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

        if(!hasPermission) {
            ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.CAMERA), Constants.CAMERA_PERMISSION_REQUEST_ID)
        }

        return hasPermission
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults means the request was interrupted, so the scanner starts only on
        // an explicit grant of the single camera permission requested.
        if(requestCode == Constants.CAMERA_PERMISSION_REQUEST_ID &&  grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startQrCodeActivity()
            return
        }
    }

    private fun startQrCodeActivity() {
        startActivityForResult(Intent(this, ActivityQR::class.java), 1)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_qr_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
