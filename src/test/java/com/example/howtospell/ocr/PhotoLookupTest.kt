/*
 * Tests photo lookup from end to end. A page is drawn with AWT and saved as a PNG, then fed to
 * CameraActivity through its gallery pick. It is recognised through the stub, and the tapped word
 * goes back to MainActivity as the ocr_selected_text extra. Helpers find overlay buttons by their
 * text and overlay views by their simple class name, map image points to screen points through the
 * image matrix, and send synthetic touches. The cases cover the full round trip, the membership
 * gate, reading only the framed region, dropping a stale result, and empty outcomes.
 */
package com.example.howtospell.ocr

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.howtospell.MainActivity
import com.example.howtospell.R
import com.example.howtospell.StubBackedTest
import com.example.howtospell.signUp
import com.example.howtospell.snackTexts
import com.example.howtospell.startMainScreen
import com.example.howtospell.waitUntil
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode makes decoding and drawing of the picked image run on real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLookupTest : StubBackedTest() {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** An 800x1200 white page with each word printed in large black letters, centred on its baseline y. */
    private fun page(vararg words: Pair<String, Int>): File {
        val img = BufferedImage(800, 1200, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, 800, 1200)
        g.color = Color.BLACK; g.font = Font(Font.SANS_SERIF, Font.BOLD, 90)
        // The x value centres each word: a word 300 px wide starts at 400 - 150 = 250. The y value
        // is the baseline the caller gave.
        for ((w, y) in words) g.drawString(w, 400 - g.fontMetrics.stringWidth(w) / 2, y)
        g.dispose()
        // The temp PNG is both written and returned, so callers can pass it as a file URI.
        return File.createTempFile("page", ".png").also { ImageIO.write(img, "png", it) }
    }

    /** CameraActivity as MainActivity starts it, with [file] picked from the gallery; returns it once the frame is up. */
    private fun cameraWith(intent: Intent, file: File): CameraActivity {
        // setup() takes the activity through create, start and resume before the album tap.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        camera.findViewById<View>(R.id.ivAlbum).performClick()
        val pick = shadowOf(camera).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The result comes back as a file URI to the drawn page, as if picked in the document UI.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The start button appears in the overlay container only once the picked photo's frame is
        // shown, so it serves as the readiness signal.
        assertTrue(waitUntil { startButton(camera) != null })
        return camera
    }

    /**
     * Only the container's direct children are listed, not nested views.
     */
    private fun overlays(camera: CameraActivity): List<View> =
        camera.findViewById<FrameLayout>(R.id.overlayContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    /**
     * This returns null when no such button is shown, which lets callers test both readiness and a
     * reset screen.
     */
    private fun startButton(camera: CameraActivity) = overlays(camera).filterIsInstance<Button>().firstOrNull { it.text == "开始识别" }

    /**
     * This stays null until recognition has produced word boxes.
     */
    private fun wordBoxes(camera: CameraActivity) = overlays(camera).firstOrNull { it.javaClass.simpleName == "WordOverlayView" }

    /** Where a point of the picked image is on screen. */
    private fun onScreen(camera: CameraActivity, x: Float, y: Float): FloatArray =
        floatArrayOf(x, y).also { camera.findViewById<ImageView>(R.id.capturedImage).imageMatrix.mapPoints(it) }

    /**
     * The check is by identity: the default to = from sends a tap (down, up). Any other array,
     * even one with equal values, adds a move.
     */
    private fun drag(v: View, from: FloatArray, to: FloatArray = from) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[0], from[1], 0))
        if (to !== from) v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to[0], to[1], 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to[0], to[1], 0))
    }

    private fun recognise(camera: CameraActivity) {
        startButton(camera)!!.performClick()
        // Either outcome ends the wait of up to 30 s, and callers assert which one happened.
        assertTrue(waitUntil(30000) { wordBoxes(camera) != null || ShadowToast.getTextOfLatestToast() == "未识别到文本" })
    }

    /**
     * Text is gathered depth first, with children joined by newlines; views that are not text add
     * an empty string.
     */
    private fun textOf(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { textOf(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * Only history children tagged result_card count, in child order.
     */
    private fun MainActivity.cards(): List<String> = findViewById<LinearLayout>(R.id.layoutHistory).let { h ->
        (0 until h.childCount).map { h.getChildAt(it) }.filter { it.tag == "result_card" }.map { textOf(it) }
    }

    @Test fun photoLookup() {
        // A paid account passes the membership check the camera button makes.
        stub.signUp(ctx, paid = true)
        val main = startMainScreen("EN")
        main.findViewById<View>(R.id.btnCamera).performClick()
        val toCamera = shadowOf(main).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, toCamera.intent.component?.className)

        // "apple" lies inside the frame the photo opens with; OCR reads the cut region on the stub (tesseract)
        val camera = cameraWith(toCamera.intent, page("apple" to 490, "water" to 1050))
        recognise(camera)
        // Point (400, 460) lies in the glyphs of "apple", which sit above their 490 baseline at
        // this 90 pt size. Tapping its box must finish the camera with the word.
        drag(wordBoxes(camera)!!, onScreen(camera, 400f, 460f))
        assertTrue(camera.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val result = shadowOf(camera).resultIntent
        assertEquals("apple", result.getStringExtra("ocr_selected_text"))

        // The camera's result intent is handed back to the main screen, which then looks the word
        // up.
        shadowOf(main).receiveResult(toCamera.intent, Activity.RESULT_OK, result)
        assertTrue(waitUntil { main.cards().any { "苹果" in it } })
    }

    @Test fun cameraNeedsMembership() {
        val main = startMainScreen("EN")
        main.findViewById<View>(R.id.btnCamera).performClick()
        // With no login, tapping the camera button shows a dialog instead of opening the camera.
        assertEquals("未登录", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        ShadowDialog.getLatestDialog().dismiss()

        stub.signUp(ctx) // trial over, not paid: USER_EXPIRED
        main.findViewById<View>(R.id.btnCamera).performClick()
        assertEquals("体验已结束", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        // Both taps are checked at once: nextStartedActivity would return whatever either tap had
        // started, so null means neither opened the camera.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test fun onlyTheFramedRegionIsRead() {
        val camera = cameraWith(Intent(ctx, CameraActivity::class.java), page("apple" to 490, "water" to 1050))
        // move the frame from "apple" down onto "water"
        val roi = overlays(camera).first { it.javaClass.simpleName == "RoiQuadOverlayView" }
        // Dragging from inside the opening frame near "apple" down to y 1030 moves the frame over
        // "water".
        drag(roi, onScreen(camera, 400f, 455f), onScreen(camera, 400f, 1030f))
        recognise(camera)
        val boxes = wordBoxes(camera)!!
        // A tap where "apple" is printed must not finish, since that word was outside the frame
        // and has no box.
        drag(boxes, onScreen(camera, 400f, 460f))
        assertFalse(camera.isFinishing)
        drag(boxes, onScreen(camera, 400f, 1020f))
        // A tap on "water" sets the result; it is read without waiting for finishing.
        assertEquals("water", shadowOf(camera).resultIntent?.getStringExtra("ocr_selected_text"))
    }

    @Test fun aResultForAPhotoLeftBehindIsDropped() {
        val camera = cameraWith(Intent(ctx, CameraActivity::class.java), page("apple" to 490))
        startButton(camera)!!.performClick()
        // Back is pressed while the first photo's recognition is still running.
        overlays(camera).filterIsInstance<Button>().first { it.text == "返回" }.performClick()
        camera.findViewById<View>(R.id.ivAlbum).performClick()
        val pick = shadowOf(camera).nextStartedActivityForResult
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(page("water" to 490))))
        // the first photo's OCR thread ends and its answer reaches the screen
        assertTrue(waitUntil(30000) { Thread.getAllStackTraces().values.none { st -> st.any { it.className.startsWith(CameraActivity::class.java.name) } } })
        // Idling delivers whatever that work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // The stale answer must not draw boxes over the new photo, whose start button must still
        // be offered.
        assertNull(wordBoxes(camera))
        assertTrue(startButton(camera) != null)
    }

    @Test fun nothingReadOrSelected() {
        // A page with no words yields the no-text toast and leaves the camera open.
        val camera = cameraWith(Intent(ctx, CameraActivity::class.java), page())
        recognise(camera)
        assertEquals("未识别到文本", ShadowToast.getTextOfLatestToast())
        assertNull(wordBoxes(camera))
        assertFalse(camera.isFinishing)

        stub.signUp(ctx, paid = true)
        val main = startMainScreen("EN")
        main.findViewById<View>(R.id.btnCamera).performClick()
        // A whitespace-only selection counts as nothing selected: it must produce a snack bar and
        // no card.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("ocr_selected_text", " "))
        assertTrue(waitUntil { "未选中文本" in main.snackTexts() })
        assertTrue(main.cards().isEmpty())
    }
}
