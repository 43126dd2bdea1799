/*
 * Ends a direct session once: the first stop call may write a masked WebSocket close frame and
 * then closes the socket, while later calls return at once.
 */
package direct

import android.util.Log
import java.io.IOException
import java.net.Socket
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 一次直连投屏会话：持有与发送端的连接，stop 幂等
 */
class DirectSession(val socket: Socket) {

    private val stopped = AtomicBoolean(false)

    /**
     * 结束会话：send 为 true 时先发送带掩码的关闭帧（状态码 1000），再关闭连接
     */
    fun stop(send: Boolean) {
        if (!stopped.compareAndSet(false, true)) {
            return
        }
        if (send) {
            try {
                val out = socket.getOutputStream()
                val code = byteArrayOf(0x03, 0xE8.toByte())
                val key = ByteArray(4).also { Random().nextBytes(it) }
                synchronized(out) {
                    // 0x88 is a final close frame, and the length byte carries the mask bit
                    // because frames from a WebSocket client must be masked; a failed write is
                    // only logged, and the socket is still closed.
                    out.write(0x88)
                    out.write(code.size or 0x80)
                    out.write(key)
                    out.write(ByteArray(code.size) { (code[it].toInt() xor key[it % 4].toInt()).toByte() })
                    out.flush()
                }
            } catch (e: Exception) {
                Log.w("DirectSession", "发送关闭帧失败", e)
            }
        }
        try {
            socket.close()
        } catch (e: IOException) {
            Log.w("DirectSession", "关闭直连失败", e)
        }
    }
}
