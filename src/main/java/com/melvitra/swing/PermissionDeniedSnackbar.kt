/*
 * run shows one fixed snackbar message and suspends until it is dismissed.
 */
package com.melvitra.swing

import androidx.compose.material3.SnackbarHostState

class PermissionDeniedSnackbar(private val snack: SnackbarHostState) {
    suspend fun run() {
        snack.showSnackbar("没有蓝牙权限，无法搜索球拍")
    }
}
