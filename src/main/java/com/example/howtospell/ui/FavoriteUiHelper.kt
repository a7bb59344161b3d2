/*
 * Gates adding words to the wordbook on the stored membership level and turns wordbook exceptions
 * into short messages. requireFavoritePermissionOrShowDialog returns false after showing a dialog
 * for guests, which leads to login, and for expired users, which leads to the payment screen;
 * every other level returns true. handleFavoriteException picks a message by exception type and,
 * on the UI thread, runs the caller's onDone and then shows it anchored to the given view.
 */
package com.example.howtospell.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.example.howtospell.VipPayActivity
import com.example.howtospell.auth.LoginActivity
import com.example.howtospell.prefs.AuthPrefs
import com.example.howtospell.wordbook.FavoriteForbiddenException
import com.example.howtospell.wordbook.FavoriteUnauthorizedException

object FavoriteUiHelper {

    /**
     * Builds and shows a dialog, so it must run on the UI thread; the caller goes on with the
     * action only when it returns true.
     */
    fun requireFavoritePermissionOrShowDialog(activity: Activity): Boolean {
        val level = AuthPrefs.getMembershipLevel(activity)
        return when (level) {
            AuthPrefs.MembershipLevel.GUEST -> {
                AlertDialog.Builder(activity)
                    .setTitle("未登录")
                    .setMessage("请先登录后使用生词添加功能")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去登录") { _, _ ->
                        activity.startActivity(Intent(activity, LoginActivity::class.java))
                    }
                    .show()
                false
            }
            AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                AlertDialog.Builder(activity)
                    .setTitle("体验已结束")
                    .setMessage("请开通会员后使用生词添加功能")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去开通") { _, _ ->
                        activity.startActivity(Intent(activity, VipPayActivity::class.java))
                    }
                    .show()
                false
            }
            else -> true
        }
    }

    /**
     * Callable from any thread, since all UI work is posted with runOnUiThread; onDone always runs
     * before the message is shown.
     */
    fun handleFavoriteException(
        activity: Activity,
        anchorView: View,
        e: Exception,
        onDone: () -> Unit = {}
    ) {
        when (e) {
            is FavoriteUnauthorizedException -> {
                activity.runOnUiThread {
                    onDone()
                    showSnack(anchorView, "登录已过期，请重新登录后再试")
                }
            }
            is FavoriteForbiddenException -> {
                activity.runOnUiThread {
                    onDone()
                    showSnack(anchorView, "体验已结束，请开通会员后使用生词本功能")
                }
            }
            else -> {
                // The stack trace is printed only for exceptions other than the two membership
                // cases.
                e.printStackTrace()
                activity.runOnUiThread {
                    onDone()
                    showSnack(anchorView, "生词本操作失败，请稍后再试")
                }
            }
        }
    }
}
