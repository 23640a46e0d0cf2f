/*
 * Robolectric UI tests of the sign-in flow: email validation and the resend countdown for the
 * code, a wrong code and then the right one, the claim of a session saved before sign-in, the
 * account page and signing out. The Setup rule runs first and starts the backend stub and stores
 * one session. The activity rule then launches the app, which uploads that session at start. Text
 * fields are reached by their order in the semantics tree.
 */
package com.melvitra.swing

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvitra.swing.data.Auth
import com.melvitra.swing.stub.BackendStub
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    // A session trained before signing in, still queued: the app uploads it at start.
    @get:Rule(order = 0) val setup = Setup { savedSession("20261201_090000", 3) }
    /**
     * Order 1 makes the activity start only after Setup has stored the session.
     */
    @get:Rule(order = 1) val rule = activityRule()

    /**
     * As used below, index 0 is the email field, 1 the code and 2 the nickname.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test fun requestCode() {
        rule.onNodeWithText("获取验证码").assertIsNotEnabled()
        field(0).performTextInput("not-an-email")
        rule.onNodeWithText("获取验证码").performClick()
        rule.await("邮箱格式不对")
        rule.dismissSnackbar()
        rule.mainClock.advanceTimeBy(31_000)
        // performTextInput appends to the text already in the field.
        field(0).performTextInput("@example.com")   // "not-an-email@example.com"
        rule.onNodeWithText("获取验证码").performClick()
        rule.await("验证码已发送到 not-an-email@example.com")
        // After a send, the button shows a countdown and is disabled, and 31 s later it offers a
        // resend again.
        rule.onNodeWithText("30s 后可重新获取").assertIsNotEnabled()
        rule.mainClock.advanceTimeBy(31_000)
        rule.onNodeWithText("重新获取验证码").assertIsEnabled()
    }

    @Test fun signInClaimsThenAccountPageAndSignOut() {
        rule.await("已上传 1 场")   // uploaded at start, before any account
        field(0).performTextInput("yu@example.com")
        rule.onNodeWithText("获取验证码").performClick()
        rule.await("验证码已发送到 yu@example.com")
        rule.dismissSnackbar()
        val code = BackendStub.codes.getValue("yu@example.com")
        // Picks a code certain to differ from the real one.
        field(1).performTextInput(if (code == "000000") "111111" else "000000")
        rule.onNodeWithText("登录").performClick()
        rule.await("验证码错误或已过期")
        rule.dismissSnackbar()
        // The field must be cleared first, since the input is appended.
        rule.onAllNodes(hasSetTextAction())[1].performTextClearance()
        field(1).performTextInput(code)
        field(2).performTextInput("小羽")
        rule.onNodeWithText("登录").performClick()
        rule.await("我的球拍")
        rule.await("登录成功，认领了 1 场历史记录")
        rule.onNodeWithText("我的球拍").assertExists()

        rule.onNodeWithText("管理 →").performClick()
        rule.onNodeWithText("我的账号").assertExists()
        for (t in listOf("小羽", "yu@example.com", "ID u1", "已把这台设备上之前的 1 场训练归到你名下。"))
            rule.onNodeWithText(t).assertExists()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("我的球拍").assertExists()
        rule.onNodeWithText("管理 →").performClick()
        rule.onNodeWithText("退出登录").performClick()
        rule.await("挥拍教练")
        rule.await("已退出登录")
        // A fresh Auth reads the stored state, so this checks what was persisted.
        assertFalse(Auth(app).isLoggedIn)
    }
}
