/*
 * Shared test helpers. prepareTv seeds loopback addresses and a large-buffer AVC decoder before an
 * activity is built. createSurface plays the window system for the activity's SurfaceView, and
 * views and button find widgets by walking the view tree.
 */
package com.mirono

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

/**
 * 在创建 Activity 之前调用：广播地址和本机地址指向本机；
 * Robolectric 的 MediaCodec 代替电视的解码器，其默认输入缓冲只有 512 字节，这里为 video/avc 给 1 MiB
 */
fun prepareTv(broadcastAddress: String = "127.0.0.1") {
    RuntimeEnvironment.getApplication().getSharedPreferences("tv_cast_settings", Context.MODE_PRIVATE).edit()
        .putString("local_ip", "127.0.0.1").putString("broadcast_address", broadcastAddress).commit()
    // 1 shl 20 is 1,048,576 bytes per input buffer; the callback moves each buffer's position to
    // its limit, marking all input as consumed.
    ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1024) { input, _ -> input.position(input.limit()) })
}

/** 扮演窗口系统：Robolectric 的 SurfaceView 不创建 Surface，这里以真实 Surface 回调 Activity 注册的 Callback */
fun createSurface(activity: PureJavaTVAll) {
    val view = activity.surfaceView ?: return
    val fake = shadowOf(view).fakeSurfaceHolder
    val surface = Surface(SurfaceTexture(0))
    // Delegates everything to the fake holder except getSurface, which returns the real Surface.
    val holder = object : SurfaceHolder by fake {
        override fun getSurface() = surface
    }
    // toList copies the callbacks, so a callback that registers or removes one does not disturb
    // the loop.
    fake.callbacks.toList().forEach { it.surfaceCreated(holder) }
}

/** 视图树中的全部视图 */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** 主页上写着 text 的按钮 */
fun button(activity: PureJavaTVAll, text: String) =
    views(activity.window.decorView).filterIsInstance<Button>().single { it.text == text }
