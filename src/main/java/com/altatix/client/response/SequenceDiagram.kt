package com.altatix.client.response

/** A sequence diagram drawn from a model's answer and checked against the code. */
data class SequenceDiagram(
    val id: String,
    val title: String,
    val lanes: List<SequenceLane>,
    val messages: List<SequenceMessage>,
    val frames: List<SequenceFrame>,
    val warnings: List<String>,
    val generatedBy: String,
    val summary: String,
    val droppedMessages: Int,
)

/** A participant; the file and lines of the code it was matched to, or null. */
data class SequenceLane(
    val id: String,
    val label: String,
    val kind: String,
    val role: String,
    val file: String?,
    val startLine: Int?,
    val endLine: Int?,
)

/** A condition, option, loop or parallel part, placed at the first message inside it. */
data class SequenceFrame(
    val id: String,
    val kind: String,
    val label: String,
    val file: String,
    val line: Int,
)

/** One step between two lanes, at the file and line of the function that makes it. */
data class SequenceMessage(
    val id: String,
    val from: String,
    val to: String,
    val kind: String,
    val label: String,
    val waitLabel: String,
    val file: String,
    val line: Int,
    val callerId: String,
    val calleeId: String?,
    val depth: Int,
    val frames: List<String>,
    val note: String = "",
    val returnId: String? = null,
)
