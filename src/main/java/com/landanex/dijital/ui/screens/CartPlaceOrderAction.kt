package com.landanex.dijital.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.landanex.dijital.state.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the MutableState holders rather than their values, so each call passes placeOrder the
 * current address, phone and placing state, not what they held at construction.
 */
internal class CartPlaceOrderAction(
    private val scope: CoroutineScope,
    private val address: MutableState<String>,
    private val phone: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val placing: MutableState<Boolean>,
    private val appState: AppState,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        placeOrder(scope, address, phone, snackbarHostState, placing, appState, navController)
    }
}
