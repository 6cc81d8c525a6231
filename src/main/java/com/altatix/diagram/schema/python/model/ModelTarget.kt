package com.altatix.diagram.schema.python.model

/** What a [ModelReference] points at: a table by name, a model class, or something unresolved. */
sealed class ModelTarget {
    /** A table named in the code, as in `ForeignKey("users.id")`. */
    data class Table(val name: String) : ModelTarget()

    /** A model class, with the app label it belongs to when one is known. */
    data class Class(val name: String, val app: String? = null) : ModelTarget()

    /** A target that could not be read, kept as its source [text]. */
    data class Unknown(val text: String) : ModelTarget()

    companion object {
        /** `"users.id"` and `"public.users.id"` give table `users`; a string with no column part stays unknown. */
        fun parse(target: String): ModelTarget {
            val parts = target.split('.')
            return if (parts.size >= 2) Table(parts[parts.size - 2]) else Unknown(target)
        }
    }
}
