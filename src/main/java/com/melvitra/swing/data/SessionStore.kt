/*
 * Keeps each Session as its own JSON file, named by id, under filesDir/sessions. The same files
 * serve as the upload queue and the session list. save writes strokes under short keys that parse
 * maps back to StrokeEvent. The uploaded flag exists only in the stored file: save carries it over
 * and markUploaded sets it. pending, load and listAll all read through parse, and files that fail
 * to read or parse are skipped or give null.
 */
package com.melvitra.swing.data

import android.content.Context
import com.melvitra.swing.model.Session
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 확정된 세션들을 앱 내부 저장소에 JSON으로 기록/읽기(업로드 큐 겸용) */
class SessionStore(context: Context) {
    private val dir = File(context.filesDir, "sessions").apply { mkdirs() }

    private fun fileOf(id: String) = File(dir, "$id.json")

    fun save(s: Session) {
        fileOf(s.id).writeText(JSONObject().apply {
            put("id", s.id)
            put("startedAt", s.startedAt)
            put("endedAt", s.endedAt ?: JSONObject.NULL)
            put("strokes", JSONArray().apply {
                s.strokes.forEach { e ->
                    put(JSONObject().apply {
                        // These short keys must match the ones parse reads back.
                        put("seq", e.seq); put("t", e.tMs); put("cls", e.cls.cid); put("conf", e.conf)
                        put("speed", e.speedKmh); put("face", e.faceDeg)
                        put("shaft", e.shaftDeg)
                        put("gyro", e.gyroPeakDps); put("clip", e.gyroClipped); put("sat", e.accSaturated)
                    })
                }
            })
            put("maxSeq", s.maxSeq); put("receivedCount", s.receivedCount)
            // This call is evaluated before writeText replaces the file, so an earlier uploaded
            // flag survives a re-save, while a first save stores false.
            put("uploaded", isUploaded(s.id))
        }.toString())
    }

    /**
     * A missing or corrupt file counts as not uploaded.
     */
    fun isUploaded(id: String): Boolean =
        runCatching { JSONObject(fileOf(id).readText()).optBoolean("uploaded", false) }.getOrDefault(false)

    /**
     * The whole file is rewritten. If it is missing or unreadable, nothing happens and no error is
     * raised.
     */
    fun markUploaded(id: String) {
        val f = fileOf(id)
        runCatching {
            val o = JSONObject(f.readText()); o.put("uploaded", true); f.writeText(o.toString())
        }
    }

    /** 업로드 미완료 + 종료된 세션만 (시작 시간 오름차순 = 오래된 것부터) */
    fun pending(): List<Session> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { f -> runCatching { JSONObject(f.readText()).let { o -> if (o.optBoolean("uploaded", false)) null else parse(o) } }.getOrNull() }
            .filter { it.endedAt != null && it.strokes.isNotEmpty() }
            .sortedBy { it.startedAt }

    /** id로 세션 1건(없거나 손상 시 null) */
    fun load(id: String): Session? = runCatching { parse(JSONObject(fileOf(id).readText())) }.getOrNull()

    /** 저장된 모든 세션(최신순) */
    fun listAll(): List<Session> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { f -> runCatching { parse(JSONObject(f.readText())) }.getOrNull() }
            .sortedByDescending { it.startedAt }

    fun delete(id: String) { fileOf(id).delete() }

    private fun parse(o: JSONObject): Session {
        val arr = o.optJSONArray("strokes") ?: JSONArray()
        val list = buildList {
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                // Missing fields fall back to defaults: cls to OTHER, float fields to 0, and seq,
                // t and gyro to 0.
                add(StrokeEvent(
                    seq = e.optInt("seq"), tMs = e.optLong("t"), cls = StrokeClass.of(e.optInt("cls", StrokeClass.OTHER.cid)),
                    conf = e.optDouble("conf", 0.0).toFloat(), speedKmh = e.optDouble("speed", 0.0).toFloat(),
                    faceDeg = e.optDouble("face", 0.0).toFloat(), shaftDeg = e.optDouble("shaft", 0.0).toFloat(),
                    gyroPeakDps = e.optInt("gyro"), gyroClipped = e.optBoolean("clip"), accSaturated = e.optBoolean("sat")))
            }
        }
        // Without a stored value, maxSeq is the highest seq among all parsed events, including
        // non-strokes, or -1 if there are none; receivedCount likewise counts events before
        // filtering.
        val maxSeq = o.optInt("maxSeq", list.maxOfOrNull { it.seq } ?: -1)
        val received = o.optInt("receivedCount", list.size)
        // 스트로크로 분류된 이벤트만 시간순으로 보관(noise 제외).
        val strokes = list.filter { it.cls.isStroke() }.sortedBy { it.tMs }
        // A missing id throws here, so callers drop the file. A JSON null endedAt yields null,
        // which pending excludes.
        return Session(o.getString("id"), o.optLong("startedAt"),
            if (o.isNull("endedAt")) null else o.optLong("endedAt"),
            strokes, maxSeq, received)
    }
}
