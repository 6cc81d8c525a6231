package com.altatix.client.response

/** One column of a [DatabaseTable]. */
data class DatabaseColumn(
    val name: String,
    val type: String,
    val nullable: Boolean,
    val default: String? = null,
    val primaryKey: Boolean = false,
)
