/*
 * Shows a sign-in screen when `account` is null and an account screen otherwise. The text fields
 * and the resend cooldown live in local remembered state. The caller gets the typed values through
 * the `onRequestCode`, `onVerify` and `onLogout` callbacks, and reports progress back through
 * `busy`, `codeSent` and `account`. The private `Field` helper draws each text input with a hint
 * laid over it.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvitra.swing.data.Account
import kotlinx.coroutines.delay

/**
 * Clicking the send button sets `cooldown` to this many seconds, and the effect counts it down to
 * 0 one second at a time.
 */
private const val RESEND_COOLDOWN_S = 30

/** 登录/账号。未登录：邮箱 + 验证码；已登录：账号 + 退出。 */
@Composable
fun AuthScreen(
    account: Account?,
    busy: Boolean,
    codeSent: Boolean,
    onRequestCode: (String) -> Unit,
    onVerify: (email: String, code: String, nickname: String) -> Unit,
    onLogout: () -> Unit,
    onClose: () -> Unit,
) {
    // Because `remember` has no key, the email is prefilled from `account` only on first
    // composition. A later change to `account` does not reset what was typed.
    var email by remember { mutableStateOf(account?.email ?: "") }
    var code by remember { mutableStateOf("") }
    var nick by remember { mutableStateOf("") }
    // Zero means no countdown is running, so a code may be requested.
    var cooldown by remember { mutableStateOf(0) }

    // Keying the effect on `cooldown` restarts it after each decrement. For example, 30 waits one
    // second and becomes 29, which launches a new effect, and so on until it reaches 0 after about
    // 30 seconds. If the screen leaves composition, the effect is cancelled and the count is lost.
    LaunchedEffect(cooldown) { if (cooldown > 0) { delay(1000); cooldown -= 1 } }

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        if (account != null) {
            Spacer(Modifier.height(20.dp))
            Cap("当前账号")
            Spacer(Modifier.height(14.dp))
            Text(account.nickname, style = HeadZh.copy(color = T1, fontSize = 30.sp))
            Spacer(Modifier.height(8.dp))
            Text(account.email, color = T2, fontSize = 14.sp, fontFamily = Barlow)
            Spacer(Modifier.height(6.dp))
            Text("ID ${account.userId}", color = T3, fontSize = 11.sp, fontFamily = Barlow)

            // The claim notice appears only when the account reports a positive count of workouts.
            if (account.claimed > 0) {
                Spacer(Modifier.height(22.dp)); Hairline()
                Spacer(Modifier.height(14.dp))
                Text(
                    "已把这台设备上之前的 ${account.claimed} 场训练归到你名下。",
                    style = BodyZh.copy(color = Good),
                )
            }

            Spacer(Modifier.height(30.dp)); Hairline()
            Spacer(Modifier.height(24.dp))
            Text(
                "退出登录",
                color = Poor, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { onLogout() }.padding(vertical = 8.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "退出后新的训练只挂在这台设备上，重新登录会再认领回来。",
                style = BodyZh.copy(color = T3, fontSize = 11.sp),
            )
        } else {
            Spacer(Modifier.height(10.dp))
            Text("登录后换手机也能找回你的训练记录。", style = BodyZh.copy(color = T2))
            Spacer(Modifier.height(26.dp))

            Cap("邮箱"); Spacer(Modifier.height(10.dp))
            Field(email, { email = it }, "you@example.com", KeyboardType.Email)
            Spacer(Modifier.height(14.dp))
            // Sending needs three things: no request in flight, a non-blank email and a finished
            // cooldown. The click starts the cooldown at once, whether or not the request later
            // succeeds.
            val canSend = !busy && email.isNotBlank() && cooldown == 0
            Box(
                Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (canSend) Volt else Lift)
                    .clickable(enabled = canSend) { onRequestCode(email); cooldown = RESEND_COOLDOWN_S },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    when {
                        busy -> "发送中…"
                        cooldown > 0 -> "${cooldown}s 后可重新获取"
                        codeSent -> "重新获取验证码"
                        else -> "获取验证码"
                    },
                    color = if (canSend) Base else T3,
                    fontSize = 14.sp, fontWeight = FontWeight.Black, fontFamily = NotoSC,
                )
            }

            Spacer(Modifier.height(30.dp)); Hairline()
            Spacer(Modifier.height(24.dp))

            Cap("验证码"); Spacer(Modifier.height(10.dp))
            // Any edit that would make the text longer than six characters is dropped whole, so
            // pasting seven characters leaves the old value. Digits are not checked here; the
            // number keyboard is only a hint to the input method.
            Field(code, { if (it.length <= 6) code = it }, "6 位数字", KeyboardType.Number)
            Spacer(Modifier.height(20.dp))

            Cap("昵称（可不填）"); Spacer(Modifier.height(10.dp))
            Field(nick, { nick = it }, "排行榜上显示的名字", KeyboardType.Text)
            Spacer(Modifier.height(20.dp))

            // Login is enabled once the code has exactly six characters. The email and nickname
            // are not checked here, and an empty nickname is passed through as is.
            val canVerify = !busy && code.length == 6
            Box(
                Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (canVerify) Volt else Lift)
                    .clickable(enabled = canVerify) { onVerify(email, code, nick) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (busy) "验证中…" else "登录",
                    color = if (canVerify) Base else T3,
                    fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = NotoSC,
                    letterSpacing = 1.sp,
                )
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * A single-line text field on a rounded background. A hint is shown while the value is empty, and
 * every edit goes straight to `onChange`, so the caller decides whether to accept it.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType,
) {
    Box(contentAlignment = Alignment.TopStart) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth()
                .background(Lift, RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 15.dp),
            textStyle = TextStyle(color = T1, fontSize = 16.sp, fontFamily = Barlow),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(Volt),
        )
        // The hint uses the same padding as the field so it lines up with typed text. Because it
        // is drawn after the field in the `Box`, it sits on top.
        if (value.isEmpty()) {
            Text(hint, color = T3, fontSize = 16.sp, fontFamily = Barlow,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 15.dp))
        }
    }
}
