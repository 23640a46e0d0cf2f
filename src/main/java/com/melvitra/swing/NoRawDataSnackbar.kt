/*
 * run shows one fixed snackbar message and suspends until it is dismissed.
 */
package com.melvitra.swing

import androidx.compose.material3.SnackbarHostState

class NoRawDataSnackbar(private val snack: SnackbarHostState) {
    suspend fun run() {
        snack.showSnackbar("这场没有原始数据")
    }
}
