/*
 * Sends recorded sessions and raw data files to an HTTP backend, and checks that the backend
 * answers on its health endpoint. Each public suspend call moves to the IO dispatcher and opens a
 * new connection through open(), which adds the device id and any stored bearer token. The call
 * then writes its body, reads the reply with readBody and disconnects. Any exception or non-2xx
 * status becomes a failed Result. One private SharedPreferences file holds the device id and the
 * token for all calls, and buildPayload turns a Session into the JSON that upload posts.
 */
package com.melvitra.swing.data

import android.content.Context
import android.content.SharedPreferences
import com.melvitra.swing.model.Session
import com.melvitra.swing.model.classScores
import com.melvitra.swing.model.sessionScore
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会话 JSON 与原始流文件上传。
 *
 * - 每次上传自行 open()→disconnect()，无共享可变状态。
 * - 原始流用 setFixedLengthStreamingMode(file.length()) 流式直传，不整包进内存。
 */
class Uploader(context: Context) {

    /**
     * Stores the device id under K_DEVICE and, when one has been saved, a bearer token under
     * "token"; this class only reads the token.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 后端地址。 */
    val baseUrl: String get() = BASE_URL

    /**
     * The id is created on first use: when no id is stored, a random UUID is generated and saved
     * with apply(), so later reads in open() and buildPayload() return the same value.
     */
    val deviceId: String
        get() = prefs.getString(K_DEVICE, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(K_DEVICE, it).apply()
        }

    /** 轻量探测 /healthz，验证连通（不上传数据）。 */
    suspend fun ping(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = open("$baseUrl/healthz", "GET")
            val code = conn.responseCode
            val body = readBody(conn); conn.disconnect()
            // The status is checked after the body has been read and the connection closed, so a
            // non-2xx code fails the Result even when the error body is empty.
            if (code !in 200..299) error("HTTP $code")
            body
        }
    }

    /**
     * POST 会话。连接与读取均有超时，失败由 runCatching 记为上传失败。
     * @return 服务端保存条数（响应缺字段时取本地条数）
     */
    suspend fun upload(session: Session, appVersion: String): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                val payload = buildPayload(session, appVersion).toString()
                val conn = open("$baseUrl/v1/sessions", "POST")
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val body = readBody(conn); conn.disconnect()
                if (code !in 200..299) error("HTTP $code: ${body.take(120)}")
                // A 2xx reply without strokes_saved falls back to the local count, so 12 local
                // strokes give 12. A body that is not JSON makes JSONObject throw, which fails the
                // Result even though the server accepted the data.
                JSONObject(body).optInt("strokes_saved", session.strokes.size)
            }
        }

    /**
     * 流式上传原始流 [file] 到 /v1/sessions/{sessionId}/raw。
     * @return 上传的字节数
     */
    suspend fun uploadRaw(sessionId: String, file: File): Result<Long> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = open("$baseUrl/v1/sessions/$sessionId/raw", "POST")
                conn.doOutput = true
                // With the length declared up front, HttpURLConnection streams the file without
                // buffering it, and the bytes written must equal this length, so the file must not
                // change while it uploads.
                conn.setFixedLengthStreamingMode(file.length())   // 不整包入内存
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                // Copies in 32 KiB blocks and closes both streams before responseCode is read.
                conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out, 32 * 1024) } }
                val code = conn.responseCode
                val body = readBody(conn); conn.disconnect()
                if (code !in 200..299) error("HTTP $code: ${body.take(120)}")
                // The size returned is the file length measured again after the upload, not a
                // count of the bytes written.
                file.length()
            }
        }

    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The 8 s limit applies separately to connecting and to each read.
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("X-Device-Id", deviceId)
            // 已存 token 时自动带上。
            prefs.getString("token", null)?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
        }

    /** 非 2xx 读 errorStream；无流或出错时返回空串。 */
    private fun readBody(conn: HttpURLConnection): String = runCatching {
        // The status comes from the responseCode the caller already fetched, so no second request
        // is made; a null errorStream gives "".
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }.getOrDefault("")

    /**
     * 本场聚合字段 + 全部事件（含误触），每条事件带 hit 标记区分有效挥杆。
     */
    private fun buildPayload(s: Session, appVersion: String): JSONObject {
        // hits is used only for valid_stroke_count; the loop below still writes every event.
        val hits = s.strokes.filter { it.cls.isStroke() }
        val strokes = JSONArray().apply {
            for (e in s.strokes) put(JSONObject().apply {
                put("seq", e.seq)
                put("t", e.tMs)
                put("cls", e.cls.cid)
                // Float values are widened to Double, so JSONObject stores them as numeric doubles
                // rather than boxed objects.
                put("conf", e.conf.toDouble())
                put("speed", e.speedKmh.toDouble())
                put("face", e.faceDeg.toDouble())
                put("shaft", e.shaftDeg.toDouble())
                put("gyro", e.gyroPeakDps.toDouble())
                put("clip", e.gyroClipped)
                put("sat", e.accSaturated)
                put("hit", e.cls.isStroke())           // true=有效挥杆，false=误触
            })
        }
        val counts = JSONObject().apply {
            // Classes with a zero count are left out: a class seen 3 times appears as its Chinese
            // name mapped to 3, and a class seen 0 times does not appear.
            s.counts.forEach { (c, n) -> if (n > 0) put(c.zh, n) }
        }
        // 按类得分 {中文类名: 分}
        val scores = JSONObject().apply {
            classScores(s.strokes).forEach { (c, v) -> put(c.zh, v) }
        }
        return JSONObject().apply {
            put("device_id", deviceId)
            put("session_id", s.id)
            put("started_at", s.startedAt)
            // A missing end time, and a missing average score below, are sent as JSON null and the
            // key is kept.
            put("ended_at", s.endedAt ?: JSONObject.NULL)
            put("duration_ms", s.durationMs)
            put("stroke_count", s.strokes.size)
            put("valid_stroke_count", hits.size)
            put("avg_score", sessionScore(s.strokes) ?: JSONObject.NULL)
            put("max_speed_kmh", s.maxSpeed.toDouble())
            put("avg_speed_kmh", s.avgSpeed.toDouble())
            put("class_counts", counts)
            put("class_scores", scores)
            put("app_version", appVersion)
            put("strokes", strokes)
        }
    }

    companion object {
        private const val PREFS = "swing_upload"
        private const val K_DEVICE = "device_id"
        private const val TIMEOUT_MS = 8000
        const val BASE_URL = "https://api.backend.example:8000"
    }
}
