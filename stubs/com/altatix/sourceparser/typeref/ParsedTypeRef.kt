// Stand-in for the maker's multi-language source parser (not served): one type reference.
package com.altatix.sourceparser.typeref

/** A type name written at [line], and how: supertype, property, parameter, return or construct. */
data class ParsedTypeRef(
    val name: String,
    val kind: String,
    val line: Int,
)
