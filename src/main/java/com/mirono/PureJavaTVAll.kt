/*
 * Runs a TV-side screen-cast receiver as one Activity. It builds a status screen with resolution,
 * fps and eye selectors, listens for WebSocket connections on TCP 9959, and answers and broadcasts
 * UDP discovery on 9958. Alternatively it scans the local subnet and dials a sender as a WebSocket
 * client. Every incoming binary frame has a 1-byte type and a 4-byte timestamp header: type 0 goes
 * through videoQueue to six workers that draw bitmaps in a full-screen ImageView, type 3 is H.264
 * fed straight into MediaCodec on a SurfaceView overlay, and type 1 goes through audioQueue to a
 * single AudioTrack writer. Atomic flags such as wsServerRunning and clientConnected are polled by
 * every worker loop, so stopping means clearing the flag and closing the sockets those loops block
 * on. onCreate must run first, because it creates the executors, queues and AudioTrack that later
 * code uses through non-null assertions.
 */
package com.mirono

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.media.AudioTrack
import android.media.MediaCodec
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import cast.H264SurfaceDecoder
import cast.VideoFrame

import direct.DirectSession

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.Arrays
import java.util.Locale
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * 超级整合纯Kotlin电视投屏接收器 - 优化线程池版本
 * 特点：
 * 1. 无mDNS依赖，基于UDP广播发现
 * 2. 纯WebSocket二进制帧传输
 * 3. 自动全屏投屏
 * 4. H.264硬件解码播放
 * 5. 低延迟单声道音频播放
 * 6. 线程池架构
 * 7. 统一的资源管理和自动清理
 *
 * 架构:
 * - 网络线程池: 接收和处理网络数据
 * - 视频解码线程池: 多线程并发解码
 * - 音频播放线程: 单线程播放
 * - WebSocket线程: 握手和消息处理
 * - 心跳监控: 独立线程检测连接状态
 */
class PureJavaTVAll : Activity() {

    /**
     * Listening socket on port 9959. The accept task sets it so that stopWebSocketServer can close
     * it and unblock accept().
     */
    var serverSocket: java.net.ServerSocket? = null
    /**
     * The current peer socket in either mode, accepted by the server loop or dialed by
     * connectToSender. sendPong writes to it, and the heartbeat closes it to end the read loop.
     */
    var clientSocket: java.net.Socket? = null

    // 线程池管理
    var networkExecutor: java.util.concurrent.ExecutorService? = null      // 网络数据处理
    /**
     * Six workers that drain videoQueue and decode type-0 frames into bitmaps;
     * startWebSocketServer starts one loop per thread.
     */
    var videoDecodeExecutor: java.util.concurrent.ExecutorService? = null    // 视频解码专用
    /**
     * A single thread, so PCM chunks reach AudioTrack.write in the order they were queued.
     */
    var audioExecutor: java.util.concurrent.ExecutorService? = null         // 音频播放专用

    // WebSocket专用线程
    var wsMainThread: android.os.HandlerThread? = null            // WebSocket主线程
    /**
     * Handler on WSMain; its only use here is clearing the exiting flag 800 ms after returnToHome.
     */
    var wsMainHandler: android.os.Handler? = null
    /**
     * Looper thread that runs the 15-second inactivity check posted by startWebSocketServer.
     */
    var heartbeatThread: android.os.HandlerThread? = null          // 心跳监控线程
    var heartbeatHandler: android.os.Handler? = null

    // 直连投屏会话（stop 幂等）
    @Volatile var directSession: DirectSession? = null
    /**
     * True while a client-mode session is live; the Back-key handling treats it like an active
     * cast.
     */
    @Volatile var directActive = false

    /**
     * Reads and nulls the field before stopping, so a second call finds null and does nothing. The
     * stop runs off the calling thread, so the UI thread and the finally block of connectToSender
     * never wait on it.
     */
    fun stopDirectSession() {
        directActive = false
        val session = directSession
        directSession = null
        // Daemon thread, so a stop that hangs does not keep the process alive.
        if (session != null) Thread({ session.stop(send = true) }, "questcast.direct.stop").apply { isDaemon = true }.start()
    }

    // 视频和音频队列
    var videoQueue: java.util.concurrent.LinkedBlockingQueue<VideoFrame>? = null      // 视频帧队列
    /**
     * Holds raw PCM chunks from type-1 frames. Like videoQueue it gets capacity 3 in onCreate, and
     * handleAudioFrame keeps at most one chunk pending.
     */
    var audioQueue: java.util.concurrent.LinkedBlockingQueue<kotlin.ByteArray>? = null      // 音频帧队列

    // 音频播放器
    var audioTrack: android.media.AudioTrack? = null
    /**
     * Result of getMinBufferSize for 16 kHz mono 16-bit PCM, floored at 4096 bytes; the track
     * itself is given 1.5 times this.
     */
    var minBufferSize: Int = 0

    // UI组件
    lateinit var mStatusText: android.widget.TextView
    lateinit var mConnectionText: android.widget.TextView
    lateinit var mDeviceNameText: android.widget.TextView
    lateinit var mDeviceIPText: android.widget.TextView
    var waitingText: android.widget.TextView? = null
    // 跟踪最后活动时间
    var lastActivityTime = 0L

    // 全屏投屏UI组件
    lateinit var mFullscreenVideoView: android.widget.ImageView
    lateinit var mSenderNameText: android.widget.TextView
    /**
     * True once a type-0 bitmap is on screen. Together with inFullscreen it decides whether Back
     * ends the cast or leaves the Activity.
     */
    var fullscreenActive = false

    // 投屏开始按钮
    var castButton: android.widget.Button? = null

    // === 状态监控变量 ===
    val serviceRunning = java.util.concurrent.atomic.AtomicBoolean(false)
    val startTime = java.util.concurrent.atomic.AtomicLong(0)
    val sentBytes = java.util.concurrent.atomic.AtomicLong(0L)
    var deviceName = ""
    var localIp = ""
    var senderName = "投屏设备"

    // WebSocket服务器状态
    val wsServerRunning = java.util.concurrent.atomic.AtomicBoolean(false)
    val clientConnected = java.util.concurrent.atomic.AtomicBoolean(false)
    val clientReady = java.util.concurrent.atomic.AtomicBoolean(false)
    val streamReady = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Records whether AudioTrack creation in onCreate succeeded.
     */
    val audioReady = java.util.concurrent.atomic.AtomicBoolean(false)

    // 统计
    val videoFrameCount = java.util.concurrent.atomic.AtomicLong(0)
    val droppedFrames = java.util.concurrent.atomic.AtomicLong(0)
    /**
     * Counts type-0 frames evicted from, or refused by, a full videoQueue.
     */
    val droppedVideoFrames = java.util.concurrent.atomic.AtomicLong(0)
    val audioFrameCount = java.util.concurrent.atomic.AtomicLong(0)
    val pendingCount = java.util.concurrent.atomic.AtomicLong(0)
    val receivedBytes = java.util.concurrent.atomic.AtomicLong(0L)

    // 图片帧按取出顺序编号：多线程解码完成顺序不定，只显示比已显示帧更新的帧
    val imageFrameOrder = java.util.concurrent.atomic.AtomicLong(0L)
    /**
     * Highest order value already rendered. It is read and written only inside runOnUiThread
     * blocks, so it needs no atomic. A worker that finishes frame 7 after frame 9 was shown sees 7
     * < 9 and discards its bitmap.
     */
    var shownImageFrameOrder = 0L

    // 心跳监控 - 15秒间隔
    val lastPongTime = java.util.concurrent.atomic.AtomicLong(0L)
    val retryCount = java.util.concurrent.atomic.AtomicInteger(0)

    // 视频帧时间戳监控
    val lastVideoTime = java.util.concurrent.atomic.AtomicLong(0L)

    // 设备发现服务
    var discoverySocket: java.net.DatagramSocket? = null
    /**
     * Two threads: one blocks on receive() and one broadcasts every 3 s.
     */
    var discoveryExecutor: java.util.concurrent.ExecutorService? = null
    /**
     * Both discovery loops exit once this is false. The receive loop also needs the socket closed
     * before it can leave a blocked receive().
     */
    val discoveryRunning = java.util.concurrent.atomic.AtomicBoolean(false)

    // 防递归：返回首页幂等锁
    @Volatile var exiting = false

    // 全屏Surface管理
    var surfaceView: android.view.SurfaceView? = null
    /**
     * Written by the SurfaceHolder callback on the UI thread and read by the socket reader in
     * handleVideoFrame, hence volatile. Null means no surface yet, or the surface was destroyed.
     */
    @Volatile var surface: android.view.Surface? = null
    /**
     * Black FrameLayout holding surfaceView. It is added to the decor view once and afterwards
     * only hidden or shown.
     */
    var overlayLayout: android.widget.FrameLayout? = null

