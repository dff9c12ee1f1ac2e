/*
 * Sealed wrapper that lets one value hold either an AgentFloat or a TeamFloat.
 */
package tz.co.thamani.hotspot.data

sealed interface FloatView {
    data class Agent(val f: AgentFloat) : FloatView
    data class Team(val f: TeamFloat) : FloatView
}
