/*
 * Runs the real receiver activity under Robolectric in real time. Logs go to the console, and the
 * main looper is advanced 50 ms at a time in step with 50 ms sleeps. A Surface is created whenever
 * the activity has none, and back is pressed on a fixed schedule until the time limit passes or
 * the activity finishes.
 */
package com.mirono

import android.os.Looper
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * 启动（不属于测试）：在 Robolectric 中运行真实的接收端 Activity，日志打印到控制台，
 * 主线程随真实时间推进；自动启动后点击 start.click 所写的按钮（如「二 直连超清」），每 start.back 秒按一次返回键，
 * 运行 start.seconds 秒（或离开应用）后销毁。
 * mvn test -Dtest=ReceiverStart -Dstart.seconds=300 [-Dstart.click='二 直连超清'] [-Dstart.back=10]
 */
@RunWith(RobolectricTestRunner::class)
class ReceiverStart {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        prepareTv()
        val controller = Robolectric.buildActivity(PureJavaTVAll::class.java).setup()
        val activity = controller.get()
        val end = System.currentTimeMillis() + Integer.getInteger("start.seconds", 300) * 1000L
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        System.getProperty("start.click")?.let { text ->
            button(activity, text).performClick()
        }
        // start.back defaults to 0, which turns the back presses off.
        val backEvery = Integer.getInteger("start.back", 0) * 1000L
        var nextBack = System.currentTimeMillis() + backEvery
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (activity.surface == null) createSurface(activity)
            if (backEvery > 0 && System.currentTimeMillis() >= nextBack) {
                // Adding to the previous deadline keeps presses on a fixed schedule even when a
                // loop round runs late.
                nextBack += backEvery
                // Both down and up are dispatched so the activity sees a complete key press.
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            Thread.sleep(50)
        }
        controller.pause().stop().destroy()
    }
}
