/*
 * Types a team chat read refers to. Nothing reads a member of them yet.
 */
package ch.forwardslash.android.data

internal class NativeTeamChatPresentation

internal class NativeTeamChatMessage

internal class NativeTeamChatSearchHit

internal class NativeWorkspaceAuthority

internal class NativeTeamChatResponsePublication
