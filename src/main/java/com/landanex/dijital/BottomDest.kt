/*
 * Holds one bottom-bar tab: its route, label, and icons for selected and unselected states.
 */
package com.landanex.dijital

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomDest(
    val route: String,
    val label: String,
    val selected: ImageVector,
    val unselected: ImageVector
)
