/*
 * Describes to the model, as a JSON schema, a sequence diagram of lanes, frames and messages, and
 * then rebuilds the model's answer into a SequenceDiagram checked against the indexed code in a
 * FlowGraph. buildDiagram reads lanes first, then frames, then messages, because each message is
 * kept only if its lanes exist, and its frame ids are filtered against the frames read. While
 * reading messages it keeps a stack of open calls. Each return the model gives closes calls on
 * that stack, and the builder adds returns for calls the model left open. Lanes no message uses
 * are then removed, and each frame is placed at its first message.
 */
package app.schema

import com.altatix.client.response.FlowNode
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import kotlin.collections.ArrayDeque

import tools.jackson.databind.JsonNode

/**
 * The JSON schema for the sequence diagram the model draws, and the step that turns the
 * model's answer into a [SequenceDiagram]. The model names lanes and cites the file and line
 * of each call; returns, stack depths and return links are derived from the nesting.
 */
object SequenceDiagramBuilder {

    /**
     * These lists feed the enum properties of the schema and also check the parsed answer, where
     * an unknown value falls back to "code", "service", "call" or "alt".
     */
    private val laneKinds = listOf("entry", "code", "external")
    private val laneRoles = listOf("service", "database", "queue", "cache", "http", "file", "user")
    private val messageKinds = listOf("call", "return", "async", "self")
    private val frameKinds = listOf("alt", "opt", "loop", "par")

    private val laneSchema = JsonObjectSchema.builder()
        .addStringProperty("id", "A short id the messages refer to.")
        .addStringProperty("label", "What the reader should call it: a class name, or a system and what it is for (\"Postgres · trips\").")
        .addEnumProperty("kind", laneKinds, "entry for where the flow starts, code for classes in this codebase, external for what the code calls out to.")
        .addEnumProperty("role", laneRoles, "What it is; service for classes in the code.")
        .required("id", "label", "kind", "role")
        .build()

    private val frameSchema = JsonObjectSchema.builder()
        .addStringProperty("id")
        .addEnumProperty("kind", frameKinds, "alt for a condition, opt for an optional part, loop for repetition, par for work alongside.")
        .addStringProperty("label", "The condition or what is repeated, in the code's words.")
        .required("id", "kind", "label")
        .build()

    private val messageSchema = JsonObjectSchema.builder()
        .addStringProperty("from", "Lane id.")
        .addStringProperty("to", "Lane id.")
        .addEnumProperty(
            "kind", messageKinds,
            "call waits for an answer, async sends and moves on (publishing to a queue, starting a job), self is a call within the lane, return answers a call.",
        )
        .addStringProperty("label", "The call as the reader should see it, short: `save(trip)`. Empty for a plain return, or what comes back.")
        .addStringProperty("file", "The file of the line that makes this call, exactly as the source showed it.")
        .addProperty("line", JsonIntegerSchema.builder().description("The line number of the call in that file. For a return: the line of the return, or of the call it answers.").build())
        .addStringProperty("note", "One short sentence on why this step matters. Empty when the label says it all.")
        .addProperty("frames", JsonArraySchema.builder().description("Ids of the frames this message sits in, outermost first.").items(stringSchema()).build())
        .required("from", "to", "kind", "label", "file", "line", "note", "frames")
        .build()

    /**
     * Shared item schema for the message "frames" array of ids.
     */
    fun stringSchema() = JsonStringSchema.builder().build()

    private fun arraySchema(item: JsonObjectSchema, description: String) =
        JsonArraySchema.builder().description(description).items(item).build()

    /**
     * With withTitle false, "title" is left out of both the properties and the required list;
     * listOfNotNull then drops the null entry, so the required list is summary, lanes, frames,
     * messages.
     */
    fun diagramSchema(withTitle: Boolean = true): JsonObjectSchema {
        val builder = JsonObjectSchema.builder()
        if (withTitle) {
            builder.addStringProperty("title", "What the flow is, in a few words: \"Location event to stored trip\".")
        }
        builder
            .addStringProperty("summary", "Two or three sentences: what happens from start to end, and the outside systems it touches.")
            .addProperty("lanes", arraySchema(laneSchema, "At most 14, in the order they appear from left to right; the entry first."))
            .addProperty("frames", arraySchema(frameSchema, "The conditions and loops worth showing. Empty when none matter."))
            .addProperty("messages", arraySchema(messageSchema, "The steps in the order they happen, at most 120. Every call cites its file and line."))
        return builder
            .required(*listOfNotNull(if (withTitle) "title" else null, "summary", "lanes", "frames", "messages").toTypedArray())
            .build()
    }

