/*
 * Starts the app the way a launcher would: it resolves the package's launch intent, builds
 * whatever activity that intent names, and checks that it is MainActivity. It accepts the first
 * dialog shown and lets the main looper run what that acceptance posted. It then renders the decor
 * view into a PNG under target/ as a picture of the main screen.
 */
package com.example.howtospell

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start: launches the app as the launcher does (the MAIN/LAUNCHER activity of the manifest)
 * against the stub, agrees to the first-launch dialog, and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartMainScreen : StubBackedTest() {

    @Test fun launchMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("no LAUNCHER activity in the manifest", launch)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch!!.component!!.className) as Class<out Activity>
        // setup() takes the activity through create, start, resume and first layout, so the decor
        // view already has a size when it is drawn below.
        val activity = Robolectric.buildActivity(cls, Intent(launch)).setup().get()
        assertEquals(MainActivity::class.java, activity.javaClass)

        // The most recent dialog is taken to be the first-launch agreement; if no dialog opened,
        // or a later one of another type did, this cast fails.
        val agreement = ShadowDialog.getLatestDialog() as AlertDialog
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // The bitmap matches the decor view's laid-out size. At xhdpi one dp is two pixels, so the
        // 360×640 dp screen set by the qualifiers is 720×1280 px.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/main-screen.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
        println("Main screen written to ${out.absolutePath}")
    }
}
