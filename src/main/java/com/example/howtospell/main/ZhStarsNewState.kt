package com.example.howtospell.main

class ZhStarsNewState(
    private val builder: MainResultRenderer.ZhExplainWithStarsBuilder,
    private val pos: MainTextUtils.ZhReadingPos
) {
    suspend fun execute(): Boolean {
        // A missing entry counts as not favorited; the toggle's return value becomes the new
        // state.
        val oldFav = builder.starStates[pos.key] == true
        return builder.activity.toggleZhFavorite(
            key = pos.key,
            zh = builder.character,
            pinyin = pos.rawPy,
            defHtml = builder.dictHtml,
            oldFav = oldFav,
        )
    }
}
