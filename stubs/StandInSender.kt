/*
 * 替身：发送端设备（手机或头显上的投屏应用）。该设备程序在此无法获得，这里只实现接收端读写的那部分协议。
 * 投屏模式：  cast HOST NAME FILE...      连接 HOST:9959，逐个发送 .jpg/.png（类型0）、.pcm（类型1）、.h264（类型3）
 * 直连模式：  direct ADDRESS FILE.h264    在 ADDRESS 上应答 8080 状态查询，并在 9959 接受接收端的 WebSocket
 */
package sender

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import java.util.Random

fun acceptKey(key: String): String = Base64.getEncoder().encodeToString(
    MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.UTF_8)))

/** 读到空行为止的 HTTP 头 */
fun readHeaders(input: InputStream): String {
    val builder = StringBuilder()
    while (!builder.endsWith("\r\n\r\n")) {
        val read = input.read()
        if (read == -1) throw IOException("连接在握手时关闭")
        builder.append(read.toChar())
    }
    return builder.toString()
}

fun header(headers: String, name: String): String? =
    headers.lines().firstOrNull { it.startsWith("$name:", ignoreCase = true) }?.substringAfter(':')?.trim()

/** 写一帧 WebSocket：长度按 7/16/64 位编码，masked 时带随机掩码 */
fun writeFrame(out: OutputStream, opcode: Int, payload: ByteArray, masked: Boolean) {
    val header = java.io.ByteArrayOutputStream()
    header.write(0x80 or opcode)
    val maskBit = if (masked) 0x80 else 0
    when {
        payload.size < 126 -> header.write(maskBit or payload.size)
        payload.size < 65536 -> { header.write(maskBit or 126); header.write(payload.size shr 8); header.write(payload.size and 0xFF) }
        else -> { header.write(maskBit or 127); header.write(ByteBuffer.allocate(8).putLong(payload.size.toLong()).array()) }
    }
    var body = payload
    if (masked) {
        val key = ByteArray(4).also { Random().nextBytes(it) }
        header.write(key)
        body = ByteArray(payload.size) { (payload[it].toInt() xor key[it % 4].toInt()).toByte() }
    }
    synchronized(out) {
        out.write(header.toByteArray() + body)
        out.flush()
    }
}

class Frame(val opcode: Int, val masked: Boolean, val payload: ByteArray)

/** 读一帧 WebSocket（解掩码），连接结束时返回 null */
fun readFrame(input: InputStream): Frame? {
    val data = DataInputStream(input)
    val byte1 = data.read()
    if (byte1 == -1) return null
    val byte2 = data.readUnsignedByte()
    val length = when (val short = byte2 and 0x7F) {
        126 -> data.readUnsignedShort()
        127 -> data.readLong().toInt()
        else -> short
    }
    val key = if (byte2 and 0x80 != 0) ByteArray(4).also { data.readFully(it) } else null
    val payload = ByteArray(length).also { data.readFully(it) }
    if (key != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor key[i % 4].toInt()).toByte()
    return Frame(byte1 and 0x0F, key != null, payload)
}

/** 二进制消息：[类型][时间戳，4 字节大端][数据] */
fun castMessage(type: Int, timestamp: Int, payload: ByteArray): ByteArray =
    ByteBuffer.allocate(5 + payload.size).put(type.toByte()).putInt(timestamp).put(payload).array()

/** 把 Annex-B 码流切成访问单元：SPS/PPS/SEI 随其后的片（类型 1 或 5）一起发送 */
fun accessUnits(stream: ByteArray): List<ByteArray> {
    val units = ArrayList<ByteArray>()
    val prefixes = ArrayList<Int>()   // 起始码的位置（4 字节起始码从前导 0 算起）
    val headers = ArrayList<Int>()    // NAL 头的位置
    var i = 0
    while (i + 3 < stream.size) {
        if (stream[i].toInt() == 0 && stream[i + 1].toInt() == 0 && stream[i + 2].toInt() == 1) {
            prefixes.add(if (i > 0 && stream[i - 1].toInt() == 0) i - 1 else i)
            headers.add(i + 3)
            i += 3
        } else {
            i++
        }
    }
    var unitStart = 0
    for (n in headers.indices) {
        val type = stream[headers[n]].toInt() and 0x1F
        if (type == 1 || type == 5) {
            val end = if (n + 1 < prefixes.size) prefixes[n + 1] else stream.size
            units.add(stream.copyOfRange(unitStart, end))
            unitStart = end
        }
    }
    if (unitStart < stream.size) units.add(stream.copyOfRange(unitStart, stream.size))
    return units
}

/** 投屏模式：作为 WebSocket 客户端连接接收端的 9959 端口 */
class CastSender(host: String, val name: String) : Closeable {
    val socket = Socket(host, 9959)
    val input: InputStream = socket.getInputStream()
    val output: OutputStream = socket.getOutputStream()
    val started = System.currentTimeMillis()