    // 高清投屏设置菜单（分辨率×帧率×眼，持久化）
    val resolutions = listOf(
        Pair("1280x720", "720P"), Pair("1920x1080", "1080P"),
        Pair("2560x1440", "2K"), Pair("3840x2160", "4K")
    )
    /**
     * Values cycled by the settings buttons. Only the indices are persisted, and onCreate clamps
     * stored values that fall out of range.
     */
    val frameRates = listOf(60, 72, 90, 120)
    val eyeModes = listOf(
        Pair(0, "左眼"), Pair(1, "右眼"), Pair(2, "双眼")
    )
    /**
     * Indices into resolutions, frameRates and eyeModes; onCreate overwrites these defaults from
     * prefs.
     */
    var resIndex = 1   // 默认1080P
    var fpsIndex = 1   // 默认72FPS
    var eyeIndex = 1   // 默认右眼

    // 高清投屏解码器（输出到 SurfaceView）
    @Volatile var h264Decoder: H264SurfaceDecoder? = null
    /**
     * Set by enterSurfaceFullscreen on the first H.264 frame that has a surface, and cleared by
     * exitFullscreen.
     */
    @Volatile var inFullscreen = false      // 是否已进入全屏渲染（首帧时切换）
    /**
     * True while this app is the WebSocket client. WebSocket requires client frames to be masked,
     * so sendPong masks; handleBinaryMessage also skips queueing type-0 frames in this mode.
     */
    @Volatile var clientMasked = false      // 直连客户端模式（发出的帧需加掩码）
    @Volatile var latch: java.util.concurrent.CountDownLatch? = null

