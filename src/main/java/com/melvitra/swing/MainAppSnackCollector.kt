/*
 * Shows each string it receives as a snackbar on the given host state.
 */
package com.melvitra.swing

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class MainAppSnackCollector(private val snack: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snack.showSnackbar(value)
    }
}
