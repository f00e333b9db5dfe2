/*
 * Tests the login screen. Saving goes to a local `DocumentServer` whose users are read from
 * stubs/server/users.txt. A wrong password leaves the password field marked. The right one logs
 * in, but no account gets stored, because the app's signing-key check refuses the save. Two
 * smaller tests check that edits to fields filled from intent extras survive a stop and restart,
 * and that `AccountAuthenticator.addAccount` hands back an intent for the login screen.
 */
package com.welnoren.android.paperscan.activities

import android.accounts.AccountManager
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.accounts.AccountAuthenticator
import com.welnoren.android.paperscan.accounts.AppSigning
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.DocumentServer

@RunWith(RobolectricTestRunner::class)
class ActivityWelnoRenLoginTest {

    @Test
    fun saveReachesTheServerThenTheSigningKeyCheckRefuses() {
        val app = RuntimeEnvironment.getApplication()
        // Sets up the signing state that the save path checks; the assertions below expect that
        // check to refuse.
        AppSigning.install(app)
        // Port 0 lets the system pick a free port, which is read back through `server.port()`.
        val server = DocumentServer(0, Files.createTempDirectory("uploads"), File("stubs/server/users.txt").toPath()).start()
        try {
            val activity = Robolectric.buildActivity(ActivityWelnoRenLogin::class.java).setup().get()
            // The main looper is idled so that posted work, such as setting up the toolbar menu,
            // is done before views and menu items are looked up.
            shadowOf(Looper.getMainLooper()).idle()
            // The SSL switch is toggled from its default before the bare host:port URL is typed
            // in.
            activity.findViewById<SwitchCompat>(R.id.ssl_switch).performClick()
            activity.findViewById<EditText>(R.id.url_editor).setText("127.0.0.1:${server.port()}")
            activity.findViewById<EditText>(R.id.username_editor).setText("peter")
            activity.findViewById<EditText>(R.id.organization_editor).setText("Acme")
            val password = activity.findViewById<EditText>(R.id.password_editor)
            val passwordLayout = activity.findViewById<TextInputLayout>(R.id.password_layout)
            val save = activity.findViewById<Toolbar>(R.id.toolbar_layout).menu.findItem(R.id.action_save)

            // a wrong password: the server refuses it and the fields are marked
            password.setText("wrong")
            assertTrue(save.isEnabled)
            shadowOf(activity).clickMenuItem(R.id.action_save)
            // Save becomes disabled once the attempt is over. Editing the password enables it
            // again, which the next block checks.
            PagesTestData.waitFor { !save.isEnabled }
            assertTrue(passwordLayout.isErrorEnabled)

            // the right one: the server logs in, then storing the account meets the signing-key check
            password.setText("secret")
            assertTrue(save.isEnabled)
            shadowOf(activity).clickMenuItem(R.id.action_save)
            PagesTestData.waitFor { !save.isEnabled }
            assertFalse(passwordLayout.isErrorEnabled)
            assertFalse(activity.isFinishing)
            // No account of the connector type was added, so the refusal happened before the
            // account was stored.
            assertEquals(0, AccountManager.get(app).getAccountsByType("com.welnoren.genericconnector").size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun editsOfPrefilledFieldsOutlastLeavingTheScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityWelnoRenLogin::class.java)
            .putExtra("url", "https://docs.example.com").putExtra("username", "jane").putExtra("organization", "Acme")
        // The controller keeps the same activity, so pausing, stopping, restarting and resuming it
        // tests whether the intent's values overwrite the user's edit on the way back.
        val controller = Robolectric.buildActivity(ActivityWelnoRenLogin::class.java, intent).setup()
        val username = controller.get().findViewById<EditText>(R.id.username_editor)
        assertEquals("jane", username.text.toString())
        username.setText("janet")
        // The restart must not refill the fields from the intent's extras, so "janet" stays.
        controller.pause().stop().restart().resume()
        assertEquals("janet", username.text.toString())
    }

    @Test
    fun addAccountHandsBackTheLoginScreen() {
        // Response, auth-token type, required features and options are all null; only the account
        // type is given.
        val bundle = AccountAuthenticator(RuntimeEnvironment.getApplication())
            .addAccount(null, "com.welnoren.genericconnector", null, null, null)
        val intent = bundle.getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        assertEquals(ActivityWelnoRenLogin::class.java.name, intent.component!!.className)
    }

}