    /**
     * Null when no message is left. Messages past the 120th, naming a lane that does not
     * exist, or cited at a line no indexed function covers (unless a return answers an open
     * call) are dropped and counted.
     */
    fun buildDiagram(graph: FlowGraph, root: JsonNode, entryId: String?): SequenceDiagram? {
        // A null or unknown entryId leaves entry null, so the diagram id falls back to the first
        // message's callerId and the title to the model's title or "Flow".
        val entry = entryId?.let { graph.findNode(it) }
        // Nodes of kind "class" are left out, so lane matching and line lookups only see the other
        // indexed nodes.
        val codeNodes = graph.model.nodes.filter { it.kind != "class" }
        val nodesByFile = codeNodes.groupBy { it.file }
        val files = nodesByFile.keys

        // --- Lanes ---------------------------------------------------------------------
        val lanes = LinkedHashMap<String, SequenceLane>()
        for (laneNode in root["lanes"] ?: emptyList()) {
            val id = laneNode.text("id", 60)
            // The first lane with a given id wins. Lanes past the 14th are skipped and not counted
            // in dropped.
            if (id.isBlank() || lanes.containsKey(id) || lanes.size >= 14) continue
            val kind = laneNode.text("kind", 10).let { if (it in laneKinds) it else "code" }
            val label = laneNode.text("label", 48).ifBlank { id }
            // Match the lane to indexed code by owner class; external lanes are never matched.
            val match = when {
                kind == "external" -> null
                // An entry lane whose label is not the entry's owner falls through to the general
                // search below. That search takes the first node of that owner it meets, so the
                // lane's file and lines are those of one function.
                kind == "entry" && entry?.owner == label -> entry
                else -> nodesByFile.values.flatten().firstOrNull { it.owner == label }
            }
            lanes[id] = SequenceLane(
                id = id,
                label = label,
                kind = kind,
                role = laneNode.text("role", 10).let { if (it in laneRoles) it else "service" },
                file = match?.file,
                startLine = match?.startLine,
                endLine = match?.endLine,
            )
        }

        // --- Frames --------------------------------------------------------------------
        val frames = LinkedHashMap<String, SequenceFrame>()
        for (node in root["frames"] ?: emptyList()) {
            val id = node.text("id", 60)
            // A repeated frame id replaces the earlier frame but keeps its place in the
            // LinkedHashMap. The file and line stay empty until the diagram is assembled.
            if (id.isBlank()) continue
            frames[id] = SequenceFrame(
                id = id,
                kind = node.text("kind", 6).let { if (it in frameKinds) it else "alt" },
                label = node.text("label", 120),
                file = "",
                line = 0,
            )
        }

        // --- Messages ------------------------------------------------------------------
        val messages = ArrayList<SequenceMessage>()
        // Indices into messages of calls still waiting for a return, innermost last. A message's
        // depth is open.size at the moment it is added.
        val open = ArrayDeque<Int>()
        var dropped = 0

        // Closes the innermost open call with a return message.
        fun addReturn() {
            // Popping before reading open.size gives the return the same depth as its call. For
            // example, a call added with one call open has depth 1, and after the pop open.size is
            // 1 again. The return reuses the call's file and line, since the model cited none.
            val call = messages[open.removeLast()]
            val id = "m${messages.size}"
            messages += SequenceMessage(
                id = id, from = call.to, to = call.from, kind = "return", label = "", waitLabel = "",
                file = call.file, line = call.line, callerId = call.callerId, calleeId = null,
                depth = open.size, frames = call.frames,
            )
            // Links the call to its generated return through returnId.
            messages[messages.indexOf(call)] = call.copy(returnId = id)
        }

        // The innermost indexed function in the file whose lines cover the given line.
        fun findNodeAtLine(file: String, line: Int): FlowNode? =
            nodesByFile[file].orEmpty()
                .filter { line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }

        for (node in root["messages"] ?: emptyList()) {
            // Once 120 messages are kept, every later entry is counted as dropped, returns
            // included.
            if (messages.size >= 120) {
                dropped++
                continue
            }
            val from = node.text("from", 60)
            val to = node.text("to", 60)
            if (from !in lanes || to !in lanes) {
                dropped++
                continue
            }
            val kind = node.text("kind", 8).let { if (it in messageKinds) it else "call" }
            // A missing or non-numeric line becomes 0.
            val line = node["line"]?.takeIf { it.isNumber }?.asInt() ?: 0
            // An unresolvable path gives a null file and so no function for the message.
            val file = resolveFile(files, node.text("file", 300))
            val fn = file?.let { findNodeAtLine(it, line) }
            // Frame ids that were not declared under "frames" are silently left out.
            val attached = (node["frames"] ?: emptyList())
                .map { it.asString() }
                .filter { it in frames }

            // --- A return closes the innermost open call it answers and every call opened after it. ---
            if (kind == "return") {
                // A return from C to B answers an open call from B to C. For example, with open
                // calls A→B then B→C, a return B→A matches index 0. The loop then empties the
                // stack, closing B→C as well without generating a return or returnId for it.
                val openIndex = open.indexOfLast { messages[it].from == to && messages[it].to == from }
                val expected = if (openIndex >= 0) messages[open[openIndex]] else null
                // A return is kept if it either answers an open call or cites a line inside an
                // indexed function. This is what makes the expected!! uses below succeed whenever
                // fn is null.
                if (expected == null && fn == null) {
                    dropped++; continue
                }
                if (openIndex >= 0) {
                    while (open.size > openIndex) open.removeLast()
                }
                val id = "m${messages.size}"
                // A cited line that resolves to a function takes precedence; otherwise the return
                // borrows the file, line and caller of the call it answers.
                messages += SequenceMessage(
                    id = id, from = from, to = to, kind = "return",
                    label = node.text("label", 80),
                    waitLabel = "", file = fn?.file ?: expected!!.file,
                    line = if (fn != null) line else expected!!.line,
                    callerId = fn?.id ?: expected!!.callerId, calleeId = null,
                    depth = open.size, frames = attached, note = node.text("note", 240),
                )
                expected?.let { messages[messages.indexOf(it)] = it.copy(returnId = id) }
                continue
            }
            if (fn == null) {
                dropped++
                continue
            }

            // --- Calls: unwind to the open call into the caller; if there is none, every
            // open call is closed. ---
            if (open.any { messages[it].to == from }) {
                // For example, with open calls A→B then B→C, a new call from B closes B→C with a
                // generated return and stops at A→B. A call from a lane that no open call targets
                // closes everything.
                while (messages[open.last()].to != from) addReturn()
            } else {
                while (open.isNotEmpty()) addReturn()
            }

            val label = node.text("label", 80)
            // Call edges leaving the calling function at the cited line. A single hit is taken as
            // it is. Among several, the first wins if its owner is the target lane's label, or if
            // the message label begins with the node's name before "(": for example, "save(trip)"
            // matches a node labelled "save(...)".
            val calleeNode = graph.edgesOf(fn.id, outgoing = true)
                .filter { it.type == "call" && it.line == line }
                .mapNotNull { graph.findNode(it.to) }
                .let { hits ->
                    hits.singleOrNull()
                        ?: hits.firstOrNull { it.owner == lanes.getValue(to).label || label.startsWith(it.label.substringBefore('(')) }
                }

            // The checks are ordered, so a call from a lane to itself is "self" even if marked
            // async. "external" is only produced here for a non-async call into an external lane;
            // it is not one of the schema's message kinds.
            val resolvedKind = when {
                kind == "self" || from == to -> "self"
                kind == "async" -> "async"
                lanes.getValue(to).kind == "external" -> "external"
                else -> "call"
            }

            messages += SequenceMessage(
                id = "m${messages.size}", from = from, to = to, kind = resolvedKind,
                label = label, waitLabel = "",
                file = fn.file, line = line, callerId = fn.id, calleeId = calleeNode?.id,
                depth = open.size, frames = attached, note = node.text("note", 240),
            )
            // Only a call waits for an answer; async, self and external messages are not left open.
            if (resolvedKind == "call") open.addLast(messages.size - 1)
        }
        // Calls still open at the end get returns innermost first, each at the depth of its call.
        while (open.isNotEmpty()) addReturn()
        if (messages.isEmpty()) return null

        val participants = messages.flatMap { listOf(it.from, it.to) }.toSet()
        // Entry lanes are kept even when no message uses them. Because sortedBy is stable, entry
        // lanes come first and the rest keep the model's order.
        val laneList = lanes.values
            .filter { it.id in participants || it.kind == "entry" }
            .sortedBy { if (it.kind == "entry") 0 else 1 }
        val warnings = if (dropped > 0) {
            // For one dropped message this reads "1 step … was left out"; for 3 it reads "3 steps
            // … were left out".
            listOf("$dropped step${if (dropped == 1) "" else "s"} the model drew did not match the code (no such line in an indexed function) and ${if (dropped == 1) "was" else "were"} left out.")
        } else emptyList()

        return SequenceDiagram(
            id = entry?.id ?: messages.first().callerId,
            title = root.text("title", 80).ifBlank { entry?.let { "${it.owner}.${it.label}" } ?: "Flow" },
            lanes = laneList,
            messages = messages,
            // Only frames some message sits in, placed at the first such message.
            frames = frames.values.filter { f -> messages.any { f.id in it.frames } }
                .map { f -> messages.first { f.id in it.frames }.let { m -> f.copy(file = m.file, line = m.line) } },
            warnings = warnings,
            generatedBy = "ai",
            summary = root.text("summary", 600),
            droppedMessages = dropped,
        )
    }

    /**
     * A missing or JSON-null field gives an empty string. Other values are trimmed and then cut to
     * max characters, so a label over 80 characters keeps its first 80.
     */
    private fun JsonNode.text(key: String, max: Int): String =
        get(key)?.takeUnless { it.isNull }?.asString()?.trim()?.take(max).orEmpty()

    /**
     * The cited path loses one leading slash before the suffix test, so "/app/Foo.kt" still
     * matches "src/app/Foo.kt". An exact match is tried first.
     */
    private fun resolveFile(files: Set<String>, file: String): String? = when {
        // Only whole path segments match, so "Foo.kt" matches "a/Foo.kt" but not "a/BarFoo.kt";
        // a name that more than one file ends with gives null.
        file in files -> file
        else -> files.filter { it.endsWith("/${file.removePrefix("/")}") }.singleOrNull()
    }
}
