package com.landanex.dijital.ui.screens.admin

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private; equality and hashing compare title, icon and route together.
 */
private data class AdminMenuItem(
    val title: String,
    val icon: ImageVector,
    val route: String
)
