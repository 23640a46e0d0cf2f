// Stand-in for the app's backend (api.backend.example) and leaderboard (api.leaderboard.example)
// servers, for tests and local runs only. Not the real service: everything lives in memory, the
// "mail" is a line on System.out plus the [BackendStub.codes] map, and beyond TLS with a
// self-signed test certificate (made by the build) nothing is secured.
package com.melvitra.swing.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 后端 + 排行榜服务的本地替身（仅测试/本地运行）：登录（发码/校验/退出）、会话与原始流上传、
 * /healthz，以及由已存的登录用户会话现算的排行榜。
 */
object BackendStub {

    private class User(val id: String, var nickname: String)

    private class Stored(
        val deviceId: String, var userId: String?, val startedAt: Long, val durationMs: Long,
        val validStrokes: Int, val avgScore: Double?, val maxSpeed: Double, val strokes: Int,
    )

    private class Answer(val status: Int, val body: Any)   // body: JSONObject 或纯文本

    private const val DAY_MS = 24L * 3600 * 1000
    private val BOARDS = setOf("score", "speed", "duration")
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val random = SecureRandom()

    /** email → 最近一次发出的验证码（邮件替身，测试可读）。 */
    internal val codes: MutableMap<String, String> = ConcurrentHashMap()

    // 以下状态只在 synchronized(lock) 内读写。
    private val lock = Any()
    private val users = LinkedHashMap<String, User>()        // email → user
    private val tokens = HashMap<String, String>()           // token → user id
    private val sessions = LinkedHashMap<String, Stored>()   // session_id → session
    private val raw = HashMap<String, ByteArray>()           // session_id → 原始流

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    @Synchronized
    fun start(port: Int = 8000) {
        if (server != null) return
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        // TLS with the JVM's default key (javax.net.ssl.keyStore, set by surefire's argLine).
        val http = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/") { ex -> handle(ex) }
            this.executor = pool
        }
        // 在守护线程里启动，分发线程随之成为守护线程：忘了 stop() 也不会拖住 JVM 退出。
        pool.submit(Runnable { http.start() }).get()
        server = http
        executor = pool
    }

    @Synchronized
    fun stop() {
        server?.stop(0); server = null
        executor?.shutdownNow(); executor = null
        codes.clear()
        synchronized(lock) { users.clear(); tokens.clear(); sessions.clear(); raw.clear() }
    }

    // ---------- HTTP ----------

    private fun handle(ex: HttpExchange) {
        val answer = try {
            val body = ex.requestBody.readBytes()
            val bearer = ex.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            synchronized(lock) { route(ex, body, bearer) }
        } catch (e: JSONException) {
            Answer(400, detail("JSON 格式不对: ${e.message}"))
        } catch (e: Exception) {
            Answer(500, detail(e.toString()))
        }
        val type = if (answer.body is JSONObject) "application/json" else "text/plain"
        val bytes = answer.body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(answer.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, body: ByteArray, bearer: String?): Answer {
        val path = ex.requestURI.path.trimEnd('/')
        val json = { JSONObject(body.toString(Charsets.UTF_8)) }
        return when (ex.requestMethod + " " + path) {
            "GET /healthz" -> Answer(200, "ok")
            "POST /v1/auth/request-code" -> requestCode(json())
            "POST /v1/auth/verify" -> verify(json())
            "POST /v1/auth/logout" -> { bearer?.let { tokens.remove(it) }; Answer(200, JSONObject()) }
            "POST /v1/sessions" -> saveSession(json(), ex.requestHeaders.getFirst("X-Device-Id"), bearer)
            "GET /v1/leaderboard" -> leaderboard(query(ex.requestURI.rawQuery), bearer)
            else -> {
                val id = Regex("^/v1/sessions/([^/]+)/raw$").find(path)?.groupValues?.get(1)
                if (ex.requestMethod == "POST" && id != null) {
                    raw[id] = body
                    Answer(200, JSONObject().put("bytes", body.size))
                } else Answer(404, detail("not found"))
            }
        }
    }

    // ---------- 登录 ----------

    private fun requestCode(o: JSONObject): Answer {
        val email = o.optString("email").trim().lowercase()
        if (!EMAIL.matches(email)) return Answer(400, detail("邮箱格式不对"))
        val code = random.nextInt(1_000_000).toString().padStart(6, '0')
        codes[email] = code
        println("[stub] 验证码 $email: $code")
        return Answer(200, JSONObject().put("message", "验证码已发送到 $email"))
    }

    private fun verify(o: JSONObject): Answer {
        val email = o.optString("email").trim().lowercase()
        val code = o.optString("code").trim()
        if (code.isEmpty() || codes[email] != code) return Answer(400, detail("验证码错误或已过期"))
        codes.remove(email)
        val given = o.optString("nickname").trim()
        val isNew = email !in users
        val user = users.getOrPut(email) { User("u${users.size + 1}", email.substringBefore('@')) }
        if (given.isNotEmpty()) user.nickname = given
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        val deviceId = o.optString("device_id").trim()
        var claimed = 0
        if (deviceId.isNotEmpty()) sessions.values
            .filter { it.deviceId == deviceId && it.userId == null }
            .forEach { it.userId = user.id; claimed++ }
        return Answer(200, JSONObject().put("token", token).put("user_id", user.id).put("email", email)
            .put("nickname", user.nickname).put("is_new", isNew).put("claimed", claimed))
    }

    // ---------- 上传 ----------

    private fun saveSession(o: JSONObject, headerDevice: String?, bearer: String?): Answer {
        val id = o.optString("session_id").trim()
        if (id.isEmpty()) return Answer(400, detail("缺少 session_id"))
        val strokes = o.optJSONArray("strokes")?.length() ?: 0
        sessions[id] = Stored(
            deviceId = o.optString("device_id").ifBlank { headerDevice.orEmpty() },
            userId = bearer?.let { tokens[it] },
            startedAt = o.optLong("started_at"),
            durationMs = o.optLong("duration_ms"),
            validStrokes = o.optInt("valid_stroke_count"),
            avgScore = if (o.isNull("avg_score")) null else o.optDouble("avg_score"),
            maxSpeed = o.optDouble("max_speed_kmh", 0.0),
            strokes = strokes,
        )
        return Answer(200, JSONObject().put("strokes_saved", strokes))
    }

    // ---------- 排行榜 ----------

    private class Row(val userId: String, val value: Double, val sample: Int)

    /** 窗口 [from, until) 内某榜的名次表，按值降序（同值按用户创建先后）。 */
    private fun standings(board: String, from: Long, until: Long): List<Row> =
        sessions.values
            .filter { it.userId != null && it.startedAt >= from && it.startedAt < until }
            .groupBy { it.userId!! }
            .mapNotNull { (uid, list) ->
                when (board) {
                    "score" -> list.filter { it.avgScore != null && it.validStrokes > 0 }
                        .takeIf { ok -> ok.sumOf { it.validStrokes } >= 50 }   // 评分榜：满 50 拍才上榜
                        ?.let { ok ->
                            val n = ok.sumOf { it.validStrokes }
                            Row(uid, ok.sumOf { it.avgScore!! * it.validStrokes } / n, n)
                        }
                    "speed" -> Row(uid, list.maxOf { it.maxSpeed }, list.sumOf { it.validStrokes })
                    else -> Row(uid, list.sumOf { it.durationMs } / 60_000.0, list.size)
                }
            }
            .sortedWith(compareByDescending<Row> { it.value }.thenBy { it.userId.drop(1).toInt() })

    private fun leaderboard(q: Map<String, String>, bearer: String?): Answer {
        val board = q["board"]?.takeIf { it in BOARDS } ?: return Answer(400, detail("未知榜单: ${q["board"]}"))
        val days = when (q["period"]) {
            "week" -> 7L
            "month" -> 30L
            "all" -> null
            else -> return Answer(400, detail("未知周期: ${q["period"]}"))
        }
        val limit = q["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 50
        val now = System.currentTimeMillis()
        val rows = standings(board, if (days == null) Long.MIN_VALUE else now - days * DAY_MS, Long.MAX_VALUE)
        val meId = bearer?.let { tokens[it] }
        val nick = users.values.associate { it.id to it.nickname }
        val entries = JSONArray()
        rows.take(limit).forEachIndexed { i, r ->
            entries.put(JSONObject().put("rank", i + 1).put("nick", nick[r.userId] ?: r.userId)
                .put("value", r.value).put("sample", r.sample).put("is_me", r.userId == meId))
        }
        val myIndex = rows.indexOfFirst { it.userId == meId }
        val me = if (myIndex < 0) JSONObject.NULL else {
            val trend = days?.let { d ->
                val prev = standings(board, now - 2 * d * DAY_MS, now - d * DAY_MS)
                    .indexOfFirst { it.userId == meId }
                if (prev < 0) null else prev - myIndex   // 上期名次 − 本期名次
            }
            JSONObject().put("rank", myIndex + 1).put("value", rows[myIndex].value)
                .put("trend", trend ?: JSONObject.NULL)
        }
        return Answer(200, JSONObject().put("total_users", rows.size).put("entries", entries).put("me", me))
    }

    // ---------- 小工具 ----------

    private fun detail(msg: String) = JSONObject().put("detail", msg)

    private fun query(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}
