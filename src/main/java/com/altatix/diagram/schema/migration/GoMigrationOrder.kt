package com.altatix.diagram.schema.migration

import app.schema.NameFilter
import app.schema.SqlMigrationFileFilter
import java.math.BigInteger

/**
 * [NameFilter] for the golang-migrate layout: `<version>_<name>.up.sql` /
 * `<version>_<name>.down.sql` (or the legacy `<version>_<name>.sql`).
 *
 * Up migrations are kept and ordered by their numeric version — not by string order, so
 * `10_x.up.sql` lands after `9_x.up.sql`; down migrations are dropped because they are meant to
 * roll a migration back, not advance the schema. Names that are not version-prefixed `.sql` files
 * fall through to [fallback] (default [SqlMigrationFileFilter]).
 */
class GoMigrationOrder(
    private val fallback: NameFilter = SqlMigrationFileFilter(),
) : NameFilter {

    private sealed interface Step
    private data class Up(val version: BigInteger) : Step
    private data object Down : Step

    override fun accepts(name: String): Boolean =
        when (parseStep(name)) {
            is Up -> true
            Down -> false
            null -> fallback.accepts(name)
        }

    override fun filterNames(names: List<String>): List<String> {
        val steps = names.associateWith { parseStep(it) }
        val ups = names
            .filter { steps[it] is Up }
            .sortedBy { (steps[it] as Up).version }
        val fallbackNames = names.filter { steps[it] == null }
        return ups + fallback.filterNames(fallbackNames)
    }

    private fun parseStep(name: String): Step? {
        val fileName = name.substringAfterLast('/')
        if (!fileName.endsWith(".sql", ignoreCase = true)) return null
        val lower = fileName.lowercase()
        return when {
            // This is checked before any version parse, so every `.down.sql` is dropped, even
            // `notes.down.sql`.
            lower.endsWith(".down.sql") -> Down
            // Only leading digits are needed here, so `7.up.sql` becomes Up(7). A non-numeric
            // start falls to the fallback.
            lower.endsWith(".up.sql") -> parseVersion(lower.removeSuffix(".up.sql"))?.let(::Up)
            else -> {
                // Legacy `<version>_<name>.sql`: require the numeric version and a `_`/`-` separator
                // so chore-style names ("backup-dump.sql") stay with the fallback filter.
                val stem = lower.removeSuffix(".sql")
                val version = parseVersion(stem) ?: return null
                val versionEnd = stem.indexOfFirst { !it.isDigit() }
                // parseVersion succeeded, so the stem starts with a digit. versionEnd is -1 only
                // for an all-digit stem, so `42.sql` goes to the fallback.
                if (versionEnd > 0 && stem[versionEnd] == '_' || versionEnd > 0 && stem[versionEnd] == '-') {
                    Up(version)
                } else {
                    null
                }
            }
        }
    }

    private fun parseVersion(text: String): BigInteger? {
        val end = text.indexOfFirst { !it.isDigit() }
        val digits = if (end == -1) text else text.substring(0, end)
        if (digits.isEmpty()) return null
        // BigInteger keeps long timestamp versions from overflowing. Leading zeros vanish, so
        // `0001` equals `1`.
        return digits.toBigIntegerOrNull()
    }
}
