/*
 * Write commands of the workspace screens: an action and the fields it sends.
 */
package ch.forwardslash.android.data

import org.json.JSONObject

/** Adds a domain by name ("add") or removes one by id ("remove"). */
data class WorkspaceDomainCommand(val action: String, val domainId: String? = null, val name: String? = null) {
    internal fun json(): JSONObject = JSONObject().put("action", action).putOpt("domain_id", domainId).putOpt("name", name)
}

/** Starts ("start") or pauses ("pause") a domain's warmup, or sets its daily limit ("limit"). */
data class WorkspaceWarmupCommand(val domain: String, val action: String, val dailyLimit: Int? = null) {
    internal fun json(): JSONObject = JSONObject().put("action", action).putOpt("daily_limit", dailyLimit)
}

/** Saves a view, new or by id ("save"), or deletes one by id ("delete"). */
data class SavedViewWriteCommand(val action: String, val id: String? = null, val name: String? = null, val query: String? = null) {
    internal fun json(): JSONObject = JSONObject().put("action", action).putOpt("id", id).putOpt("name", name).putOpt("query", query)
}

/** Creates a webhook for an https url ("create") or deletes one by id ("delete"). */
data class WebhookCommand(val action: String, val id: String? = null, val url: String? = null, val event: String? = null) {
    internal fun json(): JSONObject = JSONObject().put("action", action).putOpt("id", id).putOpt("url", url).putOpt("event", event)
}
