/*
 * Builds infrastructure diagram data from a workspace's Terraform files and the module install
 * state recorded beside them. Each public query rebuilds the whole tree through tree(). That
 * method parses every `.tf` file concurrently on the IO dispatcher and groups the resulting blocks
 * by directory. It then reads each directory's modules.json and hands both maps to
 * InfraDiagramBuilder. Only per-file parse results persist between calls, held in a shared cache
 * that register() exposes to a section registry.
 */
package com.altatix.diagram.infra

import app.schema.CachedLoader
import app.schema.InfraDiagramBuilder
import app.schema.InfraDiagramSource
import app.schema.SectionRegistry
import app.schema.TerraformParser
import app.schema.Workspace
import com.altatix.cache.MemoryPolicy
import com.altatix.client.Json
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraRoot
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Default [InfraDiagramSource]: parses the workspace's `.tf` files and reads the installed
 * module state. Per-file blocks are cached, keyed by path, size and mtime.
 */
class DefaultInfraManager(
    private val workspace: Workspace,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : InfraDiagramSource {

    /**
     * The key includes size and modification time, so an edited file produces a new key and is
     * parsed again rather than served stale; entries expire after 30 idle minutes or past 4000
     * entries.
     */
    private val cache =
        CachedLoader<Parsed, List<TfBlock>>(
            scope = scope,
            policy = MemoryPolicy(maxEntries = 4000, idleTtl = CACHE_TTL),
        )

    /**
     * Returns an empty list when there is no workspace root, because tree() is then null.
     */
    override suspend fun listInfraRoots(): List<InfraRoot> = tree()?.getRoots().orEmpty()

    /**
     * Slashes are trimmed because directory keys never start or end with one, so "/env/prod/" and
     * "env/prod" both match.
     */
    override suspend fun getInfraDiagram(path: String): InfraDiagram? =
        tree()?.buildDiagram(path.trim('/'))

    override suspend fun findRootOf(path: String): String? =
        tree()?.findRootDir(path.trim('/'))

    /** Parses all `.tf` files and builds the diagram tree; null without a workspace root. */
    private suspend fun tree(): InfraDiagramBuilder? {
        // With no root nothing is parsed; the root is read again below for a non-null value and
        // still yields null if it has gone.
        if (workspace.rootPath() == null) return null
        val tfFiles = workspace.fetchTree().files.filter { it.endsWith(".tf") }
        // No `.tf` files means an empty builder and no modules.json reads.
        if (tfFiles.isEmpty()) return InfraDiagramBuilder(emptyMap())
        val root = workspace.rootPath() ?: return null

        // I/O-bound async parse across files.
        val parsed =
            coroutineScope {
                // parseFile turns failures into empty lists, so awaitAll here normally fails only
                // on cancellation.
                tfFiles.map { file ->
                    async(Dispatchers.IO) { file to parseFile(root, file) }
                }.awaitAll()
            }.toMap()

        // "env/prod/main.tf" groups under "env/prod", while "main.tf" groups under "" because it
        // has no slash.
        val filesByDir = tfFiles.groupBy { it.substringBeforeLast('/', "") }
        // getValue cannot miss, since every file in tfFiles was parsed into a key above.
        val blocksByDir = filesByDir.mapValues { (_, files) -> files.flatMap { parsed.getValue(it) } }
        val modules = loadModules(blocksByDir.keys)
        return InfraDiagramBuilder(blocksByDir, modules)
    }

    private suspend fun parseFile(dir: Path, relative: String): List<TfBlock> {
        // Contain the path to the workspace root.
        val path = dir.resolve(relative).normalize()
        // A name such as "../x.tf" normalizes outside the root and is skipped.
        if (!path.startsWith(dir)) return emptyList()
        // Unreadable attributes or a non-regular file: nothing to parse.
        val attrs = runCatching { Files.readAttributes(path, BasicFileAttributes::class.java) }
            .getOrNull()
        val regular = attrs?.takeIf { it.isRegularFile } ?: return emptyList()

        return try {
            cache.load(
                Parsed(
                    path = relative,
                    size = regular.size(),
                    modifiedNanos = regular.lastModifiedTime().to(TimeUnit.NANOSECONDS),
                ),
            ) {
                // Runs only on a cache miss; the bytes come through the workspace, while size and
                // mtime came from the filesystem path.
                TerraformParser.parseBlocks(relative, workspace.readBytes(relative).toString(Charsets.UTF_8))
            }
        } catch (e: CancellationException) {
            // Rethrows if this coroutine was cancelled.
            currentCoroutineContext().ensureActive()
            // A CancellationException that did not cancel this coroutine is treated like any other
            // failure.
            emptyList()
        } catch (_: Exception) {
            // Any other failure: the file contributes no blocks.
            emptyList()
        }
    }

    /** Per module dir, `.terraform/modules/modules.json` (module install state). */
    private suspend fun loadModules(dirs: Set<String>): Map<String, Map<String, InstalledModule>> =
        dirs.associateWith { moduleDir ->
            // Skip directories inside .terraform itself.
            if (".terraform" in moduleDir) return@associateWith emptyMap()
            // For "env/prod" this gives "env/prod/.terraform/modules/modules.json"; for the root
            // it gives ".terraform/modules/modules.json".
            val path =
                (if (moduleDir.isEmpty()) "" else "$moduleDir/") +
                    ".terraform/modules/modules.json"
            val json =
                runCatching { Json.mapper.readTree(workspace.readBytes(path).toString(Charsets.UTF_8)) }
                    .getOrElse { e ->
                        // Rethrows if this coroutine was cancelled.
                        if (e is CancellationException) {
                            currentCoroutineContext().ensureActive()
                        }
                        // A missing or unreadable modules.json yields no modules.
                        return@associateWith emptyMap()
                    }
            // Entries lacking a non-empty Key or a Dir are dropped, a repeated Key keeps its last
            // entry, and directories with no modules are filtered out of the result.
            json.get("Modules")?.mapNotNull { module ->
                val key = module.get("Key")?.asString().takeUnless { it.isNullOrEmpty() }
                    ?: return@mapNotNull null
                val dir = module.get("Dir")?.asString() ?: return@mapNotNull null
                // Dir is relative to the calling module's directory; normalize to a
                // workspace-relative path.
                val resolved = normalizePath(if (moduleDir.isEmpty()) dir else "$moduleDir/$dir")
                // A missing Source becomes an empty string, and a missing Version stays null.
                key to
                    InstalledModule(
                        dir = resolved,
                        source = module.path("Source").asString(""),
                        version = module.get("Version")?.asString(),
                    )
            }?.toMap().orEmpty()
        }.filterValues { it.isNotEmpty() }

    /**
     * Example: "env/prod/../../modules/vpc" becomes "modules/vpc"; a ".." at the top pops nothing,
     * so "../x" becomes "x".
     */
    private fun normalizePath(p: String): String {
        val parts = ArrayDeque<String>()
        p.split('/').forEach {
            when (it) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull()
                else -> parts.addLast(it)
            }
        }
        return parts.joinToString("/")
    }

    /**
     * Lets the registry show the parse cache under this label.
     */
    fun register(registry: SectionRegistry) {
        registry.register("Infrastructure · parsed Terraform", cache)
    }

    /** Per-file block-cache key. */
    private data class Parsed(
        val path: String,
        val size: Long,
        val modifiedNanos: Long,
    )

    companion object {
        /**
         * Idle time after which a cached parse result is evicted.
         */
        private val CACHE_TTL = Duration.ofMinutes(30)
    }
}
