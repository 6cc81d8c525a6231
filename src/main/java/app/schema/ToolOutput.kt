package app.schema

import com.altatix.client.response.CodeLocation

/** A tool's answer: the [content] the agent reads, a short [summary], an optional [followup] hint and the code it points at. */
data class ToolOutput(
    val content: String,
    val summary: String,
    val followup: String? = null,
    val locations: List<CodeLocation> = emptyList(),
)
