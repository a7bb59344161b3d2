/*
 * Lets the user take or pick a photo, mark a region on it, send that region to a server for OCR,
 * and return the word the user taps or the words inside a box the user drags. CameraX preview and
 * capture fill the screen until a photo arrives, either from the shutter or copied from a picked
 * document. Then the camera UI hides, the photo shows in resultContainer, and RoiQuadOverlayView
 * lets the user drag and resize a rectangle on it. startOcrWithRoi maps that rectangle into bitmap
 * space and builds an upload payload on a worker thread. runServerOcr posts the bytes and maps the
 * response, then WordOverlayView draws the word boxes over the photo. A selection ends the
 * activity with the text as its result.
 */
package com.example.howtospell.ocr

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt

import com.example.howtospell.ApiClient
import com.example.howtospell.R

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// CameraX
private var flashMode: Int = ImageCapture.FLASH_MODE_OFF
/**
 * Like flashMode above, this is kept at file level rather than in the activity, so the chosen lens
 * and flash mode outlive a recreated activity within the same process; startCamera always binds
 * whatever these hold at the time.
 */
private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

class CameraActivity : AppCompatActivity() {
    // -------- Top bar --------
    private lateinit var ivBack: ImageButton
    private lateinit var ivFlash: ImageButton
    private lateinit var ivSwitchLens: ImageButton

    // -------- Bottom bar --------
    private lateinit var ivAlbum: ImageView
    private lateinit var btnShutter: ImageButton

    // -------- Extra UI --------
    private lateinit var chipZoom: TextView
    private lateinit var guideOverlay: CameraGuideOverlayView
    private lateinit var topBar: FrameLayout
    private lateinit var bottomBar: FrameLayout

    /**
     * Null until the first successful bind; zoom, pinch and torch code all return early while it
     * is null.
     */
    private var camera: Camera? = null

    // -------- Previews/content --------
    private lateinit var previewView: PreviewView
    private lateinit var btnTakePhoto: Button          // 隐藏
    private lateinit var btnPickPhoto: Button          // 隐藏
    private lateinit var resultContainer: FrameLayout
    private lateinit var capturedImage: ImageView
    private lateinit var overlayContainer: FrameLayout

    /**
     * The identity of this view serves as a token for one OCR request: runServerOcr drops a result
     * whose ROI is no longer this field.
     */
    private var roiOverlayView: RoiQuadOverlayView? = null
    private var btnStartOcr: Button? = null
    private var btnBack: Button? = null

    /**
     * Null until startCamera binds the use cases, so a shutter tap before then does nothing.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * The JPEG that OCR reads from, set by both the shutter path and the picker path; when set, it
     * also becomes the album thumbnail on the next bind.
     */
    private var lastPhotoFile: File? = null

