package com.melvitra.swing

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun noStoredAccountShowsTheLoginGate() {
        rule.onNodeWithText("挥拍教练").assertExists()
        rule.onNodeWithText("获取验证码").assertExists()
    }
}
