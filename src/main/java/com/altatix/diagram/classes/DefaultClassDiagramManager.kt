/*
 * Builds class diagrams for a workspace folder or for one focused class, and caches results at
 * three levels. getClassDiagram keys each request by workspace root, snapshot, trimmed path and
 * focus. On a miss, loadDiagram picks the files, parseFiles reads and parses them in parallel,
 * buildClassBoxes adds boxes for supertypes outside those files, and ClassDiagramBuilder assembles
 * the result. Type links are cached per snapshot and shared by every diagram of that snapshot.
 * Parsed files are cached by path and content hash, so they can outlive a snapshot change.
 */
package com.altatix.diagram.classes

import app.schema.CachedLoader
import app.schema.ClassDiagramSource
import app.schema.ClassKindDetector
import app.schema.ClassDiagramBuilder
import app.schema.AppDispatchers
import app.schema.SectionRegistry
import app.schema.SourceParser
import app.schema.Workspace
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedSource
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * In the default scope, a SupervisorJob keeps one failed child from cancelling the scope and its
 * other children.
 */
class DefaultClassDiagramManager(
    private val workspace: Workspace,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : ClassDiagramSource {
    // Keys carry the workspace's current snapshot, so a new snapshot misses every entry below.
    private data class Snapshot(val root: String, val snapshot: String?)
    /**
     * The path is stored without leading or trailing slashes, so "/src/" and "src" share one
     * entry.
     */
    private data class Asked(val at: Snapshot, val path: String, val focus: String?)
    private data class Parsed(val path: String, val hash: String)
    /**
     * This wrapper lets the loader hold a non-null value even when loadDiagram returns null.
     */
    private class DiagramResult(val diagram: ClassDiagram?)

    private val diagramCache = CachedLoader<Asked, DiagramResult>(
        scope,
        MemoryPolicy(maxEntries = 32, ttl = diagramTtl),
    )
    /**
     * The key for up to 1,200 parsed files has no snapshot, so a file whose text is unchanged
     * keeps its parse across snapshots.
     */
    private val parsedCache = CachedLoader<Parsed, ParsedSource>(
        scope,
        MemoryPolicy(maxEntries = 1_200, ttl = parsedTtl),
    )
    /**
     * With a single entry, only the latest snapshot's link list is kept.
     */
    private val linkCache = CachedLoader<Snapshot, List<TypeLink>>(
        scope,
        MemoryPolicy(maxEntries = 1, ttl = linkTtl),
    )

    /**
     * Returns null when the workspace has no root; otherwise it serves the cached answer or loads
     * one for the current snapshot.
     */
    override suspend fun getClassDiagram(path: String, focus: String?): ClassDiagram? {
        val root = workspace.rootPath() ?: return null
        val snap = Snapshot(root.toString(), workspace.currentState().snapshot)
        val key = Asked(snap, path.trim('/'), focus)
        return diagramCache.load(key) {
            DiagramResult(loadDiagram(snap, path, focus))
        }.diagram
    }

    /**
     * Exposes the three caches to the registry under display labels.
     */
    fun registerCaches(registry: SectionRegistry) {
        registry.register("Class diagrams", diagramCache)
        registry.register("Class diagrams \u00b7 parsed files", parsedCache)
        registry.register("Class diagrams \u00b7 type links", linkCache)
    }

    /**
     * Collects the file set to diagram (a folder's code files, or a focused symbol's
     * file plus the files it links to), parses each file in parallel, then builds the
     * diagram with [ClassDiagramBuilder].
     */
    private suspend fun loadDiagram(snap: Snapshot, path: String, focus: String?): ClassDiagram? {
        // While cached, links are fetched once per snapshot and shared by folder and focus
        // requests.
        val links = linkCache.load(snap) { workspace.getTypeLinks() }
        val cleanPath = path.trim('/')
        val (files, truncated) = if (focus == null) {
            val tree = workspace.fetchTree()
            val code = tree.files
                .filter { cleanPath.isEmpty() || it == cleanPath || it.startsWith(cleanPath + "/") }
                .filter { isCodeFile(it) }
                .sorted()
            // Sorted order decides which files survive the cap: 450 code files give the first 400
            // and a dropped count of 50, while 120 files give 0.
            code.take(FILE_CAP) to maxOf(0, code.size - FILE_CAP)
        } else {
            // A focus with no class, symbol or file yields no diagram.
            val home = workspace.classOf(focus)?.symbol?.file ?: return null
            // Neighbors are the files the home file links to plus the files linking to the focused
            // symbol. Together with the home file they stay within FILE_CAP, and none are counted
            // as dropped.
            val neighbors = (
                links.filter { it.from == home }.map { it.to } +
                    links.filter { it.toId == focus }.map { it.from }
                )
                .distinct().filter { it != home }.sorted()
                .take(FILE_CAP - 1)
            listOf(home) + neighbors to 0
        }

        val parsed = parseFiles(files)
        val parsedPaths = parsed.map { it.path }.toSet()
        // Files that failed to read or parse also lose their outgoing links here.
        val diagramLinks = links.filter { it.from in parsedPaths }
        // Supertype links whose targets no parsed file covers become external boxes.
        val externalTargets = diagramLinks
            .filter { it.kind == "supertype" }
            .filter { it.to !in parsedPaths }
        val externalBoxes = buildClassBoxes(externalTargets)
        // For a focus, files.first() is always the home file.
        val title = if (focus != null) files.first() else cleanPath
        // The diagram is built on the default dispatcher, whatever context the caller runs in.
        return withContext(Dispatchers.Default) {
            ClassDiagramBuilder(
                sources = parsed,
                links = diagramLinks,
                boxesById = externalBoxes,
            ).build(
                title = title,
                focus = focus,
                depth = truncated,
            )
        }
    }

    /** Reads and parses every file in parallel, in chunks. */
    private suspend fun parseFiles(files: List<String>): List<ParsedSource> =
        coroutineScope {
            // Each chunk holds WORKER_COUNT files and gets one async job, so 400 files make 25
            // jobs of 16.
            files.chunked(WORKER_COUNT).map { chunk ->
                async(AppDispatchers.io()) {
                    // Files with no detected language are skipped.
                    chunk.mapNotNull { path ->
                        val language = Language.detect(path.substringAfterLast('/')) { "" }
                            ?: return@mapNotNull null
                        // An unreadable file is skipped, not fatal.
                        val text = runCatching {
                            String(workspace.readBytes(path), Charsets.UTF_8)
                        }.getOrNull() ?: return@mapNotNull null
                        // Any parse failure drops just that file, but if this coroutine has itself
                        // been cancelled, ensureActive rethrows so the cancellation still
                        // propagates.
                        runCatching {
                            // Keying on a hash of the text means edited files miss the cache and
                            // unchanged ones hit it.
                            parsedCache.load(Parsed(path, KeptAnswers.hashOf(text))) {
                                SourceParser.parse(path, language, text)
                            }
                        }.onFailure { cause ->
                            if (cause is CancellationException) currentCoroutineContext().ensureActive()
                        }.getOrNull()
                    }
                }
            }.awaitAll().flatten()
        }

    /** Groups the external targets by file and asks the workspace once per file for its symbols. */
    private suspend fun buildClassBoxes(externalTargets: List<TypeLink>): Map<String, ClassBox> {
        val byFile = LinkedHashMap<String, ArrayList<TypeLink>>()
        // The LinkedHashMap keeps files in first-seen order and allows one symbol lookup per file.
        for (link in externalTargets) byFile.getOrPut(link.to) { ArrayList() }.add(link)
        return buildList {
            for ((file, links) in byFile) {
                // Links without a target id add nothing.
                val wanted = links.mapNotNull { it.toId }.toSet()
                // Only non-callable symbols named by some link become boxes; if two boxes share an
                // id, the last one wins in associateBy.
                workspace.symbolsIn(file)
                    .filter { it.id in wanted && !it.callable }
                    .forEach { symbol ->
                        add(
                            ClassBox(
                                symbol.id,
                                symbol.name,
                                ClassKindDetector.inferKind(symbol.kind, symbol.signature),
                                symbol.language,
                                symbol.file,
                                symbol.startLine,
                                symbol.endLine,
                                symbol.signature,
                                emptyList(),
                                true,
                            ),
                        )
                    }
            }
        }.associateBy { it.id }
    }

    private fun isCodeFile(path: String): Boolean {
        val language = Language.detect(path.substringAfterLast('/')) { "" } ?: return false
        // A file counts as code only if its language is detected, is not markup, and its id is
        // listed in codeLanguageIds.
        return language !in Language.MARKUP && language.id in codeLanguageIds
    }

    companion object {
        private val diagramTtl = Duration.ofMinutes(10)
        private val parsedTtl = Duration.ofMinutes(10)
        /**
         * Links expire sooner than diagrams and parses.
         */
        private val linkTtl = Duration.ofMinutes(2)
        // Most files put into one diagram.
        private const val FILE_CAP = 400
        /**
         * This is the number of files per parse chunk, not a count of parallel jobs.
         */
        private const val WORKER_COUNT = 16

        private val codeLanguageIds = setOf(
            "kotlin",
            "java",
            "typescript",
            "tsx",
            "javascript",
            "python",
            "go",
            "csharp",
            "swift",
            "scala",
            "dart",
            "php",
            "ruby",
            "rust",
            "cpp",
        )
    }
}
