/*
 * A Glide listener that makes each loaded GIF loop forever and starts it. Both callbacks return
 * false, so Glide goes on with its default handling and the target still gets the drawable or the
 * failure.
 */
package com.example.howtospell.main

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * GIF 加载完成后无限循环播放。
 */
class ZhGifRequestListener : RequestListener<GifDrawable> {
    override fun onResourceReady(
        resource: GifDrawable,
        model: Any,
        target: Target<GifDrawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        resource.setLoopCount(GifDrawable.LOOP_FOREVER)
        resource.start()
        return false
    }
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<GifDrawable>,
        isFirstResource: Boolean
    ) = false
}