    /**
     * Builds the whole UI in code, then creates the executors, looper threads, queues and
     * AudioTrack. One second later it starts the receiver automatically.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("PureJavaTVAll", "🚀 超级整合纯Kotlin电视投屏接收器启动")

        // 初始化状态变量
        val prefs = getSharedPreferences("tv_cast_settings", MODE_PRIVATE)
        // The name is generated once, as Build.MODEL plus " TV", and persisted. Later launches
        // reuse the stored value instead of rebuilding it.
        deviceName = prefs.getString("device_name", null) ?: (Build.MODEL ?: "Unknown Device").let {
            val name = "$it TV"
            prefs.edit().putString("device_name", name).apply()
            name
        }

        // 获取本地IP地址：设置 local_ip 优先，否则第一个在线、非回环网卡上的第一个IPv4地址
        localIp = prefs.getString("local_ip", null) ?: run {
            try {
                for (networkInterface in java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                    if (networkInterface.isUp && !networkInterface.isLoopback) {
                        for (address in java.util.Collections.list(networkInterface.inetAddresses)) {
                            if (!address.isLoopbackAddress && address is Inet4Address) {
                                // hostAddress can be null; in that case the loop moves on to the
                                // next address.
                                val hostAddress = address.hostAddress ?: continue
                                networkInterface.name.lowercase(Locale.ROOT).contains("wlan")
                                return@run hostAddress
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // On an exception, or when no address qualifies, loopback is used. The direct scan
                // then probes 127.0.0.x.
                Log.e("PureJavaTVAll", "获取IP地址失败", e)
            }
            "127.0.0.1"
        }

        Log.d("PureJavaTVAll", "设备信息加载完成: $deviceName @ $localIp")

        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(Color.BLACK)
            gravity = android.view.Gravity.CENTER
        }

        val topBar = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(60, 40, 60, 20)
        }

        val deviceInfoLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Zero width with weight 1 lets the info column take all remaining width, which pushes
            // mConnectionText to the right edge.
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        mDeviceNameText = android.widget.TextView(this).apply {
            text = "设备: $deviceName"
            setTextColor(Color.WHITE)  // 纯白色
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        mDeviceIPText = android.widget.TextView(this).apply {
            text = "IP $localIp"
            setTextColor(Color.parseColor("#CCCCCC"))  // 浅灰色
            textSize = 14f
            setPadding(0, 8, 0, 0)
        }
        mSenderNameText = android.widget.TextView(this).apply {
            text = "来源: $senderName"
            setTextColor(Color.parseColor("#81C784"))  // 绿色
            textSize = 12f
            setPadding(0, 5, 0, 0)
            visibility = android.view.View.GONE
        }
        deviceInfoLayout.addView(mDeviceNameText)
        deviceInfoLayout.addView(mDeviceIPText)
        deviceInfoLayout.addView(mSenderNameText)

        mConnectionText = android.widget.TextView(this).apply {
            text = "未连接"
            setTextColor(Color.parseColor("#FFB74D"))  // 浅橙色
            textSize = 16f
            gravity = android.view.Gravity.END
        }

        topBar.addView(deviceInfoLayout)
        topBar.addView(mConnectionText)

        val centerLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        waitingText = android.widget.TextView(this).apply {
            text = "等待投屏连接..."
            setTextColor(Color.parseColor("#999999"))  // 灰色
            textSize = 28f
            gravity = android.view.Gravity.CENTER
            setTypeface(null, android.graphics.Typeface.NORMAL)
        }

        mStatusText = android.widget.TextView(this).apply {
            text = "服务已启动，准备接收投屏"
            setTextColor(Color.parseColor("#4CAF50"))  // 绿色
            textSize = 16f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 30, 0, 0)
        }

        // 投屏设置（分辨率×帧率×眼，持久化）
        val settingsPrefs = getSharedPreferences("tv_cast_settings", MODE_PRIVATE)
        // Clamping keeps a bad or stale stored index from going out of range. For example, a
        // stored 7 for resolutions becomes 3, which is 4K.
        resIndex = settingsPrefs.getInt("hd_res_index", 1).coerceIn(0, resolutions.lastIndex)
        fpsIndex = settingsPrefs.getInt("hd_fps_index", 1).coerceIn(0, frameRates.lastIndex)
        eyeIndex = settingsPrefs.getInt("hd_eye_index", 1).coerceIn(0, eyeModes.lastIndex)
        val castSettingsRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            setPadding(0, 40, 0, 0)
        }
        // 每次点击切换到下一项并保存
        val btnRes = createButton({ resolutions[resIndex].second }, {
            resIndex = (resIndex + 1) % resolutions.size
            settingsPrefs.edit().putInt("hd_res_index", resIndex).apply()
        })
        val btnFps = createButton({ "${frameRates[fpsIndex]}FPS" }, {
            fpsIndex = (fpsIndex + 1) % frameRates.size
            settingsPrefs.edit().putInt("hd_fps_index", fpsIndex).apply()
        })
        val btnEye = createButton({ eyeModes[eyeIndex].second }, {
            eyeIndex = (eyeIndex + 1) % eyeModes.size
            settingsPrefs.edit().putInt("hd_eye_index", eyeIndex).apply()
        })
        castSettingsRow.addView(btnRes); castSettingsRow.addView(btnFps); castSettingsRow.addView(btnEye)

        // 投屏按钮行
        val castButtonRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            setPadding(0, 36, 0, 0)
        }
        castButton = android.widget.Button(this).apply {
            text = "一 超清投屏"
            textSize = 18f
            setPadding(72, 24, 72, 24)
            setTextColor(Color.WHITE)
            isFocusable = true
            isFocusableInTouchMode = true

            // Focused and pressed share the lighter green so a remote's D-pad highlight is
            // visible. The empty state set is the fallback and must be added last, because
            // StateListDrawable uses the first state that matches.
            val selector = android.graphics.drawable.StateListDrawable()
            val pressedColor = Color.parseColor("#4CAF50")
            val pressedDrawable = ColorDrawable(pressedColor)
            selector.addState(intArrayOf(android.R.attr.state_focused), pressedDrawable)
            selector.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            val normalColor = Color.parseColor("#2E7D32")
            selector.addState(intArrayOf(), ColorDrawable(normalColor))
            background = selector

            // 启动投屏接收服务（WebSocket + 设备发现）
            setOnClickListener {
                // Both the click and the delayed auto-start run this same sequence. Because the
                // guard checks serviceRunning, once it is set a repeat call does nothing.
                if (!serviceRunning.get()) {
                    try {
                        startWebSocketServer()
                        serviceRunning.set(true)
                        startTime.set(System.currentTimeMillis())
                        startDiscoveryService()
                    } catch (e: Exception) {
                        showToast(e.message ?: "")
                    }
                }
            }
        }
        castButtonRow.addView(castButton)

        // 设备直连：扫描局域网内的发送端并连接
        val directButton = android.widget.Button(this).apply {
            text = "二 直连超清"
            textSize = 18f
            setPadding(72, 24, 72, 24)
            setTextColor(Color.WHITE)
            isFocusable = true
            isFocusableInTouchMode = true
            val directSelector = android.graphics.drawable.StateListDrawable()
            val focusedDrawable = ColorDrawable(Color.parseColor("#1565C0"))
            directSelector.addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
            directSelector.addState(intArrayOf(android.R.attr.state_pressed), focusedDrawable)
            directSelector.addState(intArrayOf(), ColorDrawable(Color.parseColor("#0D47A1")))
            background = directSelector
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { leftMargin = 32 }
            setOnClickListener {
                // The scan runs on a network worker because each probe can block for about 1.1 s
                // (400 ms connect plus 700 ms read). Hosts are tried one after another and the
                // first match wins, so a scan that finds nothing can take up to 254 × 1.1 s, about
                // 4.7 minutes.
                networkExecutor?.execute {
                    // substringBeforeLast drops the last octet, so a.b.c.d becomes a.b.c. The
                    // candidates are then a.b.c.1 to a.b.c.254 without this device's own address,
                    // which assumes a /24 network.
                    val prefix = localIp.substringBeforeLast('.')
                    val sender = (1..254).map { "$prefix.$it" }.firstOrNull { it != localIp && isQuestCastSender(it) }
                    // connectToSender and showToast both show toasts, so the result is handed back
                    // to the UI thread.
                    runOnUiThread { if (sender != null) connectToSender(sender) else showToast("未发现可直连发送端") }
                }
            }
        }
        castButtonRow.addView(directButton)

        // 品牌一行小字
        val brandText = android.widget.TextView(this).apply {
            text = "示例工作室官网开发(studio.example 或 studio-vip.example)"
            setTextColor(Color.parseColor("#4CAF50"))
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 30, 0, 0)
            setTypeface(null, android.graphics.Typeface.BOLD)
        }

        centerLayout.addView(mStatusText)
        centerLayout.addView(castSettingsRow)
        centerLayout.addView(castButtonRow)
        centerLayout.addView(brandText)

        root.addView(topBar)
        root.addView(centerLayout)

        setContentView(root)

        // 创建全屏投屏图片视图（用于显示解码后的视频帧）
        mFullscreenVideoView = android.widget.ImageView(this).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The MATRIX scale type lets showFrameBitmap place the bitmap with its own center-crop
            // matrix.
            scaleType = android.widget.ImageView.ScaleType.MATRIX
            setBackgroundColor(Color.BLACK)
            visibility = android.view.View.GONE
        }

        // 将视频视图添加到 DecorView（覆盖在所有内容上）
        (window.decorView as android.view.ViewGroup).addView(mFullscreenVideoView)
        Log.d("PureJavaTVAll", "✅ 全屏投屏界面创建完成")

        // 设置企业级全屏显示 - 隐藏状态栏和导航栏
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )

        // 保持屏幕常亮 - 投屏时不息屏
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        Log.d("PureJavaTVAll", "✅ 企业级窗口设置完成")
        Log.d("PureJavaTVAll", "✅ 企业级UI创建完成")
        Log.d("PureJavaTVAll", "初始化核心组件")

        // 初始化线程池架构
        Log.d("PureJavaTVAll", "初始化WebSocket线程池架构")
        // Shared by the accept loop, which holds a thread for the server's whole life, by
        // direct-connect readers and by subnet scans.
        networkExecutor = java.util.concurrent.Executors.newFixedThreadPool(4) { Thread(it, "WSNetwork") }
        // The pool size matches the six decode loops started in startWebSocketServer. Each loop
        // holds its thread until wsServerRunning goes false.
        videoDecodeExecutor = java.util.concurrent.Executors.newFixedThreadPool(6) { Thread(it, "WSVideoDecode") }
        audioExecutor = java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, "WSAudio") }

        // 创建WebSocket主线程
        wsMainThread = android.os.HandlerThread("WSMain", 6)
        // A HandlerThread has no looper until it is started, so start() must come before the
        // Handler is built from it.
        wsMainThread!!.start()
        wsMainHandler = android.os.Handler(wsMainThread!!.looper)

        // 创建心跳监控线程
        heartbeatThread = android.os.HandlerThread("WSHeartbeat", 5)
        heartbeatThread!!.start()
        heartbeatHandler = android.os.Handler(heartbeatThread!!.looper)

        // Exactly two threads, one for each loop in startDiscoveryService.
        discoveryExecutor = java.util.concurrent.Executors.newFixedThreadPool(2) { Thread(it, "Discovery") }
        Log.d("PureJavaTVAll", "✅ 线程池初始化完成")

        // 初始化队列系统
        videoQueue = java.util.concurrent.LinkedBlockingQueue(3)
        // Capacity 3 keeps latency bounded. Producers use offer and drop data rather than block
        // the socket reader.
        audioQueue = java.util.concurrent.LinkedBlockingQueue(3)
        Log.d("PureJavaTVAll", "✅ 队列系统初始化完成: 视频队列(3) + 音频队列(3)")

        // 初始化超低延迟音频系统
        try {
            // 16 kHz mono 16-bit PCM is 32,000 bytes per second. The 4096-byte floor is therefore
            // 128 ms of audio, and the 1.5× track buffer of 6144 bytes is 192 ms.
            minBufferSize = android.media.AudioTrack.getMinBufferSize(16000, android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)

            // 缓冲区下限 4096 字节
            if (minBufferSize < 4096) minBufferSize = 4096

            val attributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .setFlags(android.media.AudioAttributes.FLAG_LOW_LATENCY)  // 低延迟标志
                .build()
            val format = android.media.AudioFormat.Builder()
                .setSampleRate(16000)
                .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val bufferSize = (minBufferSize * 1.5).toInt()  // 1.5倍缓冲，平衡延迟和稳定性
            // In MODE_STREAM the track plays whatever the audio worker writes. play() is put off
            // until the first chunk arrives.
            val track = android.media.AudioTrack(
                attributes, format, bufferSize,
                android.media.AudioTrack.MODE_STREAM,
                android.media.AudioManager.AUDIO_SESSION_ID_GENERATE
            )
            audioTrack = track

            // API 23+ 设置播放采样率
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The playback rate is set to the same 16000 Hz as the format, so audio plays at
                // its native speed.
                track.playbackRate = 16000
            }

            audioReady.set(true)
            Log.d("PureJavaTVAll", "🎵 低延迟音频系统初始化成功: 16000Hz, 缓冲区: ${bufferSize}字节")
        } catch (e: Exception) {
            Log.e("PureJavaTVAll", "音频系统初始化失败", e)
            audioReady.set(false)
        }

        // 初始化设备发现服务
        Log.d("PureJavaTVAll", "初始化设备发现服务")
        Log.d("PureJavaTVAll", "✅ 核心组件初始化完成")

        // runOnUiThread runs immediately when already on the UI thread, as here, so this refreshes
        // the labels at once.
        runOnUiThread {
            mDeviceNameText.text = "设备: $deviceName"
            mDeviceIPText.text = "IP $localIp"
        }

        // 初始焦点给「一 超清投屏」（TV 可遥控）
        castButton?.requestFocus()

        // 延迟 1 秒自动启动投屏接收服务
        Handler(Looper.getMainLooper()).postDelayed({
            // This is the cast button's start sequence. The serviceRunning check makes whichever
            // of the two runs second do nothing.
            if (!serviceRunning.get()) {
                try {
                    startWebSocketServer()
                    serviceRunning.set(true)
                    startTime.set(System.currentTimeMillis())
                    startDiscoveryService()
                } catch (e: Exception) {
                    showToast(e.message ?: "")
                }
            }
        }, 1000L)

        Log.d("PureJavaTVAll", "✅ 超级整合纯Kotlin电视投屏接收器初始化完成")
    }

    /**
     * Clears the running flags first so that every worker loop and the accept loop see the stop.
     * Closing the sockets then unblocks accept() and read(). The accept loop's resulting
     * IOException is logged only if wsServerRunning is still true, which it no longer is.
     */
    fun stopWebSocketServer() {
        Log.i("PureJavaTVAll", "=== 停止WebSocket服务器 ===")

        // 重置服务器状态
        wsServerRunning.set(false)
        clientConnected.set(false)

        // 关闭客户端连接
        closeClientSocket()

        // 关闭服务器Socket
        serverSocket?.close()
        serverSocket = null

        // 停止音频播放
        audioTrack?.let { track ->
            try {
                // stop() is called only when the track is playing. After release() the field is
                // null, and the audio loop discards chunks instead of writing them.
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.stop()
                }
                track.release()
            } catch (e: Exception) {
                Log.w("PureJavaTVAll", "释放AudioTrack失败", e)
            }
        }
        audioTrack = null

        // 清理队列和帧数据引用
        videoQueue?.let { queue ->
            while (!queue.isEmpty()) {
                // Nulling data drops each frame's byte array even if the frame object is still
                // referenced elsewhere.
                queue.poll()?.data = null
            }
            queue.clear()
        }
        audioQueue?.clear()

