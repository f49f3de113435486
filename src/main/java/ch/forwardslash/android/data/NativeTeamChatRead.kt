/*
 * Holds the state of one team chat read: inputs fixed at construction plus mutable progress
 * fields, which start empty, null, false or zero.
 */
package ch.forwardslash.android.data

/**
 * The constructor is internal, so only code in this module can create a read.
 */
class NativeTeamChatRead internal constructor(
    internal val owner: NativeTeamChatPresentation,
    internal val revision: Long,
    internal val lifetime: () -> Boolean,
    internal val selected: Pair<String, String>?,
    internal val after: Long,
    internal var parked: List<NativeTeamChatMessage>,
    internal var query: String? = null,
    internal var hit: NativeTeamChatSearchHit? = null,
) {
    internal var consumed = false
    internal var ordinal = 0L
    internal var actor: NativeWorkspaceAuthority? = null
    internal var terminal: NativeTeamChatResponsePublication? = null
    internal var terminalConsumed = false
}
