package com.altatix.client.response

/**
 * The class diagram of a folder or around one focused class: its boxes, the relations between
 * them and the patterns found; [sources] files were parsed, [skipped] internal boxes were pruned
 * and [depth] code files were left out of an oversized folder.
 */
data class ClassDiagram(
    val title: String,
    val focus: String?,
    val classes: List<ClassBox>,
    val relationships: List<ClassRelation>,
    val patterns: List<ClassPattern>,
    val sources: Int,
    val skipped: Int,
    val depth: Int,
)

/** One class-like declaration; an [external] box stands for a class outside the parsed files. */
data class ClassBox(
    val id: String,
    val name: String,
    val kind: String,
    val language: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val signature: String,
    val members: List<ClassMember>,
    val external: Boolean = false,
)

/** A callable of a class box, with its UML visibility mark. */
data class ClassMember(
    val id: String,
    val signature: String,
    val visibility: String,
    val kind: String,
    val line: Int,
)

/** An edge between two boxes (extends, implements, has, creates, uses), at the line that makes it. */
data class ClassRelation(
    val from: String,
    val to: String,
    val kind: String,
    val file: String,
    val line: Int,
)

/** A design pattern found among the boxes: the role of each box id, and a sentence on it. */
data class ClassPattern(
    val name: String,
    val roles: Map<String, String>,
    val description: String,
)
