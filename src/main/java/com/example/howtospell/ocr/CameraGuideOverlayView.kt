package com.example.howtospell.ocr

import android.content.Context
import android.util.AttributeSet
import android.view.View

class CameraGuideOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr)
