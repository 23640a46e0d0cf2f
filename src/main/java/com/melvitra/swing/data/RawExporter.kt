/*
 * Packages a session's recorded raw motion file for sharing. It locates the file through
 * RawRecorder, copies it into a cache export folder, exposes the copy through a FileProvider URI
 * and attaches a text note describing the frame layout. hasRaw lets callers check whether a file
 * exists before offering export.
 */
package com.melvitra.swing.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.melvitra.swing.model.Session
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 把某次挥拍的原始 6 轴数据打包成可分享文件。
 * 文件来自 RawRecorder（int16×6/帧，100Hz）。
 */
object RawExporter {

    /**
     * The authority must match the FileProvider declared for this package, or getUriForFile fails.
     */
    private const val AUTHORITY_SUFFIX = ".fileprovider"

    /**
     * Every call empties the folder, so only the newest export remains and earlier shared copies
     * are deleted.
     */
    private fun exportDir(ctx: Context): File =
        File(ctx.cacheDir, "export").apply { mkdirs(); listFiles()?.forEach { it.delete() } }

    /** 构造分享 Intent；无原始数据返回 null */
    fun shareIntent(ctx: Context, session: Session): Intent? {
        val src = RawRecorder(ctx).fileOf(session.id) ?: return null
        // Integer division ignores any trailing partial frame.
        val samples = src.length() / RawRecorder.FRAME_BYTES // 每样本 6×int16 = 12B
        if (samples <= 0) return null

        val name = "swing_${session.id}_6ax_100hz_${samples}f.bin"
        val dst = File(exportDir(ctx), name)
        src.copyTo(dst, overwrite = true)

        val uri: Uri = FileProvider.getUriForFile(ctx, ctx.packageName + AUTHORITY_SUFFIX, dst)
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        // Duration at 100 frames per second; 250 frames gives "2.5".
        val sec = String.format("%.1f", samples / 100.0)
        val note = """
            挥拍原始数据
            时间: ${df.format(session.startedAt)}
            帧数: $samples (${sec} 秒 @100Hz)
            格式: 小端 int16 × 6/帧 = ax,ay,az,gx,gy,gz
            单位: 加速度 0.488 mg/LSB, 陀螺 140 mdps/LSB
            不含磁力计与时间戳(时间按 100Hz 由帧号推算)
            读取工具: har_classifier/python/read_app_raw.py
        """.trimIndent()

        return Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, name)
            putExtra(Intent.EXTRA_TEXT, note)
            // Lets the receiving app read the content URI without file permissions of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun hasRaw(ctx: Context, sessionId: String): Boolean = RawRecorder(ctx).fileOf(sessionId) != null
}
