/*
 * Gates login-only and paid features by the membership level that AuthPrefs reports, with one
 * check method per feature. Each method reads the level once. For a blocked level it shows an
 * AlertDialog whose positive button opens LoginActivity for GUEST, or VipPayActivity for
 * USER_EXPIRED and, in some checks, TRIAL. It then returns false at once, without waiting for the
 * user, so callers must stop on false. The translator and dictionary checks also take an
 * onRejected callback, so the caller can undo its UI once a dialog button is pressed. The same
 * context shows the dialog and starts the activity, so it needs to be an Activity.
 */
package com.example.howtospell.vip

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.example.howtospell.VipPayActivity
import com.example.howtospell.auth.LoginActivity
import com.example.howtospell.prefs.AuthPrefs

// 共享的会员权限弹窗/校验工具
object VipMembershipHelper {

    // 未登录或体验已结束时弹窗拦截，体验会员/会员可用
    fun ensureWelcomeFeatureAllowed(context: Context): Boolean {
        // GUEST and USER_EXPIRED are blocked; every other level, such as TRIAL or VIP, falls to
        // the else branch and passes.
        when (AuthPrefs.getMembershipLevel(context)) {
            AuthPrefs.MembershipLevel.GUEST -> {
                AlertDialog.Builder(context)
                    .setTitle("未登录")
                    .setMessage("请先登录后再使用该功能")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去登录") { _, _ ->
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    }
                    .show()
                // false is returned while the dialog is still open; the user's later choice does
                // not change this result, it only decides whether LoginActivity is started.
                return false
            }
            AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                AlertDialog.Builder(context)
                    .setTitle("体验已结束")
                    .setMessage("开通会员后再使用该功能")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去开通") { _, _ ->
                        context.startActivity(Intent(context, VipPayActivity::class.java))
                    }
                    .show()
                return false
            }
            else -> return true
        }
    }

    // 制作复刻音色：仅会员
    fun ensureEmbedFeatureAllowed(context: Context): Boolean {
        // This check is stricter than the welcome check because TRIAL is blocked too, so only
        // levels outside GUEST, USER_EXPIRED and TRIAL reach else and return true.
        when (AuthPrefs.getMembershipLevel(context)) {
            AuthPrefs.MembershipLevel.GUEST -> {
                AlertDialog.Builder(context)
                    .setTitle("未登录")
                    .setMessage("请先登录后再使用该功能")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去登录") { _, _ ->
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    }
                    .show()
                return false
            }
            // Expired and trial users share one payment dialog whose positive button opens
            // VipPayActivity.
            AuthPrefs.MembershipLevel.USER_EXPIRED,
            AuthPrefs.MembershipLevel.TRIAL -> {
                AlertDialog.Builder(context)
                    .setTitle("提示")
                    .setMessage("开通会员后才能制作复刻音色")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去开通") { _, _ ->
                        context.startActivity(Intent(context, VipPayActivity::class.java))
                    }
                    .show()
                return false
            }
            else -> return true
        }
    }

    // 设置非默认音色：复刻音色仅会员；其他音色需已登录且体验未结束
    fun canSetNonDefaultVoice(context: Context, isEmbedVoice: Boolean): Boolean {
        val level = AuthPrefs.getMembershipLevel(context)
        // The voice kind picks the rule: an embed voice is refused for GUEST, USER_EXPIRED and
        // TRIAL, while any other non-default voice only needs TRIAL or VIP. Example: TRIAL with
        // isEmbedVoice true shows the payment dialog and returns false; with false it returns true
        // and shows no dialog.
        if (isEmbedVoice) {
            when (level) {
                AuthPrefs.MembershipLevel.GUEST -> {
                    AlertDialog.Builder(context)
                        .setTitle("未登录")
                        .setMessage("请先登录后设置成其他音色")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去登录") { _, _ ->
                            context.startActivity(Intent(context, LoginActivity::class.java))
                        }
                        .show()
                    return false
                }
                AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                    AlertDialog.Builder(context)
                        .setTitle("体验已结束")
                        .setMessage("开通会员后才能设置复刻音色")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去开通") { _, _ ->
                            context.startActivity(Intent(context, VipPayActivity::class.java))
                        }
                        .show()
                    return false
                }
                // TRIAL gets the same payment message as USER_EXPIRED; only the dialog title
                // differs.
                AuthPrefs.MembershipLevel.TRIAL -> {
                    AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("开通会员后才能设置复刻音色")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去开通") { _, _ ->
                            context.startActivity(Intent(context, VipPayActivity::class.java))
                        }
                        .show()
                    return false
                }
                else -> return true
            }
        } else {
            // 系统音色：体验会员/会员均允许
            // 若未登录，则沿用“未登录请先登录”规则
            when (level) {
                // For a non-embed voice, GUEST and USER_EXPIRED get the same dialogs as in the
                // embed branch except for the expired message text.
                AuthPrefs.MembershipLevel.GUEST -> {
                    AlertDialog.Builder(context)
                        .setTitle("未登录")
                        .setMessage("请先登录后设置成其他音色")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去登录") { _, _ ->
                            context.startActivity(Intent(context, LoginActivity::class.java))
                        }
                        .show()
                    return false
                }
                AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                    AlertDialog.Builder(context)
                        .setTitle("体验已结束")
                        .setMessage("开通会员后才能设置成其他音色")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去开通") { _, _ ->
                            context.startActivity(Intent(context, VipPayActivity::class.java))
                        }
                        .show()
                    return false
                }
                // There is no else branch, and the true result comes only from listing TRIAL and
                // VIP. A new MembershipLevel value would need its own branch here before this
                // function compiles again.
                AuthPrefs.MembershipLevel.TRIAL,
                AuthPrefs.MembershipLevel.VIP -> return true
            }
        }
    }
    
    // 顶尖大模型翻译：体验会员/会员可用
    fun canUseGptTranslator(context: Context, onRejected: (() -> Unit)? = null): Boolean {
        // The same levels are blocked as in the welcome check, GUEST and USER_EXPIRED, but here
        // each dialog button also calls onRejected when one is given.
        when (AuthPrefs.getMembershipLevel(context)) {
            AuthPrefs.MembershipLevel.GUEST -> {
                AlertDialog.Builder(context)
                    .setTitle("未登录")
                    .setMessage("请先登录后再使用顶尖大模型翻译")
                    .setNegativeButton("取消") { _, _ ->
                        onRejected?.invoke()
                    }
                    .setPositiveButton("去登录") { _, _ ->
                        onRejected?.invoke()
                        // onRejected runs before the new activity is started, so the caller can
                        // reset its state first. Only the two buttons call it; no cancel listener
                        // is set, so closing the dialog any other way skips onRejected.
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    }
                    .show()
                return false
            }
            AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                AlertDialog.Builder(context)
                    .setTitle("体验已结束")
                    .setMessage("开通会员后才能使用顶尖大模型翻译")
                    .setNegativeButton("取消") { _, _ ->
                        onRejected?.invoke()
                    }
                    .setPositiveButton("去开通") { _, _ ->
                        onRejected?.invoke()
                        context.startActivity(Intent(context, VipPayActivity::class.java))
                    }
                    .show()
                return false
            }
            else -> return true
        }
    }
    
    // 非默认词典选择：未登录或体验已结束时提示，体验会员/会员可用
    fun canSelectNonDefaultDict(context: Context, onRejected: (() -> Unit)? = null): Boolean {
        // Unlike canUseGptTranslator, the button handlers dismiss the dialog explicitly before
        // calling onRejected. TRIAL and VIP are listed by name with no else branch.
        when (AuthPrefs.getMembershipLevel(context)) {
            AuthPrefs.MembershipLevel.GUEST -> {
                AlertDialog.Builder(context)
                    .setTitle("未登录")
                    .setMessage("请先登录后再设置成其他词典")
                    .setNegativeButton("取消") { d, _ ->
                        d.dismiss()
                        onRejected?.invoke()
                    }
                    .setPositiveButton("去登录") { d, _ ->
                        d.dismiss()
                        onRejected?.invoke()
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    }
                    .show()
                return false
            }
            AuthPrefs.MembershipLevel.USER_EXPIRED -> {
                AlertDialog.Builder(context)
                    .setTitle("体验已结束")
                    .setMessage("开通会员后再设置成其他词典")
                    .setNegativeButton("取消") { d, _ ->
                        d.dismiss()
                        onRejected?.invoke()
                    }
                    .setPositiveButton("去开通") { d, _ ->
                        d.dismiss()
                        onRejected?.invoke()
                        context.startActivity(Intent(context, VipPayActivity::class.java))
                    }
                    .show()
                return false
            }
            AuthPrefs.MembershipLevel.TRIAL,
            AuthPrefs.MembershipLevel.VIP -> return true
        }
    }
}
