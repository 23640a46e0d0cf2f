/*
 * Exercises the device and training tabs against the simulated racket: scanning, connecting,
 * reading board status, a live session that ends by itself and uploads, and the answer to a denied
 * Bluetooth permission. The Setup rule grants both Bluetooth permissions before launch, and
 * connect() is the shared opening for the connected tests. A separate class checks that a session
 * that fails to upload stays pending.
 */
package com.melvitra.swing

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.content.pm.PackageManager.PERMISSION_DENIED
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The board jobs on a device without Bluetooth LE, where the app's SimulatorSource stands in. */
@RunWith(AndroidJUnit4::class)
class TrainingJobsTest {
    @get:Rule(order = 0) val setup = Setup {
        signIn()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    }
    @get:Rule(order = 1) val rule = activityRule()

    /**
     * Starts a scan and advances 700 ms so the simulated device appears, then taps it and advances
     * 500 ms more for the connection to finish. Callers rely on the connected state this leaves.
     */
    private fun connect() {
        rule.onNodeWithText("搜索球拍").performClick()
        rule.advance(700)
        rule.onNodeWithText("SIM:00:00:00:00").assertExists()
        rule.onNodeWithText("LX-模拟器").performClick()
        rule.onNodeWithText("连接中").assertExists()
        rule.advance(500)
    }

    @Test fun scanConnectStatusDisconnect() {
        connect()
        // The expected status values are those the simulator reports: battery 87, its version
        // string and the storage row.
        for (t in listOf("待机", "87", "v0.0(模拟)", "存储占用")) rule.onNodeWithText(t).assertExists()
        rule.onNodeWithText("断开连接").performScrollTo().performClick()
        rule.onNodeWithText("未连接").assertExists()
        rule.onNodeWithText("搜索球拍").assertExists()
    }

    @Test fun liveTrainingAutoStopsSavesAndUploads() {
        connect()
        rule.onNodeWithText("训练").performClick()
        rule.onNodeWithText("开始训练").performClick()
        rule.onNodeWithText("正在等第一拍").assertExists()
        // 3.2 s of clock brings the first simulated stroke, after which the screen switches to
        // capturing.
        rule.advance(3_200)
        rule.onNodeWithText("采集中").assertExists()
        rule.onAllNodesWithText("高远").assertCountEquals(2)   // the latest stroke and its class row
        rule.onNodeWithText("丢包").assertExists()
        rule.onNodeWithText("结束训练").performScrollTo()
        // The simulator plays eight classes of ten strokes, then the board goes back to idle.
        rule.advance(300_000)
        // Once the board is idle, the report button appears and the stop button is gone.
        rule.onNodeWithText("查看本次报告").performScrollTo()
        rule.onNodeWithText("结束训练").assertDoesNotExist()
        rule.await("已上传 1 场")
        rule.onNodeWithText("设备").performClick()
        rule.onNodeWithText("全部已上传").performScrollTo()
        rule.onNodeWithText("历史").performClick()
        // The history entry counts all 80 simulated strokes.
        rule.onNodeWithText("80 拍", substring = true).assertExists()
    }

    @Test fun deniedPermissionIsAnswered() {
        // Denying overrides the grant made in Setup, so the scan button now triggers a permission
        // request.
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        rule.onNodeWithText("搜索球拍").performClick()
        // Robolectric records the request without answering it. The test therefore feeds back a
        // denial for every requested permission on the UI thread.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            @Suppress("DEPRECATION")
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PERMISSION_DENIED })
        }
        rule.await("需要蓝牙权限才能连接设备")
        rule.onNodeWithText("搜索中").assertDoesNotExist()
    }
}

/** A session that could not be uploaded stays queued. */
@RunWith(AndroidJUnit4::class)
class SyncFailureTest {
    /**
     * Writes the login preferences directly instead of calling signIn and runs without the stub.
     * The app then treats itself as signed in while every upload fails.
     */
    @get:Rule(order = 0) val setup = Setup(stub = false) {
        app.getSharedPreferences("swing_upload", 0).edit().putString("token", "t").putString("user_id", "u1")
            .putString("nickname", "小羽").putString("email", "yu@example.com").commit()
        savedSession("20261201_090000", 3)
    }
    @get:Rule(order = 1) val rule = activityRule()

    @Test fun failedUploadStaysQueued() {
        rule.await("同步失败", substring = true)
        rule.onNodeWithText("待上传 1 场").performScrollTo()
    }
}
