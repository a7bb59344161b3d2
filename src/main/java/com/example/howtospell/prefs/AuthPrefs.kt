/*
 * Stores login state in two SharedPreferences files: a plain one holds username, membership, user
 * id, expiry texts and the session-expired flag, and an encrypted one holds the token whenever it
 * can be opened. saveLogin writes every field at once, and the single-field setters update them
 * later. getToken reads the encrypted file first, then a token left in the plain file, and moves
 * that token into the encrypted file when it becomes available. Each call reopens both files, and
 * writes use apply, so they reach memory at once and disk later.
 */
package com.example.howtospell.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object AuthPrefs {
    /**
     * getMembershipLevel parses the stored string by exact constant name, so any other string
     * reads back as GUEST.
     */
    enum class MembershipLevel {
        GUEST,
        TRIAL,
        VIP,
        USER_EXPIRED
    }

    private const val SP_NAME = "auth" // 存放非敏感信息
    private const val SECURE_SP_NAME = "auth_secure" // 存放敏感信息

    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"
    private const val KEY_MEMBERSHIP = "membership"
    private const val KEY_USER_ID = "user_id"

    private const val KEY_TRIAL_EXPIRE_TEXT = "trial_expire_text"
    private const val KEY_VIP_EXPIRE_TEXT = "vip_expire_text"
    private const val KEY_SESSION_EXPIRED = "session_expired"

    /**
     * membershipLevel is stored unchecked. A null userId is stored as 0 and null expiry texts as
     * empty strings, which the text getters return as null.
     */
    fun saveLogin(
        ctx: Context,
        token: String,
        username: String,
        membershipLevel: String,
        userId: Long? = null,
        trialExpireText: String? = null,
        vipExpireText: String? = null,
    ) {
        val sp = normalPrefs(ctx)
        sp.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_MEMBERSHIP, membershipLevel)
            .putLong(KEY_USER_ID, userId ?: 0L)
            .putString(KEY_TRIAL_EXPIRE_TEXT, trialExpireText ?: "")
            .putString(KEY_VIP_EXPIRE_TEXT, vipExpireText ?: "")
            .apply()

        // token 优先存安全区域；安全区初始化失败时降级保存。
        val secure = securePrefsOrNull(ctx)
        // When the encrypted file cannot be opened, the token lands in the plain file, and a later
        // getToken migrates it once the encrypted file opens.
        if (secure != null) {
            secure.edit().putString(KEY_TOKEN, token).apply()
        } else {
            sp.edit().putString(KEY_TOKEN, token).apply()
        }
        // 每次成功登录后，都清除会话过期状态
        setSessionExpired(ctx, false)
    }

    /**
     * Wipes every key in both files, so the session-expired flag also reads false afterwards. If
     * the encrypted file cannot be opened, only the plain file is cleared.
     */
    fun clear(ctx: Context) {
        normalPrefs(ctx).edit().clear().apply()
        securePrefsOrNull(ctx)?.edit()?.clear()?.apply()
    }

    /**
     * A token made only of whitespace counts as logged out.
     */
    fun isLoggedIn(ctx: Context): Boolean = getToken(ctx).isNotBlank()

    fun getToken(ctx: Context): String {
        val secure = securePrefsOrNull(ctx)
        val secureToken = secure?.getString(KEY_TOKEN, "").orEmpty()
        // An encrypted token wins even if the plain file still holds a different one.
        if (secureToken.isNotBlank()) return secureToken

        val sp = normalPrefs(ctx)
        val legacyToken = sp.getString(KEY_TOKEN, "").orEmpty()
        // Example: encrypted empty and plain "abc" gives a copy in the encrypted file, removes it
        // from the plain file, and returns "abc". Without the encrypted file, "abc" stays where it
        // is.
        if (legacyToken.isNotBlank()) {
            // token 漂移到安全区；安全区可用时完成迁移并清理旧值。
            if (secure != null) {
                secure.edit().putString(KEY_TOKEN, legacyToken).apply()
                sp.edit().remove(KEY_TOKEN).apply()
            }
            return legacyToken
        }

        return ""
    }

    fun getUsername(ctx: Context): String =
        normalPrefs(ctx).getString(KEY_USERNAME, "").orEmpty()

    fun setUserId(ctx: Context, userId: Long) {
        normalPrefs(ctx).edit()
            .putLong(KEY_USER_ID, userId)
            .apply()
    }

    /**
     * 0 means no id, the same value saveLogin writes for a null userId.
     */
    fun getUserId(ctx: Context): Long =
        normalPrefs(ctx).getLong(KEY_USER_ID, 0L)

    fun setMembershipLevel(ctx: Context, membershipLevel: String) {
        normalPrefs(ctx).edit()
            .putString(KEY_MEMBERSHIP, membershipLevel)
            .apply()
    }

    /**
     * A missing key gives GUEST. valueOf is case-sensitive, so "vip" also falls to GUEST through
     * the catch.
     */
    fun getMembershipLevel(ctx: Context): MembershipLevel {
        val value = normalPrefs(ctx).getString(KEY_MEMBERSHIP, null)
            ?: return MembershipLevel.GUEST
        return try {
            MembershipLevel.valueOf(value)
        } catch (_: Exception) {
            MembershipLevel.GUEST
        }
    }

    fun isVip(ctx: Context): Boolean {
        return getMembershipLevel(ctx) == MembershipLevel.VIP
    }

    fun setTrialExpireTimeText(ctx: Context, value: String?) {
        normalPrefs(ctx).edit()
            .putString(KEY_TRIAL_EXPIRE_TEXT, value ?: "")
            .apply()
    }

    /**
     * Setting null or "" both read back as null because blank values are filtered out.
     */
    fun getTrialExpireTimeText(ctx: Context): String? =
        normalPrefs(ctx).getString(KEY_TRIAL_EXPIRE_TEXT, null)
            ?.takeIf { it.isNotBlank() }

    fun setVipExpireTimeText(ctx: Context, value: String?) {
        normalPrefs(ctx).edit()
            .putString(KEY_VIP_EXPIRE_TEXT, value ?: "")
            .apply()
    }

    fun getVipExpireTimeText(ctx: Context): String? =
        normalPrefs(ctx).getString(KEY_VIP_EXPIRE_TEXT, null)
            ?.takeIf { it.isNotBlank() }

    fun setSessionExpired(ctx: Context, expired: Boolean) {
        normalPrefs(ctx).edit()
            .putBoolean(KEY_SESSION_EXPIRED, expired)
            .apply()
    }

    /**
     * Defaults to false, so a fresh install or a cleared file is not treated as expired.
     */
    fun isSessionExpired(ctx: Context): Boolean =
        normalPrefs(ctx).getBoolean(KEY_SESSION_EXPIRED, false)

    private fun normalPrefs(ctx: Context) =
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    /**
     * Builds or loads an AES256-GCM master key on every call. Any exception from key setup or
     * opening the file yields null, and callers then use the plain file.
     */
    private fun securePrefsOrNull(ctx: Context): SharedPreferences? {
        return try {
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                ctx,
                SECURE_SP_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Exception) {
            null
        }
    }
}
