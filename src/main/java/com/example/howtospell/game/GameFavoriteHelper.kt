/*
 * Ties the game screen's star buttons to the favorites store: it prepares a local SQLite favorites
 * table, draws filled or outline star icons, and binds click handlers. A key set passed in by the
 * caller is the in-memory state that every star reads and writes. A click flips that set at once,
 * then addFavorite or removeFavoriteByKey launches a coroutine in the activity's lifecycle scope
 * that calls the repository and sets the key back when the call fails. Each star also asks the
 * repository once when it is bound and repaints from the answer.
 */
package com.example.howtospell.game

import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.howtospell.wordbook.FavoriteForbiddenException
import com.example.howtospell.wordbook.FavoriteRepository
import com.example.howtospell.wordbook.FavoriteUnauthorizedException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * favKeysInGame is changed in place by the click handlers and coroutines here, so any other holder
 * of the same set sees every optimistic change and its rollback.
 */
class GameFavoriteHelper(
    private val activity: GameActivity,
    private val favoriteRepo: FavoriteRepository,
    private val favKeysInGame: MutableSet<String>,
    private val dp: (Int) -> Int
) {

    /** 保证 favorites 表存在并完成 dictType 迁移 / 去重 / 索引 */
    fun ensureFavoritesTable(db: SQLiteDatabase) {
        // IF NOT EXISTS leaves an existing table as it is, so an older table without dictType is
        // not altered here; the column check below handles that case.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS favorites(
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                dictType TEXT NOT NULL,
                key TEXT NOT NULL,
                enRaw TEXT NOT NULL,
                zh TEXT NOT NULL,
                createdAt INTEGER NOT NULL
            )
            """.trimIndent()
        )

        // 检查是否已有 dictType 列，没有则尝试添加（旧版本迁移），失败忽略
        val hasDictType = run {
            val cursor = db.rawQuery("PRAGMA table_info(favorites)", null)
            cursor.use { c ->
                val idxName = c.getColumnIndex("name")
                var found = false
                while (c.moveToNext()) {
                    val n = c.getString(idxName)
                    if (n.equals("dictType", ignoreCase = true)) {
                        found = true; break
                    }
                }
                found
            }
        }

        if (!hasDictType) {
            try {
                // Adding a NOT NULL column to a table that already has rows needs a DEFAULT, so
                // every existing row gets 'EN' as its dictType.
                db.execSQL("ALTER TABLE favorites ADD COLUMN dictType TEXT NOT NULL DEFAULT 'EN'")
            } catch (_: Exception) {
                // 可能已经有了，忽略
            }
        }

        // 删除旧重复记录，只保留每个 (dictType,key) 组合中 id 最大的一条
        db.beginTransaction()
        try {
            // Example: rows (3, EN, apple), (7, EN, apple) and (5, FR, apple) keep ids 7 and 5,
            // and id 3 is deleted. This has to run before the unique index is created, because
            // creating the index fails while duplicates remain.
            db.execSQL(
                """
                DELETE FROM favorites
                WHERE id NOT IN (
                    SELECT MAX(id) FROM favorites GROUP BY dictType, key
                )
                """.trimIndent()
            )
            // Without this call, endTransaction rolls the delete back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // 创建唯一索引，防止重复插入
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_fav_type_key ON favorites(dictType, key)"
        )
    }


    /** 更新星标按钮图标 */
    fun updateStarIcon(btn: ImageButton, favored: Boolean) {
        // Clearing the background and the tint lets the drawable show its own colours.
        btn.setBackgroundColor(Color.TRANSPARENT)
        btn.imageTintList = null

        btn.scaleType = ImageView.ScaleType.CENTER_INSIDE
        btn.adjustViewBounds = true

        // 优先使用应用内的星标图标，找不到时退回系统图标
        val resSolid = activity.resources.getIdentifier(
            "ic_star_solid",
            "drawable",
            activity.packageName
        )
        val resOutline = activity.resources.getIdentifier(
            "ic_star_outline",
            "drawable",
            activity.packageName
        )
        // getIdentifier returns 0 when the app has no drawable by that name, and then the
        // platform's star is used instead.
        val res = if (favored) {
            if (resSolid != 0) resSolid else android.R.drawable.btn_star_big_on
        } else {
            if (resOutline != 0) resOutline else android.R.drawable.btn_star_big_off
        }

        btn.setImageResource(res)
    }


    /**
     * 给星标按钮绑定收藏逻辑
     */
    fun attachFavoriteButton(
        starBtn: ImageButton,
        key: String,
        enRaw: String,
        zh: String
    ) {
        // 给一个稳定大小，避免图本身空白导致视觉偏小
        starBtn.scaleType = ImageView.ScaleType.CENTER_INSIDE
        starBtn.adjustViewBounds = true
        starBtn.imageTintList = null

        // Reusing existing LinearLayout params keeps the button's margins and weight; params of
        // any other type are replaced by new LinearLayout params.
        val lp = (starBtn.layoutParams as? LinearLayout.LayoutParams)
            ?: LinearLayout.LayoutParams(dp(24), dp(24))
        lp.width = dp(24)  // 统一大小 24dp
        lp.height = dp(24)
        starBtn.layoutParams = lp
        starBtn.setPadding(0, 0, 0, 0)

        // 初始状态：以内存集合为准，后台再同步一次
        var isFav = favKeysInGame.contains(key)
        updateStarIcon(starBtn, isFav)

        // The check runs asynchronously; if it ends after a click, its answer overwrites both the
        // flag and the set for this key.
        activity.lifecycleScope.launch {
            try {
                // currentDictType is read when the coroutine runs, not when the button is bound.
                val state = favoriteRepo.exists(
                    dictType = activity.currentDictType.name,
                    key = key
                )
                isFav = state
                if (state) favKeysInGame.add(key) else favKeysInGame.remove(key)
                updateStarIcon(starBtn, state)
            } catch (e: Exception) {
                // On failure the star keeps the state taken from the in-memory set.
                e.printStackTrace()
            }
        }

        starBtn.setOnClickListener {
            // The set and icon change at once, before the request; the request callbacks correct
            // the set, and when the request ends the star and isFav follow the set.
            isFav = !isFav

            // 先更新本地集合 + 图标
            if (isFav) {
                favKeysInGame.add(key)
            } else {
                favKeysInGame.remove(key)
            }
            updateStarIcon(starBtn, isFav)

            // The request follows the new state: a star that was off and is now on triggers an
            // add.
            val request = if (isFav) {
                addFavorite(key, enRaw, zh)
            } else {
                removeFavoriteByKey(key)
            }
            // The completion handler also runs when the job is cancelled, for example when the
            // lifecycle scope ends, so the star is always redrawn from the set once the job is
            // finished.
            request.invokeOnCompletion {
                isFav = favKeysInGame.contains(key)
                updateStarIcon(starBtn, isFav)
            }
        }
    }

    /**
     * Returns the launched Job so the caller can react when it completes. A true result adds the
     * key; a false result or any exception removes it, which undoes an optimistic add.
     */
    fun addFavorite(
        key: String,
        enRaw: String,
        zh: String
    ): Job {
        return activity.lifecycleScope.launch {
            try {
                val ok = favoriteRepo.addFavorite(
                    dictType = activity.currentDictType.name,
                    key = key,
                    foreign = enRaw,
                    zh = zh
                )
                // A false return is treated like a failure, so the key is dropped from the set.
                if (ok) {
                    favKeysInGame.add(key)
                    Toast.makeText(
                        activity,
                        "已加入当前词典的生词本",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    favKeysInGame.remove(key)
                    Toast.makeText(
                        activity,
                        "加入生词本失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } catch (e: FavoriteUnauthorizedException) {
                favKeysInGame.remove(key)
                Toast.makeText(
                    activity,
                    "请先登录后使用生词本功能",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: FavoriteForbiddenException) {
                favKeysInGame.remove(key)
                Toast.makeText(
                    activity,
                    "体验已结束，请开通会员后使用生词本功能",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
                favKeysInGame.remove(key)
                Toast.makeText(
                    activity,
                    "加入生词本失败，请检查网络",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


    /**
     * Works like addFavorite in reverse: success removes the key, while a false result or any
     * exception adds it back, which undoes an optimistic removal.
     */
    fun removeFavoriteByKey(key: String): Job {
        return activity.lifecycleScope.launch {
            try {
                val ok = favoriteRepo.deleteFavorite(
                    dictType = activity.currentDictType.name,
                    key = key
                )
                if (ok) {
                    favKeysInGame.remove(key)
                    Toast.makeText(
                        activity,
                        "已从当前词典的生词本移除",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    favKeysInGame.add(key)
                    Toast.makeText(
                        activity,
                        "移除失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: FavoriteUnauthorizedException) {
                favKeysInGame.add(key)
                Toast.makeText(
                    activity,
                    "请先登录后使用生词本功能",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: FavoriteForbiddenException) {
                favKeysInGame.add(key)
                Toast.makeText(
                    activity,
                    "体验已结束，请开通会员后使用生词本功能",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
                // Any other error, including network failures, restores the key so the star shows
                // it as still saved.
                favKeysInGame.add(key)
                Toast.makeText(
                    activity,
                    "移除失败，请检查网络",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


}
