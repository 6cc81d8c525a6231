// Stand-in for the maker's multi-language source parser (not served): the parse of one file.
package com.altatix.sourceparser.parse

import com.altatix.sourceparser.typeref.ParsedTypeRef

/**
 * One parsed file: its declarations, the type references to names declared in other files
 * ([typeRefs]) and those to names the file declares itself ([ownTypeRefs]).
 */
data class ParsedSource(
    val path: String,
    val symbols: List<ParsedSymbol>,
    val typeRefs: List<ParsedTypeRef>,
    val ownTypeRefs: List<ParsedTypeRef>,
)

/**
 * A declaration: a class-like type (its declaration keyword as [kind]) or a [callable]
 * (function, method or constructor), with its header text, its lines and the name of the type
 * that holds it.
 */
data class ParsedSymbol(
    val id: String,
    val name: String,
    val kind: String,
    val signature: String,
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val owner: String?,
)