    /**
     * OpenDocument returns a content Uri, or null when the user cancels; a null Uri leaves the
     * screen unchanged.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) {
                // Later steps read the photo as a File, so the document's bytes are copied into
                // the app's external cache first, under a name unique to the millisecond.
                val outFile = File(externalCacheDir, "picked_${System.currentTimeMillis()}.jpg")
                // A document that can't be opened or read shows nothing and is not used for OCR.
                val copied = try {
                    // openInputStream may return null, in which case the safe call yields null and
                    // copied becomes false, the same outcome as a thrown read error.
                    contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(outFile).use { output -> input.copyTo(output) }
                    } != null
                } catch (e: Exception) {
                    false
                }
                if (!copied) {
                    Toast.makeText(this, "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
                    return@registerForActivityResult
                }
                lastPhotoFile = outFile
                showCapturedImage(outFile)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        previewView = findViewById(R.id.previewView)
        btnTakePhoto = findViewById(R.id.btnTakePhoto)
        btnPickPhoto = findViewById(R.id.btnPickPhoto)
        resultContainer = findViewById(R.id.resultContainer)
        capturedImage = findViewById(R.id.capturedImage)
        overlayContainer = findViewById(R.id.overlayContainer)

        ivBack = findViewById(R.id.ivBack)
        ivFlash = findViewById(R.id.ivFlash)
        ivSwitchLens = findViewById(R.id.ivSwitchLens)

        ivAlbum = findViewById(R.id.ivAlbum)
        btnShutter = findViewById(R.id.btnShutter)
        chipZoom = findViewById(R.id.chipZoom)
        guideOverlay = findViewById(R.id.guideOverlay)

        topBar = findViewById(R.id.topBar)
        bottomBar = findViewById(R.id.bottomBar)

        // 隐藏旧按钮
        btnTakePhoto.visibility = View.GONE
        btnPickPhoto.visibility = View.GONE

        // 顶部栏事件
        ivBack.setOnClickListener {
            // resultContainer's visibility works as the mode flag: visible means a photo is being
            // reviewed, so back returns to the camera; otherwise back closes the activity.
            if (resultContainer.visibility == View.VISIBLE) {
                backToCamera()
            } else {
                finish()
            }
        }
        ivFlash.setOnClickListener { cycleFlashMode() }
        ivSwitchLens.setOnClickListener { switchLens() }

        // 底部栏事件
        ivAlbum.setOnClickListener {
            // The MIME filter limits the system picker to images.
            pickImageLauncher.launch(arrayOf("image/*")) // DocumentUI，无需存储权限
        }
        btnShutter.setOnClickListener { takePhoto() }
        chipZoom.setOnClickListener { toggleZoomQuick() }

        if (allPermissionsGranted()) {
            // View.post defers the call until the view is attached, when previewView.display can
            // supply the target rotation used in startCamera.
            previewView.post { startCamera() }
        } else {
            ActivityCompat.requestPermissions(
                this,
                REQUIRED_PERMISSIONS,
                REQUEST_CODE_PERMISSIONS
            )
        }

        // The detector is set up once here, but onScale does nothing until a camera is bound.
        setupPinchToZoom()

        // 物理返回键
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (resultContainer.visibility == View.VISIBLE) backToCamera() else finish()
            }
        })
    }

    // -----------------------------
    // CameraX setup / controls
    // -----------------------------
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so it may touch views and bind to this
        // activity's lifecycle directly.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setTargetRotation(previewView.display?.rotation ?: Surface.ROTATION_0)
                .build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }

            // The capture use case is rebuilt on every bind and takes the current file-level
            // flashMode, so a lens switch keeps the chosen flash mode.
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setTargetRotation(previewView.display?.rotation ?: Surface.ROTATION_0)
                .setFlashMode(flashMode)
                .build()

            try {
                // Unbinding first releases the previous camera's use cases, which lets switchLens
                // call this method again to rebind with the other selector.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture
                )

                // Each bind adds an observer on the new camera's zoom state, tied to this
                // activity's lifecycle; the chip shows one decimal, for example 2.0x.
                camera?.cameraInfo?.zoomState?.observe(this) { zoom ->
                    chipZoom.text = String.format(Locale.US, "%.1fx", zoom.zoomRatio)
                }

                // The kept flash mode applies to the new camera: its icon and, in ON mode, the torch.
                applyFlashUiAndTorch()
                updateAlbumThumbSafely()
            } catch (exc: Exception) {
                Log.e("CameraActivity", "bind failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun switchLens() {
        // Any selector other than the back camera, the front one included, switches to the back
        // camera.
        cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA)
            CameraSelector.DEFAULT_FRONT_CAMERA
        else
            CameraSelector.DEFAULT_BACK_CAMERA
        startCamera()
    }

    private fun cycleFlashMode() {
        // The cycle runs OFF to AUTO to ON and back to OFF; any unexpected value also resets to
        // OFF.
        flashMode = when (flashMode) {
            ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
            ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_AUTO
            else -> ImageCapture.FLASH_MODE_OFF
        }
        // Setting the mode on the live use case takes effect without rebinding the camera.
        imageCapture?.flashMode = flashMode
        applyFlashUiAndTorch()
    }

    private fun applyFlashUiAndTorch() {
        ivFlash.setImageResource(
            when (flashMode) {
                ImageCapture.FLASH_MODE_AUTO -> R.drawable.ic_flash_auto
                ImageCapture.FLASH_MODE_OFF -> R.drawable.ic_flash_off
                else -> R.drawable.ic_flash_on
            }
        )
        // In ON mode the torch stays lit in the preview, not only during capture; AUTO and OFF
        // turn it off.
        camera?.cameraControl?.enableTorch(flashMode == ImageCapture.FLASH_MODE_ON)
    }

    private fun toggleZoomQuick() {
        // Does nothing until a camera is bound.
        val info = camera?.cameraInfo ?: return
        val control = camera?.cameraControl ?: return
        val state = info.zoomState.value
        val max = state?.maxZoomRatio ?: 2f
        val min = state?.minZoomRatio ?: 1f
        // A quick toggle: at 1.0x with a max of 8x the target is 2x; at 2x with a min of 0.5 the
        // target is 1x, because the minimum is raised to at least 1. With no zoom state yet, the
        // defaults are min 1 and max 2.
        val target = if ((state?.zoomRatio ?: 1f) < 1.5f) minOf(2f, max) else min.coerceAtLeast(1f)
        control.setZoomRatio(target)
    }

    private fun setupPinchToZoom() {
        val gestureDetector = ScaleGestureDetector(this,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val info = camera?.cameraInfo ?: return false
                    val control = camera?.cameraControl ?: return false
                    val current = info.zoomState.value
                    // The new zoom is the current zoom times the gesture's scale factor: 2.0x
                    // times 1.1 gives 2.2x, then it is clamped to the camera's range, which
                    // defaults to 1 through 5 while no zoom state exists.
                    val newZoom = (current?.zoomRatio ?: 1f) * detector.scaleFactor
                    val minZ = current?.minZoomRatio ?: 1f
                    val maxZ = current?.maxZoomRatio ?: 5f
                    control.setZoomRatio(newZoom.coerceIn(minZ, maxZ))
                    return true
                }
            })
        // The listener returns the detector's result, so a touch counts as handled only when the
        // detector takes it.
        previewView.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
    }

    private fun setCameraUiVisible(visible: Boolean) {
        val v = if (visible) View.VISIBLE else View.GONE
        previewView.visibility = v
        guideOverlay.visibility = v
        topBar.visibility = v
        bottomBar.visibility = v
        chipZoom.visibility = v
    }

    /**
     * Prefers the photo from this session; otherwise it asks MediaStore for the newest image. Any
     * query or thumbnail error keeps the layout's placeholder.
     */
    private fun updateAlbumThumbSafely() {
        val file = lastPhotoFile
        if (file != null) {
            ivAlbum.setImageURI(Uri.fromFile(file))
            return
        }
        try {
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Images.Media._ID)
            val sort = "${MediaStore.Images.Media.DATE_ADDED} DESC"
            // Sorting by DATE_ADDED descending makes the first row the newest image; only that row
            // is read, and an empty result leaves the placeholder.
            contentResolver.query(uri, projection, null, null, sort)?.use { c ->
                if (c.moveToFirst()) {
                    val id = c.getLong(0)
                    val thumb = MediaStore.Images.Thumbnails.getThumbnail(
                        contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null
                    )
                    if (thumb != null) ivAlbum.setImageBitmap(thumb)
                }
            }
        } catch (_: Exception) {
            // 忽略，保持占位图
        }
    }

    private fun allPermissionsGranted() =
        REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
        }

    // -----------------------------
    // Capture / Picker
    // -----------------------------
    private fun takePhoto() {
        // Returns silently while the capture use case is not yet bound.
        val imageCapture = imageCapture ?: return
        // Named by local time to the second, in the external cache next to picked images.
        val photoFile = File(
            externalCacheDir,
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis()) + ".jpg"
        )
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                // Both callbacks run on the main executor passed above, so they can update views
                // directly.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    lastPhotoFile = photoFile
                    showCapturedImage(photoFile)
                }

                override fun onError(exc: ImageCaptureException) {
                    Toast.makeText(this@CameraActivity, "拍照失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    // -----------------------------
    // Show result + ROI
    // -----------------------------
    private fun showCapturedImage(photoFile: File) {
        // Hides preview and both bars, then shows the photo; old overlays are cleared so a new
        // photo never keeps boxes from the last one.
        setCameraUiVisible(false)
        resultContainer.visibility = View.VISIBLE
        capturedImage.setImageURI(Uri.fromFile(photoFile))
        overlayContainer.removeAllViews()

        // 隐藏老按钮
        previewView.visibility = View.GONE
        btnTakePhoto.visibility = View.GONE
        btnPickPhoto.visibility = View.GONE

        // Posted so that the ImageView has been laid out with the new image before its displayed
        // rectangle and size are read.
        capturedImage.post {
            val displayedRect = OcrImageUtils.getDisplayedImageRect(capturedImage)
            if (displayedRect == null) {
                Toast.makeText(this, "图片尚未就绪，请重试", Toast.LENGTH_SHORT).show()
                return@post
            }

            val parentW = capturedImage.width
            val parentH = capturedImage.height

            // ROI 四点框层
            val roiView = RoiQuadOverlayView(this).apply {
                // The ROI layer covers the whole ImageView, so its touch coordinates and the
                // displayed image rectangle are in the same view space.
                layoutParams = FrameLayout.LayoutParams(parentW, parentH)
                setImageRect(displayedRect)
                setInitialRoi(widthRatio = 0.60f, heightToWidthRatio = 9f / 16f, focusYRatio = 0.38f)
            }
            roiOverlayView = roiView
            overlayContainer.addView(roiView)

            btnStartOcr = Button(this).apply {
                text = "开始识别"
                alpha = 0.92f
                setOnClickListener { startOcrWithRoi() }
            }
            val lpOcr = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = dpToPx(16f).toInt()
                bottomMargin = dpToPx(24f).toInt()
            }
            // The buttons are added after the ROI layer, so they are drawn above it and receive
            // touches first where they overlap.
            overlayContainer.addView(btnStartOcr, lpOcr)

            btnBack = Button(this).apply {
                text = "返回"
                alpha = 0.92f
                setOnClickListener { backToCamera() }
            }
            val lpBack = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                leftMargin = dpToPx(16f).toInt()
                bottomMargin = dpToPx(24f).toInt()
            }
            overlayContainer.addView(btnBack, lpBack)
        }
    }

    private fun backToCamera() {
        // Clearing roiOverlayView here also makes any OCR still in flight drop its result, because
        // runServerOcr checks that field against the ROI it started with.
        overlayContainer.removeAllViews()
        roiOverlayView = null
        btnStartOcr = null
        btnBack = null
        resultContainer.visibility = View.GONE
        capturedImage.setImageDrawable(null)
        previewView.visibility = View.VISIBLE
        setCameraUiVisible(true)
    }

    /**
     * Runs on the UI thread: it reads the ROI and the ImageView, maps the quad from view space
     * into bitmap space, and only then moves the slow work to a worker thread. A missing photo or
     * ROI returns silently.
     */
    private fun startOcrWithRoi() {
        val f = lastPhotoFile ?: return
        val roi = roiOverlayView ?: return
        val drawable = capturedImage.drawable
        if (drawable == null || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Toast.makeText(this, "图片未就绪，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }

        val quadViewPoints = roi.getQuadPoints()
        // A null result means the view-to-bitmap mapping failed, so the user is told and nothing
        // is sent.
        val quadBitmapSpace = OcrImageUtils.mapPointsViewToBitmap(capturedImage, quadViewPoints)
        if (quadBitmapSpace == null) {
            Toast.makeText(this, "ROI 映射失败，请重试", Toast.LENGTH_SHORT).show()
            return
        }

        // Preparing the payload and the network call both run on this plain thread; every UI
        // update from it goes through runOnUiThread.
        Thread {
            val payload = OcrImageUtils.prepareUploadPayloadUsingBitmapSpaceQuad(
                sourceFile = f,
                quadBitmapSpace = quadBitmapSpace,
                bitmapW = drawable.intrinsicWidth,
                bitmapH = drawable.intrinsicHeight,
                targetLongSide = TARGET_LONG_SIDE,
                jpegQuality = JPEG_QUALITY,
                roiDisplayRect = roi.getBoundingRect()
            )
            if (payload == null) {
                runOnUiThread {
                    Toast.makeText(this, "图片处理失败，请重试", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }
            // Still on the worker thread, so the OCR request below runs off the main thread.
            runServerOcr(payload, roi)
        }.start()
    }

    /**
     * Sends the payload bytes as an octet-stream body and maps the response into words and lines.
     * A non-success HTTP code, an empty body or any thrown error ends in the same generic error
     * toast.
     */
    private fun runServerOcr(payload: UploadPayload, roi: RoiQuadOverlayView) {
        try {
            val mediaType = "application/octet-stream".toMediaType()
            val body = payload.bytes.toRequestBody(mediaType)

            // execute() runs the call on the calling thread, which here is the worker thread from
            // startOcrWithRoi.
            val resp = ApiClient.ocrApi.readOcr(body).execute()
            if (!resp.isSuccessful) {
                throw RuntimeException("Server OCR 失败，HTTP ${resp.code()}")
            }
            val dto = resp.body() ?: throw RuntimeException("Server OCR 返回空响应")

            // Only the words are drawn; lines only count toward the "nothing recognized" check.
            val (words, lines) = OcrResultMapper.mapOcrDtos(dto)

            runOnUiThread {
                // Going back or a newer photo replaced this ROI: the result is for a photo left behind.
                if (roiOverlayView !== roi) return@runOnUiThread
                // Removes the ROI and the OCR button but keeps the back button, so the user can
                // still leave after an empty result.
                roiOverlayView?.let { overlayContainer.removeView(it) }
                btnStartOcr?.let { overlayContainer.removeView(it) }
                roiOverlayView = null
                btnStartOcr = null

                if (words.isEmpty() && lines.isEmpty()) {
                    Toast.makeText(this, "未识别到文本", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                drawOverlayForUpload(
                    words = words,
                    uploadSize = Pair(
                        payload.uploadWidth.toFloat(),
                        payload.uploadHeight.toFloat()
                    ),
                    uploadDisplayRect = payload.roiDisplayRect
                )
                Toast.makeText(this, "提示：点框选词", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(this, "OCR 出错，请重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Places each word's polygon, given in upload-image pixels, on the ROI's on-screen rectangle
     * and shows the words as selectable boxes over the photo.
     */
    private fun drawOverlayForUpload(
        words: List<OcrWord>,
        uploadSize: Pair<Float, Float>,
        uploadDisplayRect: RectF
    ) {
        overlayContainer.removeAllViews()

        val parentW = capturedImage.width
        val parentH = capturedImage.height

        capturedImage.post {
            val uploadW = uploadSize.first
            val uploadH = uploadSize.second

            // Scales upload pixels onto the ROI rectangle, then shifts by its corner: with a
            // 600-pixel-wide ROI at left 200 and a 1024-pixel-wide upload, x = 512 maps to 512 ×
            // 0.586 + 200 ≈ 500.
            val mUploadToView = Matrix().apply {
                val sx = uploadDisplayRect.width() / uploadW
                val sy = uploadDisplayRect.height() / uploadH
                setScale(sx, sy)
                postTranslate(uploadDisplayRect.left, uploadDisplayRect.top)
            }

            val wordRects = mutableListOf<WordRect>()
            for (w in words) {
                // Words with an empty polygon give no rectangle and are left out.
                val r = polyToRect(mUploadToView, w.polygon)
                if (r != null) wordRects += WordRect(r, w.text)
            }

            val overlay = WordOverlayView(this).apply {
                setWords(wordRects)
            }
            val lp = FrameLayout.LayoutParams(parentW, parentH)
            overlayContainer.addView(overlay, lp)

            // The back button is added again after the word overlay, so it stays above the overlay
            // and keeps getting taps.
            btnBack?.let {
                overlayContainer.removeView(it)
                val lpBack = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM or Gravity.START
                    leftMargin = dpToPx(16f).toInt()
                    bottomMargin = dpToPx(24f).toInt()
                }
                overlayContainer.addView(it, lpBack)
            }
        }
    }

    /**
     * Maps every polygon vertex through the matrix and returns their axis-aligned bounds. For
     * example, at scale 0.5 the points (10,20) and (30,60) give the rectangle (5,10)-(15,30). An
     * empty polygon gives null.
     */
    private fun polyToRect(matrix: Matrix, polygon: List<PointF>): RectF? {
        if (polygon.isEmpty()) return null
        val srcArr = FloatArray(polygon.size * 2)
        for (i in polygon.indices) {
            srcArr[2 * i] = polygon[i].x
            srcArr[2 * i + 1] = polygon[i].y
        }
        val dstArr = FloatArray(srcArr.size)
        matrix.mapPoints(dstArr, srcArr)

        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
        // most negative one.
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var i = 0
        while (i < dstArr.size) {
            val x = dstArr[i]
            val y = dstArr[i + 1]
            if (x < minX) minX = x
            if (y < minY) minY = y
            if (x > maxX) maxX = x
            if (y > maxY) maxY = y
            i += 2
        }
        return RectF(minX, minY, maxX, maxY)
    }

    internal fun dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }

    /**
     * Ends the activity with the trimmed text under "ocr_selected_text" and RESULT_OK; blank text
     * only shows a toast and keeps the screen.
     */
    private fun returnSelectedText(selectedText: String) {
        if (selectedText.isNotBlank()) {
            val data = Intent().apply {
                putExtra("ocr_selected_text", selectedText.trim())
            }
            setResult(RESULT_OK, data)
            finish()
        } else {
            Toast.makeText(this, "未选中文本", Toast.LENGTH_SHORT).show()
        }
    }

    // -------------------- 权限回调（需要的系统回调） --------------------
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored; without camera permission the activity
        // closes.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                previewView.post { startCamera() }
            } else {
                Toast.makeText(this, "未获得相机权限，无法使用相机", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    // -----------------------------
    // Inner classes
    // -----------------------------
    private enum class CornerTouchMode { NONE, MOVE, C0, C1, C2, C3 }

    /**
     * Holds an axis-aligned ROI inside imageRect, the part of the view where the photo is shown.
     * It shades the photo outside the ROI and lets the user drag the whole box or any corner,
     * keeping each side at least minSize long and every edge within imageRect.
     */
    private inner class RoiQuadOverlayView(context: Context) : View(context) {
        private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#66000000".toColorInt()
            style = Paint.Style.FILL
        }
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#FFFFA000".toColorInt()
            style = Paint.Style.STROKE
            strokeWidth = dpToPx(2f)
        }
        private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = "#FFFFA000".toColorInt()
            style = Paint.Style.FILL
        }

        /**
         * The bounds every drag and corner move is clamped to; setImageRect must be called before
         * setInitialRoi, which sizes the box from it.
         */
        private val imageRect = RectF()
        private val points = Array(4) { PointF() } // 0:TL,1:TR,2:BR,3:BL

        /**
         * Handles are circles of this radius; a touch within hitSlop of a corner grabs it, and
         * minSize is the smallest width and height a corner drag allows.
         */
        private val handleSize = dpToPx(10f)
        private val hitSlop = dpToPx(14f)
        private val minSize = dpToPx(48f)

        private var mode: CornerTouchMode = CornerTouchMode.NONE
        private var lastX = 0f
        private var lastY = 0f

        // 轴对齐矩形（用于整体拖动/限制）
        private var roiLeft = 0f
        private var roiTop = 0f
        private var roiRight = 0f
        private var roiBottom = 0f

        fun setImageRect(rect: RectF) {
            imageRect.set(rect)
            invalidate()
        }

        /**
         * Builds the starting box from fractions of imageRect and then shifts it so that it lies
         * inside the image.
         */
        fun setInitialRoi(
            widthRatio: Float = 0.80f,
            heightToWidthRatio: Float = 0.5625f,  // 9:16
            focusYRatio: Float = 0.62f
        ) {
            // With a 1000×800 imageRect at the origin and the arguments used by showCapturedImage,
            // w = 600 and h = 337.5 (under the 560 cap). The centre is (500, 304), which gives l
            // 200, t 135.25, r 800, b 472.75.
            var w = (imageRect.width() * widthRatio).coerceAtLeast(minSize)
            val maxH = imageRect.height() * 0.70f
            val h = (heightToWidthRatio * w).coerceAtLeast(minSize).coerceAtMost(maxH)

            val cx = (imageRect.left + imageRect.right) / 2f
            val cy = imageRect.top + imageRect.height() * focusYRatio

            var l = cx - w / 2f
            var t = cy - h / 2f
            var r = cx + w / 2f
            var b = cy + h / 2f

            // Positive overshoot on a side shifts the whole box back without resizing it: a box
            // starting at l = -20 moves 20 to the right.
            val dl = imageRect.left - l
            val dr = r - imageRect.right
            val dt = imageRect.top - t
            val db = b - imageRect.bottom
            if (dl > 0f) { l += dl; r += dl }
            if (dr > 0f) { l -= dr; r -= dr }
            if (dt > 0f) { t += dt; b += dt }
            if (db > 0f) { t -= db; b -= db }

            setRect(l, t, r, b)
        }

        private fun setRect(l: Float, t: Float, r: Float, b: Float) {
            roiLeft = l; roiTop = t; roiRight = r; roiBottom = b
            points[0].set(l, t) // TL
            points[1].set(r, t) // TR
            points[2].set(r, b) // BR
            points[3].set(l, b) // BL
            invalidate()
        }

        /**
         * Corners are returned clockwise from top-left, in view coordinates, as new PointF objects
         * so that callers cannot move the ROI.
         */
        fun getQuadPoints(): List<PointF> =
            listOf(
                PointF(roiLeft,  roiTop),
                PointF(roiRight, roiTop),
                PointF(roiRight, roiBottom),
                PointF(roiLeft,  roiBottom)
            )

        fun getBoundingRect(): RectF =
            RectF(roiLeft, roiTop, roiRight, roiBottom)

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // With the even-odd rule, the image rectangle plus the ROI path fills only the part of
            // the image outside the ROI.
            val shade = Path().apply {
                addRect(imageRect, Path.Direction.CW)
                addPath(buildPath())
                fillType = Path.FillType.EVEN_ODD
            }
            canvas.drawPath(shade, shadePaint)
            canvas.drawPath(buildPath(), borderPaint)
            drawHandle(canvas, roiLeft,  roiTop)
            drawHandle(canvas, roiRight, roiTop)
            drawHandle(canvas, roiRight, roiBottom)
            drawHandle(canvas, roiLeft,  roiBottom)
        }

        private fun buildPath(): Path {
            val p = Path()
            p.moveTo(roiLeft,  roiTop)
            p.lineTo(roiRight, roiTop)
            p.lineTo(roiRight, roiBottom)
            p.lineTo(roiLeft,  roiBottom)
            p.close()
            return p
        }

        private fun drawHandle(c: Canvas, cx: Float, cy: Float) {
            c.drawCircle(cx, cy, handleSize, handlePaint)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            val x = e.x
            val y = e.y
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The mode picked on touch-down holds for the whole gesture, until up or
                    // cancel.
                    mode = hitTest(x, y)
                    lastX = x; lastY = y
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = x - lastX
                    val dy = y - lastY
                    when (mode) {
                        CornerTouchMode.MOVE -> moveBy(dx, dy)
                        // A corner follows the finger's absolute position, while MOVE applies only
                        // the change since the last event.
                        CornerTouchMode.C0   -> moveCorner(0, x, y)
                        CornerTouchMode.C1   -> moveCorner(1, x, y)
                        CornerTouchMode.C2   -> moveCorner(2, x, y)
                        CornerTouchMode.C3   -> moveCorner(3, x, y)
                        CornerTouchMode.NONE -> {}
                    }
                    lastX = x; lastY = y
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    mode = CornerTouchMode.NONE
                    return true
                }
            }
            return super.onTouchEvent(e)
        }

        /**
         * Corners are tested before the interior, so a touch near a corner resizes rather than
         * moves the box; a touch outside the box does nothing.
         */
        private fun hitTest(x: Float, y: Float): CornerTouchMode {
            if (distance(x, y, roiLeft,  roiTop)    <= hitSlop) return CornerTouchMode.C0
            if (distance(x, y, roiRight, roiTop)    <= hitSlop) return CornerTouchMode.C1
            if (distance(x, y, roiRight, roiBottom) <= hitSlop) return CornerTouchMode.C2
            if (distance(x, y, roiLeft,  roiBottom) <= hitSlop) return CornerTouchMode.C3
            if (x >= roiLeft && x <= roiRight && y >= roiTop && y <= roiBottom) return CornerTouchMode.MOVE
            return CornerTouchMode.NONE
        }

        private fun moveBy(dx: Float, dy: Float) {
            // The shift is clamped so that no edge leaves imageRect: with roiLeft 10 and
            // imageRect.left 0, a dx of -30 becomes -10.
            val newDx = dx.coerceIn(imageRect.left - roiLeft, imageRect.right - roiRight)
            val newDy = dy.coerceIn(imageRect.top - roiTop, imageRect.bottom - roiBottom)

            setRect(
                roiLeft + newDx, roiTop + newDy,
                roiRight + newDx, roiBottom + newDy
            )
        }

        /**
         * Clamps the finger to imageRect first, then moves only the two edges that meet at that
         * corner, so the box stays a rectangle.
         */
        private fun moveCorner(idx: Int, newX: Float, newY: Float) {
            val clampedX = newX.coerceIn(imageRect.left, imageRect.right)
            val clampedY = newY.coerceIn(imageRect.top, imageRect.bottom)

            when (idx) {
                0 -> {
                    // The moving edge must stay at least minSize from the opposite edge: with
                    // roiRight 500, the left edge can go no further right than 500 minus minSize.
                    val l = clampedX.coerceIn(imageRect.left, roiRight - minSize)
                    val t = clampedY.coerceIn(imageRect.top,  roiBottom - minSize)
                    setRect(l, t, roiRight, roiBottom)
                }
                1 -> {
                    val r = clampedX.coerceIn(roiLeft + minSize, imageRect.right)
                    val t = clampedY.coerceIn(imageRect.top,  roiBottom - minSize)
                    setRect(roiLeft, t, r, roiBottom)
                }
                2 -> {
                    val r = clampedX.coerceIn(roiLeft + minSize, imageRect.right)
                    val b = clampedY.coerceIn(roiTop  + minSize, imageRect.bottom)
                    setRect(roiLeft, roiTop, r, b)
                }
                3 -> {
                    val l = clampedX.coerceIn(imageRect.left, roiRight - minSize)
                    val b = clampedY.coerceIn(roiTop  + minSize, imageRect.bottom)
                    setRect(l, roiTop, roiRight, b)
                }
            }
        }

        private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            val dx = x1 - x2
            val dy = y1 - y2
            return sqrt(dx * dx + dy * dy)
        }
    }

    /**
     * Draws the OCR word rectangles over the photo. A tap returns the word under the finger, and a
     * drag draws a box and returns every word it overlaps in reading order. Coordinates are those
     * of the view, which is sized to the ImageView.
     */
    private inner class WordOverlayView(context: Context) : View(context) {
        private val wordRects = mutableListOf<WordRect>()
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = "#FF00FF00".toColorInt()
            strokeWidth = dpToPx(2f)
        }
        private val selectedFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.argb(80, 255, 215, 0)
        }
        private val dragBoxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = "#FFFF4081".toColorInt()
            strokeWidth = dpToPx(2f)
        }
        private var isDraggingBox = false
        private var downX = 0f
        private var downY = 0f
        private var currX = 0f
        private var currY = 0f
        /**
         * Movement up to 6 dp from the touch-down point still counts as a tap; beyond that the
         * gesture becomes a box drag.
         */
        private val tapMoveTolerance = dpToPx(6f)

        fun setWords(rects: List<WordRect>) {
            wordRects.clear()
            wordRects.addAll(rects)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            // The selection is worked out again on every frame from the current drag box, so the
            // highlight follows the finger.
            val selectedIndexes = if (isDraggingBox) {
                val box = normalizedDragRect()
                wordRects.indices.filter { i -> intersects(wordRects[i].rect, box) }
            } else emptyList()

            for ((i, wr) in wordRects.withIndex()) {
                if (isDraggingBox && i in selectedIndexes) {
                    canvas.drawRect(wr.rect, selectedFillPaint)
                }
                canvas.drawRect(wr.rect, borderPaint)
            }

            if (isDraggingBox) {
                canvas.drawRect(normalizedDragRect(), dragBoxPaint)
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x; downY = event.y
                    currX = downX; currY = downY
                    isDraggingBox = false
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    currX = event.x; currY = event.y
                    if (!isDraggingBox) {
                        // Once past the tolerance on either axis, the gesture stays a drag until
                        // it ends, even if the finger comes back.
                        if (abs(currX - downX) > tapMoveTolerance ||
                            abs(currY - downY) > tapMoveTolerance) {
                            isDraggingBox = true
                        }
                    }
                    if (isDraggingBox) invalidate()
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A drag that ends, whether by lifting or by cancel, returns its selection; an
                    // empty selection joins to "" and only brings a toast.
                    if (isDraggingBox) {
                        val box = normalizedDragRect()
                        val selected = wordRects.filter { intersects(it.rect, box) }
                        val joined = joinInReadingOrder(selected)
                        returnSelectedText(joined)
                    } else {
                        // 点一下：hit test（上层优先）
                        val tx = event.x
                        val ty = event.y
                        // Searched from the end, so where boxes overlap the later word wins; a tap
                        // outside every box does nothing.
                        for (wr in wordRects.asReversed()) {
                            if (wr.rect.contains(tx, ty)) {
                                returnSelectedText(wr.text)
                                break
                            }
                        }
                    }
                    isDraggingBox = false
                    invalidate()
                    return true
                }
            }
            return super.onTouchEvent(event)
        }

        private fun normalizedDragRect(): RectF {
            val l = min(downX, currX)
            val t = min(downY, currY)
            val r = max(downX, currX)
            val b = max(downY, currY)
            return RectF(l, t, r, b)
        }

        /**
         * Edges that only touch do not count as overlap, because the comparisons are strict.
         */
        private fun intersects(a: RectF, b: RectF): Boolean {
            return !(a.left >= b.right || a.right <= b.left || a.top >= b.bottom || a.bottom <= b.top)
        }

        /**
         * Groups words into rows by their vertical centre, sorts each row by left edge and joins
         * the text. An empty list gives "".
         */
        private fun joinInReadingOrder(items: List<WordRect>): String {
            if (items.isEmpty()) return ""
            val avgH = items.map { it.rect.height() }.average().toFloat().coerceAtLeast(1f)
            // With an average height of 20 px the tolerance is 12: centres at 100, 105 and 130
            // give two rows, because 105 is within 12 of 100 but 130 is 30 away from it.
            val rowTolerance = avgH * 0.6f

            // Taken by centre y, a word whose centre lies within the tolerance of its row's first
            // centre joins that row; rows read top to bottom, each ordered by left edge.
            var rowY = Float.NEGATIVE_INFINITY
            var row = -1
            val sorted = items.sortedBy { (it.rect.top + it.rect.bottom) / 2f }.map { w ->
                val y = (w.rect.top + w.rect.bottom) / 2f
                if (y - rowY > rowTolerance) { row++; rowY = y }
                row to w
            }.sortedWith(compareBy({ it.first }, { it.second.rect.left })).map { it.second }

            // Any ASCII letter joins the words with spaces; otherwise, as with CJK-only text,
            // words are run together.
            val hasLatin = sorted.any { it.text.any { c -> c.code < 128 && c.isLetter() } }
            val separator = if (hasLatin) " " else ""
            return sorted.joinToString(separator) { it.text }.trim()
        }
    }

    /**
     * JPEG_QUALITY and TARGET_LONG_SIDE are passed to the payload builder for each OCR upload; the
     * request code matches the permission result to its request.
     */
    companion object {
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
        private const val JPEG_QUALITY = 75
        private const val TARGET_LONG_SIDE = 1024
    }
}
