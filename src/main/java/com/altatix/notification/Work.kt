package com.altatix.notification

/** A piece of work shown while it runs: [source] names the part doing it, [title] what it does. */
data class Work(
    val source: String,
    val title: String,
)
