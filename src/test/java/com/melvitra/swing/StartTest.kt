/*
 * Checks which first screen the app opens depending on whether an account is stored. With no
 * account and no backend stub, only the login gate shows. With a stored account, the four tabs,
 * the racket card and today's date appear at once.
 */
package com.melvitra.swing

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val setup = Setup(stub = false)
    @get:Rule(order = 1) val rule = activityRule()

    @Test fun noStoredAccountShowsTheLoginGate() {
        rule.onNodeWithText("挥拍教练").assertExists()
        rule.onNodeWithText("获取验证码").assertExists()
        rule.onNodeWithText("设备").assertDoesNotExist()
    }
}

@RunWith(AndroidJUnit4::class)
class StoredAccountTest {
    @get:Rule(order = 0) val setup = Setup { signIn() }
    @get:Rule(order = 1) val rule = activityRule()

    @Test fun storedAccountOpensTheMainAppAtOnce() {
        for (tab in listOf("设备", "训练", "排行", "历史")) rule.onNodeWithText(tab).assertExists()
        rule.onNodeWithText("我的球拍").assertExists()
        // The header date is today in the pattern MM.dd plus the weekday under Locale.CHINA, so
        // the expected text is built with the same pattern when the test runs.
        rule.onNodeWithText(SimpleDateFormat("MM.dd  EEEE", Locale.CHINA).format(Date())).assertExists()
        rule.onNodeWithText("小羽").assertExists()
        rule.onNodeWithText("挥拍教练").assertDoesNotExist()
    }
}
