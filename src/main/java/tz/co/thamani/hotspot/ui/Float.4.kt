package tz.co.thamani.hotspot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tz.co.thamani.hotspot.data.AppApi
import tz.co.thamani.hotspot.data.SellerFloat
import tz.co.thamani.hotspot.ui.theme.T

/**
 * FLOAT — cash your agents hold. The seller's team float: cash given to agents, a
 * landlord + a shopkeeper (a cash-paying shop) taking theirs, and room left
 * under the team limit. "Team limit" edits the total they may hold at once;
 * tapping a person edits what they hold.
 */

@Composable
fun FloatScreen(api: AppApi, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Passed to ResourcePane as its reloadKey. Both sheets bump it only when they report a change,
    // so a dismiss with no change leaves it as it is.
    var reloadKey by remember { mutableIntStateOf(0) }
    var editingLimit by remember { mutableStateOf(false) }
    // The SellerFloat whose sheet is open; null means no person sheet is shown. Holding a single
    // value lets only one person be edited at a time.
    var acting by remember { mutableStateOf<SellerFloat?>(null) }

    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 16.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clickable comes before padding, so the 8dp padding is part of the touch area and the
            // back target is larger than the glyph.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "Back",
                tint = T.textDim,
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(8.dp),
            )
            Column(modifier = Modifier.weight(1f)) {
                MicroLabel("CASH YOUR AGENTS HOLD")
                Text("Float", style = MaterialTheme.typography.titleLarge, color = T.text)
            }
            GhostButton("Team limit", onClick = { editingLimit = true })
        }

        // The summary, the groups and the footer all read the same res, so they come from one
        // load.
        ResourcePane({ api.float_() }, reloadKey = reloadKey) { res ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
            ) {
                // weight(1f) lets the list take the space left over. The footer below stays fixed
                // at the bottom instead of scrolling away with the rows.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item {
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = T.bgCard,
                            border = BorderStroke(1.dp, T.border),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "In the field",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.SemiBold,
                                        color = T.textDim,
                                    )
                                    Text(
                                        tzs(res.total),
                                        style = MaterialTheme.typography.titleLarge,
                                        fontWeight = FontWeight.Bold,
                                        color = T.accent,
                                    )
                                }
                                Column(
                                    modifier = Modifier.weight(1f),
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    Text(
                                        "Team limit",
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.SemiBold,
                                        color = T.textDim,
                                    )
                                    Text(
                                        tzs(res.limit),
                                        style = MaterialTheme.typography.titleLarge,
                                        fontWeight = FontWeight.Bold,
                                        color = T.text,
                                    )
                                    // room is shown as the response gives it. It is not worked out
                                    // here from limit minus total.
                                    Text(
                                        "${tzs(res.room)} free",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = T.textDim,
                                    )
                                }
                            }
                        }
                    }
                    // All three groups set the same acting value, so a tap on an agent, landlord
                    // or shopkeeper opens the same SellerFloatSheet.
                    sellerFloatGroup("Agents", T.textDim, res.val_agents, "None out yet.") {
                        acting = it
                    }
                    sellerFloatGroup("Landlords", T.textDim, res.val_landlords, "None.") {
                        acting = it
                    }
                    sellerFloatGroup("Shopkeepers", T.textDim, res.val_shops, "None.") {
                        acting = it
                    }
                }
                Text(
                    text = "Agents return their float when they settle — get a part back by " +
                            "selling a surplus, then hand that out.",
                    style = MaterialTheme.typography.labelSmall,
                    color = T.textDim,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
        }
    }

    // Both sheets sit outside the Column and ResourcePane, so they are composed whatever state the
    // load is in.
    if (editingLimit) {
        TeamLimitSheet(
            api = api,
            onDismiss = { changed ->
                editingLimit = false
                if (changed) reloadKey++
            },
        )
    }
    acting?.let { sf ->
        SellerFloatSheet(
            api = api,
            sf = sf,
            onDismiss = { changed ->
                acting = null
                if (changed) reloadKey++
            },
        )
    }
}
