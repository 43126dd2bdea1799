/*
 * Robolectric tests that drive the TV receiver activity end to end over loopback sockets. Each
 * test runs prepareTv first, builds the activity through launch, talks to it with the CastSender
 * or DirectSender helpers, and checks views, toasts, preferences and log lines. The main looper
 * runs on fake time, so timed work only runs when idleFor or waitFor advances it. Socket work runs
 * on real threads and is awaited by polling. tearDown destroys whatever activity a test left
 * alive, so its ports are free for the next test.
 */
package com.mirono

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import cast.H264SurfaceDecoder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import sender.CastSender
import sender.DirectSender
import sender.accessUnits
import sender.castMessage
import sender.readFrame
import sender.writeFrame
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PureJavaTVAllTest {

    /**
     * Set only by launch; tearDown checks isInitialized because some tests never build an
     * activity.
     */
    lateinit var controller: ActivityController<PureJavaTVAll>
    val activity: PureJavaTVAll get() = controller.get()
    /**
     * The same preferences file that prepareTv fills with the loopback addresses.
     */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("tv_cast_settings", Context.MODE_PRIVATE)
    /**
     * Read relative to the working directory; the picture assertions expect it to be 320 pixels
     * wide and use 180 as its height.
     */
    val png = File("stubs/sample.png").readBytes()

    @Before
    fun setUp() = prepareTv()

    @After
    fun tearDown() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * setup runs create, start and resume. With autoStart, the main looper is advanced one fake
     * second, the delay before the receiver starts, and the test then waits in real time for the
     * server socket, which appears asynchronously.
     */
    fun launch(autoStart: Boolean = true): PureJavaTVAll {
        controller = Robolectric.buildActivity(PureJavaTVAll::class.java).setup()
        if (autoStart) {
            idleFor(1000)
            waitFor { activity.serverSocket != null }
        }
        return activity
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Polls for up to 10 s of real time, running pending main-looper tasks each round so results
     * posted back to the UI thread are applied, and fails with AssertionError on timeout.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("条件未在 10 秒内满足")
    }

    fun texts() = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    fun button(text: String) = button(activity, text)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    // ---- 1. 启动 ----

    @Test
    fun launchShowsHomeScreenThenStartsReceiverAfterOneSecond() {
        // Without autoStart, the screen is checked before the one-second start delay elapses,
        // while the service is not running yet.
        launch(autoStart = false)
        // The IP label shows the local_ip preference that prepareTv set.
        assertTrue(texts().containsAll(listOf("设备: ${Build.MODEL} TV", "IP 127.0.0.1", "未连接", "服务已启动，准备接收投屏",
            "1080P", "72FPS", "右眼", "一 超清投屏", "二 直连超清")))
        assertEquals("${Build.MODEL} TV", prefs.getString("device_name", null))
        assertFalse(activity.serviceRunning.get())
        idleFor(1000)
        waitFor { activity.serverSocket != null }
        assertTrue(activity.discoveryRunning.get())
    }

    @Test
    fun savedDeviceNameIsReused() {
        prefs.edit().putString("device_name", "客厅 TV").commit()
        launch(autoStart = false)
        assertEquals("设备: 客厅 TV", activity.mDeviceNameText.text.toString())
    }

    // ---- 2. 投屏设置 ----

    @Test
    fun settingButtonsStepWrapAndAreRestored() {
        launch(autoStart = false)
        // Three clicks from 1080P land on 720P at index 0, so the cycle wraps from its last entry
        // back to the first; one click each on 72FPS and 右眼 saves index 2 for both.
        val resolution = button("1080P")
        resolution.performClick()
        assertEquals("2K", resolution.text)
        resolution.performClick()
        resolution.performClick()
        assertEquals("720P", resolution.text)
        button("72FPS").performClick()
        button("右眼").performClick()
        assertEquals(listOf(0, 2, 2), listOf("hd_res_index", "hd_fps_index", "hd_eye_index").map { prefs.getInt(it, -1) })
        // Destroying and relaunching proves the three indices are read back from preferences.
        controller.pause().stop().destroy()
        launch(autoStart = false)
        assertTrue(texts().containsAll(listOf("720P", "90FPS", "双眼")))
    }

    // ---- 3. 一 超清投屏 ----

    @Test
    fun castButtonStartsReceiver() {
        launch(autoStart = false)
        button("一 超清投屏").performClick()
        assertTrue(activity.serviceRunning.get())
        waitFor { activity.serverSocket != null }
    }

    @Test
    fun castButtonShowsStartFailure() {
        // Holding UDP port 9958 makes the discovery service's bind fail, which must surface as a
        // toast.
        DatagramSocket(9958).use {
            launch(autoStart = false)
            button("一 超清投屏").performClick()
            assertEquals("发现服务启动失败", toast())
        }
    }

    // ---- 4. 设备发现 ----

    @Test
    fun discoveryAnswersRequestsNotResponsesAndBroadcasts() {
        // Overrides setUp's preferences so the log line checked at the end shows the reply also
        // going to the configured broadcast address.
        prepareTv(broadcastAddress = "127.0.0.3")
        launch()
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { socket ->
            fun send(text: String) = socket.send(DatagramPacket(text.toByteArray(), text.toByteArray().size, InetAddress.getByName("127.0.0.1"), 9958))
            fun receive() = DatagramPacket(ByteArray(1024), 1024).also { socket.receive(it) }.let { String(it.data, 0, it.length) }
            socket.soTimeout = 3000
            // A response message is sent first and must get no reply; only DISCOVER is answered,
            // and the later timeout proves exactly one datagram came back.
            send("ANDROID_TV_CAST_RESPONSE|手机|127.0.0.9|9959")
            send("DISCOVER")
            // The reply carries the device name, the local IP and the WebSocket port 9959.
            assertEquals("ANDROID_TV_CAST_RESPONSE|${Build.MODEL} TV|127.0.0.1|9959", receive())
            socket.soTimeout = 1000
            assertThrows(SocketTimeoutException::class.java) { receive() }
        }
        assertTrue(ShadowLog.getLogsForTag("PureJavaTVAll").any { it.msg == "已发送发现响应: ANDROID_TV_CAST_RESPONSE|${Build.MODEL} TV|127.0.0.1|9959 to 127.0.0.3" })
    }

    // ---- 5. 投屏会话 ----

    @Test
    fun castSessionReadsFramesOfEveryLengthAndAnswersPing() {
        launch()
        val sender = CastSender("127.0.0.1", "测试手机").handshake()   // 校验 101 与 Sec-WebSocket-Accept
        waitFor { activity.mSenderNameText.visibility == View.VISIBLE }
        assertEquals("来源: 测试手机", activity.mSenderNameText.text.toString())
        // 300 bytes needs the 16-bit extended length and 70,000 needs the 64-bit form; the second
        // frame is also unmasked, so the receiver must read both length forms and accept an
        // unmasked frame.
        writeFrame(sender.output, 0x1, ByteArray(300) { 'a'.code.toByte() }, true)
        writeFrame(sender.output, 0x1, ByteArray(70_000) { 'b'.code.toByte() }, false)
        // The pong only comes after the receiver has read the two earlier frames in order, so it
        // also acts as a barrier before the log is checked.
        val pong = sender.ping()!!
        assertEquals(0xA, pong.opcode)
        assertFalse(pong.masked)
        assertEquals("ping", String(pong.payload))
        assertTrue(ShadowLog.getLogsForTag("PureJavaTVAll").any { it.msg == "收到文本消息: " + "b".repeat(70_000) })
        sender.close()
        waitFor { !activity.clientConnected.get() }
    }

    @Test
    fun handshakeWithoutKeyIsRefused() {
        launch()
        Socket("127.0.0.1", 9959).use { socket ->
            socket.getOutputStream().write("GET / HTTP/1.1\r\nUpgrade: websocket\r\n\r\n".toByteArray())
            socket.soTimeout = 5000
            // -1 means the receiver closed the connection without writing any response byte.
            assertEquals(-1, socket.getInputStream().read())
        }
    }

    @Test
    fun silentClientIsDroppedByHeartbeat() {
        launch()
        val sender = CastSender("127.0.0.1", "测试手机").handshake()
        waitFor { activity.clientConnected.get() }
        // Sixteen real seconds of silence plus five fake seconds of looper time let the heartbeat
        // run. readFrame returns null only at end of stream, so no frame at all may arrive before
        // the receiver closes the socket.
        Thread.sleep(16_000)
        idleFor(5000)
        sender.socket.soTimeout = 5000
        assertNull(readFrame(sender.input))
        sender.socket.close()
    }

    // ---- 6. 图片 ----

    @Test
    fun pictureIsShownCentreCroppedJunkSkippedAndCloseReturnsHome() {
        launch()
        val sender = CastSender("127.0.0.1", "测试手机").handshake()
        sender.send(0, "不是图片".toByteArray())
        // The ping round trip ensures the junk frame was handled before the view is checked.
        sender.ping()
        idleFor(200)
        assertEquals(View.GONE, activity.mFullscreenVideoView.visibility)
        sender.send(0, png)
        waitFor { activity.mFullscreenVideoView.visibility == View.VISIBLE }
        assertEquals(320, (activity.mFullscreenVideoView.drawable as BitmapDrawable).bitmap.width)
        val metrics = activity.resources.displayMetrics
        val values = FloatArray(9).also { activity.mFullscreenVideoView.imageMatrix.getValues(it) }
        // Centre crop scales by the larger of the two ratios: on a 480 by 800 screen that is
        // max(1.5, 4.44) = 4.44, which fills the height and crops the sides.
        assertEquals(maxOf(metrics.widthPixels / 320f, metrics.heightPixels / 180f), values[0], 0.001f)
        sender.close()
        waitFor { activity.mFullscreenVideoView.visibility == View.GONE }
    }

    @Test
    fun binaryMessagesAreRoutedAndPictureQueueKeepsNewestThree() {
        launch(autoStart = false)   // 解码线程未启动，帧留在队列中
        // Five picture frames arrive with no decoding thread to drain them; only timestamps 3, 4
        // and 5 remain, so the oldest frames are dropped first.
        for (timestamp in 1..5) activity.handleBinaryMessage(castMessage(0, timestamp, byteArrayOf(1)))
        assertEquals(listOf(3L, 4L, 5L), activity.videoQueue!!.map { it.timestamp })
        // Type 2 is logged as a configuration frame, and an unknown type such as 9 is logged
        // rather than thrown.
        activity.handleBinaryMessage(castMessage(2, 0, byteArrayOf(1)))
        activity.handleBinaryMessage(castMessage(9, 0, byteArrayOf(1)))
        val messages = ShadowLog.getLogsForTag("PureJavaTVAll").map { it.msg }
        assertTrue(messages.containsAll(listOf("收到配置帧，长度: 1", "未知帧类型: 9")))
    }

    // ---- 7. 声音 ----

    @Test
    fun pcmIsPlayedThroughAudioTrack() {
        // Synchronized because the audio listener may be called off the test thread while the test
        // polls the list.
        val written = java.util.Collections.synchronizedList(ArrayList<List<Byte>>())
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.add(data.toList()) }
        launch()
        val pcm = File("stubs/sample.pcm")
        CastSender("127.0.0.1", "测试手机").handshake().use { it.sendFile(pcm) }
        waitFor { written.isNotEmpty() }
        // The receiver must write whole 3200-byte chunks as they were sent, so its first write
        // matches one of them.
        assertTrue(pcm.readBytes().toList().chunked(3200).contains(written.first()))
    }

    // ---- 8. H.264 ----

    @Test
    fun h264ConfiguresWaitsForKeyFrameReconfiguresAndSizesView() {
        launch()
        // accessUnits keeps SPS and PPS with the slice that follows them, so units[0] holds both
        // and is used as the key frame.
        val units = accessUnits(File("stubs/sample.h264").readBytes())
        val sps = H264SurfaceDecoder.extractNal(units[0], 7)!!
        val pps = H264SurfaceDecoder.extractNal(units[0], 8)!!
        val sender = CastSender("127.0.0.1", "测试手机").handshake()
        sender.send(3, units[1])   // 尚无 Surface：打开全屏 SurfaceView
        waitFor { activity.surfaceView != null }
        createSurface(activity)
        // SPS and PPS, each with a 4-byte start code, configure the decoder but leave it waiting
        // for a key frame.
        sender.send(3, H264SurfaceDecoder.toCsd(sps) + H264SurfaceDecoder.toCsd(pps))
        sender.send(3, units[1])   // 关键帧之前的帧被丢弃
        sender.ping()
        val decoder = activity.h264Decoder!!
        assertTrue(decoder.configured && decoder.waitingForKeyFrame)
        sender.send(3, units[0])
        sender.ping()
        assertFalse(decoder.waitingForKeyFrame)
        assertEquals(16666L, decoder.presentationTimeUs)
        waitFor { activity.surfaceView!!.layoutParams.width > 0 }
        val params = activity.surfaceView!!.layoutParams
        assertEquals(decoder.width.toFloat() / decoder.height, params.width.toFloat() / params.height, 0.02f)
        val codec = decoder.codec
        // An SPS changed by one trailing byte must make the receiver replace the codec and wait
        // for a key frame again.
        sender.send(3, H264SurfaceDecoder.toCsd(sps + byteArrayOf(1)) + H264SurfaceDecoder.toCsd(pps))
        sender.ping()
        assertTrue(decoder.codec !== codec && decoder.configured && decoder.waitingForKeyFrame)
        sender.close()
        // 覆盖层隐藏时窗口系统销毁 Surface：第二次投屏须重新显示覆盖层
        waitFor { activity.overlayLayout!!.visibility == View.GONE }
        // Fires surfaceDestroyed on every registered callback, as the window system does when the
        // hidden overlay loses its Surface.
        shadowOf(activity.surfaceView).fakeSurfaceHolder.let { holder -> holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) } }
        val second = CastSender("127.0.0.1", "测试手机").handshake()
        second.send(3, units[0])
        waitFor { activity.overlayLayout!!.visibility == View.VISIBLE }
        second.close()
    }

    @Test
    fun nalUnitsAreFoundAfterThreeAndFourByteStartCodes() {
        // SPS after a 4-byte start code, PPS after a 3-byte one, and an IDR after another 4-byte
        // one; the zero that opens the last start code must not end up in the PPS.
        val data = byteArrayOf(0, 0, 0, 1, 0x67, 1, 2, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 4, 5)
        assertTrue(H264SurfaceDecoder.containsNalType(data, 7) && H264SurfaceDecoder.containsNalType(data, 5))
        assertFalse(H264SurfaceDecoder.containsNalType(data, 1))
        assertArrayEquals(byteArrayOf(0x67, 1, 2), H264SurfaceDecoder.extractNal(data, 7))
        assertArrayEquals(byteArrayOf(0x68, 3), H264SurfaceDecoder.extractNal(data, 8))
        assertArrayEquals(byteArrayOf(0x65, 4, 5), H264SurfaceDecoder.extractNal(data, 5))
        assertNull(H264SurfaceDecoder.extractNal(data, 1))
    }

    // ---- 9. 直连 ----

    @Test
    fun directConnectFindsSenderPlaysItAndBackEndsIt() {
        DirectSender("127.0.0.2", File("stubs/sample.h264")).start().use { sender ->
            launch(autoStart = false)
            idleFor(1000)   // 本机上发送端已占用 9959，接收端服务器绑定失败（预期）
            button("二 直连超清").performClick()
            waitFor { activity.surfaceView != null }
            createSurface(activity)
            waitFor { activity.directActive && activity.h264Decoder?.configured == true }
            // A second click while the direct cast is active is refused with a toast.
            button("二 直连超清").performClick()
            waitFor { toast() == "已有连接，请先断开" }
            activity.onBackPressed()
            assertFalse(activity.directActive)
            assertEquals("已结束投屏，返回主页", toast())
            // connection returns to null once the sender's serve loop ends, meaning the receiver's
            // close frame or its disconnect arrived.
            waitFor { sender.connection == null }
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun directCastEndedBySenderReturnsToServerMode() {
        DirectSender("127.0.0.2", File("stubs/sample.h264")).start().use { sender ->
            launch(autoStart = false)
            idleFor(1000)
            button("二 直连超清").performClick()
            waitFor { activity.directActive }
            // The sender ends the session with an unmasked close frame and then closes its socket.
            sender.end()
            waitFor { !activity.directActive && !activity.clientMasked && ShadowLog.getLogsForTag("PureJavaTVAll").any { it.msg == "客户端断开连接处理完成" } }
            idleFor(0)   // 断开处理（清空队列、退出全屏）完成之后
            activity.handleBinaryMessage(castMessage(0, 0, png))   // 服务器模式下的图片帧照常显示
            waitFor { activity.mFullscreenVideoView.visibility == View.VISIBLE }
        }
    }

    @Test
    fun directConnectWithoutSenderSaysNoneFound() {
        launch()
        button("二 直连超清").performClick()
        waitFor { toast() == "未发现可直连发送端" }
    }

    // ---- 10. 返回键 ----

    @Test
    fun backDuringCastReturnsHomeAndBackAtHomeLeaves() {
        launch()
        val sender = CastSender("127.0.0.1", "测试手机").handshake()
        sender.send(0, png)
        waitFor { activity.mFullscreenVideoView.visibility == View.VISIBLE }
        // true means the receiver consumed the back key instead of letting the activity finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("已结束投屏，返回主页", toast())
        waitFor { activity.mFullscreenVideoView.visibility == View.GONE && !activity.isFinishing }
        // Drops the connection without a close frame; at home, the next back press finishes the
        // activity.
        sender.socket.close()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // ---- 11. 停止 ----

    @Test
    fun destroyStopsServicesAndFreesPorts() {
        launch()
        controller.pause().stop().destroy()
        // Binding both ports again throws if destroy left either one open.
        ServerSocket(9959).close()
        DatagramSocket(9958).close()
        assertTrue(activity.networkExecutor!!.isShutdown && activity.discoveryExecutor == null)
    }
}
