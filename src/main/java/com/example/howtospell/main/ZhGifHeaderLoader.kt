/*
 * Fills a character's header image by fetching share-link data, showing its cover if one exists,
 * then loading the animated GIF from the given URL into the same view.
 */
package com.example.howtospell.main

import android.widget.ImageView
import com.bumptech.glide.Glide

internal suspend fun MainResultRenderer.loadZhGif(
    character: String,
    currentTopReadingPinyin: String?,
    version: String,
    imageView: ImageView,
    gifUrl: String,
) {
    val dto = try {
        ShareLinkFetcher.fetchHanziShareLink(
            character,
            "hanyuguoxue",
            currentTopReadingPinyin,
            version
        )
    } catch (_: Exception) {
        // A failed fetch only skips the cover, and the GIF still loads.
        null
    }

    // Show the static cover first while the animated GIF loads
    val cover = dto?.coverUrl
    if (!cover.isNullOrBlank()) {
        Glide.with(activity)
            .load(cover)
            .into(imageView)
    }

    Glide.with(activity)
        .asGif()
        .load(gifUrl)
        .listener(ZhGifRequestListener())
        .into(imageView)
}
