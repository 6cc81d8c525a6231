package app.schema

/** A tool's failure: the [message] the agent reads and a [hint] on what to do instead. */
class ToolException(message: String, val hint: String? = null) : RuntimeException(message)
