/*
 * Lists every main-shell tab in bottom-bar order, each with the icon BottomNav draws and a label
 * used as its content description; MainShell picks the subset to show.
 */
package tz.co.thamani.hotspot

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(
    val label: String,
    val icon: ImageVector,
) {
    HOME("Home", Icons.Filled.Home),
    VOUCHERS("Vouchers", Icons.AutoMirrored.Filled.ReceiptLong),
    INSIGHTS("Insights", Icons.Filled.BarChart),
    /**
     * ONLINE carries the label "Live", which is what accessibility services announce.
     */
    ONLINE("Live", Icons.Filled.People),
    MORE("More", Icons.Filled.Menu),
}
