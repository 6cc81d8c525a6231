package app.schema

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool an agent calls by [name] with JSON arguments that follow [schema]. */
interface AgentTool {
    val name: String

    /** Shown while the tool runs. */
    val title: String

    val description: String

    val schema: JsonObjectSchema

    suspend fun run(args: JsonNode, context: ToolContext): ToolOutput
}

/** The context a tool runs in. */
class ToolContext
