/*
 * Holds an H.264 decoder's Surface, MediaCodec and configuration flags, plus static helpers that
 * scan Annex-B byte streams: they locate NAL headers, test for a NAL type, cut out the first unit
 * of a type and re-prefix it with a 4-byte start code for use as codec-specific data.
 */
package cast

import android.media.MediaCodec
import android.util.Log
import android.view.Surface

/**
 * 高清投屏解码器状态：输出到 Surface 的 MediaCodec 及其 SPS/PPS、尺寸、关键帧等待状态
 */
class H264SurfaceDecoder(val surface: Surface, val onVideoSizeChanged: (Int, Int) -> Unit) {

    var codec: MediaCodec? = null
    var csd: kotlin.ByteArray? = null
    var width = 0
    var height = 0
    @Volatile var configured = false
    @Volatile var waitingForKeyFrame = true
    var presentationTimeUs = 0L
    val bufferInfo = MediaCodec.BufferInfo()

    /**
     * 停止并释放解码器（已失效的解码器不抛异常），下一个 SPS 重新配置
     */
    fun release() {
        configured = false
        // Clears the field before stopping so no other caller reaches a codec that is being torn
        // down; separate try blocks let release run even when stop throws.
        val current = codec ?: return
        codec = null
        try {
            current.stop()
        } catch (e: Exception) {
            Log.w("H264SurfaceDecoder", "停止解码器失败", e)
        }
        try {
            current.release()
        } catch (e: Exception) {
            Log.w("H264SurfaceDecoder", "释放解码器失败", e)
        }
    }

    companion object {

        /**
         * Annex-B 数据中各 NAL 单元头的位置（3 或 4 字节起始码之后）
         */
        private fun nalStarts(data: kotlin.ByteArray): List<Int> {
            val starts = ArrayList<Int>()
            var i = 0
            while (i + 3 < data.size) {
                if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                    starts.add(i + 3)
                    i += 3
                } else {
                    i++
                }
            }
            return starts
        }

        /**
         * 是否含有指定类型的 NAL 单元（7=SPS, 8=PPS, 5=IDR）
         */
        fun containsNalType(data: kotlin.ByteArray, type: Int): Boolean {
            // The low 5 bits of a NAL header byte are its type, so 0x67 and 0x1F gives 7.
            return nalStarts(data).any { (data[it].toInt() and 0x1F) == type }
        }

        /**
         * 取出第一个指定类型的 NAL 单元（不含起始码），没有则返回 null
         */
        fun extractNal(data: kotlin.ByteArray, type: Int): kotlin.ByteArray? {
            val starts = nalStarts(data)
            val index = starts.indexOfFirst { (data[it].toInt() and 0x1F) == type }
            if (index < 0) {
                return null
            }
            var end = if (index + 1 < starts.size) starts[index + 1] - 3 else data.size
            // 下一个是 4 字节起始码时，前导 0 不属于本单元
            if (index + 1 < starts.size && end > starts[index] && data[end - 1].toInt() == 0) {
                end--
            }
            return data.copyOfRange(starts[index], end)
        }

        /**
         * 加上 00 00 00 01 起始码，作为 csd-0 / csd-1
         */
        fun toCsd(nal: kotlin.ByteArray): kotlin.ByteArray {
            return byteArrayOf(0, 0, 0, 1) + nal
        }
    }
}
