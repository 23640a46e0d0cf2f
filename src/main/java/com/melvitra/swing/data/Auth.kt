/*
 * Signs a user in with an emailed code against the server at Uploader's base URL, and keeps the
 * session in private preferences. Each public call runs on the IO dispatcher and sends a JSON body
 * through post, which returns the status code and the body text. Any non-2xx status becomes an
 * error message built by detailOf. verify stores the token and profile that the getters read back,
 * and logout removes them.
 */
package com.melvitra.swing.data

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 邮箱 + 验证码登录客户端 + token 持久化。
 *
 * 流程：[requestCode] 发码 → 用户输入 → [verify] 登录（返回 token）。
 * token 保存在 SharedPreferences（"swing_upload"），deviceId 取自 [Uploader]。
 */
class Auth(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val uploader = Uploader(context)

    /**
     * These getters read preferences on every access, so they reflect the latest verify or logout;
     * isLoggedIn checks only that the token is not blank.
     */
    val token: String? get() = prefs.getString(K_TOKEN, null)
    val userId: String? get() = prefs.getString(K_UID, null)
    val nickname: String? get() = prefs.getString(K_NICK, null)
    val email: String? get() = prefs.getString(K_EMAIL, null)
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /** 请求发送验证码。返回服务端 message。 */
    suspend fun requestCode(email: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("email", email.trim()).toString()
            val (code, resp) = post("/v1/auth/request-code", body, token = null)
            // error throws, and runCatching turns that into a failed Result carrying the server's
            // detail.
            if (code !in 200..299) error(detailOf(resp))
            JSONObject(resp).optString("message", "验证码已发送")
        }
    }

    /** 校验验证码并登录。nickname 为空时不提交。 */
    suspend fun verify(email: String, code: String, nickname: String?): Result<Account> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().apply {
                    put("email", email.trim())
                    put("code", code.trim())
                    put("device_id", uploader.deviceId)
                    if (!nickname.isNullOrBlank()) put("nickname", nickname.trim())
                }.toString()
                // This local code shadows the parameter, which has already been written into the
                // body.
                val (code, resp) = post("/v1/auth/verify", body, token = null)
                if (code !in 200..299) error(detailOf(resp))
                // getString throws when user_id, email or token is missing, so the Result fails
                // before anything is stored; optString yields an empty nickname instead.
                val o = JSONObject(resp)
                val acct = Account(
                    userId = o.getString("user_id"),
                    email = o.getString("email"),
                    nickname = o.optString("nickname"),
                    isNew = o.optBoolean("is_new"),
                    claimed = o.optInt("claimed"),
                )
                // apply writes asynchronously, but later reads through the same prefs object see
                // the new values at once.
                prefs.edit()
                    .putString(K_TOKEN, o.getString("token"))
                    .putString(K_UID, acct.userId)
                    .putString(K_NICK, acct.nickname)
                    .putString(K_EMAIL, acct.email)
                    .apply()
                acct
            }
        }

    /** 退出登录（清本地 token；服务端注销请求 best-effort，失败忽略）。 */
    suspend fun logout() = withContext(Dispatchers.IO) {
        // The token is read before it is cleared; any failure is swallowed, and local state is
        // removed either way.
        runCatching { post("/v1/auth/logout", "{}", token = token) }
        prefs.edit()
            .remove(K_TOKEN).remove(K_UID).remove(K_NICK).remove(K_EMAIL)
            .apply()
    }

    // ---------- HTTP ----------

    private fun post(path: String, json: String, token: String?): Pair<Int, String> {
        val url = URL(uploader.baseUrl + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val resp = runCatching {
            // HttpURLConnection throws on inputStream for error statuses, so the error stream is
            // used instead; a null stream gives "".
            val s = if (code in 200..299) conn.inputStream else conn.errorStream
            s?.bufferedReader()?.use { it.readText() } ?: ""
        }.getOrDefault("")
        conn.disconnect()
        return code to resp
    }

    /**
     * For example, {"detail":"bad code"} yields "bad code", a non-JSON body is returned as is, and
     * either result is cut to 120 characters.
     */
    private fun detailOf(resp: String): String = runCatching {
        JSONObject(resp).optString("detail").ifBlank { resp }
    }.getOrDefault(resp).take(120)

    companion object {
        private const val PREFS = "swing_upload"
        private const val K_TOKEN = "token"
        private const val K_UID = "user_id"
        private const val K_NICK = "nickname"
        private const val K_EMAIL = "email"
        private const val TIMEOUT_MS = 10_000
    }
}