        // 主动回收，降低内存占用
        System.gc()
        Log.i("PureJavaTVAll", "WebSocket服务器已停止")
    }

    /**
     * 释放设备发现服务资源
     */
    fun releaseDiscovery() {
        // Waits up to 2 s for both discovery loops, then interrupts them. The broadcast loop exits
        // on its interrupted sleep, and closing the socket makes a blocked receive() throw so the
        // listen loop can end.
        try {
            // 安全关闭线程池
            discoveryExecutor?.shutdown()
            if (discoveryExecutor?.awaitTermination(2, TimeUnit.SECONDS) == false) {
                discoveryExecutor?.shutdownNow()
            }
            discoveryExecutor = null

            // 安全关闭UDP Socket
            discoverySocket?.close()
            discoverySocket = null

            System.gc()

            Log.d("PureJavaTVAll", "✅ 发现服务资源已清理")
        } catch (e: Exception) {
            Log.e("PureJavaTVAll", "清理资源失败", e)
        }
    }

    /**
     * 关闭客户端Socket连接
     */
    fun closeClientSocket() {
        // Closing the socket is how other threads end a connection: the reader blocked in read()
        // gets an exception or -1, and readWebSocketFrames returns.
        clientSocket?.let {
            try {
                Log.d("PureJavaTVAll", "关闭客户端连接")
                it.close()
            } catch (e: IOException) {
                Log.w("PureJavaTVAll", "关闭客户端连接失败", e)
            }
        }
        clientSocket = null
    }

    // ==================== 辅助方法 ====================

    fun showToast(message: String) {
        // Toast must be shown from a thread with a Looper; every call here comes from the UI
        // thread.
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }

    // ==================== WebSocket握手处理 ====================

    /**
     * 读取客户端握手请求头并回复 101 Switching Protocols
     */
    fun performHandshake(reader: BufferedReader, output: OutputStream): Boolean {
        var senderHeader: String? = null
        var key: String? = null
        try {
            while (true) {
                // Reads header lines until the blank line that ends the HTTP request, or until the
                // stream ends (null).
                val line = reader.readLine()
                if (line.isNullOrEmpty()) break
                // Header names must match exactly, including case. 18 and 16 are the lengths of
                // the two prefixes, colon included.
                if (line.startsWith("Sec-WebSocket-Key:")) {
                    key = line.substring(18).trim()
                } else if (line.startsWith("X-Sender-Device:")) {
                    senderHeader = line.substring(16).trim()
                    Log.d("PureJavaTVAll", "接收到发送端设备名称: $senderHeader")
                }
            }
            // A blank X-Sender-Device value leaves the previous senderName in place.
            val name = senderHeader?.takeIf { it.isNotEmpty() }
            if (name != null) {
                senderName = name
                runOnUiThread {
                    mSenderNameText.text = "来源: $senderName"
                    mSenderNameText.visibility = View.VISIBLE
                }
            }
            if (key == null) {
                Log.e("PureJavaTVAll", "WebSocket握手失败: 未找到Sec-WebSocket-Key")
                return false
            }
            // The accept value is the Base64 of the SHA-1 of the client key joined with the fixed
            // GUID defined by the WebSocket protocol. A client rejects the upgrade if this value
            // does not match.
            val digest = MessageDigest.getInstance("SHA-1")
                .digest(key.plus("258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.UTF_8))
            val accept = Base64.encodeToString(digest, Base64.NO_WRAP)
            // trimIndent drops the leading and trailing blank lines and the common indent, leaving
            // the two whitespace-only lines as empty lines. Replacing \n with \r\n then ends the
            // headers with the \r\n\r\n terminator that HTTP needs.
            val response = """
                HTTP/1.1 101 Switching Protocols
                Upgrade: websocket
                Connection: Upgrade
                Sec-WebSocket-Accept: $accept
                Server: PureKotlinTVAll/1.0
                
                
            """.trimIndent().replace("\n", "\r\n").toByteArray(Charsets.UTF_8)
            output.write(response)
            output.flush()
            Log.d("PureJavaTVAll", "WebSocket握手响应已发送")
            return true
        } catch (e: Exception) {
            Log.e("PureJavaTVAll", "WebSocket握手异常", e)
        }
        return false
    }

    /**
     * Parses frames until the stream ends, a close frame arrives, a header is malformed or a stop
     * flag is seen. Each frame is read in full, unmasked and dispatched by opcode. It runs on the
     * connection's own thread, so all handling, including H.264 decoding, delays the next read.
     * Errors end the method by return rather than by throw, so the caller's disconnect handling
     * always runs.
     */
    fun readWebSocketFrames(inputStream: InputStream) {
        var frameCount = 0  // 帧计数器，用于调试

        Log.i("PureJavaTVAll", "开始接收WebSocket数据流")

        try {
            // The loop condition is checked only between frames. A stop while read() is blocked
            // also needs the socket closed.
            while (wsServerRunning.get() && clientConnected.get() && !Thread.currentThread().isInterrupted) {
                // 读取第一个字节 (FIN + opcode)
                val byte1 = inputStream.read()
                if (byte1 == -1) {
                    Log.w("PureJavaTVAll", "数据流结束，客户端断开连接（已接收${frameCount}帧）")
                    break
                }

                // 读取第二个字节 (MASK + payload length)
                val byte2 = inputStream.read()
                if (byte2 == -1) {
                    Log.w("PureJavaTVAll", "读取帧头第二字节失败，连接中断（已接收${frameCount}帧）")
                    break
                }

                frameCount++

                val opcode = byte1 and 0x0F
                val masked = (byte2 and 0x80) != 0
                // The 7-bit field holds lengths 0–125 directly; 126 means a 16-bit length follows
                // and 127 a 64-bit one. For example, byte2 = 0x82 is a masked frame with a 2-byte
                // payload.
                var payloadLength = byte2 and 0x7F

                // 读取扩展长度
                if (payloadLength == 126) {
                    // 16位长度
                    val len1 = inputStream.read()
                    val len2 = inputStream.read()
                    if (len1 == -1 || len2 == -1) {
                        break
                    }
                    // Big-endian: the bytes 0x01 0x00 give 256.
                    payloadLength = (len1 shl 8) or len2
                } else if (payloadLength == 127) {
                    // 64位长度 - 读取8字节
                    val len = ByteArray(8)
                    var bytesRead = 0
                    while (bytesRead < 8) {
                        val read = inputStream.read(len, bytesRead, 8 - bytesRead)
                        if (read == -1) {
                            Log.e("PureJavaTVAll", "读取帧长度失败，连接断开")
                            return
                        }
                        bytesRead += read
                    }

                    // 取低32位（Java byte有符号，必须做掩码）
                    payloadLength = (len[4].toInt() and 0xFF shl 24) or
                            (len[5].toInt() and 0xFF shl 16) or
                            (len[6].toInt() and 0xFF shl 8) or
                            (len[7].toInt() and 0xFF)
                    // 高32位必须全为0，否则直接拒绝
                    val highZero = (0..3).all { len[it].toInt() == 0 }
                    if (!highZero) {
                        Log.e("PureJavaTVAll", "帧长度过大，超出处理能力")
                        return
                    }
                }

                // 验证长度
                if (payloadLength > 5 * 1024 * 1024 || payloadLength < 0) {
                    Log.e("PureJavaTVAll", "无效的帧长度: $payloadLength")
                    return
                }

                // 读取mask key
                val maskKey = if (masked) {
                    val key = ByteArray(4)
                    var bytesRead = 0
                    var attempts = 0
                    while (bytesRead < 4) {
                        val read = inputStream.read(key, bytesRead, 4 - bytesRead)
                        attempts++
                        if (read == -1) {
                            Log.e("PureJavaTVAll", "读取mask key失败，连接断开（第${frameCount}帧，已读${bytesRead}/4字节，尝试${attempts}次）")
                            return
                        }
                        // A socket read can return fewer bytes than asked, so every fixed-size
                        // field is read in a loop until it is complete.
                        if (read < (4 - bytesRead)) {
                            Log.d("PureJavaTVAll", "⚠️ mask key分片读取：期望${4 - bytesRead}字节，实际读取${read}字节（第${frameCount}帧）")
                        }
                        bytesRead += read
                    }
                    if (attempts > 1) {
                        Log.d("PureJavaTVAll", "✅ mask key完整读取：${attempts}次尝试，总计4字节（第${frameCount}帧）")
                    }
                    key
                } else null

                // 读取payload
                if (payloadLength <= 0) {
                    // 空载荷处理
                    continue
                }

                val payload = ByteArray(payloadLength)
                var bytesRead = 0
                while (bytesRead < payloadLength) {
                    val read = inputStream.read(payload, bytesRead, payloadLength - bytesRead)
                    if (read == -1) {
                        Log.e("PureJavaTVAll", "读取负载数据失败，连接中断")
                        return
                    }
                    bytesRead += read
                }

                // 解mask
                if (masked && maskKey != null) {
                    for (i in 0 until payloadLength) {
                        // XOR with the 4-byte key, reused every 4 bytes. Applying it twice
                        // restores the data, which is why the sending code uses the same formula.
                        payload[i] = (payload[i].toInt() xor maskKey[i % 4].toInt()).toByte()
                    }
                }

                // 统计接收字节数
                receivedBytes.addAndGet(payloadLength.toLong())

                // 更新活动时间
                lastActivityTime = System.currentTimeMillis()

                // 处理不同类型的帧
                when (opcode) {
                    0x1 -> { // 文本帧
                        // Text messages are only logged; nothing acts on them.
                        val text = String(payload, Charsets.UTF_8)
                        Log.d("PureJavaTVAll", "收到文本消息: $text")
                    }
                    0x2 -> { // 二进制帧 - 视频/音频数据

                        handleBinaryMessage(payload)
                    }
                    0x8 -> { // 关闭帧
                        Log.i("PureJavaTVAll", "收到关闭帧，客户端主动断开")
                        // Returns without sending a close frame back; the caller then treats the
                        // connection as ended.
                        return
                    }
                    0x9 -> { // PING帧
                        // The pong echoes the ping's payload. WebSocket limits control payloads to
                        // 125 bytes, which fits the single length byte that sendPong writes.
                        sendPong(payload)
                    }
                    0xA -> { // PONG帧
                        Log.v("PureJavaTVAll", "收到PONG响应")
                        // lastPongTime is recorded, but the heartbeat reads lastActivityTime,
                        // which every received frame updates.
                        lastPongTime.set(System.currentTimeMillis())
                    }
                    else -> {
                        Log.w("PureJavaTVAll", "未知帧类型: $opcode")
                    }
                }
            }
        } catch (e: IOException) {
            // After a deliberate stop the flags are already false, so the expected IOException
            // from the closed socket is not logged as an error.
            if (wsServerRunning.get() && clientConnected.get()) {
                Log.e("PureJavaTVAll", "接收WebSocket数据异常", e)
            }
        } catch (e: Exception) {
            Log.e("PureJavaTVAll", "处理WebSocket数据异常", e)
        }

        Log.i("PureJavaTVAll", "WebSocket数据接收结束")
    }

    /**
     * 处理二进制消息（视频/音频数据）
     */
    fun handleBinaryMessage(data: kotlin.ByteArray) {
        // The header is 5 bytes: a type byte, then a big-endian 32-bit timestamp. For example, 03
        // 00 00 01 F4 … is an H.264 frame with timestamp 500. A message of exactly 5 bytes has an
        // empty body.
        if (data.size < 5) {
            Log.w("PureJavaTVAll", "二进制消息太短: ${data.size} 字节")
            return
        }

        // 读取帧头
        val frameType = data[0]
        // ByteBuffer is big-endian by default, and wrap(data, 1, 4) positions the buffer at offset
        // 1, so getInt reads bytes 1 to 4.
        val timestampBuffer = java.nio.ByteBuffer.wrap(data, 1, 4)
        val timestamp = timestampBuffer.getInt()

        // 提取帧数据
        val frameData = ByteArray(data.size - 5)
        System.arraycopy(data, 5, frameData, 0, frameData.size)

        Log.v("PureJavaTVAll", "收到帧: 类型=$frameType, 时间戳=$timestamp, 数据长度=${frameData.size}")

        when (frameType.toInt()) {
            0 -> { // 视频帧
                // 直连客户端模式下不入队
                if (!clientMasked) {
                    val frame = VideoFrame(frameData, timestamp.toLong())
                    videoFrameCount.incrementAndGet()
                    lastVideoTime.set(System.currentTimeMillis())
                    Log.v("PureJavaTVAll", "收到视频帧: ${frameData.size} 字节, 时间戳: $timestamp")

                    // offer never blocks. When it fails, the reader evicts queued frames so the
                    // newest frame is kept, trading completeness for latency.
                    if (!videoQueue!!.offer(frame)) {
                        // 队列满：清理旧帧，优先处理当前帧
                        while (videoQueue!!.size >= 3 && !videoQueue!!.isEmpty()) {
                            videoQueue!!.poll()?.data = null
                            droppedVideoFrames.incrementAndGet()
                        }
                        if (!videoQueue!!.offer(frame)) {
                            Log.w("PureJavaTVAll", "⚠️ 视频队列仍然满，丢弃当前帧")
                            frame.data = null
                            droppedVideoFrames.incrementAndGet()
                        }
                    }
                }
            }
            1 -> { // 音频帧
                handleAudioFrame(frameData)
            }
            2 -> { // 配置帧
                Log.d("PureJavaTVAll", "收到配置帧，长度: ${frameData.size}")
            }
            3 -> { // H.264视频帧（高清投屏）
                handleVideoFrame(frameData)
            }
            else -> {
                Log.w("PureJavaTVAll", "未知帧类型: $frameType")
            }
        }
    }

    /**
     * 处理视频帧（高清投屏）：H.264 Annex-B 数据经 MediaCodec 解码后直接渲染到全屏 SurfaceView；
     * SPS/PPS 变化时注入 CSD-0/1 重新配置解码器，状态异常时复位等待关键帧。
     */
    fun handleVideoFrame(frameData: kotlin.ByteArray) {
        videoFrameCount.incrementAndGet()
        lastVideoTime.set(System.currentTimeMillis())
        val surface = surface
        // Without a surface the frame is dropped and overlay creation is posted to the UI thread.
        // surfaceCreated sets surface later, so subsequent frames go through. Repeated posts only
        // show the existing overlay again.
        if (surface == null) { runOnUiThread { createSurfaceOverlay() }; return }
        // enterSurfaceFullscreen sets inFullscreen at once, so this runs once per session. The
        // bitmap ImageView is hidden so it does not cover the SurfaceView.
        if (!inFullscreen) { enterSurfaceFullscreen(); runOnUiThread { mFullscreenVideoView.visibility = View.GONE } }
        // The decoder is created on the first frame that has a surface, then cached. Its size
        // callback fits the SurfaceView to the screen while keeping the aspect ratio. For
        // 1920x1080 video on a 1280x800 screen, scale = min(0.667, 0.741) = 0.667, giving a
        // centered 1280x720 view.
        val dec = h264Decoder ?: H264SurfaceDecoder(surface) { videoWidth, videoHeight ->
            // 按视频宽高比缩放 SurfaceView
            runOnUiThread {
                val view = surfaceView ?: return@runOnUiThread
                val metrics = resources.displayMetrics
                val scale = minOf(metrics.widthPixels.toFloat() / videoWidth, metrics.heightPixels.toFloat() / videoHeight)
                view.layoutParams = FrameLayout.LayoutParams((videoWidth * scale).toInt(), (videoHeight * scale).toInt(), Gravity.CENTER)
            }
        }.also { h264Decoder = it }
        if (frameData.isEmpty()) { droppedFrames.incrementAndGet(); return }

        // 从 SPS/PPS 注入 CSD-0/1，参数变化时重新配置解码器
        if (H264SurfaceDecoder.containsNalType(frameData, 7)) {
            val sps = H264SurfaceDecoder.extractNal(frameData, 7)
            val pps = H264SurfaceDecoder.extractNal(frameData, 8)
            if (sps != null) {
                val nextCsd = H264SurfaceDecoder.toCsd(sps) + (if (pps != null) H264SurfaceDecoder.toCsd(pps) else kotlin.ByteArray(0))
                if (!dec.configured || !Arrays.equals(nextCsd, dec.csd)) {
                    // The nominal size is the last size reported by the output format if one is
                    // known, otherwise 1920x1080. The real size arrives later through
                    // INFO_OUTPUT_FORMAT_CHANGED.
                    val w = if (dec.width > 0) dec.width else 1920
                    val hgt = if (dec.height > 0) dec.height else 1080
                    // The old codec is released before its replacement is configured on the same
                    // surface.
                    dec.release()
                    try {
                        val format = android.media.MediaFormat.createVideoFormat("video/avc", w, hgt)
                        format.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(H264SurfaceDecoder.toCsd(sps)))
                        if (pps != null) format.setByteBuffer("csd-1", java.nio.ByteBuffer.wrap(H264SurfaceDecoder.toCsd(pps)))
                        val codec = android.media.MediaCodec.createDecoderByType("video/avc")
                        codec.configure(format, dec.surface, null, 0)
                        codec.start()
                        dec.codec = codec; dec.csd = nextCsd; dec.width = w; dec.height = hgt
                        // waitingForKeyFrame drops frames until one contains an IDR slice (NAL
                        // type 5), because other frames need a reference picture. Presentation
                        // time restarts at 0.
                        dec.configured = true; dec.waitingForKeyFrame = true; dec.presentationTimeUs = 0
                        Log.i("H264SurfaceDecoder", "解码器已配置 (名义 ${w}x$hgt)")
                    } catch (e: Exception) {
                        Log.e("H264SurfaceDecoder", "配置解码器失败", e)
                        dec.configured = false
                    }
                }
            }
        }
        // Until a frame with SPS has configured the codec, or after a failed configuration, every
        // frame is dropped.
        if (!dec.configured) { droppedFrames.incrementAndGet(); return }
        val isKeyFrame = H264SurfaceDecoder.containsNalType(frameData, 5)
        if (dec.waitingForKeyFrame) {
            if (!isKeyFrame) { droppedFrames.incrementAndGet(); return }
            dec.waitingForKeyFrame = false
        }

        val codec = dec.codec ?: run { droppedFrames.incrementAndGet(); return }
        try {
            // Waits up to 10,000 µs (10 ms) for an input buffer. If none frees up, this frame is
            // not queued, but the outputs are still drained below.
            val inIdx = codec.dequeueInputBuffer(10_000)
            if (inIdx >= 0) {
                codec.getInputBuffer(inIdx)?.let {
                    it.clear(); it.put(frameData)
                    // Timestamps are made up: each queued frame adds 16,666 µs, one 60 fps
                    // interval, so the fourth frame after configuration gets 49,998 µs. The header
                    // timestamp is not used on this path.
                    codec.queueInputBuffer(inIdx, 0, frameData.size, dec.presentationTimeUs, if (isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    dec.presentationTimeUs += 16666
                }
            }
            // Drains every ready output without waiting. releaseOutputBuffer with true renders
            // each buffer to the surface at once.
            var outIdx = codec.dequeueOutputBuffer(dec.bufferInfo, 0)
            while (outIdx != android.media.MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outIdx >= 0) {
                    codec.releaseOutputBuffer(outIdx, true)   // Surface 直渲
                } else if (outIdx == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val outputFormat = codec.outputFormat
                    val w = try { outputFormat.getInteger("width") } catch (e: Throwable) { dec.width }
                    val hgt = try { outputFormat.getInteger("height") } catch (e: Throwable) { dec.height }
                    // Only positive sizes are applied. onVideoSizeChanged is the callback given at
                    // construction, and it resizes the SurfaceView.
                    if (w > 0 && hgt > 0) { dec.width = w; dec.height = hgt; dec.onVideoSizeChanged(w, hgt) }
                }
                outIdx = codec.dequeueOutputBuffer(dec.bufferInfo, 0)
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException means the codec is no longer usable. Marking it
            // unconfigured drops frames until the next frame with SPS rebuilds it and decoding
            // restarts from a keyframe.
            Log.e("H264SurfaceDecoder", "解码状态异常，复位等待关键帧", e); dec.configured = false; dec.waitingForKeyFrame = true
        } catch (e: Exception) {
            Log.e("H264SurfaceDecoder", "解码异常", e)
        }
        droppedFrames.incrementAndGet()
    }

    /**
     * 处理音频帧：入队前清理积压帧以减少延迟
     */
    fun handleAudioFrame(frameData: kotlin.ByteArray) {
        audioFrameCount.incrementAndGet()
        Log.v("PureJavaTVAll", "收到音频帧: ${frameData.size} 字节")

        // 音频队列限制 - 只保留最新的音频帧
        if (audioQueue!!.size >= 1) {
            var clearedFrames = 0
            while (!audioQueue!!.isEmpty() && clearedFrames < 5) {
                audioQueue!!.poll()
                clearedFrames++
            }
            Log.v("PureJavaTVAll", "🎵 清空音频队列减少延迟，清理了 $clearedFrames 帧")
        }

        // 加入音频队列
        if (!audioQueue!!.offer(frameData)) {
            Log.w("PureJavaTVAll", "⚠️ 音频队列添加失败")
        }
    }

    /**
     * 发送PONG响应
     */
    fun sendPong(data: kotlin.ByteArray) {
        try {
            val socket = clientSocket?.takeIf { !it.isClosed } ?: return
            val out = socket.getOutputStream() ?: return

            // 同步锁防止多线程写入时字节流被打乱
            synchronized(out) {
                // 0x8A is FIN plus opcode 0xA (pong). In client mode the length byte also carries
                // the mask bit 0x80, and a fresh random 4-byte key comes before the XORed payload,
                // as WebSocket requires of clients.
                if (clientMasked) {
                    val key = ByteArray(4).also { Random().nextBytes(it) }
                    out.write(0x8A)
                    out.write(data.size or 0x80)
                    out.write(key)
                    out.write(ByteArray(data.size) { (data[it].toInt() xor key[it % 4].toInt()).toByte() })
                } else {
                    out.write(0x8A)
                    out.write(data.size)
                    out.write(data)
                }
                out.flush()
            }
            Log.v("PureJavaTVAll", "发送PONG响应: ${data.size} 字节")
        } catch (e: Exception) {
            Log.e("PureJavaTVAll", "发送PONG失败", e)
        }
    }

    /**
     * 作为客户端连接指定发送端
     */
    fun connectToSender(host: String) {
        // Only one connection at a time, whether accepted by the server or dialed here.
        if (clientConnected.get()) {
            showToast("已有连接，请先断开")
            return
        }
        showToast("正在连接 $host …")
        // Set before connecting, so masking applies from the very first outgoing frame and type-0
        // frames are ignored for the whole session.
        clientMasked = true
        networkExecutor?.execute {
            try {
                // Blocks on the network thread. The sender is expected on port 9959, the same port
                // this app serves.
                val socket = Socket(host, 9959)
                configureSocket(socket)
                clientSocket = socket
                val output = socket.getOutputStream()
                // Sixteen random bytes, Base64-encoded, form the Sec-WebSocket-Key header of the
                // upgrade request.
                val key = Base64.encodeToString(ByteArray(16).also { Random().nextBytes(it) }, Base64.NO_WRAP)
                output.write(("GET / HTTP/1.1\r\nHost: $host\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                        "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray(Charsets.UTF_8))
                output.flush()
                val input = socket.getInputStream()
                // Only after a 101 reply does the client send the "h264" codec request and mark
                // itself connected. readWebSocketFrames then runs on this thread until the
                // connection ends.
                if (readHandshakeResponse(input)) {
                    sendCodecRequest(output)
                    directSession = DirectSession(socket)
                    directActive = true
                    clientConnected.set(true)
                    resetStatistics()
                    readWebSocketFrames(input)
                }
            } catch (e: Exception) {
                Log.e("PureJavaTVAll", "直连失败", e)
            } finally {
                // 直连结束即回到服务器模式
                clientMasked = false
                // The finally block runs after success, failure and a refused handshake alike, so
                // the app always returns to server mode. handleClientDisconnect also leaves
                // fullscreen on the UI thread.
                stopDirectSession()
                handleClientDisconnect()
            }
        }
    }

    /**
     * 创建全屏 SurfaceView 覆盖层（用于高清投屏解码输出）
     */
    fun createSurfaceOverlay() {
        // Only one overlay is ever built; later calls reuse it.
        if (overlayLayout != null) {
            // 已有覆盖层（上次投屏结束时隐藏）：重新显示，让窗口系统再创建 Surface
            overlayLayout?.visibility = View.VISIBLE
            return
        }
        val layout = FrameLayout(this)
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.setBackgroundColor(Color.BLACK)
        layout.visibility = View.VISIBLE
        val view = SurfaceView(this)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        view.layoutParams = params
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The surface is only stored here; handleVideoFrame picks it up on the next frame.
                surface = holder.surface
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            // A destroyed surface cannot take decoder output, so the decoder is released.
            // handleVideoFrame builds a new one once a new surface exists.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surface = null
                h264Decoder?.release()
                h264Decoder = null
            }
        })
        layout.addView(view)
        (window.decorView as ViewGroup).addView(layout)
        // Both views are kept so that later calls re-show the overlay and the size callback can
        // resize the SurfaceView.
        overlayLayout = layout
        surfaceView = view
    }

    /**
     * 进入 Surface 全屏投屏模式
     */
    fun enterSurfaceFullscreen() {
        if (inFullscreen) {
            return
        }
        // The flag is set before posting to the UI thread, so the reader thread's next frame does
        // not post again.
        inFullscreen = true
        runOnUiThread {
            createSurfaceOverlay()
            overlayLayout?.visibility = View.VISIBLE
            // bringToFront puts the overlay above the bitmap ImageView, which also sits in the
            // decor view.
            overlayLayout?.bringToFront()
        }
    }

    /**
     * 退出全屏投屏模式（图片模式或 Surface 模式）
     */
    fun exitFullscreen() {
        // Called on the UI thread from handleClientDisconnect and returnToHome; it does nothing
        // when neither display mode is active.
        if (!fullscreenActive && !inFullscreen) {
            return
        }
        val wasSurface = inFullscreen
        fullscreenActive = false
        inFullscreen = false
        // Only the surface path owns a decoder. Releasing it here means the next session
        // configures the codec from scratch.
        if (wasSurface) {
            h264Decoder?.release()
            h264Decoder = null
        }
        runOnUiThread {
            overlayLayout?.visibility = View.GONE
            mFullscreenVideoView.visibility = View.GONE
            mFullscreenVideoView.setImageBitmap(null)
        }
        Log.d("PureJavaTVAll", "✅ 退出全屏投屏模式")
    }

    /**
     * 处理客户端断开连接
     */
    fun handleClientDisconnect() {
        Log.i("PureJavaTVAll", "处理客户端断开连接")
        clientConnected.set(false)
        clientReady.set(false)
        streamReady.set(false)
        videoQueue?.clear()
        audioQueue?.clear()
        val track = audioTrack
        // The check ensures stop() runs only on a track that is actually playing; the audio worker
        // calls play() again when the next chunk arrives.
        if (track != null && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            track.stop()
        }
        runOnUiThread {
            mConnectionText.text = "未连接"
            exitFullscreen()
        }
        Log.i("PureJavaTVAll", "客户端断开连接处理完成")
    }

    /**
     * 创建设置按钮：显示 label 提供的文字，点击后执行 onClick 并刷新文字
     */
    fun createButton(label: () -> String, onClick: () -> Unit): Button {
        val button = Button(this)
        button.text = label()
        button.textSize = 14f
        button.setPadding(36, 16, 36, 16)
        button.setTextColor(Color.WHITE)
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(12, 0, 12, 0)
        button.layoutParams = params
        val selector = StateListDrawable()
        val focusedDrawable = ColorDrawable(Color.parseColor("#1976D2"))
        selector.addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
        selector.addState(intArrayOf(android.R.attr.state_pressed), focusedDrawable)
        selector.addState(intArrayOf(), ColorDrawable(Color.parseColor("#37474F")))
        button.background = selector
        // label is called again after onClick, so the lambda must read the current state rather
        // than capture a fixed string.
        button.setOnClickListener {
            onClick()
            button.text = label()
        }
        return button
    }

    /**
     * 重置统计数据
     */
    fun resetStatistics() {
        videoFrameCount.set(0L)
        droppedFrames.set(0L)
        droppedVideoFrames.set(0L)
        audioFrameCount.set(0L)
        pendingCount.set(0L)
        receivedBytes.set(0L)
        // Setting the time to now gives a new connection the full 15 s before the heartbeat can
        // close it.
        lastActivityTime = System.currentTimeMillis()
        lastVideoTime.set(System.currentTimeMillis())
        videoQueue?.clear()
        audioQueue?.clear()
        Log.d("PureJavaTVAll", "统计数据已重置")
    }

    /**
     * 回复设备发现请求
     */
    fun sendDiscoveryResponse(address: InetAddress, port: Int) {
        try {
            // The fields are a fixed marker, device name, IP and WebSocket port, separated by '|'.
            // A device name containing '|' would shift the fields for any reader that splits on
            // it.
            val message = "ANDROID_TV_CAST_RESPONSE|$deviceName|$localIp|9959"
            val bytes = message.toByteArray(Charsets.UTF_8)
            val packet = DatagramPacket(bytes, bytes.size, address, port)
            // Sends through the bound discovery socket, so replies come from port 9958. When the
            // socket is null, nothing is sent.
            discoverySocket?.send(packet)
            Log.d("PureJavaTVAll", "已发送发现响应: $message to ${address.hostAddress}")
        } catch (e: Exception) {
            Log.e("PureJavaTVAll", "发送发现响应失败", e)
        }
    }

    /**
     * 以居中裁剪方式在全屏图片视图中显示一帧
     */
    fun showFrameBitmap(bitmap: Bitmap) {
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels.toFloat()
        val screenHeight = displayMetrics.heightPixels.toFloat()
        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        val matrix = Matrix()
        // Taking the larger ratio fills the screen and crops the overflow. A 1280x720 bitmap on a
        // 1920x1200 screen scales by max(1.5, 1.667) = 1.667 to about 2133x1200, then shifts left
        // by (1920 − 2133) / 2 ≈ −107 px to stay centered.
        val scale = maxOf(screenWidth / bitmapWidth, screenHeight / bitmapHeight)
        matrix.setScale(scale, scale)
        matrix.postTranslate((screenWidth - bitmapWidth * scale) / 2.0f, (screenHeight - bitmapHeight * scale) / 2.0f)
        mFullscreenVideoView.imageMatrix = matrix
        mFullscreenVideoView.setImageBitmap(bitmap)
    }

    /**
     * 启动UDP设备发现服务（端口9958）
     */
    fun startDiscoveryService() {
        if (discoveryRunning.get()) {
            Log.w("PureJavaTVAll", "发现服务已在运行中")
            return
        }
        try {
            // Binding throws if the port is already taken. The catch then releases the discovery
            // resources and rethrows, and the caller shows the message as a toast.
            val socket = DatagramSocket(9958)
            socket.broadcast = true
            socket.reuseAddress = true
            discoverySocket = socket
            discoveryRunning.set(true)
            // 监听发现请求并回复
            discoveryExecutor?.execute {
                val buffer = ByteArray(1024)
                while (discoveryRunning.get()) {
                    try {
                        val listenSocket = discoverySocket ?: break
                        val packet = DatagramPacket(buffer, buffer.size)
                        listenSocket.receive(packet)
                        val message = String(packet.data, 0, packet.length, Charsets.UTF_8)
                        // Messages that start with the response marker, including this device's
                        // own broadcasts on 9958, are ignored. Anything else counts as a query and
                        // gets a unicast reply to the sender's address and port.
                        if (!message.startsWith("ANDROID_TV_CAST_RESPONSE")) {
                            sendDiscoveryResponse(packet.address, packet.port)
                        }
                    } catch (e: Exception) {
                        // Errors while running are swallowed and the loop tries again. After a
                        // stop, the closed socket's exception ends the loop.
                        if (!discoveryRunning.get()) break
                    }
                }
            }
            // 周期性广播本机信息
            discoveryExecutor?.execute {
                while (discoveryRunning.get()) {
                    // Every 3 s the response message is broadcast to port 9958 at the address
                    // stored in prefs, by default the limited broadcast address, so senders can
                    // find the TV without asking. The preference is read again on every pass.
                    sendDiscoveryResponse(InetAddress.getByName(getSharedPreferences("tv_cast_settings", MODE_PRIVATE).getString("broadcast_address", "255.255.255.255")), 9958)
                    try {
                        Thread.sleep(3000L)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
            Log.i("PureJavaTVAll", "✅ 发现服务启动成功！")
            Log.i("PureJavaTVAll", "📡 监听端口: 9958")
            Log.i("PureJavaTVAll", "📱 设备名称: $deviceName")
            Log.i("PureJavaTVAll", "🌐 本地IP: $localIp")
            Log.i("PureJavaTVAll", "🔌 WebSocket端口: 9959")
        } catch (e: Exception) {
            Log.e("PureJavaTVAll", "启动发现服务失败", e)
            releaseDiscovery()
            throw RuntimeException("发现服务启动失败", e)
        }
    }

    /**
     * 启动WebSocket服务器（端口9959）及解码、音频、心跳任务
     */
    fun startWebSocketServer() {
        if (wsServerRunning.get()) {
            Log.w("PureJavaTVAll", "WebSocket服务器已在运行中")
            return
        }
        Log.i("PureJavaTVAll", "=== 启动WebSocket服务器 ===")
        // Set before the workers start, because every loop below runs only while it is true.
        wsServerRunning.set(true)
        // 接受连接并处理数据流
        networkExecutor?.execute {
            try {
                // The socket is created on the network thread, so a bind failure never reaches the
                // caller; it ends up in the IOException handler below.
                val server = ServerSocket(9959)
                serverSocket = server
                while (wsServerRunning.get()) {
                    // One client at a time: each connection is handled to the end before the next
                    // accept(). A second sender waits in the backlog until the first disconnects.
                    val socket = server.accept()
                    configureSocket(socket)
                    closeClientSocket()
                    clientSocket = socket
                    val input = socket.getInputStream()
                    val output = socket.getOutputStream()
                    // A failed handshake closes only this client, and the loop returns to
                    // accept().
                    if (!performHandshake(BufferedReader(InputStreamReader(input, Charsets.UTF_8)), output)) {
                        closeClientSocket()
                        continue
                    }
                    clientConnected.set(true)
                    resetStatistics()
                    // Blocks until the connection ends, then resets connection state before the
                    // next accept.
                    readWebSocketFrames(input)
                    handleClientDisconnect()
                }
            } catch (e: IOException) {
                if (wsServerRunning.get()) {
                    Log.e("PureJavaTVAll", "WebSocket服务器异常", e)
                }
            }
        }
        // 视频帧解码并显示到全屏图片视图
        for (i in 0 until 6) {
            // Each worker polls with a 100 ms timeout, so even when idle it notices
            // wsServerRunning turning false within that time.
            videoDecodeExecutor?.execute {
                while (wsServerRunning.get()) {
                    val frame = try {
                        videoQueue?.poll(100, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        break
                    } ?: continue
                    // The order number is taken when the frame is dequeued, before decoding. It
                    // therefore follows queue order even though decodes finish in any order.
                    val order = imageFrameOrder.incrementAndGet()
                    val data = frame.data ?: continue
                    frame.data = null
                    // BitmapFactory returns null for data it cannot decode, and such frames are
                    // skipped.
                    val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: continue
                    runOnUiThread {
                        // Only bitmaps older than the one already on screen are discarded.
                        if (order < shownImageFrameOrder) return@runOnUiThread
                        shownImageFrameOrder = order
                        fullscreenActive = true
                        mFullscreenVideoView.visibility = View.VISIBLE
                        showFrameBitmap(bitmap)
                    }
                }
            }
        }
        // 音频播放
        audioExecutor?.execute {
            while (wsServerRunning.get()) {
                val pcm = try {
                    audioQueue?.poll(100, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    break
                } ?: continue
                try {
                    // When the track is null, chunks are taken and discarded. play() is called
                    // lazily on the first chunk, and again after handleClientDisconnect has
                    // stopped the track.
                    val track = audioTrack ?: continue
                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play()
                    }
                    // In streaming mode, write blocks until the data fits in the track buffer,
                    // which paces this loop at the playback rate.
                    track.write(pcm, 0, pcm.size)
                } catch (e: IllegalStateException) {
                    Log.w("PureJavaTVAll", "音频播放异常", e)
                }
            }
        }
        Log.d("PureJavaTVAll", "启动心跳监控，间隔: 15秒")
        val heartbeat = object : Runnable {
            override fun run() {
                if (!wsServerRunning.get()) return
                // Inactivity means no frame of any type for more than 15 s. The first check runs 5
                // s after start and then every 15 s, so a silent link is closed 15 to 30 s after
                // its last frame.
                if (clientConnected.get() && System.currentTimeMillis() - lastActivityTime > 15000L) {
                    closeClientSocket()
                }
                // The task posts itself again, so the chain continues until a run sees
                // wsServerRunning false and stops for good.
                heartbeatHandler?.postDelayed(this, 15000L)
            }
        }
        heartbeatHandler?.postDelayed(heartbeat, 5000L)
        Log.i("PureJavaTVAll", "WebSocket服务器启动完成，等待连接...")
    }

    /**
     * 结束投屏并回到接收端主页（幂等）
     */
    fun returnToHome() {
        // The exiting flag ignores repeated Back presses until WSMain clears it 800 ms later.
        if (exiting) {
            return
        }
        exiting = true
        Log.i("PureJavaTVAll", "用户返回：结束投屏并回到接收端主页")
        showToast("已结束投屏，返回主页")
        try {
            // Clearing clientConnected stops readWebSocketFrames at the next frame boundary, and
            // closing the socket unblocks a pending read. In server mode the accept loop then runs
            // handleClientDisconnect and waits for the next sender, so the receiver stays
            // available.
            clientConnected.set(false)
            clientMasked = false
            stopDirectSession()
            closeClientSocket()
            runOnUiThread { exitFullscreen() }
        } finally {
            val handler = wsMainHandler
            if (handler != null) {
                handler.postDelayed({ exiting = false }, 800L)
            } else {
                exiting = false
            }
        }
    }

    /**
     * Back leaves the Activity only when nothing is being cast; otherwise it ends the cast and
     * stays on the home screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!clientConnected.get() && !inFullscreen && !fullscreenActive && !directActive) {
            super.onBackPressed()
            return
        }
        returnToHome()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the Back key during a cast, so it does not fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && (clientConnected.get() || inFullscreen || fullscreenActive || directActive)) {
            returnToHome()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // Nothing is stopped on pause, so casting continues while the Activity is in the
        // background.
        super.onPause()
        Log.d("PureJavaTVAll", "应用暂停，投屏服务继续运行")
    }

    override fun onResume() {
        super.onResume()
        Log.d("PureJavaTVAll", "应用恢复")
        runOnUiThread {
            mDeviceNameText.text = "设备: $deviceName"
            mDeviceIPText.text = "IP $localIp"
        }
    }

    /**
     * Teardown order matters: stopping the server clears the flags and closes the sockets so the
     * worker loops can exit. Discovery is stopped next, then each executor gets a 2 s grace
     * period, and finally the looper threads quit.
     */
    override fun onDestroy() {
        Log.d("PureJavaTVAll", "🔌 超级整合纯Kotlin电视投屏接收器销毁")
        if (serviceRunning.get()) {
            Log.d("PureJavaTVAll", "停止投屏接收服务...")
            try {
                stopWebSocketServer()
                if (discoveryRunning.get()) {
                    Log.d("PureJavaTVAll", "停止发现服务...")
                    discoveryRunning.set(false)
                    // The socket is closed before releaseDiscovery waits, so the receive loop is
                    // already unblocked and the 2 s wait is normally short.
                    discoverySocket?.takeIf { !it.isClosed }?.close()
                    releaseDiscovery()
                    Log.d("PureJavaTVAll", "✅ 纯Kotlin发现服务已停止")
                }
                serviceRunning.set(false)
                runOnUiThread {
                    mDeviceNameText.text = "设备: $deviceName"
                    mDeviceIPText.text = "IP $localIp"
                }
                showToast("投屏接收已停止")
                Log.d("PureJavaTVAll", "✅ 投屏接收服务停止成功")
            } catch (e: Exception) {
                Log.e("PureJavaTVAll", "停止投屏接收失败", e)
                showToast("停止失败: ${e.message}")
            }
        }
        stopDirectSession()
        h264Decoder?.release()
        h264Decoder = null
        mFullscreenVideoView.setImageBitmap(null)
        // Each shutdown can block the UI thread for up to 2 s, so four stuck pools could delay
        // destruction by up to 8 s.
        shutdownExecutor(networkExecutor, "网络")
        shutdownExecutor(videoDecodeExecutor, "视频解码")
        shutdownExecutor(audioExecutor, "音频播放")
        shutdownExecutor(discoveryExecutor, "设备发现")
        // quitSafely lets messages that are already due run and drops delayed ones, such as a
        // pending heartbeat or the exiting reset.
        wsMainThread?.quitSafely()
        heartbeatThread?.quitSafely()
        System.gc()
        super.onDestroy()
        Log.d("PureJavaTVAll", "✅ 超级整合纯Kotlin电视投屏接收器已完全清理")
    }

    companion object {

        /**
         * 配置 Socket 参数（低延迟、大缓冲）
         */
        fun configureSocket(socket: Socket) {
            // Nagle's algorithm is disabled so small frames go out immediately. soTimeout 0 makes
            // reads block indefinitely, which is why the heartbeat closes idle sockets instead.
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.soTimeout = 0
            // The 2 MiB receive and 1 MiB send sizes are requests; the operating system may adjust
            // them.
            socket.receiveBufferSize = 2097152
            socket.sendBufferSize = 1048576
            socket.setSoLinger(false, 0)
            Log.d("PureJavaTVAll", "Socket配置完成")
        }

        /**
         * 查询主机状态接口，判断是否为投屏发送端
         */
        fun isQuestCastSender(host: String): Boolean {
            // A host counts as a sender only if a GET to the status path on port 8080 returns 200
            // and the body contains that path. Any exception, including a timeout, means false.
            return try {
                val connection = URL("http://$host:8080/api/questcast/status").openConnection() as HttpURLConnection
                // Short timeouts keep the one-by-one subnet scan to at most about 1.1 s per host.
                connection.connectTimeout = 400
                connection.readTimeout = 700
                connection.requestMethod = "GET"
                if (connection.responseCode != 200) {
                    connection.disconnect()
                    return false
                }
                val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
                connection.disconnect()
                body.contains("/questcast")
            } catch (e: Exception) {
                false
            }
        }

        /**
         * 读取握手响应头，响应中含 101 视为握手成功
         */
        @Throws(IOException::class)
        fun readHandshakeResponse(stream: InputStream): Boolean {
            // Reads one byte at a time so nothing past the header block is consumed; the bytes
            // after it stay in the stream for readWebSocketFrames.
            val builder = StringBuilder()
            do {
                val read = stream.read()
                if (read == -1) {
                    return false
                }
                builder.append(read.toChar())
                // The terminator check runs only when a LF arrives. Success is any occurrence of
                // "101" anywhere in the headers.
                if (read == 10 && builder.length >= 4 && builder.substring(builder.length - 4) == "\r\n\r\n") {
                    return builder.contains("101")
                }
            } while (builder.length <= 8192)
            // More than 8192 header bytes without a terminator counts as failure.
            return false
        }

        /**
         * 发送带掩码的文本帧 "h264"，请求 H.264 视频流
         */
        @Throws(IOException::class)
        fun sendCodecRequest(stream: OutputStream) {
            // 0x81 is FIN plus opcode 1 (text). The 4-byte length with the mask bit becomes 0x84,
            // followed by the random key and the XORed payload, as required of a client frame.
            val bytes = "h264".toByteArray(Charsets.UTF_8)
            val mask = ByteArray(4)
            Random().nextBytes(mask)
            synchronized(stream) {
                stream.write(0x81)
                stream.write(bytes.size or 0x80)
                stream.write(mask)
                val masked = ByteArray(bytes.size) { (bytes[it].toInt() xor mask[it % 4].toInt()).toByte() }
                stream.write(masked)
                stream.flush()
            }
        }

        /**
         * 关闭线程池，2秒内未结束则强制关闭
         */
        fun shutdownExecutor(service: ExecutorService?, name: String) {
            // Shutdown is graceful first so queued work can finish. On timeout or interruption,
            // shutdownNow interrupts the workers, which the poll and sleep loops take as a signal
            // to exit.
            if (service != null) {
                Log.d("PureJavaTVAll", "关闭${name}线程池")
                service.shutdown()
                try {
                    if (!service.awaitTermination(2L, TimeUnit.SECONDS)) {
                        Log.w("PureJavaTVAll", "${name}线程池未能在2秒内正常关闭，强制关闭")
                        service.shutdownNow()
                    }
                } catch (e: InterruptedException) {
                    Log.w("PureJavaTVAll", "等待${name}线程池关闭时被中断")
                    service.shutdownNow()
                }
            }
        }
    }
}
