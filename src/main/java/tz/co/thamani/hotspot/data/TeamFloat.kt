/*
 * Groups a list of per-seller float records with one team-wide limit in TZS.
 */
package tz.co.thamani.hotspot.data

data class TeamFloat(
    val sellers: List<SellerFloat>,
    val teamLimitTzs: Double
)
