/*
 * Checks search and documentation requests for public Terraform modules, runs the blocking fetch
 * on the IO dispatcher, and reports each call to a progress tracker. Both public methods follow
 * the same order: check the input, begin a task, parse under runInterruptible, then complete,
 * cancel or fail the task before rethrowing. The companion turns the injected fetcher's JSON into
 * pages and manuals. Version constraints become predicates, and the highest stable published
 * version that passes all of them is chosen unless a version is pinned.
 */
package app.schema

import com.altatix.diagram.infra.ModuleManual
import com.altatix.diagram.infra.RegistryEntry
import com.altatix.diagram.infra.RegistryField
import com.altatix.diagram.infra.RegistryPage
import com.altatix.notification.Work
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.semver4j.Semver
import tools.jackson.databind.JsonNode

/**
 * Adapter for the public Terraform Registry.
 */
class TerraformRegistry(
    private val tracker: ProgressTracker,
    private val fetcher: (String) -> JsonNode = ::fetchJson,
) {
    suspend fun searchModules(query: String, provider: String, offsetText: String): RegistryPage {
        // An empty offset becomes 0. A negative or non-numeric offset, a query over 300
        // characters, or a provider that does not match namePattern fails with 400. The provider
        // is limited to namePattern because it is put into the URL without encoding.
        val offset = offsetText.ifEmpty { "0" }.toIntOrNull()
            ?.takeIf { it >= 0 && query.length <= 300 && (provider.isEmpty() || namePattern.matches(provider)) }
            ?: throw RegistryException(400, "Invalid module search.")
        // The task begins only after the input passes its checks, so rejected input never creates
        // a tracker task.
        val work = Work("terraform-registry", "Module search")
        val task = tracker.begin(work)
        return try {
            runInterruptible(Dispatchers.IO) {
                parseSearchPage(query, fetcher, offset, provider)
            }.also { task.complete("") }
        } catch (error: CancellationException) {
            task.cancel()
            throw error
        } catch (error: InterruptedException) {
            task.cancel()
            throw error
        } catch (error: Throwable) {
            task.fail(ErrorReports.wrapped(error))
            throw error
        }
    }

    suspend fun fetchModuleManual(address: String, version: String, installedVersion: String): ModuleManual {
        // The address length limit is checked after the regex match, so an over-long address that
        // matches still gets the same 400.
        if (!addressPattern.matches(address) || address.length > 400 || version.length > 200)
            throw RegistryException(400, "Invalid public module address or version.")
        val work = Work("terraform-registry", "Module documentation")
        val task = tracker.begin(work)
        return try {
            runInterruptible(Dispatchers.IO) {
                parseModuleManual(address, version, installedVersion, fetcher)
            }.also { task.complete("") }
        } catch (error: CancellationException) {
            task.cancel()
            throw error
        } catch (error: InterruptedException) {
            task.cancel()
            throw error
        } catch (error: Throwable) {
            task.fail(ErrorReports.wrapped(error))
            throw error
        }
    }
    companion object {
        private val namePattern = Regex("[A-Za-z0-9][A-Za-z0-9_-]*")
        /**
         * Namespace, name and provider, optionally followed by "//" and a submodule path, as in
         * "a/b/c//modules/x".
         */
        val addressPattern = Regex(
            "$namePattern/$namePattern/$namePattern(?://$namePattern(?:/$namePattern)*)?",
        )
        /**
         * An optional operator, one to three numeric parts and an optional suffix; "~> 1.2" gives
         * operator "~>" and digits "1.2".
         */
        private val constraintPattern = Regex("(>=|<=|!=|~>|>|<|=)?\\s*(\\d+(?:\\.\\d+){0,2})([-+][\\w.+-]+)?")

        private fun JsonNode.readString(path: String): String = path(path).asString()

        private fun JsonNode.parseField(): RegistryField {
            // A string default is kept as its text, any other JSON value is written out as JSON
            // text, and an absent default stays null.
            val defaultValue = get("default")?.let { if (it.isString) it.asString() else it.toString() }
            return RegistryField(
                name = readString("name"),
                description = path("description").asString(""),
                type = get("type")?.asString(),
                required = path("required").asBoolean(false),
                defaultValue = defaultValue,
            )
        }

        private fun JsonNode.parseFields(path: String): List<RegistryField> = mapArray(path(path)) { it.parseField() }

        private fun JsonNode.parseEntry(): RegistryEntry = RegistryEntry(
            address = listOf("namespace", "name", "provider").joinToString("/") { readString(it) },
            version = path("version").asString(),
            description = path("description").asString(""),
        )

        private fun parseSearchPage(query: String, fetcher: (String) -> JsonNode, offset: Int, provider: String): RegistryPage {
            // A blank query lists modules from the base endpoint instead of searching.
            val endpoint = if (query.isBlank()) "" else "/search"
            val response = fetcher(
                "$endpoint?limit=16" +
                    "&offset=$offset" +
                    "&q=${URLEncoder.encode(query, Charsets.UTF_8)}" +
                    "&provider=$provider",
            )
            return RegistryPage(
                items = mapArray(response.path("modules")) { it.parseEntry() },
                nextOffset = response.path("meta").get("next_offset")?.takeIf { it.isNumber }?.asInt(),
            )
        }

        private fun parseModuleManual(
            address: String,
            versionConstraint: String,
            installedVersion: String,
            fetcher: (String) -> JsonNode,
        ): ModuleManual {
            // The submodule part is dropped for the registry lookup: "a/b/c//modules/x" becomes
            // "a/b/c".
            val moduleAddress = address.substringBefore("//")
            val constraints = splitConstraints(versionConstraint)
            // A non-blank installed version wins and must parse. Otherwise a constraint that is
            // one exact version, such as "= 1.2.3", pins the version.
            val pinnedVersion = installedVersion.takeIf(String::isNotBlank)?.let {
                Semver.parse(it)?.toString() ?: throw RegistryException(400, "Invalid installed module version.")
            } ?: Semver.parse(versionConstraint.trim().removePrefix("=").trim())?.toString()
            // With a pinned version the lookup fetches that version directly. Otherwise the
            // unversioned path supplies the "versions" list.
            val lookupVersion = pinnedVersion?.let { "/$it" }.orEmpty()
            val lookup = fetcher("/$moduleAddress$lookupVersion")
            // Versions 1.0.0, 1.4.2 and 2.0.0 with "~> 1.2" give 1.4.2. Pre-releases are skipped,
            // and with no constraints the highest stable version is chosen.
            val version = pinnedVersion ?: lookup.path("versions")
                .mapNotNull { Semver.parse(it.asString()) }
                .filter { candidate -> candidate.preRelease.isEmpty() && constraints.all { it(candidate) } }
                .maxOrNull()
                ?.toString()
                ?: throw RegistryException(404, "No published version matches ${versionConstraint.ifEmpty { "this module" }}.")
            // When the lookup already describes the chosen version, it is reused instead of being
            // fetched a second time.
            val details = if (lookup.path("version").asString("") == version) {
                lookup
            } else fetcher("/$moduleAddress/$version")
            val submodulePath = address.substringAfter("//", "")
            val manual = if (submodulePath.isNotEmpty()) {
                details.path("submodules")
                    .firstOrNull { it.path("path").asString("") == submodulePath }
                    ?: throw RegistryException(404, "Version $version has no published documentation for $submodulePath.")
            } else {
                details.path("root")
            }
            return ModuleManual(
                address = address,
                version = version,
                description = details.path("description").asString(""),
                readme = manual.path("readme").asString(""),
                inputs = manual.parseFields("inputs"),
                outputs = manual.parseFields("outputs"),
            )
        }

        private fun splitConstraints(constraints: String): List<(Semver) -> Boolean> {
            // With a blank constraint every candidate passes.
            if (constraints.isBlank()) return emptyList()
            // Each comma-separated part is trimmed and must match the whole pattern. Missing
            // numeric parts are padded with zeros, so "1.2-beta" is parsed as "1.2.0-beta".
            return constraints.split(',').map { raw ->
                val match = constraintPattern.matchEntire(raw.trim())
                    ?: throw RegistryException(400, "Unrecognized Terraform version constraint: $raw")
                val operator = match.groupValues[1]
                val digits = match.groupValues[2].split('.')
                val baseline = Semver.parse(
                    "${(digits + List(3 - digits.size) { "0" }).joinToString(".")}${match.groupValues[3]}",
                ) ?: throw RegistryException(400, "Invalid Terraform version: $raw")
                // The written digits are kept so "~>" knows how many parts the constraint named.
                return@map { candidate: Semver -> matchesConstraint(operator, baseline, digits, candidate) }
            }
        }

        /**
         * With no operator or with "=", the version must be equal. "~> 1.2.3" allows 1.2.5 but not
         * 1.3.0.
         */
        private fun matchesConstraint(operator: String, baseline: Semver, digits: List<String>, candidate: Semver): Boolean =
            when (operator) {
                ">=" -> candidate >= baseline
                ">" -> candidate > baseline
                "<" -> candidate < baseline
                "<=" -> candidate <= baseline
                "!=" -> candidate != baseline
                "~>" -> {
                    // With fewer than three version parts only the major version is pinned.
                    candidate >= baseline &&
                        candidate.major == baseline.major &&
                        (digits.size < 3 || candidate.minor == baseline.minor)
                }
                else -> candidate == baseline
            }
    }
}
