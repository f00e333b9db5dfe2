package com.welnoren.android.paperscan.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.welnoren.android.paperscan.accounts.AppSigning
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start of the app on its host here, Robolectric: the runner creates the Application named in
 * the manifest; this launches the activity of the manifest's MAIN/LAUNCHER intent, lets the main
 * looper settle and writes a screenshot of the window to target/start.png.
 * Run with `mvn -B -q test-compile exec:exec@start` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Started ${app.javaClass.name}")
        // an installed app has a signing certificate; Robolectric's package has none
        AppSigning.install(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activityClass = launch?.component?.className?.let {
            try { Class.forName(it) } catch (e: ClassNotFoundException) { null }
        }
        if (activityClass == null) {
            println("No launcher activity in the build yet: the Application alone was started")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(activityClass as Class<android.app.Activity>, launch).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Launched ${activityClass.name}; screenshot ${out.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
