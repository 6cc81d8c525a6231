package app.schema

import tools.jackson.databind.JsonNode

/** Reads a tool's JSON arguments. */
object ArgReader {
    /** The argument [name] as text; null when it is absent or null. */
    fun optionalString(args: JsonNode, name: String): String? =
        args.get(name)?.takeUnless { it.isNull }?.asString()
}
