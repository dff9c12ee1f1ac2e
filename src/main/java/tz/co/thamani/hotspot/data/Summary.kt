package tz.co.thamani.hotspot.data

/** What a role sees, carrying its role-appropriate payload. */
sealed interface Summary {
    /**
     * Sealed variants let a when expression on Summary be exhaustive, so adding a role breaks such
     * expressions until they handle it.
     */
    data class Ops(val s: OpsSummary) : Summary
    data class Seller(val s: SellerSummary) : Summary
}
