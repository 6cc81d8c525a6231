package com.altatix.diagram.schema.migration

import app.schema.NameFilter
import app.schema.SqlMigrationFileFilter
import org.flywaydb.core.api.MigrationVersion

/**
 * [NameFilter] for the Flyway migration layout: `V<version>__name.sql` versioned migrations,
 * `R__name.sql` repeatable migrations, and `U<version>__name.sql` undo migrations. Versions may be
 * dot- or underscore-separated (`1.2.3` or `1_2_3`).
 *
 * Versioned migrations are kept (ordered by [MigrationVersion] — `1.10` after `1.9`, unlike plain
 * string order); repeatable migrations are kept after them (ordered lexically on their
 * description); undo migrations are dropped because they are meant to roll a migration back, not
 * advance the schema. Names that are not Flyway-shaped `.sql` files (e.g. `afterMigrate.sql`
 * callbacks or non-`.sql` names) fall through to [fallback].
 */
class FlywayMigrationOrder(
    private val fallback: NameFilter = SqlMigrationFileFilter(),
) : NameFilter {

    private sealed interface Step
    private data class Versioned(val version: MigrationVersion) : Step
    private data class Repeatable(val description: String) : Step
    private data object Undo : Step

    override fun accepts(name: String): Boolean =
        when (parseStep(name)) {
            is Versioned, is Repeatable -> true
            Undo -> false
            null -> fallback.accepts(name)
        }

    override fun filterNames(names: List<String>): List<String> {
        val steps = names.associateWith { parseStep(it) }
        val versioned = names
            .filter { steps[it] is Versioned }
            .sortedBy { (steps[it] as Versioned).version }
        val repeatable = names
            .filter { steps[it] is Repeatable }
            .sortedBy { (steps[it] as Repeatable).description }
        val fallbackNames = names.filter { steps[it] == null }
        // Fallback names come last, in whatever order the fallback returns them.
        return versioned + repeatable + fallback.filterNames(fallbackNames)
    }

    private fun parseStep(name: String): Step? {
        val fileName = name.substringAfterLast('/')
        if (!fileName.endsWith(".sql", ignoreCase = true)) return null
        // The suffix is dropped by length because the suffix check ignores case (`.SQL`).
        val stem = fileName.dropLast(".sql".length)
        val separator = stem.indexOf("__")
        // -1 means no `__` and 0 means an empty prefix; both leave the name to the fallback.
        if (separator < 1) return null
        val prefix = stem.substring(0, separator)
        if (prefix == "R") return Repeatable(stem.substring(separator + 2))
        // The prefix is a one-letter kind followed by the version.
        val versionPart = prefix.drop(1)
        // This rejects `V__x.sql` (empty version) and `Vabc__x.sql`, so such names go to the
        // fallback instead of being dropped.
        if (!versionPattern.matches(versionPart)) return null
        // Kind letters are case-sensitive, so `v1__x.sql` falls to the fallback.
        return when (prefix.first()) {
            'U' -> Undo
            'V' -> Versioned(
                MigrationVersion.fromVersion(versionPart.replace('_', '.')),
            )
            else -> null
        }
    }

    private companion object {
        val versionPattern: Regex = Regex("""\d+([._]\d+)*""")
    }
}