    /** 发送握手并校验 101 与 Sec-WebSocket-Accept */
    fun handshake(): CastSender {
        val key = Base64.getEncoder().encodeToString(ByteArray(16).also { Random().nextBytes(it) })
        output.write(("GET / HTTP/1.1\r\nHost: ${socket.inetAddress.hostAddress}:9959\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\nX-Sender-Device: $name\r\n\r\n").toByteArray(Charsets.UTF_8))
        output.flush()
        val headers = readHeaders(input)
        if (!headers.startsWith("HTTP/1.1 101") || header(headers, "Sec-WebSocket-Accept") != acceptKey(key)) {
            throw IOException("握手失败: $headers")
        }
        return this
    }

    fun send(type: Int, payload: ByteArray) =
        writeFrame(output, 0x2, castMessage(type, (System.currentTimeMillis() - started).toInt(), payload), true)

    /** 按扩展名发送文件：图片一帧，PCM 按 100ms 分块实时发送，H.264 按访问单元约 30 帧/秒发送 */
    fun sendFile(file: File) {
        val bytes = file.readBytes()
        when (file.extension.lowercase()) {
            "jpg", "jpeg", "png" -> send(0, bytes)
            "pcm" -> bytes.toList().chunked(3200).forEach { send(1, it.toByteArray()); Thread.sleep(100) }
            "h264" -> accessUnits(bytes).forEach { send(3, it); Thread.sleep(33) }
            else -> throw IllegalArgumentException("不支持的文件: $file")
        }
        println("已发送 $file")
    }

    /** 发送 ping 并等待 pong */
    fun ping(): Frame? {
        writeFrame(output, 0x9, "ping".toByteArray(), true)
        return readFrame(input)
    }

    /** 发送关闭帧（状态码 1000）后关闭连接 */
    override fun close() {
        try {
            writeFrame(output, 0x8, byteArrayOf(0x03, 0xE8.toByte()), true)
        } finally {
            socket.close()
        }
    }
}

/** 直连模式：在 address 上应答状态查询（8080）并接受接收端的 WebSocket（9959），按请求推送 H.264 */
class DirectSender(address: String, val clip: File) : Closeable {
    val http: HttpServer = HttpServer.create(InetSocketAddress(address, 8080), 0)
    val server = ServerSocket(9959, 50, InetAddress.getByName(address))
    @Volatile var connection: Socket? = null

    fun start(): DirectSender {
        // 状态接口：200，正文为所查询的路径
        http.createContext("/") { exchange ->
            val body = exchange.requestURI.path.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        Thread {
            while (!server.isClosed) {
                try {
                    server.accept().use { serve(it) }
                } catch (e: IOException) {
                    if (!server.isClosed) println("直连会话结束: $e")
                }
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    fun serve(socket: Socket) {
        connection = socket
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val key = header(readHeaders(input), "Sec-WebSocket-Key") ?: throw IOException("缺少 Sec-WebSocket-Key")
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: ${acceptKey(key)}\r\n\r\n").toByteArray(Charsets.UTF_8))
        output.flush()
        while (true) {
            val frame = readFrame(input) ?: break
            when (frame.opcode) {
                0x1 -> if (frame.masked && String(frame.payload, Charsets.UTF_8) == "h264") {
                    println("收到 h264 请求，开始推流 $clip")
                    Thread {
                        try {
                            accessUnits(clip.readBytes()).forEachIndexed { i, unit ->
                                writeFrame(output, 0x2, castMessage(3, i * 33, unit), false)
                                Thread.sleep(33)
                            }
                            println("推流完成")
                        } catch (e: IOException) {
                            println("推流中断: $e")
                        }
                    }.apply { isDaemon = true }.start()
                }
                0x9 -> writeFrame(output, 0xA, frame.payload, false)
                0x8 -> { println("接收端关闭直连"); break }
            }
        }
        connection = null
    }

    /** 发送端结束直连：发关闭帧并断开 */
    fun end() {
        val socket = connection ?: return
        try {
            writeFrame(socket.getOutputStream(), 0x8, byteArrayOf(0x03, 0xE8.toByte()), false)
        } finally {
            socket.close()
        }
    }

    override fun close() {
        server.close()
        http.stop(0)
        connection?.close()
    }
}

fun main(args: Array<String>) {
    when (args.getOrNull(0)) {
        "cast" -> CastSender(args[1], args[2]).handshake().use { sender ->
            args.drop(3).forEach { sender.sendFile(File(it)) }
            println("PONG: ${sender.ping()?.let { String(it.payload) }}")
        }
        "direct" -> {
            DirectSender(args[1], File(args[2])).start()
            println("直连发送端已在 ${args[1]}:8080 / 9959 等待，Ctrl-C 结束")
            Thread.currentThread().join()
        }
        else -> println("用法: cast HOST NAME FILE... | direct ADDRESS FILE.h264")
    }
}
