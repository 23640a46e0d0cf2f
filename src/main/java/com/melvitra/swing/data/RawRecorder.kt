package com.melvitra.swing.data

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.util.TreeMap

/**
 * 실측 원시 IMU를 부호형 16-bit LE(6×int16=12byte) 프레임으로 .bin에 저장.
 *
 * 어긋남 방지: 프레임마다 절대 seq 위치에 기록하고, 저장된 "연속 구간 끝"(contiguous)과
 * 지금까지 기록된 가장 먼 끝(maxFrame)을 추적한다.
 * contiguous < maxFrame 이면 중간에 틈이 있는 것이다.
 */
class RawRecorder(context: Context) {
    /**
     * One frame is 6 int16 values of 2 bytes each, so frame n starts at byte n*12.
     */
    companion object { const val FRAME_BYTES = 12 }

    private val dir: File = File(context.filesDir, "raw").apply { mkdirs() }
    private var raf: RandomAccessFile? = null
    private var file: File? = null
    private var contiguous = 0L            // 연속 저장된 끝 frame 인덱스(다음 append 위치)
    private var maxFrame = 0L              // 지금까지 기록된 가장 먼 끝 frame
    private val ahead = TreeMap<Long, Long>()   // 틈 뒤에 먼저 기록된 블록: 시작 → 끝 frame

    val frameCount: Long get() = contiguous
    val expectedFrames: Long get() = maxFrame
    val missingFrames: Long get() = (maxFrame - contiguous).coerceAtLeast(0)
    val currentFile: File? get() = file

    fun start(sessionId: String) {
        stop()
        val f = File(dir, "$sessionId.bin")
        // Removing the old file makes a reused sessionId start empty, with no old tail bytes past
        // the new data.
        f.delete()
        file = f
        raf = RandomAccessFile(f, "rw")
        // 절대 seq 좌표계는 세션마다 0부터 → 이전 값 초기화
        contiguous = 0L
        maxFrame = 0L
        ahead.clear()
    }

    /**
     * samples 를 절대 프레임 startFrame(=시간 seq)에 맞춰 기록.
     * seq 기반 위치기록이라 같은 seq가 중복돼도 멱등(덮어쓸 뿐)이고,
     * 순서가 뒤섞여 와도 시간 순서대로 제자리에 놓인다.
     */
    @Synchronized
    fun append(startFrame: Long, samples: ShortArray) {
        val r = raf ?: return
        val frames = samples.size / 6
        if (frames <= 0 || startFrame < 0) return
        val buf = ByteArray(frames * FRAME_BYTES)
        var p = 0
        for (s in samples) {
            val v = s.toInt()
            // Low byte first. A negative value keeps its two's complement bytes, so -2 is written
            // as FE FF.
            buf[p++] = (v and 0xFF).toByte()
            buf[p++] = ((v shr 8) and 0xFF).toByte()
        }
        // The position is absolute, so startFrame 100 writes at byte 1200. Writing past the end
        // grows the file and leaves the skipped frames as a gap.
        r.seek(startFrame * FRAME_BYTES)
        r.write(buf)
        val endIdx = startFrame + frames
        if (endIdx > maxFrame) maxFrame = endIdx
        // 새 데이터가 현재 연속 끝에 이어질 때 전진(gap 있으면 정지). 틈 뒤 블록은 기억했다가
        // 틈이 메워지면 이어진 만큼 함께 전진
        if (startFrame > contiguous) ahead.merge(startFrame, endIdx) { a, b -> maxOf(a, b) }
        else if (endIdx > contiguous) contiguous = endIdx
        while (ahead.isNotEmpty() && ahead.firstKey() <= contiguous)
            contiguous = maxOf(contiguous, ahead.pollFirstEntry().value)
    }

    /** 지금까지 연속 저장한 끝 프레임 */
    @Synchronized fun resumeFrom(): Long = contiguous

    @Synchronized
    fun stop(): File? {
        // A close failure is ignored so the fields below are still reset.
        runCatching { raf?.close() }
        raf = null
        val f = file
        file = null
        return f
    }

    /** sessionId에 해당하는 저장된 raw 파일(없거나 비면 null) */
    fun fileOf(sessionId: String): File? =
        File(dir, "$sessionId.bin").takeIf { it.exists() && it.length() > 0 }

    fun delete(sessionId: String) { File(dir, "$sessionId.bin").delete() }

    fun listAll(): List<File> = dir.listFiles()?.filter { it.extension == "bin" } ?: emptyList()
}
